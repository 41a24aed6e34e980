/*
 * SecPKIResponse subclass with no fields of its own, built empty or with an error code and
 * message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class ReadyResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 100004L;

	public ReadyResponse()
	{
		super();
	}

	public ReadyResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
