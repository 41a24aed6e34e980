/*
 * TLS 1.3 AEAD suite base that fixes a 32 byte hash length; getDigest returns a new SHA-256 digest
 * on each call.
 */
package welroren.secsignersigg;

public abstract class Sha256Tls13Suite extends Tls13AeadCipher {
	
	protected Sha256Tls13Suite() {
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
