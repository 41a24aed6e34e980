package welroren.secsignersigg;

/**
 * Thrown when a signature, a certificate or the data handed in for a verification
 * cannot be verified.
 */
public class VerificationException extends Exception {
	/**
	 * Creates the exception with a message.
	 * @param message the reason why the verification failed.
	 */
	public VerificationException(String message) {
		// Only a message is kept; no cause is chained to it.
		super(message);
	}
}
