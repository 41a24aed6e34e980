package welroren.secsignersigg;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.TransRelHstry;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.UserId;

/**
 * A SecSign Rest class which handles the requests concerning an authentication session. It provides
 * functions for creating, querying and canceling an authentication session.
 */
public class AuthSessionResource extends RestRequest implements RequestMarker
{

	/**
	 * The authentication session created by the last call to createAuthSession.
	 */
	protected AuthSession authSession;

	/**
	 * Contains the state of the last queried authentication session.
	 * @see TransactionStatusResponse
	 */
	protected int authSessionState;
	
	/**
	 * Flag which is passed on when a new authentication session is created.
	 */
	protected boolean forceNewSession;

	/** {@inheritDoc} */
	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetDelete;
	}

	/**
	 * Reads the request parameters and creates an authentication session for the given SecSign ID.
	 * 
	 * @param secSignId the SecSign ID of the user who starts the authentication session
	 * @param requestContext holds some information about the current request like the logged in user or the org config
	 * @return a map which contains the information about the created authentication session
	 * @throws SecResultException if the authentication session cannot be created
	 */
	protected Map<String, Object> buildLoginParameters(final String secSignId, final RequestContext requestContext,
		final Connection dbConnection) throws SecResultException
	{
		// The first of the two parameter names that is present wins; without either, the
		// organisation's base URL is used as the target.
		String targetUrlParam = getFirstParamValue(new String[] { "serviceaddress", "serviceurl" });
		if(targetUrlParam == null)
			targetUrlParam = OrgConfigDao.getBaseUrl(getOrgId());
		// This fixed name is passed as the service name of the session, while the caller-supplied
		// "servicename" (default "SecSign ID Server") is passed in the position of the readable
		// name.
		final String servicename = "SecSign ID REST";
		String servicename2Param = getFirstParamValue(new String[] { "servicename" });
		if (StringUtil.isNullOrEmpty(servicename2Param))
			servicename2Param = "SecSign ID Server";
		
		String pluginname = "SecSign ID Server";
		final String pluginnameParam = getFirstParamValue(new String[] { "pluginname" });
		if (!StringUtil.isNullOrEmpty(pluginnameParam))
			pluginname = pluginnameParam;
		boolean showAccessPassIcons = true;
		Boolean showAccessPassIconsParam = getBooleanParameter("showaccesspassicons", "showaccesspass");
		if(showAccessPassIconsParam != null)
			showAccessPassIcons = showAccessPassIconsParam;
		
		// Always true here; the access pass section cannot be switched off through this request.
		boolean showAccessPass = true;

		final String transactiontitle = getFirstParamValue(new String[] { "transactiontitle" });
		String transactiondescr = getFirstParamValue(new String[] { "transactiondescr" });
		String transactiondata = getFirstParamValue(new String[] { "transactiondata" });
		List<String[]> data = null;

		if (StringUtil.isNotEmpty(transactiondata)) {
			// Entries are separated by ';' and key and value by '=', so "amount=10;currency=EUR"
			// becomes two rows ["amount","10"] and ["currency","EUR"]. Row order follows the
			// returned map.
			final Map<String, Object> parsedTransactionData = StringUtil.parseQueryMap(transactiondata, ';', '=');

			data = new ArrayList<>();
			for(Map.Entry<String, Object> entry : parsedTransactionData.entrySet()) {
				data.add(new String[] { entry.getKey(), String.valueOf(entry.getValue()) });
			}
		}

		AuthMessage authMessage = new AuthMessage(transactiontitle, transactiondescr, data);
		// The colon is hidden only when the parameter is present and parses as "true"; any other
		// value keeps it.
		authMessage.setFlag(hasParameter("hidetransactiondatacolon")
			&& Boolean.parseBoolean(getFirstParamValue(new String[] { "hidetransactiondatacolon" })));

		int authSessionType = 0;

		if (hasParameter("authsessiontype"))
		{
			try
			{
				// An unparsable value is only logged and the type stays 0, so a bad parameter
				// never fails the request.
				authSessionType = Integer.parseInt(getFirstParamValue(new String[] { "authsessiontype" }));
			}
			catch (NumberFormatException ex)
			{
				Logger.logWarning("Parameter 'authsessiontype' is not of type integer: \"" + getFirstParamValue(new String[] { "authsessiontype" }) + "\"");
			}
		}

		List<String> infoTagsList = null;

		if (hasParameter("authsessioninfotags"))
		{
			String infoTags = getFirstParamValue(new String[] { "authsessioninfotags" });

			if (StringUtil.isNotEmpty(infoTags))
			{
				// Empty segments from ";;" or a trailing ';' are skipped, and every remaining tag
				// is URL-decoded as UTF-8. If all segments are empty, an empty list is passed
				// rather than null.
				String[] infoTagsArr = infoTags.split(";");

				if (infoTagsArr.length > 0)
				{
					infoTagsList = new ArrayList<>(infoTagsArr.length);

					for (String infoTag : infoTagsArr)
					{
						if (!infoTag.isEmpty())
							infoTagsList.add(StringUtil.urlDecodeUtf8(infoTag));
					}
				}
			}
		}

		final Map<String, Object> parameters = createAuthSession(secSignId, servicename2Param, targetUrlParam,
			servicename, pluginname, showAccessPassIcons, showAccessPass, authMessage, authSessionType, infoTagsList,
			requestContext, dbConnection);
		return parameters;
	}
	
	/**
	 * Creates an auth session with the default plugin names.
	 * 
	 * @param secSignId
	 *            the SecSign ID for which the authentication session shall be created
	 * @param serviceName
	 *            a readable name for the plugin
	 * @param targetUrl
	 *            the url where sessions for this plugin should be redirected
	 * @param showAccessPassIcons
	 *            indicates if the icons for the access pass settings screen should be provided to the client
	 * @param addAccessPass
	 *            gives information about if the AuthHandler has to show the access pass section
	 * @param msg
	 *            an additional message data which can be shown on the smartphone
	 * @throws SecResultException
	 */
	protected Map<String, Object> startAuthSession(final String secSignId, final String serviceName, final String targetUrl,
		final boolean showAccessPassIcons, final boolean addAccessPass,
		final AuthMessage msg, final int shortRunningSessionType, final List<String> sessionInfoTags,
		final RequestContext requestContext, final Connection dbConnection) throws SecResultException
	{
		// Fills in the fixed plugin name and plugin instance id, so the readable name given here
		// reaches createAuthSession as its servicename.
		return createAuthSession(secSignId, serviceName, targetUrl, "SecSign ID REST", "SecSign ID Server", showAccessPassIcons,
			addAccessPass, msg, shortRunningSessionType, sessionInfoTags, requestContext, dbConnection);
	}

	/**
	 * Creates an auth session and returns a map describing it. If no asynchronous response could be obtained, the
	 * exception is put into the map under "exception".
	 * 
	 * @param secSignIds
	 *            the SecSign ID for which the authentication session shall be created
	 * @param servicename
	 *            a readable name for the plugin
	 * @param targetUrl
	 *            the url where sessions for this plugin should be redirected
	 * @param pluginname
	 *            as the plugin name is displayed in the mobile phone app
	 * @param showAccessPassIcons
	 *            indicates if the icons for the access pass settings screen should be provided to the client
	 * @param addAccessPass
	 *            gives information about if the AuthHandler has to show the access pass section
	 * @param msg
	 *            an additional message data which can be shown on the smartphone
	 * @throws SecResultException
	 */
	protected Map<String, Object> createAuthSession(final String secSignIds, final String servicename, final String targetUrl,
		final String pluginname, final String plugininstanceid, final boolean showAccessPassIcons, final boolean addAccessPass,
		final AuthMessage msg, final int shortRunningSessionType, final List<String> sessionInfoTags,
		final RequestContext requestContext, final Connection dbConnection) throws SecResultException
	{
		// The request values are stored before the session is started, so they are returned even
		// when error 2000006 is reported in the map.
		final Map<String, Object> result = new HashMap<>();
		
		result.put("secsignid", secSignIds);
		result.put("servicename", servicename);
		result.put("serviceaddress", targetUrl);
		
		try
		{
			// The result is kept in the field authSession, so a later call on this instance
			// overwrites it.
			authSession = requestAuthSession(secSignIds, servicename, targetUrl, pluginname, plugininstanceid,
				showAccessPassIcons, addAccessPass, forceNewSession,
				msg, shortRunningSessionType, sessionInfoTags, null, dbConnection);
			addAuthSession(result, authSession);
		}
		catch (final SecResultException ex)
		{
			// Only error code 2000006 is returned to the caller inside the map under "exception";
			// every other failure propagates.
			if(ex.getCode() == 2000006)
				result.put("exception", ex);
			else
				throw ex;
			
		}
		return result;
	}

	/**
	 * Queries the authentication session state of a REST request
	 * @param id
	 * @return the session state
	 * @throws SecResultException 
	 */
	private final Map<String, Object> buildAuthSessionResponse(long id, final RequestContext requestContext,
		final Connection dbConnection) throws SecResultException
	{
		// Passes the caller's own server session, so the state query is made within that session
		// whenever one exists.
		final Map<String, Object> result = queryAuthSessionState(id, session, requestContext, dbConnection);

		// State 3 is the only one that adds the session, the external person id and the redirect
		// URL.
		if(authSessionState == 3)
		{
			result.put("session", session);
			
			if(permissionChecker != null)
			{
				// The external person id is included only for an authenticated caller holding the
				// given access right.
				if(permissionChecker.isDataProcessAllowed() && permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
					requestContext, dbConnection))
					result.put("extpersonid", getExtPersonId((String) result.get("secsignidusername"), requestContext, dbConnection)); 
			}
			try
			{
				String redirectUrl = getRedirectUrl(getSecSignId((String)result.get("secsignidusername"), requestContext, dbConnection),
					true, requestContext, dbConnection);
				result.put("sendredirect", redirectUrl);
			} 
			catch (SQLException | SecSignerException e)
			{
				// A failed redirect lookup turns an accepted session into an HTTP 500 for the
				// whole query.
				throw new SecResultException(
					"Cannot get redirect url as the authentication session has state " + authSessionState,
					HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		}
			
		return result;
	}
	
	/**
	 * Return a map with the parameter "authsessionstate" set to the value of the current state of the authentication session.
	 * @param authSessionId the ID of the authentication session
	 * @param session the server session, may be null
	 * @return a map with the parameters "authsessionstate" and "secsignidusername"
	 * @throws SecResultException if the authentication session state cannot be queried
	 */
	protected Map<String, Object> queryAuthSessionState(final long authSessionId, final ServerSession session,
		final RequestContext rc, final Connection dbConnection) throws SecResultException
	{
		final SecSignIdManager asmService = getMobileAuthService();
		
		String secSignIdUsername;
		
		final TransactionStatusResponse tsr;
		try
		{
			// Without a server session, the state is queried by session id and organisation only.
			if(session == null)
				tsr = asmService.getSessionState(authSessionId, getSessionOrgId());
			else
				tsr = asmService.getSessionState(authSessionId, getSessionOrgId());
		}
		catch (final Exception ex)
		{
			Logger.logException(ex);
			throw new SecResultException("Cannot get state of authentication session '" + authSessionId + "': " + ex.getMessage(),
				HttpURLConnection.HTTP_NOT_FOUND, ex);
		}
		// Stored in the field so that buildAuthSessionResponse and getExtPersonId can check for
		// state 3 after this call.
		authSessionState = tsr.getStatus();
		// The status text of the response is taken to be the SecSign ID user name.
		secSignIdUsername = tsr.getStatusText();
		
		Logger.logInfo("Got auth session state " + TransactionStatusResponse.describeStatus(authSessionState) + " '" + authSessionState +
			"' of auth session '" + authSessionId + "' for SecSign ID user '" + secSignIdUsername + "'.");
		
		final Map<String, Object> result = new HashMap<>();
		result.put("authsessionstate", authSessionState);
		
		result.put("secsignidusername", secSignIdUsername);
		
		return result;
	}
	
	/**
	 * Cancels the authentication session and ends the server session if it belongs to it.
	 * @param authSessionId the ID of the authentication session
	 * @param rc Holds some information about the current request like the logged in user or the org config.
	 * @param dbConnection
	 * @return a map with the new state and the redirect to the login page
	 * @throws SecResultException if the authentication session could not be canceled
	 */
	protected Map<String, Object> cancelAuthSession(final long authSessionId, final ServerSession session,
		RequestContext requestContext, Connection dbConnection) throws SecResultException
	{
		try
		{
			getMobileAuthService().cancelAuthSession(authSessionId, null, "SecSign ID REST", getSessionOrgId(), dbConnection);
		}
		catch (final Exception ex)
		{
			Logger.logException(ex);
			throw new SecResultException("AuthSession does not exist", HttpURLConnection.HTTP_NOT_FOUND, ex);
		}

		// The server session is ended only when it is tied to the cancelled session id; other
		// sessions of the user stay alive.
		if(session != null && session.getAuthSessionId() == authSessionId)
			session.end();

		final Map<String, Object> result = new HashMap<>();
		// State 6 is reported without querying again, since the cancel call above succeeded.
		result.put("authsessionstate", 6);
		result.put("sendredirect", "/rest/v2/Login");
		return result;
	}
	
	/** {@inheritDoc} */
	@Override
	public StringBuilder createHtml() {
	    return null;
	}

	/** {@inheritDoc} */
	@Override
	protected void doGet(final RequestContext requestContext, final Connection dbConnection)
		throws SQLException, SecSignerException, SecResultException
	{
		// Without a URL parameter a new session is created for the "secsignid" parameter; with
		// one, that parameter is parsed as the session id to query. A non-numeric id throws
		// NumberFormatException.
		if (getPathParamCount() < 1)
			result = buildLoginParameters(getFirstParamValue(new String[] { "secsignid" }), requestContext, dbConnection);
		else if (getPathParamCount() == 1)
			result = buildAuthSessionResponse(Long.parseLong(getPathParam(0)), requestContext, dbConnection);
		else
			throw wrongParameterCount();
	}

	/** {@inheritDoc} */
	@Override
	protected void doPost(final RequestContext requestContext, final Connection dbConnection)
		throws SQLException, SecSignerException, SecResultException
	{
		throw methodNotAllowed();
	}

	/** {@inheritDoc} */
	@Override
	protected void doDelete(final RequestContext requestContext, final Connection dbConnection)
		throws SQLException, SecSignerException, SecResultException
	{
		if (getPathParamCount() == 1)
		{
			result = cancelAuthSession(Long.parseLong(getPathParam(0)), session, requestContext, dbConnection);
		}
		else
			throw wrongParameterCount();
	}
	
	/**
	 * Returns an external person id associated with the passed SecSign ID identity or null if none could be found.
	 * Only looked up if the authentication session has been accepted.
	 * 
	 * @param secSignId
	 *            the SecSign ID identity to get the associated external person id for
	 * @return the user's external person id or null if none could be found
	 */
	protected String getExtPersonId(final String secSignId, final RequestContext requestContext, final Connection dbConnection)
	{
		String extPersonId = null;

		// Depends on authSessionState having been set by a preceding query; in any other state
		// null is returned without a lookup.
		if(authSessionState == 3)
		{
			final SecSignIdBL secSignIdBl = new SecSignIdBL(requestContext, getIdentityProvider());

			try
			{
				// Failures are only logged, and the method then returns null, as when no data
				// exists.
				final ExtPersonData extPersonData = secSignIdBl.getExtPersonDataForSecSignId(secSignId, getOrgId(),
					14L, dbConnection);

				if (extPersonData != null && extPersonData.getContent() != null)
					extPersonId = extPersonData.getContent();
			}
			catch (final Exception e)
			{
				Logger.logException(e);
			}
		}

		return extPersonId;
	}
	
	/**
	 * Writes one transaction history row for the authentication session held by the given server
	 * session. A missing server session, authentication session or SecSign ID gives HTTP 500
	 * before anything is written.
	 */
	protected void logTransaction(final String tppName, final ServerSession ssn, final RequestContext rCtx, final Connection dbConn)
		throws SecResultException
	{
		if (ssn == null)
			throw new SecResultException("Could not log transaction because server session is null.", HttpURLConnection.HTTP_INTERNAL_ERROR);

		final AuthSession as = ssn.getAuthSession();

		if (as == null)
			throw new SecResultException("Could not log transaction because authentication session is null.", HttpURLConnection.HTTP_INTERNAL_ERROR);

		final String ssiId = ssn.getUserIdentity();

		if (ssiId == null)
			throw new SecResultException("Could not log transaction because server session does not contain a SecSignID.", HttpURLConnection.HTTP_INTERNAL_ERROR);

		final TransRelHstryBl transRelHstryBl = new TransRelHstryBl(rCtx, getIdentityProvider());

		final TransRelHstry ts = new TransRelHstry();
		ts.setTransactionId(ssn.getIdentifier());
		ts.setAuthSessionId(as.getId());
		ts.setAuthSessionState(as.getState());
		// The transaction counts as accepted when its authentication session was authenticated (state 3).
		ts.setAccepted(as.getState() == 3);
		ts.setTppName(tppName);
		ts.setRestUrl(getFullPath());
		ts.setUserIdId(getSecSignId(ssiId, rCtx, dbConn).getUserIdId());
		ts.setPinUserIdId(getSessionUserIdId());
		ts.setOrgId(getSessionOrgId());

		try
		{
			transRelHstryBl.insert(ts, dbConn);
		}
		catch (final Exception e)
		{
			final String m = "Could not insert transaction history entry for authentication session '" + as.getId() +
				"' in server session '" + ssn.getIdentifier() + "' created at " + as.getCreationTime() + ".";

			Logger.logError(m);
			Logger.logException(e);

			throw new SecResultException(m, HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}
	
	/**
	 * Takes the authenticated SecSign ID and tries to assemble ID Token and refresh token.
	 * @param requestContext
	 * @param dbConn
	 * @param secsignId
	 * @throws SecResultException if the current user does not have an ID
	 */
	protected void issueTokens(final RequestContext requestContext, final Connection dbConn, final String secsignId) throws SecResultException
	{
		// Writes to the shared result map, so it must run after result has been created by the
		// request handling.
		final UserId ui = permissionChecker.getCurrentUser();

		if (null == ui)
		{
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' does not have an ID and thus is" +
				" not allowed to check state of a two step authentication for a SecSign ID.",
				HttpURLConnection.HTTP_FORBIDDEN);
		}
		
		try
		{
			OidcIdTokenDao staticIdDao = new OidcIdTokenDao(requestContext, getIdentityProvider());
			OidcClient client = staticIdDao.findAuthenticatedClient(ui.getId(), dbConn);

			Boolean remember = null;
			String nonce = null;
			String responseType = null;

			long authTime = System.currentTimeMillis();

			final SecSignID ssid = getSecSignId(secsignId, true, requestContext, dbConn);
			
			final String statusClass = UserStatusHandler.computeStatus(getMobileAuthService().getMobileDevices(ssid, (Long) null, dbConn),
				new IdProfileDao(requestContext, getIdentityProvider()).findBySecSignId(ssid, dbConn));
			
			String idToken = OidcIdTokenDao.createIdToken(secsignId, getSessionOrgId(), 
			    remember, nonce, authTime, client, responseType, statusClass, dbConn);
			result.put("id_token", idToken);

			
			// generate a refresh token and add it to the response
			final byte[] refreshTokenData = OidcTokenManager.generateRandomBytes(18);
			// 18 random bytes encode to exactly 24 Base64 characters with no padding; URL-encoding
			// then escapes any '+' or '/'.
			String refreshToken = StringUtil.urlEncodeUtf8(new String(Base64Codec.encode(refreshTokenData, false), StandardCharsets.UTF_8)); // needs to be URL-safe
			result.put("refresh_token", refreshToken);
			result.put("refresh_expires_in", OidcTokenManager.getInstance().getRefreshTokenLifetime());
			
			Logger.logTrace("Issuing refresh token and ID Token (access token) because of successful 2 step authentication/TokenAuthSession.");
			
			OAuthSession session = OidcTokenManager.getInstance().createOAuthSession(secsignId,
			    nonce, responseType, client, remember, null);
			// The tokens are stored only after both have been put into the response; a failure
			// here leaves them in the response unstored.
			OidcTokenManager.getInstance().registerTokens(session, idToken, refreshToken);
		}
		catch (Exception ex)
		{
			// failures are logged only and not passed on to the caller
			Logger.logError("Could not assemble an ID token for the 2-step-authenticated SecSign ID/TokenAuthSession: " + ex.getMessage());
			Logger.logException(ex);
		}
	}
}
