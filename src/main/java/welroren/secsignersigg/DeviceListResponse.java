/*
 * Response type carrying only MobileAuthErrorResponse's error code and message; it adds no fields.
 */
package welroren.secsignersigg;

public class DeviceListResponse extends MobileAuthErrorResponse
{
	private static final long	serialVersionUID	= 201709110001L;

	public DeviceListResponse()
	{
	}

	public DeviceListResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
