/*
 * Concrete TLS 1.2 GCM suite with a 32 byte key on the SHA-384 AEAD base, supplying its name and
 * numeric id.
 */
package welroren.secsignersigg;

public class EcdsaAes256GcmSha384Suite extends Sha384AeadSuite {

	@Override
	public int getKeySize() {
		return 32;
	}

	@Override
	public String toString() {
		return "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384";
	}

	@Override
	public int getSuiteId() {
		return 49196;
	}

}
