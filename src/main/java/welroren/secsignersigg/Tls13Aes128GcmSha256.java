/*
 * TLS 1.3 suite with a 16 byte key on the SHA-256 base, supplying its name, its suite id and the
 * RSA and ECDSA signature scheme codes.
 */
package welroren.secsignersigg;

public class Tls13Aes128GcmSha256 extends Sha256Tls13Suite {

	@Override
	public int getKeySize() {
		return 16;
	}

	@Override
	public String toString() {
		return "TLS_AES_128_GCM_SHA256";
	}

	@Override
	public int getSuiteId() {
		return 4865;
	}

	@Override
	public int getRsaSignatureScheme() {
		return 0x804;
	}

	@Override
	public int getEcdsaSignatureScheme() {
		return 0x403;
	}

}
