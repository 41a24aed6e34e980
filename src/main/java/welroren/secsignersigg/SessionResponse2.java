/*
 * SecPKIResponse subclass with no fields of its own, built empty or with an error code and
 * message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class SessionResponse2 extends SecPKIResponse
{
	private static final long					serialVersionUID	= 100005L;

	public SessionResponse2()
	{
	}

	public SessionResponse2(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}
}
