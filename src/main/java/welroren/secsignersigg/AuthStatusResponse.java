/*
 * Response type with only MobileAuthErrorResponse's error code and message.
 */
package welroren.secsignersigg;

public class AuthStatusResponse extends MobileAuthErrorResponse
{
	private static final long	serialVersionUID	= 100004L;

	public AuthStatusResponse()
	{
	}

	public AuthStatusResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
