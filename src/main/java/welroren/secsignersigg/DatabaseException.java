package welroren.secsignersigg;

/**
 * Reports a database access that cannot be carried out as the business object asks, for
 * example a condition that does not fit the pattern object or a delete that hit the wrong
 * number of rows. It is a BoException: the pattern methods (addCondition, addRange) and their
 * callers handle it as one.
 */
public class DatabaseException extends BoException {

	private static final long serialVersionUID = 6512270581234119473L;

	public DatabaseException(final String msg) {
		super(msg);
	}

	public DatabaseException(final String msg, final Throwable cause) {
		// super(msg) is given no cause, so the cause is attached afterwards with initCause, which
		// a Throwable allows once.
		super(msg);
		initCause(cause);
	}
}
