package welroren.secsignid;

import java.io.IOException;

/**
 * Access to PURVIEW.
 * 
 *
 */
public class PurviewConnector {
	
	/**
	 * Decrypt with new PURVIEW-ID
	 * @param privKeyPath	Path to private key
	 * @param purviewId		A new PURVIEW-ID
	 * @param purviewUrl	PURVIEW server URL
	 * @param cipher		Cipher
	 * @param kek			KEK (PURVIEW-API-KEY)
	 * @return				Plaintext bytes
	 * @throws IOException
	 */
	public static native byte[] decrypt(String privKeyPath, String purviewId,
			String purviewUrl, byte[] cipher, String kek) throws IOException;
}
