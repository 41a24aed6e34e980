package welroren.secsignersigg;

public abstract class Sha1CbcCipherBase extends CbcCipherBase {

	protected Sha1CbcCipherBase()
	{
		// The MAC is 20 bytes, while createDigest returns SHA-256.
		cipher = new Hmac(new DigestCalculator());
	}

	@Override
	public int getMacKeyLength()
	{
		return 20;
	}

	@Override
	public HashAlgorithm getDigest()
	{
		return new Sha256Digest();
	}
	
}
