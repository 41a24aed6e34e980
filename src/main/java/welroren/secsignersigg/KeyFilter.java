package welroren.secsignersigg;

/**
 * A private key that tells whether a certificate carries its public key.
 */
public interface KeyFilter {

	/**
	 * @param certificate the certificate to check
	 * @return true if the certificate's public key belongs to this private key
	 */
	boolean accept(X509Cert certificate);
}
