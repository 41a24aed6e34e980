/*
 * Concrete TLS 1.2 GCM suite with a 16 byte key on the SHA-256 AEAD base, supplying its name and
 * numeric id.
 */
package welroren.secsignersigg;

public class EcdheRsaAes128GcmSha256Suite extends Sha256AeadSuite {

	@Override
	public int getKeySize() {
		return 16;
	}

	@Override
	public String toString() {
		return "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
	}

	@Override
	public int getSuiteId() {
		return 49199;
	}

}
