/*
 * TLS 1.2 AEAD suite base that fixes a 48 byte hash length; getDigest returns a new SHA-384 digest
 * on each call.
 */
package welroren.secsignersigg;

public abstract class Sha384AeadSuite extends AeadCipher {
	
	protected Sha384AeadSuite() {
	}
	
	@Override
	public int getHashLength() {
		return 48;
	}

	@Override
	public HashAlgorithm getDigest() {
		return new Sha384Digest();
	}
}
