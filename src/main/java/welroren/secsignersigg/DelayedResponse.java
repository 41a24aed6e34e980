package welroren.secsignersigg;

/**
 * An error answer that is sent only after a delay: the request's exception gives the status and
 * the delay in seconds (its flags), the error handling the content.
 */
public class DelayedResponse
{
	private final SecResultException exception;
	/**
	 * Null until setContent is called.
	 */
	private StringBuilder content;

	public DelayedResponse(SecResultException exception)
	{
		this.exception = exception;
	}

	public int getDelaySeconds()
	{
		// The exception's flags are read as seconds; flags 5 means a 5 second delay.
		return exception.getFlags();
	}

	public int getStatusCode()
	{
		return exception.getHttpStatus();
	}

	public SecResultException getException()
	{
		return exception;
	}

	public StringBuilder getContent()
	{
		return content;
	}

	public void setContent(StringBuilder content)
	{
		this.content = content;
	}
}
