package welroren.secsignersigg;

/**
 * TLS 1.2 suite id 49191 (0xC027) with a 16 byte AES key and SHA-256 CBC record protection.
 */
public class EcdheRsaAes128CbcSha256 extends Sha256CbcCipherBase {

	@Override
	public int getKeySize() {
		// 16 key bytes select AES-128.
		return 16;
	}

	@Override
	public String toString() {
		return "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256";
	}

	@Override
	public int getSuiteId() {
		// 49191 equals 0xC027, the two suite bytes sent in a TLS hello.
		return 49191;
	}

}
