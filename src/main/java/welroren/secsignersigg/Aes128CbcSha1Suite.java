/*
 * Binds the SHA-1 CBC base to a 16-byte key, suite name and suite ID 0x002f.
 */
package welroren.secsignersigg;

public class Aes128CbcSha1Suite extends Sha1CbcCipherBase {

	@Override
	public int getKeySize()
	{
		return 16;
	}

	@Override
	public String toString()
	{
		return "TLS_RSA_WITH_AES_128_CBC_SHA";
	}

	@Override
	public int getSuiteId()
	{
		return 0x002f;
	}
}
