package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * "DashboardLogin" REST service handler which has the URL path rest/login/v1/DashboardLogin
 * 
 * A GET request shows the login page, a POST request takes the user name, starts the login session
 * for it and forwards to the first login step.
 */
public class DashboardLoginHandler extends RestRequest implements RequestMarker
{
	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetPostDelete;
	}

	@Override
	protected void doGet(RequestContext requestContext, Connection connection)
	{
		// nothing to fill in, the login page asks for the user name
	}

	@Override
	protected void doPost(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException
	{
		String userName = getFirstParamValue("username");
		
		// A login that was begun before is replaced by the new one.
		if(session != null)
		{
			session.end();
		}
		
		// The user is looked up before the new session is created. A null result means the name is
		// unknown.
		SecSignID secSignId = loadSecSignId(userName, false, requestContext, connection);
		
		session = createSession(null, userName, 14, true);
		SecSignLoginSession loginSession = (SecSignLoginSession) session;
		
		if(secSignId == null)
		{
			// An unknown user gets the password step all the same, which refuses it like a wrong
			// password.
			Logger.logTrace("Login: The user '" + userName + "' was not found.");
			// The error flag is set instead of failing here, so the request goes on to the next
			// login step as a known user's would.
			loginSession.setLoginError(true);
		}
		else
		{
			loginSession.startLogin(secSignId, this, requestContext, connection);
			// the user is known, so the password step checks their password
			loginSession.setForcedOnboarding(true);
		}
		
		// Runs for known and unknown users alike. The answer comes from the login session's next
		// step and the redirect target.
		result.putAll(loginSession.nextLoginStep(null, null, getRedirectTarget(), this, requestContext, connection));
	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws SecResultException
	{
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder createHtml()
	{
		// This handler builds no HTML page.
		return null;
	}
}
