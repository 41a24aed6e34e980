package welroren.secsignersigg;

/**
 * SecSignerCheckException with a message.
 */
public class SecSignerCheckException extends Exception {
	/**
	 * Fixed serial version keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = -7683823872809466761L;
	
	/**
	 * Constructor 
	 * @param message
	 */
	public SecSignerCheckException(String message) {
		super(message);
	}
}
