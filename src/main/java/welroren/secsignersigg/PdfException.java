package welroren.secsignersigg;

public class PdfException extends Exception {

	private static final long serialVersionUID = 538884181851513189L;

	/**
	 * Creates a new exception with the given error message.
	 * 
	 * @param sErr the error message
	 */
	public PdfException(String sErr) {
		super(sErr);
	}

	/**
	 * Creates a new exception with the given error message and causing exception.
	 * 
	 * @param sErr the error message
	 * @param t the causing exception
	 */
	public PdfException(String sErr, Throwable t) {
		super(sErr, t);
	}

	/**
	 * Creates a new exception with the given error message and error code.
	 * 
	 * @param sErr the error message
	 * @param errCode the error code
	 */
	public PdfException(String sErr, int errCode) {
		super(sErr);
		this.errorCode = errCode;
	}

	private int	errorCode;

	public int getErrorCode() {
		return errorCode;
	}
}
