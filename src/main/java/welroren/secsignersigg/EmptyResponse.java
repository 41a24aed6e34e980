/*
 * Response with no fields beyond those of MobileAuthErrorResponse.
 */
package welroren.secsignersigg;

public class EmptyResponse extends MobileAuthErrorResponse
{
	private static final long	serialVersionUID	= 20191209001L;

	public EmptyResponse()
	{
	}
}
