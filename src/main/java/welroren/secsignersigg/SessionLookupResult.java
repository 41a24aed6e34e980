package welroren.secsignersigg;

/**
 * The answer of the authentication session service to a request for a session: the session, or
 * the error why there is none.
 */
public class SessionLookupResult
{
	private final AuthSession session;
	private final boolean error;
	private final String errorMessage;
	private final String statusMessage;

	/**
	 * Arguments are stored as given and nothing ties the error flag to the session, so callers
	 * read isError() and getSession() separately.
	 */
	public SessionLookupResult(AuthSession session, boolean error, String errorMessage, String statusMessage)
	{
		this.session = session;
		this.error = error;
		this.errorMessage = errorMessage;
		this.statusMessage = statusMessage;
	}

	/** Returns the session found or created, or {@code null} on an error. */
	public AuthSession getSession()
	{
		return session;
	}

	/** Returns whether the service refused the session. */
	public boolean isError()
	{
		return error;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public String getStatusMessage()
	{
		return statusMessage;
	}
}
