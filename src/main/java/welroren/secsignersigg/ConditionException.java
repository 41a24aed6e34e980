package welroren.secsignersigg;

/**
 * Thrown if an e-mail sign or encryption condition cannot be read.
 */
public class ConditionException extends Exception {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds.
	 */
	private static final long serialVersionUID = 20261212001L;

	public ConditionException(String message, Throwable cause) {
		super(message, cause);
	}
}
