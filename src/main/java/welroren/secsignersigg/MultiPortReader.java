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

	@Override
	public String getProductName() {
		// The suffix marks such tokens in the product name shown to users.
		return super.getProductName() + " <multi>";
	}
	
}
