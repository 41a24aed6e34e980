/*
 * Concrete CBC suite with a 32 byte key on the SHA-1 CBC base, supplying its name and numeric id.
 */
package welroren.secsignersigg;

public class EcdheRsaAes256CbcSha extends Sha1CbcCipherBase {

	@Override
	public int getKeySize() {
		return 32;
	}

	@Override
	public String toString() {
		return "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA";
	}

	@Override
	public int getSuiteId() {
		return 49172;
	}

}
