package welroren.secsignersigg;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.LoginType;

/**
 * "AuthMethod" REST service handler which has the URL path rest/login/v1/AuthMethod
 * 
 * A GET request lists the login methods, a POST request selects one.
 */
public class AuthMethodHandler extends RestRequest implements RequestMarker
{
	public static String authMethodPath = "rest/login/v1/AuthMethod";
	
	@Override
	protected Set<Integer> allowedMethods()
	{
		// Uses the same method set as the transaction handler.
		return transactionMethods;
	}

	@Override
	protected void doGet(RequestContext requestContext, Connection connection)
	{
		// For security reasons we check the server session first.
		// If there is already a user, we redirect them to the start page.
		ServerSession serverSession = findActiveSession();
		// Redirects to "/" when an active server session exists, when there is no login session,
		// or when a trusted-device check is still needed.
		if (serverSession != null && serverSession.isActive() || session == null || 
			((SecSignLoginSession) session).needsTrustedDeviceCheck(requestContext, connection))
		{
			result.clear();
			result.put("sendredirect", "/");
			return;
		}
						
		// Retrieve the login methods stored in the login session to be displayed in the UI
		SecSignLoginSession loginSession = (SecSignLoginSession) session;
		
		final Set<LoginMethod> allowedAuthMethods = loginSession.getAllowedLoginMethods();
		final Set<LoginMethod> setupOnboardedAuthMethods = loginSession.getSetupLoginMethods();
		final LoginMethod activeAuthMethod = loginSession.getActiveLoginMethod();
		
		// Method objects are reduced to their integer codes, and distinct() removes duplicate
		// codes.
		final Integer[] allowedAuthMethodCodes = allowedAuthMethods.stream()
			.map(loginMethod -> loginMethod.getValue())
			.distinct()
			.toArray(Integer[]::new);
		final Integer[] setupOnboardedAuthMethodCodes = setupOnboardedAuthMethods.stream()
			.map(loginMethod -> loginMethod.getValue())
			.distinct()
			.toArray(Integer[]::new);
		final Integer activeAuthMethodCode = activeAuthMethod == null ? null : activeAuthMethod.getValue();
		
		result.put("activeAuthMethod", activeAuthMethodCode);
		result.put("allowedAuthMethods", allowedAuthMethodCodes);
		result.put("setupAuthMethods", setupOnboardedAuthMethodCodes);
		
		// get the login type description strings
		Map<String, Object> loginTypeDescriptions = new HashMap<String, Object>();
		// Descriptions are keyed by the code as a string, and only allowed methods get one.
		for (Integer methodCode : allowedAuthMethodCodes) {
			loginTypeDescriptions.put(methodCode.toString(), LoginType.getLoginTypeDescription(methodCode));
		}
		
		result.put("AuthMethodDescriptions", loginTypeDescriptions);
	}
	
	@Override
	protected void doPost(RequestContext requestContext, Connection connection) throws SecResultException
	{
		SecSignLoginSession loginSession = (SecSignLoginSession) session;

		if (loginSession == null)
		{
			Logger.logTrace("Login - AuthMethod: Cannot change the login method as there is no session!");
			throw new SecResultException("This request is not allowed! Error code: LOGIN-RTL-B1");
		}
		
		boolean ok = false;
		
		if (hasParameter("newAuthMethod")) {
			// A non-numeric value makes Integer.valueOf throw NumberFormatException. An unknown
			// code gives a null method, which is then treated as not allowed.
			LoginMethod method = LoginMethod.fromValue(Integer.valueOf(getFirstParamValue("newAuthMethod")));
			Logger.logTrace("Login: The user '" + loginSession.getUserName() + "' selected " + method + " as their login method.");
			if (method != null) {
				if (loginSession instanceof EnrollmentSession)
				{
					// the enrollment session onboards the method if it is not yet set up
					EnrollmentSession enrollmentSession = (EnrollmentSession) loginSession;
					
					final Set<LoginMethod> allowedAuthMethods = loginSession.getAllowedLoginMethods();
					final Set<LoginMethod> setupOnboardedAuthMethods = loginSession.getSetupLoginMethods();
					
					// Methods that are not allowed are rejected before any onboarding can start.
					if (!allowedAuthMethods.contains(method)) {
						// requested method is not allowed to use
						throw unparsableParameter("newAuthMethod");
					}
					
					// Onboard the new method, if it is not yet setup. Otherwise continue with the normal login.
					if (!setupOnboardedAuthMethods.contains(method)) {
						Logger.logTrace("Enrollment: The user '" + loginSession.getUserName() + "'s selected method is not yet setup and will be onboarded now.");
						enrollmentSession.selectOnboardingMethod(method);
					} else {
						Logger.logTrace("Enrollment: The user '" + loginSession.getUserName() + "'s selected method is already setup. Will now continue with the normal login.");
						enrollmentSession.selectMethod(method);
					}
					
					result.putAll(enrollmentSession.nextStep(this, requestContext, connection));
					return;
					
				}
				else
				{
					ok = loginSession.selectLoginMethod(method);
				}
			}
		}
		else if (hasParameter("authAuthMethod"))
		{
			// If both parameters are sent, only newAuthMethod is used.
			ok = loginSession.selectAuthMethod(Integer.valueOf(getFirstParamValue("authAuthMethod")));
		}
		
		// Any failed or missing selection ends in a server error, including a request with neither
		// parameter.
		if (ok) {
			// The requested change worked. We can continue with the next step.
			result.putAll(loginSession.nextLoginStep(null, null, null, this, requestContext, connection));
			return;
		} else {
			// The user is not allowed to select the requested login method. Or, the requested method change is not valid.
			throw internalError("New login/auth method is not allowed!");
		}
	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws SecResultException
	{
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder createHtml()
	{
		return null;
	}

}
