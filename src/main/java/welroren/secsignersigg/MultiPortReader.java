package welroren.secsignersigg;

/**
 * A {@link Pkcs11SmartCardToken} marked as "&lt;multi&gt;" that does not
 * limit PIN attempts.
 */
public class MultiPortReader extends Pkcs11SmartCardToken implements
		SecureReader {

	/**
	 * Constructor
	 * 
	 * @param pkcs11Reader
	 * @param cardSession
	 */
	protected MultiPortReader(Pkcs11Reader pkcs11Reader,
			SmartCardConnection cardSession) throws SecSignerException {
		super(pkcs11Reader, cardSession);
	}
	
	@Override
	public int getMaxPinAttempts() {
		// Integer.MAX_VALUE serves as "no limit" for PIN attempts on this token.
		return Integer.MAX_VALUE;
	}

	/**
	 * Signs with the signature session that the PIN has opened before.
	 */
	@Override
	public byte[] computeSignature(byte[] hash, byte[] content, HashAlgorithm digest, boolean pss,
			boolean isDigest, SecretDialog pinCallback) throws SecSignerException {
		return signInternal(getCertificate(), hash, digest, pss, false, pinCallback);
	}

	/**
	 * Logs the signature session in, through the reader's PIN pad.
	 */
	@Override
	public void changePinInteractive(SecretDialog pinCallback) throws SecSignerException {
		loginSignatureSession(pinCallback);
	}

	/**
	 * Opens a new signature session, which needs the PIN again.
	 */
	@Override
	public void logout() throws SecSignerException {
		reopenSignatureSession();
	}

	@Override
	public String getProductName() {
		// The suffix marks such tokens in the product name shown to users.
		return super.getProductName() + " <multi>";
	}
	
}
