package welroren.secsignersigg;

/**
 * Error of a server service call. The status and code are those of {@link SecSignerException}.
 */
public class ServiceException extends SecSignerException
{
	/**
	 * Takes only a message; status and code are left to the defaults of SecSignerException.
	 */
	public ServiceException(String message)
	{
		super(message);
	}

	public ServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ServiceException(int status, String message)
	{
		super(status, message);
	}

	/**
	 * Carries both an HTTP-style status and a separate code, both held by SecSignerException.
	 */
	public ServiceException(int status, String message, int code)
	{
		super(status, message, code);
	}
}
