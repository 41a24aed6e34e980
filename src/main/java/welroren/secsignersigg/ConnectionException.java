package welroren.secsignersigg;

/**
 * Reports a fault that a remote signature service answered with its own error id.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = -2871093475562017140L;

	/**
	 * @param msg the service's error message, may be null
	 * @param detailedErrorId the service's error id, kept in the message
	 */
	public ConnectionException(final String msg, final String detailedErrorId) {
		super("[" + detailedErrorId + "] " + msg);
	}
}
