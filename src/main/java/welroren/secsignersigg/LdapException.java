package welroren.secsignersigg;

/** Exception class used for LDAP and LDIF processing errors. */
public class LdapException extends Exception {
	/** Constructor.
	 * @param s Error message.
	 */
	public LdapException(String s) {
		// This wraps only a message, with no cause.
		super(s);
	}
	/**  Constructor.
	 * @param s Error message.
	 * @param cause Causing Exception.
	 */
	public LdapException(String s, Throwable cause) {
		super(s, cause);
	}
	/** The class serialVersionUID. */
	private static final long serialVersionUID = -7935463238569557998L;
}
