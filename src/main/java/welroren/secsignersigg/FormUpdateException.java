package welroren.secsignersigg;

/**
 * Thrown when the form fields of a PDF document cannot be updated.
 */
public class FormUpdateException extends Exception {
	/**
	 * Set once in the constructor; callers read it with getErrorCode to tell failures apart beyond
	 * the message.
	 */
	private final int errorCode;

	public FormUpdateException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
