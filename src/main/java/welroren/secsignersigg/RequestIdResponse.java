/*
 * SecPKIResponse carrying a boxed requestId. This class has no setter for it, and getRequestId
 * returns null while it is unset.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class RequestIdResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100003L;

	private Long				requestId;

	public RequestIdResponse()
	{
		super();
	}

	public RequestIdResponse(final int errorCode, final String errorMessage)
	{
		super(errorCode, errorMessage);
	}

	public Long getRequestId()
	{
		return requestId;
	}
}
