package welroren.secsignersigg;

/**
 * Unchecked wrapper around another exception.
 */
public class WrappedRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 6381390054429519619L;

	/**
	 * Creates a wrapper around a base exception.
	 * 
	 * @param baseExc Base exception
	 */
	public WrappedRuntimeException(Throwable baseExc)
	{
		// The base exception becomes the cause, so its stack trace is kept.
		super(baseExc);
	}
}
