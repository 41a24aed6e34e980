package welroren.secsignersigg;

/**
 * An exception that carries a numeric error code for the caller.
 */
public class ErrorCodeException extends Exception {
	private final int errorCode;

	public ErrorCodeException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
