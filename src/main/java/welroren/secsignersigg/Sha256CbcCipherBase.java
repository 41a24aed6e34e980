package welroren.secsignersigg;

public abstract class Sha256CbcCipherBase extends CbcCipherBase {

	protected Sha256CbcCipherBase()
	{
		// HMAC-SHA-256, which gives a 32-byte MAC.
		cipher = new Hmac(new Sha256Digest());
	}

	@Override
	public int getMacKeyLength()
	{
		return 32;
	}

	@Override
	public HashAlgorithm getDigest()
	{
		return new Sha256Digest();
	}
	
}
