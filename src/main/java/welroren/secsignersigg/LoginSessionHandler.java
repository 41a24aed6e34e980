package welroren.secsignersigg;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * "Login" REST service handler for the two-factor login step.
 * A GET request starts or polls an authentication session, a DELETE request cancels it.
 */
public class LoginSessionHandler extends RestRequest implements RequestMarker
{
	/** the authSession opened by openAuthSession */
	protected AuthSession authSession;
	/**
	 * Holds the status code from the last queryAuthSessionState call; getAuthSessionStatus reads
	 * it right after that call.
	 */
	protected int authSessionState;
	
	/** passed on when an authentication session is opened */
	protected boolean persistSession;

	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetDelete;
	}

	/**
	 * With no path segment this reuses or opens an authentication session. With one segment it
	 * polls the session with that ID. Two or more segments raise an error.
	 */
	@Override
	protected void doGet(RequestContext requestContext, Connection connection) throws SecResultException {
		// For security reasons we check the server session first.
		// If there is already a user, we redirect them to the start page.
		ServerSession serverSession = getServerSession();
		// Grouped as (active server session) || no login session || the login session can already
		// proceed. Each of these redirects to "/" instead of starting a login.
		if (serverSession != null && serverSession.isActive() || session == null || 
			((SecSignLoginSession) session).canProceedFromForward()) {
			this.result.clear();
			this.result.put("sendredirect", "/");
			return;
		}
		
		SecSignLoginSession loginSession = (SecSignLoginSession) this.session;

		// A login session in the wrong state or method is forwarded to the two-factor login step
		// instead of being served here.
		if (!SecSignLoginSession.checkSessionAllowed(session,
				SecSignLoginSession.SessionState.LOGIN,
				LoginMethod.TWO_FACTOR)) {
			this.result.putAll(loginSession.forwardToStep(
					SecSignLoginSession.SessionState.LOGIN,
					LoginMethod.TWO_FACTOR));
			return;
		}
		
    	if (getPathParamCount() < 1) {
    		boolean createSession = true;

			// Check the auth session that is already stored in the login session.
			AuthSession authSessionToCheck = session.getAuthSession();
			// The stored session is reused only while its state is 1, 7 or 3 and it has not
			// expired, so repeated GETs do not open new sessions.
			if (authSessionToCheck != null && (authSessionToCheck.getState() == 1 || authSessionToCheck.getState() == 7 || authSessionToCheck.getState() == 3)
				 && authSessionToCheck.getExpirationDate().after(new Date())) {
				// the existing auth session has not expired yet and will be used and returned.
				addAuthSession(this.result, authSessionToCheck);
				String serverUrl = null;
				try {
					serverUrl = requestContext.getSettings().getMobileHostPort(getSessionOrgId()).toString();
				} catch (MalformedURLException malformedURLException) {
					Logger.logException(malformedURLException);
					Logger.logError("Can't get idserverurl: " + malformedURLException);
					serverUrl = getServerBaseUrl().substring("https://".length());
				}
				this.result.put("idserverurl", serverUrl);
				this.result.put("appid", requestContext.getSettings().getMobileAppIdentifier());
				createSession = false;
			}
			
			// Create an authentication session if there is no pending one that exists
			if (createSession) {
				// This replaces settingsMap entirely, dropping anything that was put in the map
				// before.
				this.result = startOnboarding(loginSession.getUserName(), loginSession, requestContext, connection);
			}
    	} else if (getPathParamCount() != 1) {
    		throw wrongParameterCount();
    	}
    	else {
    		// A non-numeric segment makes Long.parseLong throw NumberFormatException, not a
    		// SecResultException.
    		this.result = getAuthSessionStatus(Long.parseLong(getPathParam(0)), requestContext, connection);
    	}
	}
	
    /**
     * Opens an authentication session for the given user. If a new login method is to be onboarded,
     * the user is asked to confirm it.
     * 
     * @param userName the userName to open the authentication session for.
     * @param loginSession the current login session.
     * @param requestContext the current request.
     * @param connection the current connection.
     * @return a map with the template parameters that are filled by the result of the action. 
     * @throws SecResultException if any error occurs
     */
	protected Map<String, Object> startOnboarding(String userName, SecSignLoginSession loginSession, RequestContext requestContext, Connection connection) throws SecResultException {
		
		String serviceName = "SecSign ID Server";		
		String orgUrl = OrgConfigDao.getBaseUrl(getOrgConfig());
		
		// secSignOnly is false exactly while an onboarding confirmation is pending. Only then is a
		// message with a title, text and details sent.
		boolean secSignOnly = !loginSession.isOnboardingConfirmPending();
		boolean requestedByWebServer = true;
		
		String authMessageTitle = null;
		String authMessageText = null;
		List < String[] > authMessageDetails = null;
		
		if (loginSession.isOnboardingConfirmPending()) {
			authMessageTitle = "Confirm User to Onboard new Login Method";
			authMessageText = "Please allow " + orgUrl + " to onboard a new login method on the SecSign ID server for your user \""  + userName +  "\":";
			authMessageDetails = new ArrayList<String[]>();
			authMessageDetails.add(new String[] {"", "Allow setup of : " + loginSession.getOnboardingLoginMethod().getTitle()});			
		}
		
		AuthMessage authMessage = new AuthMessage(authMessageTitle, authMessageText, authMessageDetails);
		
		// The user name is passed as the SecSign ID.
		return openAuthSession(userName, serviceName, orgUrl, secSignOnly, requestedByWebServer, authMessage, 0, null, requestContext, connection);
	}
	
    /**
     * Opens a new authentication session to start the login process and stores it in the login session. 
     * 
     * @param secSignId the SecSignID.
     * @param serviceName the name of the service that wants to login.
     * @param serviceAddress the address of the service that wants to login.
     * @param secSignOnly passed on to the new authentication session.
     * @param requestedByWebserver passed on to the new authentication session.
     * @param authMessage a message that should be sent to the user or <code>null</code> if no message is used.
     * @param authSessionAttributes attributes for the authentication session.
     * @param methodOIDsToStore values to store with the authentication session.
     * @param requestContext the current request.
     * @param connection a database connection.
     * @return a map with the template parameters that are filled by the result of the action.
     * @throws SecResultException if any other error occurs.
     */
    protected Map<String, Object> openAuthSession(String secSignId, String serviceName, String serviceAddress, 
			boolean secSignOnly, boolean requestedByWebserver, AuthMessage authMessage, int authSessionAttributes,
			List<String> methodOIDsToStore, RequestContext requestContext, Connection connection) throws SecResultException {
		// A new map is returned rather than the field settingsMap, so the caller decides whether
		// to replace its own map.
		Map<String, Object> settingsMap = new HashMap<String, Object>();
		
		settingsMap.put("secsignid", secSignId);
		settingsMap.put("servicename", serviceName);
		settingsMap.put("serviceaddress", serviceAddress);
		String idServerUrl = null;
		try {
			idServerUrl = requestContext.getSettings().getMobileHostPort(getSessionOrgId()).toString();
		} catch (MalformedURLException malformedURLException) {
			Logger.logException(malformedURLException);
			Logger.logError("Can't get idserverurl: " + malformedURLException);
			idServerUrl = StringUtil.removePrefix(getServerBaseUrl(),"https://");			
		}
		settingsMap.put("idserverurl", idServerUrl);
		settingsMap.put("appid", requestContext.getSettings().getMobileAppIdentifier());					

		try {
			this.authSession = requestAuthSession(secSignId, serviceName, serviceAddress, "SecSign ID REST", "SecSign ID Server", 
				secSignOnly, requestedByWebserver, persistSession, authMessage, authSessionAttributes, methodOIDsToStore,
				null, connection);
			
			addAuthSession(settingsMap, this.authSession);
			
			// remember the auth session in the login session
			this.session.setAuthSession(this.authSession);
		} catch (SecResultException e) {
			// Error code 2000006 is put in the map for the template to show; every other error is
			// rethrown. In that case no auth session is stored in the login session.
			if (e.getCode() == 2000006) {
				// set exception, so that the template can show the problem
				settingsMap.put("exception", e);
			} else
				throw e;
		}
		
		return settingsMap;
	}
    
    /**
     * Get the current status code of an authentication session created by this login session.
     * If the authentication session has succeeded, this method also continues with the next login step.
	 *
     * @param authSessionId the ID of the authentication session.
     * @param requestContext the current request.
     * @param connection the database connection.
     * @return a map with the authentication session state and, on success, the parameters of the next login step.
     * @throws SecResultException if any error occurs.
     */
    private final Map<String, Object> getAuthSessionStatus(long authSessionId, RequestContext requestContext, Connection connection) throws SecResultException {
    	AuthSession currentAuthSession = session.getAuthSession();
    	// Only the session stored in this login session may be polled. Any other ID gives 400
    	// before the server is queried.
    	if (currentAuthSession == null || !Long.valueOf(authSessionId).equals(currentAuthSession.getId())) {
    		throw new SecResultException("The requested AuthSession does not exist", 400);
    	}
    	Map<String, Object> result = queryAuthSessionState(authSessionId, session, requestContext, connection);
		// Only on state 3 (success) is the next login step computed and merged into the result.
		if (authSessionState == 3) {
			
			SecSignLoginSession loginSession = (SecSignLoginSession) session;
			// calculate the forward URL and continue with the next step
			String userName = loginSession.getUserName();
			
			try {
				String forwardUrl = getRedirectUrl(getSecSignId(userName, requestContext, connection), true, requestContext, connection);
				
				result.putAll(loginSession.nextLoginStep(SecSignLoginSession.SessionState.LOGIN, LoginMethod.TWO_FACTOR, forwardUrl, this, requestContext, connection));
				
			} catch (SQLException | SecSignerException e) {
				throw new SecResultException("Cannot get redirect url as the authentication session has state " + authSessionState,
						500);
			}
		}
		return result;
	}
    
    /**
     * Gets the state of the given authentication session from the SecSign ID server.
     *
     * @param authSessionId the ID of the authentication session.
     * @param serverSession a user's server session or <code>null</code>.
     * @param requestContext the current request.
     * @param connection the database connection.
     * @return The state as map with the authentication session state code.
     * @throws SecResultException if any error occurs.
     */
    protected Map<String, Object> queryAuthSessionState(long authSessionId, ServerSession serverSession, RequestContext requestContext, Connection connection) throws SecResultException {
		SecSignIdManager secSignIdManager = getMobileAuthService();
		final TransactionStatusResponse state;
		try {
			// Without a server session the state is queried by ID alone; otherwise the server
			// session identifier is passed as well.
			if (serverSession == null)
				state = secSignIdManager.getSessionState(authSessionId, getServiceContext());
			else
				state = secSignIdManager.getSessionState(authSessionId, getServiceContext());
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecResultException("Cannot get state of authentication session '" + authSessionId + "': " + e.getMessage(), 404, e);
		}
		// Sets the authSessionState field as a side effect; getAuthSessionStatus relies on this.
		authSessionState = state.getStatus();
		final String secSignIdUsername = state.getStatusText();
		Logger.logInfo("Got auth session state " + TransactionStatusResponse.describeStatus(authSessionState) + " '" + authSessionState + "' of auth session '" + authSessionId + "' for SecSign ID user '" + secSignIdUsername + "'.");
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("authsessionstate", authSessionState);
		result.put("secsignidusername", secSignIdUsername);
    	return result;
    }
	
	@Override
	protected void doPost(RequestContext requestContext, Connection connection) throws SecResultException
	{
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws SecResultException
	{
		SecSignLoginSession loginSession = (SecSignLoginSession) this.session;

		// DELETE needs a login session; without one the request is rejected with code
		// LOGIN-RTL-A1.
		if (loginSession == null)
		{
			Logger.logTrace("Login - AccessPass: Can't cancel the authSession as there is no login session.");
			throw new SecResultException("This request is not allowed! Error code: LOGIN-RTL-A1");
		}
		
		if (getPathParamCount() == 1) {
			String sessionIdStr = getPathParam(0);
			if (StringUtil.isNotEmpty(sessionIdStr)) {
				// A non-numeric ID makes Long.valueOf throw NumberFormatException.
				Long sessionId = Long.valueOf(sessionIdStr);
				
				AuthSession currentAuthSession = loginSession.getAuthSession();
				// Only the auth session held by this login session can be cancelled. Any other ID
				// gives 400.
				if (currentAuthSession != null && sessionId.equals(currentAuthSession.getId())){
					Logger.logTrace("Login: Cancelling the authentication session with the ID: " + currentAuthSession.getId());
					this.result = cancelAuthSession(sessionId, loginSession, requestContext, connection);
				} else {
					throw new SecResultException("The AuthSession requested to be deleted does not exist", 400);
				}
			} else {
				throw wrongParameterCount();
			}
		} else {
			throw wrongParameterCount();
		}
	}
	
    /**
     * Cancels an existing authentication session.
     * 
     * @param authSessionId the ID of the authentication session.
     * @param serverSession a user's server session or <code>null</code>.
     * @param requestContext the current request.
     * @param connection the database connection.
     * @return a map with the cancelled authentication session state.
     * @throws SecResultException if the authentication session cannot be cancelled.
     */
    protected Map<String, Object> cancelAuthSession(long authSessionId, ServerSession serverSession, RequestContext requestContext, Connection connection) throws SecResultException {
		
		// If the server session owns this auth session, the server session finishes it; otherwise
		// it is cancelled directly with the service.
		if (serverSession != null && serverSession.getAuthSessionId() == authSessionId)
		{
			cancelAuthSession(serverSession, connection);
		}
		else
		{
			try {
				getMobileAuthService().cancelAuthSession(authSessionId, null, "SecSign ID REST", getServiceContext(), connection);
			} catch (Exception e) {
				Logger.logException(e);
				throw new SecResultException("AuthSession does not exist", 404, e);
			}
		}

		Logger.logDump("Login: canceled the AccessPass AuthSession.");
		// Always reports state 6 once cancellation has not thrown. The returned map is immutable.
		return Collections.singletonMap("authsessionstate", 6);
	}

	@Override
	public StringBuilder createHtml()
	{
		return null;
	}
}
