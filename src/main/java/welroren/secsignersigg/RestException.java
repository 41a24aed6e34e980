package welroren.secsignersigg;

/**
 * Error answer of a REST request. The code is the HTTP status or an application result code;
 * code, data, parameters and localization are those of {@link SecResultException}.
 */
public class RestException extends SecResultException
{
	/**
	 * The constructors only pass their arguments on to SecResultException.
	 */
	public RestException(String message)
	{
		super(message);
	}

	public RestException(String message, int code)
	{
		super(message, code);
	}

	public RestException(String message, int code, String[] params)
	{
		super(message, code, params);
	}

	public RestException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public RestException(String message, int code, Throwable cause)
	{
		super(message, code, cause);
	}

	public RestException(String message, int code, Object data, String[] params, Throwable cause)
	{
		super(message, code, data, params, cause);
	}
}
