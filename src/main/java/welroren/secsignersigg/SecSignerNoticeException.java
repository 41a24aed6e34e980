package welroren.secsignersigg;

/**
 * SecSignerNoticeException with an optional message.
 */
public class SecSignerNoticeException extends Exception {
	
	/**
	 * Constructor
	 */
	public SecSignerNoticeException() {
		// Used without a message where the exception itself is the notice.
		super();
	}
	
	/**
	 * Constructor 
	 * @param message
	 */
	public SecSignerNoticeException(String message) {
		super(message);
	}
}
