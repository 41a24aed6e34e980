/*
 * Response type with only MobileAuthErrorResponse's error code and message; adds no fields.
 */
package welroren.secsignersigg;

public class PortalStatusResponse extends MobileAuthErrorResponse
{
	private static final long	serialVersionUID	= 201706070001L;

	public PortalStatusResponse()
	{
	}

	public PortalStatusResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
