package welroren.secsignersigg;

/**
 * TLS 1.2 suite id 49171 (0xC013) with a 16 byte AES key and SHA-1 CBC record protection.
 */
public class EcdheRsaAes128CbcSha extends Sha1CbcCipherBase {

	@Override
	public int getKeySize() {
		// 16 key bytes select AES-128.
		return 16;
	}

	@Override
	public String toString() {
		return "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA";
	}

	@Override
	public int getSuiteId() {
		// 49171 equals 0xC013, the two suite bytes sent in a TLS hello.
		return 49171;
	}

}
