package welroren.secsignersigg;

import java.text.ParseException;

/**
 * A parse failure that carries a numeric error code for the caller.
 */
public class ErrorCodeException extends ParseException {
	private final int errorCode;

	public ErrorCodeException(String message, int errorCode) {
		// The offset is always 0; only the code tells callers apart.
		super(message, 0);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
