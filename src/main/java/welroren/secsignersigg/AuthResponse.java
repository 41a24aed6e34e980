/*
 * Response type that adds nothing to SecPKIResponse beyond its two constructors.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class AuthResponse extends SecPKIResponse
{
	private static final long	serialVersionUID	= 100002L;

	public AuthResponse()
	{
	}

	public AuthResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
