/*
 * Response type with only MobileAuthErrorResponse's error code and message; adds no fields.
 */
package welroren.secsignersigg;

public class SessionCancelResponse extends MobileAuthErrorResponse

{
	private static final long	serialVersionUID	= 100004L;

	public SessionCancelResponse()
	{
	}

	public SessionCancelResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
