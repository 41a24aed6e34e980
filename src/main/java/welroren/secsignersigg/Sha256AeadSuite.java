/*
 * TLS 1.2 AEAD suite base that fixes a 32 byte hash length; getDigest returns a new SHA-256 digest
 * on each call.
 */
package welroren.secsignersigg;

public abstract class Sha256AeadSuite extends AeadCipher {
	
	protected Sha256AeadSuite() {
	}
	
	@Override
	public int getHashLength() {
		return 32;
	}

	@Override
	public HashAlgorithm getDigest() {
		return new Sha256Digest();
	}
}
