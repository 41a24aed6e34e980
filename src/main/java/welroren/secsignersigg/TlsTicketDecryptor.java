package welroren.secsignersigg;

/**
 * Decrypts client-side stored TLS session tickets on the server side.
 */
public interface TlsTicketDecryptor extends Authentication
{
	/**
	 * Authenticates and decrypts the content.
	 *
	 * @param encrypted  Encrypted and MACed content data.
	 * @return decrypted and authenticated content
	 * @throws TlsException  Authentication error.
	 */
	byte[] decrypt (byte[] encrypted) throws TlsException;
}
