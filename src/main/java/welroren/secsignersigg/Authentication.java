package welroren.secsignersigg;

/**
 * Client authentication used to send certificates and, when required, a signature.
 */
public interface Authentication {
	
	/** Calculates a signature.
	 * 
	 * @param tbs The 'to be signed data'.
	 * @param digest The digest to use.
	 * @param renegotiation A flag passed by the caller.
	 * @return The signature
	 * @throws TlsException
	 */
	public abstract byte[] calculateSignature(byte[] tbs, HashAlgorithm digest, boolean renegotiation) throws TlsException;

	public abstract X509Cert[] getCertificates() throws TlsException;

	/** Tells whether a signature has to be sent.
	 * 
	 * @return True, if a signature is required. False, otherwise.
	 */
	public boolean requiresSignature() throws TlsException;
	
}
