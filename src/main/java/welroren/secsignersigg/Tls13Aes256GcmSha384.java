/*
 * TLS 1.3 suite with a 32 byte key on the SHA-384 base, supplying its name, its suite id and the
 * RSA and ECDSA signature scheme codes.
 */
package welroren.secsignersigg;

public class Tls13Aes256GcmSha384 extends Sha384Tls13Suite {

	@Override
	public int getKeySize() {
		return 32;
	}

	@Override
	public String toString() {
		return "TLS_AES_256_GCM_SHA384";
	}

	@Override
	public int getSuiteId() {
		return 4866;
	}

	@Override
	public int getRsaSignatureScheme() {
		return 0x805;
	}

	@Override
	public int getEcdsaSignatureScheme() {
		return 0x503;
	}

}
