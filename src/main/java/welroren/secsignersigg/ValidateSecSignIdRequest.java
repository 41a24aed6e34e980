/*
 * Request carrying one secSignId. getRequestName returns a fixed name string, and errors are
 * answered with a SecSignFlagResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ValidateSecSignIdRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 100003L;

	private String	secSignId;

	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}

	@Override
	public String getRequestName()
	{
		return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.validateSecSignID";
	}

	/**
	 * Failures produce a SecSignFlagResponse built from the given code and message, not a plain
	 * SecPKIResponse.
	 */
	@Override
	public SecPKIResponse getErrorResponse(final int errorCode, final String errorMessage)
	{
		return new SecSignFlagResponse(errorCode, errorMessage);
	}

	public String getSecSignId()
	{
		return secSignId;
	}
}
