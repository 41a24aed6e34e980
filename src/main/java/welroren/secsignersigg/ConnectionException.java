package welroren.secsignersigg;

/**
 * Reports a fault that a remote signature service answered with its own error id; a sign-me fault,
 * so callers handle it as a {@link SignMeException} with that id as its error code.
 */
public class ConnectionException extends SignMeException {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds.
	 */
	private static final long serialVersionUID = -2871093475562017140L;

	/**
	 * @param msg the service's error message, may be null
	 * @param detailedErrorId the service's error id, the error code
	 */
	public ConnectionException(final String msg, final String detailedErrorId) {
		super(msg, detailedErrorId);
	}
}
