package welroren.secsignersigg;

/** Exception with message and error code.
 *
 */
class CodedException extends Exception
{
	private int code;

	public CodedException(String message, int code)
	{
		super(message);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
