package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.ResPINAuthentication;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserId;

/**
 * SecSign ID mobile web server request.
 */
public abstract class SecSignWebRequest extends WebServerRequest implements ConnectionMarker
{
    /**
     * Map with request numbers and request names. This map will be used by the
     * {@link #getRequestCode(String)} method.
     */
    protected static final Map<String, Integer> requestCodes = new HashMap<>();
    /**
     * Request names are case-sensitive keys; the three auth session requests start with an
     * upper-case "Req" while the page requests use lower-case "req". handleRequestCode and
     * createPage switch on these numbers, so a new entry here needs a matching case there.
     */
    static
    {
        requestCodes.put("reqIndex", 1000);
        requestCodes.put("reqLogin", 3000);
        requestCodes.put("reqLogout", 4000);
        requestCodes.put("ReqRequestAuthSession", 10001);
        requestCodes.put("ReqGetAuthSessionState", 10002);
        requestCodes.put("ReqCancelAuthSession", 10003);
    }

    /**
     * Cache of counts which are requested often.
     */
    private static final KeyValueMap<String, Long> numberCounts = new KeyValueMap<>();

    /**
     * Any information messages or error messages collected during processing the
     * request, kept per session or per client.
     */
    private static Map<String, ConcurrentLinkedQueue<String>> messageQueues = new ConcurrentHashMap<>();

    protected Map<String, Cookie> extraHeaders = new HashMap<>();

    protected ServerSession session;

    private static final String[] sessionCookieNames = new String[] {
        "secsign-server-session-id",
        "secsign-server-login-onboarding",
        "secsign-server-signup",
        "secsign-server-enrollment",
        "secsign-portal-server-session-id",
        "secsign-server-extlink-session-id",
        "secsign-saml-session-id",
        "secsign-server-spext-session-id"
    };

    /**
     * The list of Callables which shall be done after resolving the call.<br>
     * This list will be initially null and only created if needed.
     * It is cleared after each successful call to {@link #runPostCallbacks()}.
     */
    private List<Callable<Void>> postCallbacks;

    /**
     * Creates a service request from a transport connection to the browser.
     *
     * @param connection	     Transport connection
     */
    protected SecSignWebRequest(
        WebConnection connection)
    {
        super(connection);
    }

    /**
     * Creates a web server request.
     *
     * @param connection
     * @param request
     * @param path
     * @param orgId
     * @param serverSession
     */
    protected SecSignWebRequest(
        WebConnection connection,
        HttpRequest request,
        RequestTarget path,
        Long orgId,
        ServerSession serverSession)
    {
        super(connection);
        this.request = request;
        this.path = path;
        // A given session must belong to the org derived from the virtual host name; two null org
        // IDs count as equal through equalsNullSafe.
        if(serverSession != null && !SoapUtils.equalsNullSafe(serverSession.getOrgId(), orgId))
        {
            throw new IllegalArgumentException(
                "Cannot create SecSign ID web server request. The session " +
                "belongs to a different org than the org from virtual webserver " +
                "name from header.");
        }
        this.session = serverSession;
        this.orgId = orgId;
    }

    /**
     * Reads an HTTP request from a connection.
     *
     * @param stream		    IO stream to read data from
     * @throws IOException		Doing IO access
     */
    @Override
    protected void readRequest(InputStream stream)
        throws IOException, SecSignerException
    {
        // The session can only be resolved after the base class has parsed cookies, parameters and
        // headers, which all feed resolveSession.
        super.readRequest(stream);
        refreshSession();
    }

    /**
     * Reads supported parameters from URL.
     * {@inheritDoc}
     */
    @Override
    protected void detectResponseType()
    {
        super.detectResponseType();
        // The order sets priority: apimethod wins over xml, and xml wins over json, when several
        // of these parameters are present.
        if(hasParameter("apimethod"))
        {
            responseType = 5;
        }
        else
        if(hasParameter("xml"))
        {
            responseType = 2;
        }
        else
        if (hasParameter("json"))
        {
            responseType = 1;
        }
    }
    
    /**
     * Refreshes the SecSign ID server session for current session cookie. Catches
     * all exceptions thrown by the method call.
     */
    protected void refreshSession()
    {
        RequestContext ctx = RequestContext.getInstance();
        // Before the database is ready no session can be loaded, so the request goes on without a
        // session.
        if(ctx.isNoDatabase()) return;

        Connection conn = null;
        try
        {
            conn = ctx.openConnection();
            // Any failure during resolution, including the 401 org mismatch, is only logged, and
            // the session field keeps its previous value.
            session = resolveSession(ctx, conn);
            ctx.commit(conn);
        }
        catch(Exception exc)
        {
            Logger.logException(exc);
        }
        finally
        {
            ctx.releaseConnection(conn);
        }
    }

    /**
     * Creates a dashboard login page instance for this request handler.
     *
     * @return Page with current login
     */
    protected TemplatePage createLoginPage(Connection conn)
    {
        return DashboardRequests.createLoginPage(this, conn);
    }

    /**
     * Creates a dashboard page instance for this request handler.
     *
     * @param conn Database connection to use
     *
     * @return Dashboard page
     */
    protected TemplatePage createDashboardPage(Connection conn)
    {
        return new AdminDashboardPage(this, conn);
    }
    
    /**
     * Gets the authentication session service.
     *
     * @return	      Authentication session service
     */
    protected AuthSessionService getSecSignIdServer()
    {
        return RequestContext.getInstance().getAuthSessionService();
    }
    
    /**
     * Returns the SecSign ID web server.
     *
     */
    protected SecSignIdServer getWebService()
    {
        WebServer server = super.getWebServer();
        if(server == null)
        {
            Logger.logWarning("Returning null as SecSign ID web server since "
                + "the web service could not be returned by webconnection class.");
            return null;
        }

        if(!(server instanceof SecSignIdServer))
        {
            Logger.logWarning("Returning null as SecSign ID web server since "
                + "the web service is of class " + server.getClass().getName());
            return null;
        }
        
        return (SecSignIdServer)server;
    }

    /**
     * Gets the named HTML pattern <code>name</code> for the current org.
     *
     * @param  name			Name of pattern
     * @param localize Whether the pattern should be localized in server language
     *
     * @return			   Requested pattern
     */
    public StringBuilder getPattern(String name, boolean localize)
    {
        try
        {
            // Falls back to the host-name org when the connection session has no org, so resources
            // are always loaded for some org.
            Long orgId = getOrgIdOrDefault();
            DocumentContent content = WebServer.loadResource(name, orgId, true);

            // Document is of type byte[] and must be interpreted as UTF-8 string.
            String resourceContent = new String(content.getContent(), StandardCharsets.UTF_8);
            if(!localize)
            {
                return new StringBuilder(resourceContent);
            }

            return RequestContext.getInstance().getOrgTheme(orgId).translateBuilder(new StringBuilder(resourceContent), getLanguage());
        }
        catch(Exception exc)
        {
            Logger.logExceptionWithMessage(exc, "Cannot get pattern '" + name + "'");
            // A missing or unreadable pattern yields an empty builder instead of an exception, so
            // a page renders with that part left blank.
            return new StringBuilder();
        }
    }
    
    /**
     * Gets the named pattern <code>name</code>, localized.
     *
     * @param  name			Name of pattern
     *
     * @return			   Requested pattern
     */
    public StringBuilder getPatternText(String name)
    {
        return getPattern(name, true);
    }
    
    /**
     * Gets any extra headers to send in the response.
     *
     * @return Map of headers to send (may be empty)
     */
    public Map<String, String> getExtraResponseHeaders()
    {
        return Collections.emptyMap();
    }

    /**
     * Gets the Csrf token of the the current Http session.
     *
     * @return the Csrf token of the current request, or the value of the parameter X-CSRF-token.
     */
    public String getCsrfToken()
    {
        String token = getRequest().getCsrfToken();
        // A header or request token takes precedence; the X-CSRF-token parameter or JSON field is
        // used only when that token is null or empty.
        if(StringUtil.isNullOrEmpty(token))
        {
            // Fallback if the request doesn't have a CsrfToken
            return getFirstParamValue("X-CSRF-token");
        }
        return token;
    }
    
    /**
     * Gets the session ID from the request cookie, parameter or Bearer token, or return null.
     *
     * @param sessionCookie the used Cookie name for SecSign sessions
     *
     * @return The session ID or null if none set.
     */
    protected String getSessionIdFromRequest(String sessionCookie)
    {
        HttpRequest request = getRequest();
        if(request == null) return null;

        // Lookup order is cookie, then the secsign-sessionid parameter, then the Bearer token; the
        // first non-null value wins even if it names no active session.
        String sessionId = request.getCookie(sessionCookie);
        if(sessionId == null)
        {
            sessionId = getFirstParamValue("secsign-sessionid");
        }
        if(sessionId == null)
        {
            sessionId = request.getBearerToken();
            if(null != sessionId)
            {
                Logger.logTrace("Received a Bearer token.");
            }
        }
        return sessionId;
    }
    
    /**
     * Gets the cookie for SecSign sessions.
     *
     */
    protected String getSessionCookieName()
    {
        return "secsign-server-session-id";
    }

    /**
     * Gets the list of session cookies for the sessions found from the SecSign ID cookies.
     *
     * @return List of session cookies, empty list if none found.
     */
    protected List<Cookie> getSessionsFromCookies()
    {
        // Sessions are looked up without validation or refresh so that building the response
        // cookies does not change session state; names with no active session are dropped.
        return Stream.of(sessionCookieNames).map(name ->
        {
            ServerSession serverSession = findSession(getSessionIdFromRequest(name), false);
            if(serverSession != null)
            {
                return serverSession.createCookie();
            }
            return null;
        })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }
    
    /**
     * Starts a session or returns the existing session.
     * 
     * @param serverSession         Existing session or <code>null</code>
     * @param addressTag            Tag for connection address
     * @param authenticationMethod  Session type
     * @param addResponseCookie     If <code>true</code> the cookie will be added in the response
     * 
     * @return the session info.
     * 
     * @throws SecResultException   if error occurs.
     */
    public ServerSession startSession(
        ServerSession serverSession,
        String addressTag,
        int authenticationMethod,
        boolean addResponseCookie)
        throws SecResultException
    {
        return startSession(serverSession, addressTag, authenticationMethod,
                            null, null, addResponseCookie);
    }
    
    /**
     * Starts a new SmartcardRenewal login session.
     * @param sess Session associated to the smartcard renewal process
     * @return a newly created SmartcardRenewal session
     * @throws SecResultException if a session cannot be created
     */
    public ServerSession startSession(SmartcardRenewalSession sess)
                                throws SecResultException
    {
        // Session type 13 is passed through to createSession together with the renewal session;
        // the address tag is null because no SecSign ID is known yet.
        return startSession(null,null,13,sess,null,true);
    }
    
    /**
     * Starts a new SoftkeyDownload login session.
     * @param sess Session associated to the softkey download process
     * @return a newly created SoftkeyDownload session
     * @throws SecResultException if a session cannot be created
     */
    public ServerSession startSession(SoftkeyDownloadData sess)
                                throws SecResultException
    {
        // Session type 22 with the softkey download data as the only extra argument.
        return startSession(null,null,22,
                            null,sess, true);
    }
    
    /**
     * Creates a new session or returns an existing session.
     *
     * @param serverSession         Existing session or <code>null</code>
     * @param addressTag            Tag for connection address
     * @param sessionType           Session type
     * @param addResponseCookie     If <code>true</code> the cookie will be added in the response
     * @return a server session
     * @throws SecResultException   if a session cannot be started
     */
    private final ServerSession startSession(
        ServerSession serverSession,
        String addressTag,
        int sessionType,
        SmartcardRenewalSession sessRen,
        SoftkeyDownloadData sessSkd,
        boolean addResponseCookie)
        throws SecResultException
    {
        // Check if there is already a server session for this connection
        // that is for the same SecSign ID
        if(serverSession != null)
        {
            String sessionSecSignId = serverSession.getUserIdentity();
            // An existing session may only be reused for the same SecSign ID, compared
            // case-insensitively; a session that has no ID yet accepts any tag. This dereferences
            // addressTag, so callers passing an existing session must pass a non-null tag.
            if(null != sessionSecSignId && !addressTag.equalsIgnoreCase(sessionSecSignId))
            {
                throw new SecResultException(
                    "SecSign ID '" + addressTag + "' of the new login " +
                    "session differs from the SecSign ID '" + sessionSecSignId +
                    "' in the existing web server session.",
                    9000000);
            }
            // A login session still without a name takes on the tag, so later calls compare
            // against it.
            if(serverSession instanceof SecSignLoginSession &&
               StringUtil.isNullOrEmpty(sessionSecSignId))
            {
                ((SecSignLoginSession)serverSession).setName(addressTag);
            }
        }
        else
        {
            // getWebService may return null, in which case creating a new session fails with
            // NullPointerException.
            long startLogin = System.currentTimeMillis();

            // Create a new session
            serverSession = getWebService().createSession(addressTag,
                                                          sessRen,sessSkd,
                                                          getClientAddress(),
                                                          getRequest(),
                                                          sessionType,
                                                          getOrgId());

            long elapsed = (System.currentTimeMillis() - startLogin);
            Logger.logTrace("Session with ID '" + serverSession.getIdentifier() +
                            "' created in " + elapsed + " milliseconds.");

            // Add session as attribute
            RequestContext.getInstance().setAttribute(ServerSession.class, serverSession);
        }

        // Without addResponseCookie the session is neither sent as a cookie nor made the current
        // session of this request.
        if (addResponseCookie)
        {
            // Add cookie for session lookup
            addCookie(serverSession.createCookie());
            setSession(serverSession);
        }
        return serverSession;
    }
    
    /**
     * Creates an iterator for the sessions of an org.
     *
     * @return Iterator, could be empty
     *
     * @throws SecResultException SecSign ID specific exception
     */
    public Iterator<ServerSession> sessionIterator(Long orgId)
        throws SecResultException
    {
        // A null org is rejected up front because sessions are iterated per org.
        if(orgId == null)
            throw new SecResultException("Cannot get session iterator. OrgID is null.");

        return getWebService().sessionIterator(orgId);
    }
    
    /**
     * Loads the session with the given ID for the given org.
     *
     * @param id id of the session to load
     *
     * @return Session if any.
     */
    public ServerSession loadSession(String id, Long orgId)
    {
        return getWebService().loadFromCustomLayout(id, orgId);
    }

    /**
     * Gets the current SecSign ID session or null.
     *
     */
    public ServerSession getSession()
    {
        return session;
    }

    /**
     * Sets the current SecSign ID session for this web server connection.
     *
     */
    protected void setSession(ServerSession session)
    {
        this.session = session;
    }
        
    /**
     * Resolves the session from HTTP basic authentication, the TLS client certificate
     * or the cookies of the request.
     *
     * @return The server session or <code>null</code>.
     */
    private final ServerSession resolveSession(RequestContext ctx, Connection conn)
        throws SecResultException, SQLException, SecSignerException
    {
        // Priority: HTTP basic PIN login first, then the TLS client certificate, and only then the
        // session cookies or IDs; the first that yields a user wins.
        Long pinUserIdId = null;
        try
        {
            // Obtain the user account HTTP basic authentication by the PIN functionality.
            pinUserIdId = resolveLoginUserId(true);
        }
        catch(Exception exc)
        {
            Logger.logException(exc);
            // Any basic authentication failure in strict mode becomes a 401 result; refreshSession
            // only logs it.
            throw new SecResultException(exc.getMessage(), 401);
        }
        
        Long userCertIdId = null;
        if (getConnection().getUserCertificate() != null)
        {
            try
            {
                // The negation means a user ID is taken only when authenticateCertificate returns
                // false; the return value's meaning is defined by the connection class.
                if (!getConnection().authenticateCertificate(null, false, conn))
                {
                    userCertIdId = getConnection().getUserId().getId();
                    if (userCertIdId!=null)
                    {
                        Person person = (new PersonDao(ctx,null)).findPersonByUserId(userCertIdId, conn);
                        // The last name is quoted in the log only when it is present; otherwise an
                        // empty string is logged.
                        String username = (person==null || person.getLastName()==null)?"":("\""+person.getLastName()+"\" ");
                        Logger.logTrace("Certificate user "+username+"(UserId "+userCertIdId+") was successfully authenticated with a TLS client certificate");
                    }
                }
            }
            catch(Exception e)
            {
                Logger.logError("Could not process the user certificate given during TLS client auth or could not look up the matching userid");
                Logger.logException(e);
                // Continue processing the request without a TLS certificate.
            }
        }
        
        final UserIdService userIdService = new UserIdService(ctx, getIdentityProvider());

        if(pinUserIdId != null)
        {
            final UserId userId = userIdService.findUserId(pinUserIdId, conn);

            // The org of the user has to match the org derived from the hostname.
            if (!userId.getOrgId().equals(getOrgId()))
            {
                Logger.logError("The OrgId (" + userId.getOrgId() + ") of the pin account does not match " +
                                "the OrgId of the hostname (" + getOrgId() + ").");
                throw new SecResultException("The Org of the pin account does not match the Org of the hostname.",
                                             401);
            }

            // A fresh session is built for every basic-authenticated request; no cookie is issued
            // for it here.
            SecSignIdSession newSession = new SecSignIdSession(pinUserIdId, ctx, conn, getOrgId());
            newSession.login(conn);
            return newSession;
        }
        
        if (userCertIdId!=null)
        {
            final UserId userId = userIdService.findUserId(userCertIdId, conn);
            // See above with Org check.
            if (!userId.getOrgId().equals(getOrgId()))
            {
                Logger.logError("The OrgId (" + userId.getOrgId() + ") of the certificate user does not match " +
                                "the OrgId of the hostname (" + getOrgId() + ").");
                throw new SecResultException("The Org of the certificate user does not match the Org of the hostname.",
                                             401);
            }

            SecSignIdSession newSession = new SecSignIdSession(userCertIdId, ctx, conn, getOrgId());
            newSession.login(conn);
            return newSession;
        }
        
        ServerSession serverSession = findSessionFromRequest();

        // Check Org assignment for existing user.
        if ((serverSession != null) && (serverSession.getUserId()!=null))
        {
            final UserId userId = serverSession.getUserId();
            if (!userId.getOrgId().equals(getOrgId()))
            {
                Logger.logError("The OrgId (" + userId.getOrgId() + ") of the user in the active session user " +
                                "does not match the OrgId of the hostname (" + getOrgId() + ").");
                throw new SecResultException("The Org of the user in the active session user " +
                                             "does not match the Org of the hostname.",
                                             401);
            }
        }
        return serverSession;
    }

    /**
     * Tries to find a {@link ServerSession} for the given request. The session is either
     * found from the respective session cookie, via the URL (REST only) or via the
     * request ID parameter.
     *
     * @return {@link ServerSession} or <code>null</code> if none was found.
     */
    private final ServerSession findSessionFromRequest()
    {
        // Get session ID from HTTP cookie
        List<String> sessionCookies = CollectionUtils.listOf(getSessionCookieName());

        // Extra cookie names are added per path type; the default cookie is always tried first and
        // the others follow in the order added.
        if (path.isSignaturePortal())
        {
            sessionCookies.add("secsign-server-spext-session-id");
            sessionCookies.add("secsign-server-spextval-session-id");
        }
        if(path.isSamlOrSessionPath()){
            sessionCookies.add("secsign-saml-session-id");
        }
        if(path.isSamlBrokerAuthorization())
        {
            sessionCookies.add("secsign-server-login-onboarding");
        }
        if(path.isOnboardingOrLogin())
        {
            // The onboarding cookie may be listed twice when both path checks match; the loop then
            // simply tries it twice.
            sessionCookies.add("secsign-server-login-onboarding");
            sessionCookies.add("secsign-server-enrollment");
            sessionCookies.add("secsign-server-signup");
        }
            
        for (String sessionCookie: sessionCookies)
        {
            String sessionId = getSessionIdFromRequest(sessionCookie);
            if(sessionId != null)
            {
                ServerSession serverSession = findSession(sessionId, true);
                if(null != serverSession)
                {
                    Long orgId = serverSession.getOrgId();
                    Logger.logTrace("Found an active session for session ID '" + sessionId +
                                    "' from the cookie " + sessionCookie +
                                    " or a Bearer token."
                                    + " The session belongs to '" +
                                    serverSession.getUserDisplayName() + "' " +
                                    "(userIdId: " + serverSession.getUserId() +
                                    ", OrgId: " + orgId + ").");
                    return serverSession;
                }
                else
                {
                    Logger.logVerbose("Did not find an active session for session ID '" +
                                      sessionId + "' from the cookie " + sessionCookie + ".");
                }
            }
        }

        // Only REST paths carry a SessionID segment in the URL; it is tried after every cookie
        // name.
        if(path.isRestPath())
        {
            // Get session ID from request path
            String sessionId = path.getSegment("SessionID");
            if(sessionId != null)
            {
                ServerSession serverSession = findSession(sessionId, true);
                if(null != serverSession)
                {
                    Long orgId = serverSession.getOrgId();
                    Logger.logTrace("Found an active session for session ID '" + sessionId +
                                    "' from the URL " + StringUtil.truncateWithEllipsis(path.toString(), 2048) +
                                    ". The session belongs to '" +
                                    serverSession.getUserDisplayName() + "' " +
                                    "(userIdId: " + serverSession.getUserId() +
                                    ", OrgId: " + orgId + ").");
                    return serverSession;
                }
                else
                {
                    Logger.logVerbose("Did not find an active session for session ID '" +
                                      sessionId + "' from the URL " + StringUtil.truncateWithEllipsis(path.toString(), 2048) + ".");
                }
            }
        }

        // Final try with the request ID parameter
        if(hasParameter("requestid"))
        {
            // The requestid parameter is the last fallback and is tried without the path
            // conditions above.
            String requestId = getFirstParamValue("requestid");
            return findSession(requestId, true);
        }
        return null;
    }

    /**
     * Gets the active SecSign ID session or null. Any session which has ended will not be returned.
     *
     */
    public ServerSession findActiveSession()
    {
        // Only the default cookie name is used here, whatever the subclass returns from
        // getSessionCookieName.
        return findSession(getSessionIdFromRequest("secsign-server-session-id"), true);
    }
    
    /**
     * Gets the active SecSign ID session with identifier <code>id</code> or
     * <code>null</code>. If <code>validateAndRefresh</code> is set, differences of
     * client address and user agent to the session are logged, the session is
     * refreshed and the user of a logged in session is set on the connection.
     *
     * @param id                 Session ID
     * @param validateAndRefresh Whether to check and refresh the session
     *
     * @return		  The active session or <code>null</code>
     */
    protected ServerSession findSession(String id, boolean validateAndRefresh)
    {
        // Null or empty IDs end the lookup before any session store access.
        if(StringUtil.isNullOrEmpty(id))
        {
            return null;
        }

        SecSignIdServer webService = getWebService();
        if(webService == null) return null;
        
        // Sessions are loaded for the host-name org, so an ID from another org is not found.
        ServerSession serverSession = webService.loadFromCustomLayout(id, getOrgId());
        if(serverSession != null && serverSession.isActive())
        {
            if(validateAndRefresh)
            {
                // Check request & user agent
                InetAddress inetAddr = getClientAddress();
                // Address and user agent differences are only logged; the session is still
                // returned. getClientAddress must be non-null here.
                if (!inetAddr.equals(serverSession.getClientAddress()))
                {
                    Logger.logWarning("Found active session for ID '" +
                                      serverSession.getUserIdentity() + "' " +
                                      "but the session connection address (" +
                                      serverSession.getClientAddress().getHostAddress() + ") " +
                                      "is different from current connection address (" +
                                      inetAddr.getHostAddress() + ")");
                }
                String userAgent = getRequest().getUserAgent();
                // A request without a user agent skips the comparison.
                if (userAgent != null && !(userAgent.equals(serverSession.getUserAgent())))
                {
                    Logger.logWarning("Found active session for ID '" +
                                      serverSession.getUserIdentity() + "' " +
                                      "but the session user agent (" +
                                      serverSession.getUserAgent() + ") " +
                                      "is different from current connection user agent (" +
                                      userAgent + ")");
                }

                // Only validated lookups refresh the session and bind the logged-in user to the
                // connection; lookups with validateAndRefresh false leave both untouched.
                serverSession.refresh();
                if (serverSession.isLoggedIn())
                {
                    getConnection().setUserId(serverSession.getUserId());
                }
            }
            
            return serverSession;
        }
        
        return null;
    }
    
    /**
     * Checks if the given session ID belongs to an active session without
     * refreshing the session.
     *
     * @return true if an active session exists for the ID
     */
    private final boolean isActiveSessionId(String sessinToCheck)
    {
        // Like findSession but never refreshes, so checking cookies while reading the body does
        // not extend a session's lifetime.
        if(StringUtil.isNullOrEmpty(sessinToCheck))
        {
            return false;
        }

        SecSignIdServer webService = getWebService();
        if(webService == null)
        {
            return false;
        }

        ServerSession existingSession = webService.loadFromCustomLayout(sessinToCheck,getOrgId());
        if(existingSession == null || !existingSession.isActive())
        {
            return false;
        }
        return true;
    }

    /**
     * Checks if a SecSign ID is registered on the ID server.
     *
     * @param SecSignId SecSignId to check
     * @return <code>true</code> if SecSign ID exists
     */
    protected boolean checkSecSignIdExists(String SecSignId, Connection conn)
    {
        try
        {
            // Any error during the check counts as "does not exist", which makes processRequest
            // answer 500.
            return getSecSignIdServer().validateSecSignId(SecSignId, getOrgIdOrDefault(), conn);
        }
        catch(Exception exc)
        {
            Logger.logError("Cannot check if SecSignID '" + SecSignId + "' exists in SecPKI." );
            Logger.logException(exc);
            return false;
        }
    }

    /**
     * Reads the body for request type PUT and POST.
     * {@inheritDoc}
     */
    @Override
    protected void readBody(HttpRequest request, InputStream stream)
        throws IOException, SecSignerException
    {
        // Only form bodies and PATCH bodies are read here; other requests leave the stream
        // untouched.
        if (!request.hasFormBody() && !request.isPatch())
        {
            return;
        }

        String contentTypeHeader = request.getContentType();
        if (contentTypeHeader == null)
        {
            contentTypeHeader = "";
        }
        else
        {
            // All spaces are removed, so "application/gzip; secsignmobile=v1" matches the exact
            // comparison below.
            contentTypeHeader = StringUtil.replaceAllOf(contentTypeHeader, " ", "");
        }

        String contentType = HttpMessage.stripParameters(contentTypeHeader);
        // A null content type after stripping parameters is decoded like a form body. The gzip and
        // serialized types are compared on the full header, including parameters, not on the
        // stripped type.
        if ((contentType == null) ||
            contentType.equals("application/x-www-form-urlencoded") ||
            contentType.equals("application/json") ||
            contentTypeHeader.equals("application/gzip;secsignmobile=v1") ||
            contentTypeHeader.equals("application/java-serialized-object"))
        {
            request.decodeBody(stream);
        }
        else
        if(contentType.equals("application/xml")  ||
           contentType.equals("text/xml") ||
           contentType.equals("application/soap+xml"))
        {
            // Check first if the request is sent from a device that uses HTTP basic authentication.
            resolveLoginUserId(false);
            
            request.decodeBody(stream);
        }
        else
        if (contentType.equals("multipart/form-data"))
        {
            String sessionCookie = request.getCookie(getSessionCookieName());
            String extsessionCookie = request.getCookie("secsign-server-extlink-session-id");
            String spextsessionCookie = request.getCookie("secsign-server-spext-session-id");
            String spextvalsessionCookie = request.getCookie("secsign-server-spextval-session-id");
            
            // Multipart bodies are decoded only for an authenticated basic user, when the licence
            // allows processing without login, or when one of the four session cookies names an
            // active session.
            Long loginUserId = resolveLoginUserId(false);
            boolean isprocessWithoutLoginAllowed = RequestContext.getInstance().getLicence().isProcessWithoutLoginAllowed();
            if(null != loginUserId || isprocessWithoutLoginAllowed ||
                isActiveSessionId(sessionCookie) ||
                isActiveSessionId(extsessionCookie)||
                isActiveSessionId(spextsessionCookie)||
                isActiveSessionId(spextvalsessionCookie))
            {
                // Map the multipart form data to the internal request attributes. 
                request.decodeBody(stream);
            }
            else
            {
                Logger.logWarning("No session found. Posting data with content type " +
                    "'multipart/form-data' is not allowed unless a user or a " +
                    "SecSign ID is logged in.");
                // The body is skipped rather than decoded, so the connection stays in step for the
                // next request; skip may skip fewer bytes than requested.
                stream.skip(request.getContentLength());
            }
        }
    }
    
    /**
     * Gets the request code for given request name.
     *
     * @param request request of portal API
     *
     * @return The request code or the logout code 4000 if the request is unknown.
     */
    protected static int getRequestCode(String request)
    {
        // Unknown or missing request names map to the logout code 4000, so an unrecognised request
        // ends the session rather than being ignored.
        if(request == null) return 4000;
        Integer code = requestCodes.get(request);
        
        // Return logout code if code was not found
        if(code == null) return 4000;
        return code;
    }

    /**
     * Sends an HTML or JSON response according to request type.
     *
     * @param code Response code
     * @param message Message for response
     * @param cause Error where this error comes from
     * @param conn Database connection
     */
    public void sendErrorResponse(int code, String message, Throwable cause, Connection conn)
    {
        if(this.isHtml())
        {
            // HTML clients get the generic error page; the connection argument is not used on
            // either branch.
            super.sendError(code,message,null, true);
        }
        else
        {
            // The HTTP code is also used as the error code sent to the client.
            sendErrorPage(code, buildErrorResponse(code, message, code, cause), null);
        }
    }

    /**
     * Dispatches the request: redirects returns from the signature process,
     * serves static resources and files, or processes the request.
     */
    @Override
    protected void dispatch()
        throws IOException
    {
        // A request carrying all of state, code and refId is taken as a return from the signature
        // process and redirected with 303 to the signature process of the state UUID, before any
        // other dispatch.
        if (hasParameter("state") && hasParameter("code") && hasParameter ("refId"))
        {
            String uuid = getFirstParamValue("state");
            UrlBuilder builder = UrlBuilder.forOrg(this.getSessionOrgId())
                .appendPath("/rest/signatureportal/v1/ui/SignatureProcess/").appendPath(uuid)
                .addQueryParameters(new String[]{"RefId", getFirstParamValue("refId"), "Code", getFirstParamValue("code")});
            // Forward to signatureportal app
            redirect(builder.build(), 303, null);
        }
        else if(this.isGet() && !this.getPath().isPlainPath())
        {
            // Get requests which are either for static content loading or file download
            if(isStaticPage())
            {
                serveResource();
            }
            else
            {
                String strRequestPath = path.getPath();
                // tryServeFile returning true means the file was sent and nothing more may be
                // written.
                if(tryServeFile(strRequestPath, true, true, false, false)) return;
                
                String errMsg = "file/resource '"
                                + StringUtil.truncateWithEllipsis(this.path.toString(), 2048) + "'"
                                + " could not be found.";
                RequestContext ctx = RequestContext.getInstance();
                Connection conn = null;
                try
                {
                    conn = ctx.openConnection();
                    logMessage(errMsg);
                    sendErrorResponse(404, errMsg, null, conn);
                }
                catch(Exception exc)
                {
                    // If no connection can be opened, a plain 404 is sent instead of the
                    // page-based error response.
                    ctx.rollback(conn, exc);
                    sendError(404, errMsg, "could not get database connection", true);
                }
                finally
                {
                    ctx.releaseConnection(conn);
                }
            }
        }
        else
        {
            processRequest();
        }
    }
    
    /**
     * Processes the specific request from current session type.
     */
    private final void processRequest()
    {
        RequestContext ctx = RequestContext.getInstance();
        Connection conn = null;

        HttpRequest request = getRequest();
        boolean isSecSignIdServerSession = !SecSignIdServer.usesPortalConnections();
        if(isSecSignIdServerSession)
        {
            // Do some simple plausibility checks on the request
            try
            {
                // Plausibility checks run only in SecSign ID server mode; a failure answers 400
                // and nothing else is processed.
                RequestValidator.validateRequest(request, getSession(), getRemoteAddress());
            }
            catch (SecResultException ex)
            {
                Logger.logError("A value in request header does not meet its requirements: "+ex.getMessage());

                // Reason code 1000014 additionally logs the parameter names of the request.
                if (ex.getResultCode() == 1000014)
                {
                    Logger.logError(ex.getMessage()+" : "+request.getParameterNames());
                }
                else
                {
                    Logger.logError("A value in request header does not meet its requirements: " + ex.getMessage());
                }

                if(isHtml())
                {
                    sendError(400, "bad parameter: " + ex.getMessage(), null, true);
                }
                else
                {
                    sendText(buildErrorResponse(400, ex.getLocalizedMessage(true, getLanguage()), ex.getResultCode(), ex.getData()));
                }
                return;
            }
        }

        String secSignId = getFirstParamValue("secsignid");
        String requestId = getFirstParamValue("requestid");
        String requestName = getFirstParamValue("request");
        int requestCode = getRequestCode(requestName);
        ServerSession session = getSession();
        
        // No request name was given, so we assume index is requested
        if(requestName == null)
        {
            if(isHtml())
            {
                // Standard HTML request (from browser)
                requestName = "reqIndex";
                requestCode = getRequestCode(requestName);
            }
            else
            if(requestCode == 4000)
            {
                // End current session
                requestName = "reqLogout";
                requestCode = getRequestCode(requestName);
            }
            else
            {
                Logger.logError("Request name is null. Cannot process request '" +
                                requestName + "' for secsignid '" + secSignId + "'");
                sendText(buildErrorResponse(403, "request is null"));
                return;
            }
        }
        
        try
        {
            conn = ctx.openConnection();
            // Subclasses get the first chance; returning true skips the HTML and API handling but
            // the transaction is still committed.
            if (this.tryHandleRequest(session, requestCode, conn))
            {
                // Handled by a subclass
            }
            else if (isHtml())
            {
                // Standard HTML request (from browser)
                TemplatePage page = this.createPage(session, requestCode, conn);
                sendPage(page);
            }
            else
            {
                // The XML and JSON requests must use the secsignid as parameter.
                if(secSignId == null)
                {
                    Logger.logError("secsignid name is null. Cannot process request '" +
                                    requestName + "'");
                    sendText(buildErrorResponse(403, "secsignid is null"));
                    return;
                }
                
                Logger.logInfo("Processing request '" + requestName + "' (request code " +
                               requestCode + ") for SecSign ID '" + secSignId + "' " +
                               "in session '" + session + "'.");

                if(session != null)
                {
                    String sessionSecSignId = session.getUserIdentity();
                    
                    // Check if sec sign id in session and in request differ
                    if(sessionSecSignId == null)
                    {
                        // A session without a SecSign ID cannot be matched against the secsignid
                        // parameter, so the request is refused with 403 instead of being processed
                        // under an unknown identity.
                        Logger.logError("Session does not contain any value for SecSign ID");

                        sendText(buildErrorResponse(
                            403,
                            CertificateMessages.getMessageForLanguage(getLanguage(), 50006007)));

                        return;
                    }
                    else if(!sessionSecSignId.equalsIgnoreCase(secSignId))
                    {
                        Logger.logError("SecSign ID from header '" + secSignId + "' does not match " +
                                        "sessions SecSign ID '" + sessionSecSignId + "'.");
                        String message = CertificateMessages.formatMessageForLanguage(
                            getLanguage(),
                            50006008,
                            secSignId, sessionSecSignId);
                        sendText(buildErrorResponse(403, message));
                        return;
                    }
                    else if(!checkSecSignIdExists(session.getUserIdentity(), conn))
                    {
                        Logger.logError("SecSign ID '" + session.getUserIdentity() + "' could not be found on ID server.");
                        sendText(
                            buildErrorResponse(
                                500,
                                "There is no SecSign ID '" + session.getUserIdentity() + "'",
                                -1, session.getUserIdentity()));
                        return;
                    }
                }

                // If parameter "requestid" is set, the auth session ID of the request has to match the session
                if((requestId != null) && (session!=null))
                {
                    long sessionAuthSessionId = session.getAuthSessionId();
                    // An auth session ID of 0 means the session never received an authentication
                    // session, and 0 is also the fallback value when the authsessionid parameter
                    // cannot be parsed, so this guard stops a missing parameter from matching an
                    // empty session.
                    if(sessionAuthSessionId == 0)
                    {
                        Logger.logError("Session does not contain an authentication session id");
                        sendText(buildErrorResponse(403, "session has no authentication session id"));
                        return;
                    }

                    // Stays 0 when the authsessionid parameter is missing or not a number; the
                    // guard above ensures 0 can never equal a real session's ID, so the comparison
                    // below then fails.
                    long authSessionIdFromRequest = 0;
                    try
                    {
                        authSessionIdFromRequest = Long.parseLong(getFirstParamValue("authsessionid"));
                    }
                    catch(Exception e)
                    {
                        Logger.logExceptionWithMessage(e, "Couldnt parse authentication session id from http request header: " + e.getMessage());
                    }

                    if(sessionAuthSessionId != authSessionIdFromRequest)
                    {
                        Logger.logError("Authentication session id from header does not match sessions authentication session id.");
                        sendText(buildErrorResponse(403, "mismatch of authentication session id in header and session"));
                        return;
                    }
                }
                
                // Read values from request, decide what shall happen next
                Map<String, Object> map = handleRequestCode(session, requestCode, conn);

                // A handler signals a soft error by putting an "error" string into the map; a null
                // map (unknown request code) is sent as an empty response rather than an error.
                String error = map == null ? null : (String)map.get("error");
                if(error != null)
                {
                    sendText(buildErrorResponse(500, error));
                }
                else
                {
                    sendText(buildResponse(map));
                }
            }
            // End database transaction
            ctx.commit(conn);
        }
        catch(Exception exc)
        {
            ctx.rollback(conn, exc);

            // For HTML clients an error is never shown raw: the message is queued and the user
            // gets the dashboard, the shared content page or the login page depending on the
            // session state.
            if(isHtml())
            {
                if(exc instanceof SecResultException)
                {
                    SecResultException ex = (SecResultException)exc;
                    logMessage(ex.getLocalizedMessage(true, getLanguage()));
                }
                else
                {
                    logMessage(CertificateMessages.formatMessageForLanguage(getLanguage(),
                        50006001, new String[]{exc.getMessage()}));
                }
                
                // Show the dashboard for logged in users, the shared content or the login page.
                if(session != null && session.isLoggedIn() && session.isActive())
                {
                    TemplatePage dashboard = createDashboardPage(conn);
                    sendPage(dashboard);
                }
                else 
                if ("viewsharedcontent".equals(getFirstParamValue("request")))
                {
                    // This cast assumes that a request carrying request=viewsharedcontent is
                    // handled by a SecSignPortalRequest subclass; any other subclass would throw
                    // ClassCastException here.
                    TemplatePage sharingPage = new SharedContentPage((PortalRequestHandler2) this, null, false, conn);
                    sendPage(sharingPage);
                }
                else
                {
                    // We have a problem, but we are not logged in. Show login page instead.
                    TemplatePage loginPage = logout(session, conn);
                    sendPage(loginPage);
                }
            }
            else
            {
                if(exc instanceof SecResultException)
                {
                    SecResultException ex = (SecResultException)exc;
                    sendText(buildErrorResponse(500, ex.getLocalizedMessage(true, getLanguage()), ex.getResultCode(), ex.getData()));
                }
                else
                {
                    sendText(buildErrorResponse(500, "Error during processing request: " + exc.getMessage()));
                }
            }
        }
        finally
        {
            ctx.releaseConnection(conn);
        }
    }
    
    
    /**
     * Used by subclasses to try to handle the request.
     * @param session
     * @param requestCode
     * @param conn
     * @return true if the request has been handled.
     * @throws IOException 
     */
    protected boolean tryHandleRequest(ServerSession session, int requestCode, Connection conn)
        throws IOException
    {
        return false;
    }

    /**
     * Gets the Global IDP Redirect URL or <code>null</code> if no global Identity Provider
     * is configured.
     *
     * @param orgId the organization ID
     * @return the Global IDP redirect URL, the login path if the configured IDP cannot be used,
     * or <code>null</code> if not configured in the organization
     */
    public String getGlobalRedirect(Long orgId, Connection conn)
    {
        Logger.logTrace("Initialize global Identity Provider redirect");
        RequestContext ctx = RequestContext.getInstance();
        
        //Check if there is an active Saml IDP
        SamlIdentityProvDao samlIdentityProviderDao = new SamlIdentityProvDao(ctx, getIdentityProvider());        
        SamlIdentityProv samlIdp = null;
        try
        {
            samlIdp = samlIdentityProviderDao.findGlobalLoginProvider(orgId, conn);
        }
        catch(SecSignerException e)
        {
            Logger.logTrace("Could Not Find the Saml Identity Provider configured as global IDP.");
        }
        

        // A configured global SAML provider takes precedence over OIDC; if it is not licensed or
        // the request cannot be built, the login path is returned and OIDC is not tried.
        if (samlIdp!= null)
        {
            if(ctx.getLicence().isSamlIdpEnabled())
            {
                Logger.logTrace("Global redirect with SAML Identity Provider '" + samlIdp.getName() + "'");
                String resource = this.getRequest().getFullPathWithQuery();
                // No target resource is passed on for an empty path or a logout, so the user is
                // not sent back to log out again after login.
                if (resource == null || resource.isEmpty() || resource.contains("DashboardLogout"))
                {
                    resource =  null;
                }

                try
                {
                    return SamlRedirectUrlBuilder.buildAuthnRedirectUrl(SamlRedirectUrlBuilder.createAuthnRequest(samlIdp, orgId),
                                                                        resource,
                                                                        orgId,
                                                                        samlIdp.getAssertConsAttr(),
                                                                        samlIdp.getName(),
                                                                        false, null);
                }
                catch(IOException | SamlException e)
                {
                    Logger.logTrace("An Error excepted during generating the encoded SAML Request: "+e);
                    return DashboardRequests.loginPath();
                }
            }
            else
            {
                Logger.logTrace("SAML IdP is configured for global login, but using SAML IdP is not enabled in the licence.");
                return DashboardRequests.loginPath();
            }
        }
        
        Logger.logTrace("No global SAML Identity Provider found");
        
        // Check if there is an active Oidc IDP
        OidcIdentityProviderDao oidcIdentityProviderDao = new OidcIdentityProviderDao(ctx, getIdentityProvider());
        OidcIdentityProv oidcIdp = null;
        try
        {
            oidcIdp = oidcIdentityProviderDao.findGlobalLoginProvider(orgId,conn);
        }
        catch(SecSignerException e)
        {
            Logger.logTrace("Could Not Find the OIDC Identity Provider configured as global IDP.");
        }
        
        
        // If building the OIDC authorization URL fails, execution falls through and null is
        // returned, meaning no global redirect.
        if (oidcIdp != null)
        {
            if(ctx.getLicence().isOidcIdpEnabled())
            {
                OidcLogin identityClient = new OidcLogin(getIdentityProvider(), oidcIdp.getName(), orgId);
                try
                {
                    Logger.logTrace("Global redirect with OIDC Identity Provider '" + oidcIdp.getName() + "'");
                    return identityClient.buildAuthorizationUrl(conn);
                }
                catch(CodedException2 e)
                {
                    Logger.logExceptionWithMessage(e,"Could not resolive the Authorization URL of the identity Provider '" + oidcIdp.getName() + "'.");
                }
            }
            else
            {
                Logger.logTrace("OIDC IdP is configured for global login, but using OIDC IdP is not enabled in the licence.");
                return DashboardRequests.loginPath();
            }
        }
        
        Logger.logTrace("No global OIDC Identity Provider found");
        
        return null;
    }


    protected boolean redirectToGlobalIdp(String resource, String query, Long orgId, Connection conn)
    {
        // A null org is replaced by the host-name org because global IDPs are configured per org.
        if (orgId == null)
        {
            // Global IDPs are configured for an organization; use the org derived from the host name.
            orgId = getOrgId();
        }
        Logger.logTrace("Check if IDP global Login is enabled for org " + orgId);
        String globalRedirect = getGlobalRedirect(orgId,conn);
        if (StringUtil.isNullOrEmpty(globalRedirect))
        {
            return false;
        }
        
        // Find login account
        final String secSignId = MapHelper.getString(Url.parseQuery(query), new String[]{"username"});
        if (StringUtil.isNotEmpty(secSignId))
        {
            try
            {
                final SecSignID secSignIdMgr = new SecSignIdBL(RequestContext.getInstance(), getIdentityProvider()).getSecSignIdForUsername(secSignId, orgId, false, conn);
                if (secSignIdMgr != null)
                {
                    if (secSignIdMgr.getUserOriginTypeId() != null)
                    {
                        // Just continue by given SecSignIdUse name
                        if (!SessionOrigin.isExternal(
                                secSignIdMgr.getUserOriginTypeId()))
                        {
                            return false;
                        }
                    }
                    else
                    {
                        // Just continue, if SecSignID specific registration is valid
                        if (new SecSignIdUseBL(RequestContext.getInstance(), getIdentityProvider() ).countSamlOidcLogins(secSignIdMgr.getId(), conn)<1)
                        {
                            return false;
                        }
                    }
                }
            }
            catch(SecSignerException | BoException | SQLException exc)
            {
                Logger.logException(exc);
            }
        }
        try
        {
            // The original resource and query are kept in the secsign-target-path cookie so the
            // flow can come back to them after IDP login.
            redirect(globalRedirect, 303,
                     Collections.singletonList(new Cookie("secsign-target-path",
                                                          UrlBuilder.combine(resource, query))));
            return true;
        }
        catch(IOException ex)
        {
            Logger.logExceptionWithMessage(ex,
                    "Could not Redirect to the Identity Provider and the Authorization URL: " + globalRedirect);
            return false;
        }
    }
    
    /**
     * Creates a page instance for requested <code>rqCode</code>. For the index
     * request a dashboard page is generated if the <code>session</code> is active
     * and logged in, otherwise the login page. Any other request logs out.
     *
     * @param session		Current session
     * @param rqCode	    Request code
     * @return			    Page instance
     * 
     */
    protected TemplatePage createPage(ServerSession session, int rqCode, Connection conn)
        throws SecResultException
    {
        switch(rqCode)
        {
            // Request code 1000 is reqIndex.
            case 1000:
            {
                if (session != null && session.isActive() && session.isLoggedIn())
                {
                    // Load full dialog for logged in users
                    return createDashboardPage(conn);
                }
                else
                {
                    // Redirect unauthenticated users to the login page
                    return createLoginPage(conn);
                }
            }
            // Every request code other than index ends the session and returns the login page.
            default:
                // No action or unknown request type
                return logout(session, conn);
        }
    }
    
    /**
     * Processes current session and request code and writes results to a map. If
     * a list is returned, the key must be <code>_list</code>.
     *
     * @param session		Current session
     * @param requestCode	Request code
     *
     * @return				Request result
     */
    protected Map<String, Object> handleRequestCode(ServerSession session, int requestCode, Connection conn)
        throws SecResultException
    {
        Map<String, Object> map = null;
        switch(requestCode)
        {
            case 4000:
                map = endSessionResponse(session, conn);
                break;
            case 10001:
                map = startAuthSession(conn);
                break;
            case 10002:
                map = getAuthSessionState(session, conn);
                break;
            case 10003:
                map = cancelAuthSession(session, conn);
                break;
        }
        
        return map;
    }
    
    /**
     * Ends the SecSign ID server session for current SecSign ID.
     *  
     * @param session Session to end
     * @param conn    Database connection
     *
     * @return Empty response
     */
    private final Map<String, Object> endSessionResponse(ServerSession session, Connection conn)
    {
        logout(session, conn);
        return Collections.emptyMap();
    }

    /**
     * Sends an "internal server error" page to the client.
     *
     * @param message Any additional message text (or <code>null</code>).
     * @param e	  Exception that caused this error (or <code>null</code>).
     * @param conn	     Database connection (or <code>null</code>).
     */
    protected void sendServerError(String message, Throwable e, Connection conn)
    {
        if (StringUtil.isNotEmpty(message))
        {
            logMessage(message);
        }
        TemplatePage page = new ErrorPage2(this, 500, e, conn);
        sendBuilderContent(500, page.render());
    }
    
    /**
     * Builds a redirect to an OIDC client with an authorization code.
     *
     * @param session the current OIDC Session to process
     *
     * @throws OAuthException if the SecSign ID is not permitted for the client
     * @return the Redirect as {@link String}
     */
    public String buildOidcRedirect(OidcSession session, Connection conn)
        throws OAuthException
    {
        String nonce = session.getNonce();

        final OidcClient client = session.getOidcClient();
        String clientId = session.getClientId();
        String refUri = session.getRedirectUri();
        String secSignId = session.getUserIdentity();

        Logger.logTrace("Check permissions of SecSignID '" + secSignId + "' to generate an OAuth authorization code.");
        final OidcClientUsrGroupDao usrGrpDao= new OidcClientUsrGroupDao(RequestContext.getInstance(), getIdentityProvider());
        try
        {
            // The client ID is unboxed with longValue, so a client without an ID makes this throw.
            if(!usrGrpDao.isAllowedBySecSignId(client.getId().longValue(), secSignId, session.getOrgId(), conn))
            {
                throw new OAuthException("The SecSign ID '" + secSignId + "' is not allowed to have an OAuth authorization code generated for a log-in at the OIDC client with ID " + client.getId() + ".", 3);
            }
        }
        catch(SecSignerException ex)
        {
            throw new OAuthException("Could not check in the database if the SecSign ID '" + secSignId + "' is allowed to have an OAuth authorization code generated for a log-in at the OIDC client with ID " + client.getId() + ".", 3);
        }

        AuthSession authSession = session.getAuthSession();
        // rememberMe stays null without an auth session so that no value is forced.
        Boolean rememberMe = authSession == null ? null : Boolean.valueOf(authSession.isRememberMe());
        OAuthSession oAuthSession = OidcTokenManager.getInstance().createOAuthSession(secSignId,
                                                                    clientId,
                                                                    refUri,
                                                                    client,
                                                                    rememberMe, session.hasLdapDir() ? session.getLdapDir().getId() : null);

        String redirectUrl = client.getRedirectUri();

        // The redirect URL could already have a query.
        if(redirectUrl.indexOf('?') > 0)
        {
            redirectUrl += '&';
        }
        else
        {
            redirectUrl += '?';
        }

        redirectUrl += "code=" + oAuthSession.getAuthCodeToken().getValue();
        if(null != nonce)
        {
            // The nonce is sent back URL-encoded as the OAuth state parameter.
            redirectUrl += "&state=" + java.net.URLEncoder.encode(nonce, StandardCharsets.UTF_8);
        }

        Logger.logInfo("SecSign ID with the external GUID " + clientId + " has authenticated. "
                       + "Redirecting the browser to '" + redirectUrl + "' as specified in "
                       + "the OpenID Connect Authorize request.");

        return redirectUrl;
    }
    
    //----------------------------------------------------------------------------------------------------------------------
    // Authentication Operations
    //----------------------------------------------------------------------------------------------------------------------

    /**
     * Requests an authentication session for a SecSign ID.
     *
     * @param secSignId SecSignID the request is related to
     * @param serviceName Service name
     * @param serviceAddress Service url
     * @param requestMethod Method used for request
     * @param applicationInfo Application name
     * @param generateAccessPass  Flag if access pass must be granted to user
     * @param generateTransaction Flag if transaction is generated (for signing)
     * @param addTransactionCookie Flag to add the transactioncookie
     * @param actionInfo ActionInfo for the authentication
     * @param timeToLiveInMinutes Time to live for authsession.
     * @param secondFactor second factors
     * @param presentedActions the possible actions user can choose on access pass
     * @param conn Database connection to use
     *
     * @return Authentication session information
     *
     * @throws SecResultException In case of any error
     */
    public AuthSession requestAuthSession(String secSignId,
                                          String serviceName,
                                          String serviceAddress,
                                          String requestMethod,
                                          String applicationInfo,
                                          boolean generateAccessPass,
                                          boolean generateTransaction,
                                          boolean addTransactionCookie,
                                          AuthMessage actionInfo,
                                          int timeToLiveInMinutes,
                                          List<String> secondFactor,
                                          List<SecSignAction> presentedActions,
                                          Connection conn)
                            throws SecResultException
    {
        HttpRequest request = getRequest();        
        if (secSignId != null)
        {
            // SecSign IDs are normalised to trimmed lower case before lookup, so IDs differing
            // only in case or surrounding spaces reach the same account.
            secSignId = secSignId.trim();
            secSignId = secSignId.toLowerCase();
        }

        AuthSessionService authSessServer = this.getSecSignIdServer();

        InetAddress clientAddr = getClientAddress();
        InetAddress serverAddr = getRemoteAddress();

        // For the JavaScript API the local address replaces the remote address as the server
        // address.
        if ("SecSignIDApi_JS".equals(requestMethod))
        {
            serverAddr = getLocalAddress();
        }        
        
        SessionLookupResult authState;
        try
        {
            authState = authSessServer.requestAuthSession(secSignId, 
                                                          getOrgId(), 
                                                          request.getUserAgent(), 
                                                          clientAddr, 
                                                          serviceName, 
                                                          serviceAddress, 
                                                          serverAddr,
                                                          requestMethod, 
                                                          applicationInfo, 
                                                          generateAccessPass,
                                                          generateTransaction,
                                                          addTransactionCookie, 
                                                          actionInfo, 
                                                          timeToLiveInMinutes,
                                                          secondFactor,
                                                          presentedActions,
                                                          conn);
        }
        catch(AuthSessionException e)
        {
            Logger.logError("SecSignID connection mobil auth error during processing request for secsignid=" + secSignId + ": " + e.getMessage());
            Logger.logException(e);
            // Translate the error code.
            int errorCode = 9000000;
            String[] parameters = null;

            // Service error codes not listed below map to the generic code 9000000 without
            // parameters.
            switch(e.getErrorCode())
            {
                case 2:
                   parameters = new String[] { secSignId };
                   errorCode = 2000000;
                   break;
                case 9:
                   errorCode = 2000009;
                   break;
                case 11:
                   errorCode = 2000007;
                   break;
                case 18:
                   errorCode = 2000008;
                   break;
                case 19:
                   errorCode = 2100000;
                   break;
                case 22:
                   errorCode = 2000006;
                   break;
                case 37:
                   parameters = new String[] { secSignId, serviceName };
                   errorCode = 2000010;
                   break;
            }
            throw new SecResultException(
                      "Could not create authentication session for " + secSignId, errorCode, parameters, e);
        }
        catch(Exception e)
        {
            Logger.logError("SecSignID connection mobil auth error during processing request for secsignid=" + secSignId + ": " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Could not create authentication session for " + secSignId,
                                         500, e);
        }
        
        // A declined lookup is reported with code 2000006, which startAuthSession turns into an
        // "error" map entry instead of a fault.
        if (authState.isError())
        {
            String msg = authState.getErrorMessage();
            Logger.logError(msg);
            throw new SecResultException(msg, 2000006);
        }

        return authState.getSession();
    }

    /**
     * Create an authentication session for a SecSign ID. A new or an existing session
     * will be returned.
     *
     * @param currentSession   Session to use
     * @param secSignId        SecSign ID
     * @param serviceName      Service name
     * @param serviceAddress   Service url
     * @param requestMethod    Method used for request
     * @param applicationInfo  Application name
     * @param generateAccessPass Flag if access pass must be granted to user
     * @param generateTransaction Flag if a data transaction is generated
     * @param conn Database connection to use
     *
     * @return Server session
     *
     * @throws SecResultException if error occurs.
     */
    public ServerSession createAuthSession(ServerSession currentSession,
                                           String secSignId,
                                           String serviceName,
                                           String serviceAddress,
                                           String requestMethod,
                                           String applicationInfo,
                                           boolean generateAccessPass,
                                           boolean generateTransaction,
                                           Connection conn)
        throws SecResultException
    {
        // Create a new auth session for the SecSign ID which is called
        AuthSession msgSession = this.requestAuthSession(secSignId,
                                                         serviceName,
                                                         serviceAddress,
                                                         requestMethod,
                                                         applicationInfo,
                                                         generateAccessPass,
                                                         generateTransaction,
                                                         false,
                                                         null,
                                                         0,
                                                         null,
                                                         null,
                                                         conn);
        
        Logger.logInfo("Got authentication session '" + msgSession.getId()
            + " which will expire at " + msgSession.getExpirationDate() + ".");

        // The session type defaults to 1, becomes 4 in SecSign ID server mode, and an existing
        // session keeps its own type.
        int sessionType = 1;
        if (currentSession!=null)
        {
            // Reuse the session type of existing session
            sessionType = currentSession.getSessionType(); 
        }
        else if (!SecSignIdServer.usesPortalConnections())
        {
            sessionType = 4; 
        }
        
        // Create or get a server session for this request.
        ServerSession session = this.startSession(currentSession, 
                                                  secSignId,
                                                  sessionType,
                                                  true);

        session.setAuthSession(msgSession);

        // Without icon data the user cannot confirm, so the just-created auth session is
        // cancelled; the session is still returned.
        if(msgSession.getIconData() == null)
        {
            Logger.logError("No icon data could be found. the authentication session with ID "
                + msgSession.getId()
                + " is invalid and will be suspended. the user cannot "
                + "authenticate the auth session.");
            if (session.getAuthSession() != null)
            {
                // Cancel any existing authentication session
                try
                {
                    this.getSecSignIdServer().cancelSession(session.getAuthSessionId(),
                                                            getLocalAddress(),
                                                            requestMethod,
                                                            getOrgId(),
                                                            conn);
                }
                catch(AuthSessionException e)
                {
                    Logger.logError("Cannot cancel authentication of existing " +
                                    "session for '" + session.getUserIdentity() + "'. " +
                                    "Cancel authentication session anyway.");
                    Logger.logException(e);
                    throw new SecResultException(e.getMessage(),
                                                 2000002, e);
                }
            }
            else
            {
                Logger.logError("Session '" + session.getIdentifier() + "' " +
                                "does not own an authentication session");
            }
        }
        return session;
    }

   /**
    * This is the request handler for an incoming
    * authentication session request.
    * An authentication session is created for the given parameters.
    *
    * @return returns a map with authstate and authessionid or an errormessage.
    */
    protected Map<String, Object> startAuthSession
        (
        Connection conn
        )
        throws SecResultException
    {
        HttpRequest request = getRequest();
        
        String secSignId = request.getStringParameter("secsignid");
        if(secSignId != null)
        {
            secSignId = secSignId.trim();
            secSignId = secSignId.toLowerCase();
        }

        Map<String, Object> map = new HashMap<String, Object>();
        try
        {
            /*
             * Parse the parameters and create a new authentication session for the
             * given SecSign ID
             */

            String serviceName = request.getStringParameter("servicename");
            if(serviceName == null)
            {
                serviceName = "SecSign ID Server";
            }

            String serviceAddress = request.getStringParameter("serviceaddress");
            if(serviceAddress == null)
            {
                serviceAddress = "";
            }

            String method = request.getStringParameter("apimethod");
            String pluginName = request.getStringParameter("pluginname");
            
            boolean generateAccessPass = true;
            boolean generateTransaction = true;
            
            String genapstr = request.getStringParameter("showaccesspass");
            // The access pass is shown unless showaccesspass is given; any value other than "true"
            // (ignoring case) turns it off.
            if (genapstr != null)
               generateAccessPass = Boolean.parseBoolean(genapstr);

            ServerSession info = this.createAuthSession(null,
                                                        secSignId,
                                                        serviceName,
                                                        serviceAddress,
                                                        method,
                                                        pluginName,
                                                        generateAccessPass,
                                                        generateTransaction,
                                                        conn);
            
            AuthSession msgSession = info.getAuthSession();
            byte[] icondata = msgSession.getIconData();
           
            // The icon is sent as Base64 text because the response may be XML or JSON.
            String base4icondata = new String(Base64Codec.encode(icondata, false),
                                              StandardCharsets.UTF_8);
            
            map.put("secsignid", secSignId);
            map.put("servicename", serviceName);
            map.put("serviceaddress", serviceAddress);
            map.put("authsessionid", msgSession.getId());
            map.put("authsessionstate",
                    msgSession.getState());
            map.put("authsessionicondata",
                    base4icondata);
            map.put("requestid", info.getIdentifier());
            map.put("idserverurl", OrgConfigDao.getBaseUrl(msgSession.getOrgId()));
            
            return map;
        }
        catch (SecResultException e)
        {
            Logger.logError("SecSignID connection mobil auth error during processing "+
                    "request for secsignid="
                    + secSignId + ": " + e.getMessage());
            // Code 2000006 is returned as a localised "error" entry so the caller gets a normal
            // response, not an HTTP fault; every other code is rethrown.
            if (e.getResultCode() == 2000006)
            {
                // Send this information to the caller and do not write
                // this as a HTTP fault.
                map.put("error", e.getLocalizedMessage(true, getLanguage())); // localize exception
                return map;
            }
            else
            {
                Logger.logException(e);
                // Forward the exception.
                throw e;
            }
        }
        catch(Exception e)
        {
            Logger.logError("SecSignID connection mobil auth error during processing " +
                            "request for secsignid=" + secSignId + ": " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException(e.getMessage(), e);
        }
    }

    /**
     * This is the request handler for an incoming GetAuthSessionState request.
     * The handler reads the related data from the session and checks the current
     * authentication session state.
     *
     * @return returns a map with authstate and authessionid or an errormessage.
     */
    protected Map<String, Object> getAuthSessionState(ServerSession session, Connection conn)
                                  throws SecResultException
    {
        Map<String, Object> map = new HashMap<>();
        
        if(session == null)
        {
            map.put("error", "session is null. Therefore the request '"
                             + "ReqGetAuthSessionState' cannot be "
                             + "processed.");
            return map;
        }
        else
        {
            String secSignId = session.getUserIdentity();
            long authSessionId = session.getAuthSessionId();
            
            try
            {
                Logger.logInfo("Retrieving the state of the authentication session '" +
                               authSessionId + "' of SecSign ID '" + secSignId + "'.");
                TransactionStatusResponse authSessionStateResponse = 
                    getSecSignIdServer().getSessionState(authSessionId, session.getOrgId());
                
                int authSessionState = authSessionStateResponse.getStatus();
                Logger.logInfo("Authentication session '" + authSessionId +
                               " has state " + TransactionStatusResponse.describeStatus(authSessionState)
                               + " (" + authSessionState + ").");
                
                boolean hasEnded = false;
                String errorMessage = null;
                
                switch(authSessionState)
                {
                    // Auth session state codes here are service-defined: 3 carries the actual
                    // SecSign ID, which for an alias differs from the session's ID and replaces it
                    // in the auth session.
                    case 3:
                        
                        String actualSecSignId = authSessionStateResponse.getStatusText();
                        if (null!=actualSecSignId)
                        {
                            Logger.logInfo("The actual user name of the SecSign ID alias '" +
                                           secSignId + "' is '" + actualSecSignId + "'.");
                            session.getAuthSession().setSecSignId(actualSecSignId);
                        }
                        map.put("secsignid", actualSecSignId);
                        break;
                    case 2:
                    case 8:
                        // States 2 and 8 are reported as expired; a session that is not logged in
                        // is only marked ended, not ended.
                        if (!session.isLoggedIn())
                        {
                            // Only a temporary mobile auth session: mark it ended
                            session.markEnded();
                        }
                        errorMessage = "Auth session is expired";
                        break;
                    case 4:
                        hasEnded = true;
                        errorMessage = "You have denied the access pass.";
                        break;
                    case 5:
                        hasEnded = true;
                        errorMessage = "The SecSign ID Server has retracted the "
                                       + "access pass for security reasons.";
                        break;
                    case 6:
                        hasEnded = true;
                        errorMessage = "Session was canceled.";
                        break;
                }
                // Only sessions that never logged in are ended; a logged-in session survives a
                // denied or cancelled auth session.
                if (hasEnded && !session.isLoggedIn())
                {
                    // Only a temporary mobile auth session: End it
                    session.end();
                }
                
                map.put("authsessionid", authSessionId);
                map.put("authsessionstate", 
                        authSessionState);
                if (errorMessage != null)
                {
                    map.put("message", errorMessage);
                }
                
                Logger.logInfo("The state of the authentication session '" + 
                               authSessionId + "' of '" + secSignId + "' is " +
                               TransactionStatusResponse.describeStatus(authSessionState)
                               +" (authSessionState=" + authSessionState + ")");
            }
            catch(Exception e)
            {
                Logger.logError("Could not get the authentication session state for " +
                                "secsignid '" + secSignId + "': "  + e.getMessage());
                Logger.logException(e);
                throw new SecResultException("Could not get the authentication session state",
                                             2000004, e);
            }
        }
    
        return map;
    }
    
    /**
     * This is the request handler for an incoming CancelAuthSession request.
     * The handler reads the related authsession id from server session and
     * cancels the authentication session related to the request browser session.
     *
     * @param session Session of the current program context
     * @param conn Database connection
     *
     * @return returns a map with authstate and authessionid or an errormessage.
     */
    protected Map<String, Object> cancelAuthSession(ServerSession session, Connection conn)
        throws SecResultException
    {
        Map<String, Object> map = new HashMap<>();
        
        if(session == null)
        {
            map.put("error", "session is null. Therefore the request '"
                             + "ReqCancelAuthSession' cannot be "
                             + "processed.");
            return map;
        }

        long authSessionId = session.getAuthSessionId();
        String secSignId = session.getUserIdentity();
        String requestMethod = getRequest().getStringParameter("apimethod");
        try
        {
            Logger.logInfo("Canceling the authentication session '" + authSessionId +
                           "' of SecSignID '" + secSignId + "'.");

            AuthSessionService authSessionServer = this.getSecSignIdServer();

            // Let's not spend a roundtrip if not needed
            int authSessionState = 0;
            try
            {
                authSessionState =
                    authSessionServer.getSessionState(authSessionId, session.getOrgId()).getStatus();
                Logger.logInfo("Got session state " + authSessionState + " before canceling");
            }
            catch(Exception e)
            {
                Logger.logInfo("Error checking state of auth session before canceling: " + e.getMessage());
            }

            // Only states 1 and 7 are cancelled at the service; other states need no round trip.
            if((authSessionState == 1) ||
               (authSessionState == 7))
            {
                authSessionServer.cancelAuthSession(authSessionId, 
                                                    getLocalAddress(),
                                                    requestMethod,
                                                    session.getOrgId(),
                                                    conn);
            }
            // End the server session, even if no auth session was canceled
            session.end();

            map.put("authsessionid", authSessionId);
            map.put("authsessionstate",
                    6);
            return map;
        }
        catch(Exception e)
        {
            Logger.logError("Could not process the authentication session " +
                            "cancelation for secsignid=" + secSignId + ": "
                            + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot cancel the authentication session",
                                         2000002, e);
        }
    }
    
    //------------------------------------------------------------------------
    // Interface for implementing documents
    //------------------------------------------------------------------------
    
    /**
     * Sends a page to the client.
     *
     * @param page the page to send as content
     */
    protected void sendPage(TemplatePage page)
    {
        // A null page sends an empty body with status 200.
        if(page != null)
        {
            DocumentContent doc = page.getDocument();
            
            if(null!=doc)
            {
                // Page is direct document content.
                sendDocument(doc);
            }
            else
            {
                // Page is template data object; render it.
                sendBuilderContent(page.render());
            }
        }
        else
        {
            sendText("");
        }
    }
    
    /**
     * Sends the document content.
     *
     */
    protected void sendDocument(DocumentContent doc)
    {
        sendContent(200, doc, false, true, !getRequest().isMobile());
        // The document is released only after sending, because sendContent reads its content.
        doc.close();
    }
    
    //------------------------------------------------------------------------
    // Interface for serving embedded resources
    //------------------------------------------------------------------------
    
    /**
     * Serves a server resource such as a Javascript or CSS file or a static page.
     */
    private final void serveResource()
    {
        RequestContext ctx = RequestContext.getInstance();
        if(ctx.isNoDatabase())
        {
            sendErrorPage(503, "no database connection", null);
            return;
        }
        
        String url = path.getPath();
        Connection conn = null;
        try
        {
            conn = ctx.openConnection();
            TemplatePage page;

            // Scripts and stylesheets get their own page types; everything else is a login page in
            // server mode and a portal page otherwise. The login page cast assumes a
            // SecSignPortalRequest subclass.
            if(url.endsWith(".js"))
            {
                page = new JavascriptDocument(this, url, conn);
            }
            else
            if(url.endsWith(".css"))
            {
                page = new OrgThemeCssPage(this, url, conn);
            }
            else
            if(!SecSignIdServer.usesPortalConnections())
            {
                page = new LoginPage((PortalRequestHandler2) this, conn);
            }
            else
            {
                page = new PortalPageBase((PortalRequestHandler2) this, url, conn) {};
            }

            // Committed before sending, so rendering errors after this point do not roll back the
            // page's database work.
            conn.commit();
            
            // Send file, use HTTP compression and do not use session cookies
            boolean isCachable = page.isCacheable();
            boolean useCompression = true;
            boolean hasEmbededCookies = false;
            
            DocumentContent content;
            if(page.getDocument() != null)
            {
                content = page.getDocument();
            }
            else
            {
                byte[] bytes = page.render().toString().getBytes(getCharset());
                content = new DocumentContent(bytes, null, url);
            }
            sendContent(200, content, isCachable, useCompression, hasEmbededCookies);
        }
        catch(Exception exc)
        {
            // Any failure becomes 404 naming the resource, not 500.
            ctx.rollback(conn, exc);
            sendError(404, 
                      "SecSign ID Server could not process the resource '" + url + "'",
                      null, false);
        }
        finally
        {
            ctx.releaseConnection(conn);
        }
    }
    
    //----------------------------------------------------------------------------------------------------------------
    
    /**
     * Logs out the current SecSign ID and ends the current session.
     *
     * @param session Current session
     * @param conn Database connection to use
     *
     * @return Page with current login
     */
    public TemplatePage logout(ServerSession session, Connection conn)
    {
        if(session != null)
        {
            String secSignId = session.getUserIdentity();
            String sessionId = session.getIdentifier();
            
            // The session ends before the log line, so the message is logged even if the session's
            // message queue is keyed by it.
            session.end();
            
            String info  = "Logged out SecSign ID '" + secSignId + "'. " +
                           "Ended session '" + sessionId + "'.";
            
            if (hasMessages())
            {
                info += " message=" + peekMessage();
            }

            Logger.logInfo(info);
        }

        return createLoginPage(conn);
    }

    //** JSON/XML building **

    /**
     * Builds an error response with the provided data but no error code.
     *
     * @param code		    Error code
     * @param errorMsg     Error message
     * 
     * @return            Response data
     */
    protected String buildErrorResponse(int code, String errorMsg)
    {
        return buildErrorResponse(code, errorMsg, -1, null);
    }
    
    /**
     * Builds an error response with the provided data and error code.
     *
     * @param  httpErrorCode	Error code
     * @param  errorMsg
     *
     * @return				Response data
     */
    protected String buildErrorResponse(int httpErrorCode, String errorMsg, int ecSendToClient, Object errorObj)
    {
        // The initial capacity of 3 is only a sizing hint; four entries are put.
        Map<String, Object> map = new HashMap<>(3);
        map.put("error", httpErrorCode);
        map.put("errormsg", errorMsg);
        map.put("errorcode", ecSendToClient);
        map.put("errorentity", errorObj);
        return buildResponse(map);
    }

    /**
     * Builds a structured response message from information in map according
     * the expected response type of the client. The response can be a list of
     * maps or a single value map.
     *
     * @param  m		    Map containing results
     * @return			   Result
     */
    protected String buildResponse(Map<String, Object> m)
    {
        try
        {
            return buildResponse(m, 0);
        }
        catch(OutOfMemoryError err)
        {
            Logger.logError("Cannot build response: " + err.getMessage());
            Logger.logException(err);
            return "";
        }
    }

    /**
     * Builds a structured response message from information in map according
     * the expected response type of the client. The response can be a list of
     * maps or a single value map.
     *
     * @param m     Map containing results
     * @param lvl   Current level
     * @return	    Result
     */
    private final String buildResponse(Map<String, Object> m, int lvl)
    {
        StringBuilder strBld = new StringBuilder();
        boolean isXml = isXml();
        boolean isJson = isJson();
        boolean isPlainText = isPlainText();
                
        // Force all unknown types to be handled as XML
        if(!(isPlainText || isJson || isXml)) isXml = true;
        if(isJson)
        {
            // A map with the single element _list is returned as a JSON list
            if(m.size() == 1)
            {
                Map.Entry<String, Object> el = m.entrySet().iterator().next();
                if(el.getKey().equals("_list") && el.getValue() instanceof List)
                {
                    return Json.toJson((Collection)el.getValue());
                }
            }
            
            // Return a single JSON object
            return Json.toJson(m);
        }
        
        // Build an XML response
        String rootName = "response";
        StringBuilder identStr = new StringBuilder();
        
        for(int i = 0; i < lvl; i++) identStr.append("    ");
        
        // Only the outermost level writes the XML declaration and the "response" root element.
        if(isXml && lvl == 0)
        {
            // Initial XML response root tag
            strBld.append("<?xml version=\"1.0\" encoding=\"")
                  .append(getCharset()).append("\"?>\r\n");
            strBld.append("<").append(rootName).append(">\r\n");
        }

        if(m != null)
        {
            Iterator<String> keys = m.keySet().iterator();
    
            // Loop through all keys and get the values
            while(keys.hasNext())
            {
                Object value;
                String key = keys.next();
                value = m.get(key);

                // Transform data for serialization
                if(value instanceof Number || value instanceof Boolean)
                {
                    value = String.valueOf(value);
                }

                if(value instanceof Date)
                {
                    value = String.valueOf(((Date)value).getTime());
                }

                if(value instanceof byte[])
                {
                    byte[] bytes = (byte[])value;
                    value = new String(Base64Codec.encode(bytes, false), StandardCharsets.UTF_8);
                }

                if(value instanceof Map)
                {
                    // If the value of the entry is a map, recursively call
                    // this method to include the nested data
                    String nestedData = buildResponse((Map) value, (lvl + 1));
                    if(isXml)
                    {
                        strBld.append(identStr).append("<").append(key).append(">\r\n")
                              .append(identStr);
                    }
                    strBld.append(nestedData);
                    if(isXml)
                    {
                        strBld.append("\r\n")
                              .append(identStr).append("</").append(key).append(">").append("\r\n");
                    }
                }
                else if(value instanceof List)
                {
                    List<Object> list;
                    list = (List<Object>)value;
                    Object node;
                    
                    // If the value is a list, we must map each item of this list separately
                    Iterator<Object> it = list.iterator();
                    while(it.hasNext())
                    {
                        node = it.next();
                        // Only HashMap and String list items are written; other item types are
                        // silently skipped.
                        if(node instanceof HashMap)
                        {
                            // Build response for this nested node
                            String nestedNodes =
                                buildResponse((Map<String, Object>)node, (lvl + 1));

                            if(isXml)
                                strBld.append("\r\n").append(identStr)
                                      .append(nestedNodes).append("\r\n");
                            else
                                strBld.append(nestedNodes);
                        }
                        else if(node instanceof String)
                        {
                            // List with string entries
                            if(isXml)
                                strBld.append(identStr).append("<").append(key).append(">")
                                      .append(StringUtil.escapeXmlNonAscii((String)node)).append("</")
                                      .append(key).append(">").append("\r\n");
                            else if(isPlainText)
                                strBld.append(key).append("=").append((String)node);
                        }
                        // Link several values together with &
                        if(it.hasNext() && isPlainText)
                        {
                            strBld.append("&");
                        }
                    } // while iterator
                }
                else if(value == null || value instanceof String)
                {
                    // Null is mapped to empty string
                    String s = value != null ? (String) value : "";

                    if(isXml)
                    {
                        strBld.append(identStr).append("<").append(key).append(">")
                              .append(StringUtil.escapeXmlNonAscii(s)).append("</").append(key)
                              .append(">").append("\r\n");
                    }
                    else if(isPlainText)
                    {
                        strBld.append(key).append("=").append(s);
                    }
                }

                // Separate plain text key value pairs with &
                if(keys.hasNext() && isPlainText)
                {
                    strBld.append("&");
                }
            }
        }

        if(isXml && lvl == 0)
        {
            strBld.append("</").append(rootName).append(">");
        }

        return strBld.toString();
    }
    
    /**
     * Checks whether the specified requested parameter exists.
     *
     * @param p  the parameter name to check
     * @return <code>true</code> if and only if the parameter refered by <code>p</code> exists, otherwise <code>false</code>.
     */
    public boolean hasParameter(String p)
    {
        HttpRequest request = getRequest();
        final JsonObject body = request.getJsonBody();
        // When the request has a JSON body, only that body is consulted, never the URL or form
        // parameters.
        if(body != null)
        {
            return body.hasKey(p);
        }
        return request.hasParameter(p);
    }
    
    /**
     * @return <code>true</code> if all fields exist.
     */
    public boolean hasAllParams(String...fieldnames)
    {
        HttpRequest request = getRequest();
        final JsonObject body = request.getJsonBody();
        if(body != null)
        {
            for(String key : fieldnames)
            {
                if(!body.hasKey(key))
                {
                    return false;
                }
            }
            return true;
        }

        for(String key : fieldnames)
        {
            if(!request.hasParameter(key))
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * @return <code>true</code> if at least one of the given fields exist.
     */
    public boolean hasAnyParam(String...fieldnames)
    {
        HttpRequest request = getRequest();
        final JsonObject body = request.getJsonBody();
        if(body != null)
        {
            for(String key : fieldnames)
            {
                if(body.hasKey(key))
                {
                    return true;
                }
            }
        }
        else
        {
            for(String key : fieldnames)
            {
                if(request.hasParameter(key))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Return the first non-empty parameter value of the given fields or {@code null} if none of the fields exists.
     */
    @Nullable
    public String getFirstParamValue(String...fieldnames)
    {
        HttpRequest request = getRequest();
        final JsonObject body = request.getJsonBody();
        
        for(String fieldName : fieldnames)
        {
            String value;
            if(body != null)
            {
                // Values are trimmed and blank values count as missing, so the next field name is
                // tried.
                value = StringUtil.trimToNull(body.getString(fieldName));
            }
            else
            {
                value = StringUtil.trimToNull(request.getStringParameter(fieldName));
            }
            if(value != null)
            {
                return value;
            }
        }
        return null;
    }
    
   /**
     * Gets the list of all given values of the specified field from the JSON body.
     * @param fieldName name of the parameter
     * @return array of parameter values, or <code>null</code> if there is no JSON body or no value.
     */
    public String[] getParameterValues(String fieldName)
    {
        JsonObject body = getRequest().getJsonBody();
        if(body != null)
        {
            try
            {
                JsonArray bodyFields = body.getArray(fieldName);
                if(bodyFields == null)
                {
                    return null;
                }
                List list = bodyFields.toList();
                String[] fieldValues = new String[list.size()];
                for(int i = 0; i < list.size(); i++)
                {
                    // Each array element is cast to String; a non-string element throws
                    // ClassCastException.
                    fieldValues[i] = (String) list.get(i);
                }
                return fieldValues;
            }
            catch(JsonException ex)
            {
                // In case that there is no array, a string is returned.
                String field = body.getString(fieldName);
                if(field != null)
                {
                    return new String[]{field};
                }
                return null;
            }
        }
        return null;
    }
    
    
    /**
     * @return the cleaned redirect target or null if none was given
     */
    public String getRedirectTarget()
    {
        String redirectTarget = getFirstParamValue("redirect");
        if(redirectTarget == null || redirectTarget.isEmpty())
        {
            return null;
        }
        
        try
        {
            // The redirect value is URL-decoded once after the parameter was read.
            redirectTarget = StringUtil.urlDecodeUtf8(redirectTarget);
        }
        catch(Exception ex)
        {
            Logger.logError("Could not decode redirect parameter: " + ex.getMessage());
            Logger.logException(ex);
            return null;
        }
        
        if(redirectTarget == null || redirectTarget.isEmpty())
        {
            return null;
        }
        
        try
        {
            // Clean directory traversal (may not be complete)
            redirectTarget = redirectTarget.replaceAll("\\.\\.\\/", "");
        }
        catch(Exception ex)
        {
            Logger.logError("Error occured during path traversal collapsing for redirect parameter: " + ex.getMessage());
            Logger.logException(ex);
            return null;
        }
        
        // Clean scripting etc. (may not be complete)
        redirectTarget = redirectTarget.replaceAll("[\"'<>{}]", "");
        
        return redirectTarget;
    }
    
    /**
     * Gets the redirect URL that shall be sent to the client after a successful
     * login, using the current session.
     *
     * @param identifier
     * @param isOidcPasswordLogin
     * @param ctx Request context with connection
     * @param conn Database connection
     *
     * @return The resolved value.
     * @throws SQLException
     * @throws SecSignerException
     */
    protected String getRedirectUrl(SecSignID identifier, 
                                    boolean isOidcPasswordLogin, 
                                    RequestContext ctx, 
                                    Connection conn)
                                        throws SQLException, SecSignerException
    {
        return getRedirectUrl(identifier, isOidcPasswordLogin, this.session, ctx, conn);
    }
    
    /**
     * Gets the redirect URL that shall be sent to the client after a successful
     * login. For an OIDC password login the OIDC redirect is used; a redirect
     * parameter of the request takes precedence over both.
     *
     * @param identifier
     * @param isOidcPasswordLogin
     * @param serverSession
     * @param ctx Request context with connection
     * @param conn Database connection
     *
     * @return The resolved value.
     * @throws SQLException
     * @throws SecSignerException
     */
    protected String getRedirectUrl(SecSignID identifier, 
                                    boolean isOidcPasswordLogin,
                                    final ServerSession serverSession, 
                                    RequestContext ctx, 
                                    Connection conn)
                                        throws SQLException, SecSignerException
    {
        Long loginUserId = (identifier != null) ? identifier.getUserIdId() : null;
        String resolvedUrl = resolveRedirectPath(loginUserId, serverSession, ctx, conn);
        
        if (isOidcPasswordLogin && (serverSession instanceof OidcSession))
        {
            OidcSession oidcSession = (OidcSession) serverSession;
            
            if(identifier != null)
            {
                Logger.logTrace("Setting the SecSign ID of the prepared OIDC session for local password login to " + identifier.getName());
                oidcSession.setName(identifier.getName());
            }
            
            try
            {
                resolvedUrl = buildOidcRedirect(oidcSession, conn);
            }
            catch(OAuthException oauthEx)
            {
                Logger.logException(oauthEx);
                throw new SecSignerException("Could not return the OAuth token to the browser: " + oauthEx.getMessage());
            }
        }

        // A redirect parameter overrides both the resolved path and the OIDC redirect.
        String redirectTarget = getRedirectTarget();
        if(redirectTarget != null)
        {
            String basePath = OrgConfigDao.getBaseUrl(getOrgId());

            if(!redirectTarget.startsWith("/"))
            {
                // Ensure redirect path to start with a slash.
                redirectTarget = "/" + redirectTarget;
            }

            return basePath + redirectTarget;
        }
        
        return resolvedUrl;
    }    
    
    /**
     * Resolves the path after login from the identity provider or LDAP directory of the
     * session, the user group attribute 'UrlAfterLogin' of the user, and the redirect parameter.
     *
     * @param loginUserId
     * @param session
     *
     * @return the resolved redirect URL.
     *
     * @throws SQLException
     * @throws SecSignerException
     */
    private final String resolveRedirectPath(Long loginUserId,
                                             ServerSession session,
                                             RequestContext ctx,
                                             Connection conn)
                                                throws SQLException, SecSignerException
    {
        // Priority from lowest to highest: "/", the IDP or LDAP setting, a single user group
        // attribute, and the redirect parameter.
        String redirectUrl = "/";
        
        if(session instanceof ExternalUserLinkRequest)
        {
            OidcIdentityProv identityProvider = ((ExternalUserLinkRequest) session).getIdentityProvider();
            if(identityProvider != null && StringUtil.isNotEmpty(identityProvider.getUrlAfterLogin()))
            {
                redirectUrl = identityProvider.getUrlAfterLogin();
            }
        }
        else
        {
            // The LDAP redirect applies only to sessions with an LDAP timeout set.
            if(session != null && session.hasLdapDir())
            {
                ExtLdapDir ldapDir = session.getLdapDir();
                if((ldapDir != null) && (StringUtil.isNotEmpty(ldapDir.getUrlAfterLogin())))
                {
                    redirectUrl = ldapDir.getUrlAfterLogin();
                }
            }
        }
        if(loginUserId != null)
        {
            final UserGroupAttributeDao dao = new UserGroupAttributeDao(ctx, getIdentityProvider());
            List<UserGroupAttribute> redirectUrlAttrList =
                dao.findAttributesByUserId(loginUserId, "UrlAfterLogin", conn);
            if(!redirectUrlAttrList.isEmpty())
            {
                // If several groups set UrlAfterLogin, none is used, because there is no rule to
                // pick one.
                if(redirectUrlAttrList.size() == 1)
                {
                    final String redirectUrlAttr = redirectUrlAttrList.get(0).getAttributeValue();
                    if(StringUtil.isNotEmpty(redirectUrlAttr))
                    {
                        redirectUrl = redirectUrlAttr;
                    }
                }
                else
                {
                    Logger.logTrace("The user is member of multiple usergroups which have set the user group attribute" +
                                    " 'UrlAfterLogin'.");
                }
            }
        }
        
        Long orgId = session != null ? session.getOrgId() : getOrgId();
               
        if("/rest/signatureportal/v1/ui/Dashboard".equals(redirectUrl))
        {
            try
            {
                // With signer startup exactly true, the dashboard target is switched to the signer
                // dashboard.
                if(SoapUtils.isExactlyTrue(WorkflowConfService.findConfig(orgId, conn).getSignerStartup()))
                {
                    redirectUrl = "/rest/signatureportal/v1/ui/Dashboard/Signer";
                }
            }
            catch(SecSignerException | SQLException exc)
            {
                Logger.logException(exc);
            }
        }
        
        String redirectTarget = getRedirectTarget();
        if(redirectTarget != null)
        {
            String basePath = OrgConfigDao.getBaseUrl(orgId);

            if(!redirectTarget.startsWith("/"))
            {
                // Ensure redirect path to start with a slash.
                redirectTarget = "/" + redirectTarget;
            }
            
            return basePath + redirectTarget;
        }
        
        return redirectUrl;
    }
    
    /**
     * Sends the builder content as the default result to client.
     *
     * @param builder Body of the response, may be <code>null</code>
     */
    protected void sendBuilderContent(StringBuilder builder)
    {
        sendBuilderContent(200, builder);
    }
    
    /**
     * Sends the builder content as the default result to client.
     *
     * @param httpStatus HTTP status code
     * @param builder Body of the response, may be <code>null</code>
     */
    protected void sendBuilderContent(int httpStatus, StringBuilder builder)
    {
        byte[] content;
        // A null body is sent as an empty array.
        if(builder == null)
        {
            content = new byte[0];
        }
        else
        {
            content = builder.toString().getBytes(getCharset());
        }
        sendBytes(httpStatus, content);
    }

    /** Set by a handler once it has sent its response. */
    protected boolean responseSent;

    /** Sends a JSON text as the response, with the JSON content type. */
    protected void sendJson(String json)
    {
        sendJsonWithStatus(200, json);
    }

    protected void sendJsonWithStatus(int httpStatus, String json)
    {
        responseType = 1;
        sendText(httpStatus, json);
    }

    /**
     * Sends the result as a response to the caller.
     *
     * @param result Body of the response
     */
    protected void sendText(String result)
    {
        sendText(200, result);
    }

    /**
     * Sends the result as a response to the caller.
     *
     * @param httpStatus HTTP status code
     * @param result Body of the response
     */
    protected void sendText(int httpStatus, String result)
    {
        byte[] content;
        if(result == null)
        {
            content = new byte[0];
        }
        else
        {
            content = result.getBytes(getCharset());
        }
        sendBytes(httpStatus, content);
    }

    /**
     * Sends the already encoded bytes as response content with given status
     * code, with a content type matching the response type.
     *
     * @param httpStatus HTTP status code
     * @param body Body of the response
     */
    protected void sendBytes(int httpStatus, byte[] body)
    {

        boolean isCachable = false;
        boolean discardSession = true;
        boolean hasCookies = false;

        boolean isXml = this.isXml();
        boolean isJson = this.isJson();
        boolean isPlain = this.isPlainText();
        // Content types are checked in a fixed order; samlmetadata is only used when none of XML,
        // JSON or plain text apply.
        boolean isSamlmetadata = this.path.isSamlMetaData();
        boolean isGzip = this.isGzip();
        boolean isSerialized = this.isSerialized();
        boolean isSoap = this.isSoap();
        DocumentContent content = new DocumentContent(body,null,null);

        if(isXml)
        {
            // Answers with text/xml only when the request used exactly text/xml; otherwise
            // application/xml.
            if("text/xml".equals(this.getRequest().getContentType()))
            {
                content.setContentType("text/xml");
            }
            else
            {
                content.setContentType("application/xml");
            }
        }
        else if(isJson)
        {
            content.setContentType("application/json");
        }
        else if (isPlain)
        {
            content.setContentType("text/plain");
        }
        else if (isSamlmetadata)
        {
            content.setContentType("application/samlmetadata+xml");
        }
        else if (isGzip)
        {
        	content.setContentType("application/gzip;secsignmobile=v1");
        }
        else if (isSerialized)
        {
        	content.setContentType("application/java-serialized-object");
        }
        else if (isSoap)
        {
            content.setContentType("application/soap+xml");
        }
        else
        {
            content.setContentType("text/html");
        }

        sendContent(httpStatus,content,isCachable,discardSession,hasCookies);
    }
    
    /**
     * Gets the cookies.
     * {@inheritDoc}
     */
    @NotNull
    @Override
    protected List<Cookie> getCookies()
    {
        List<Cookie> list = super.getCookies();

        // Get sessions from cookies...
        list.addAll(getSessionsFromCookies());
        // Extra cookies added during processing
        list.addAll(extraHeaders.values());
        
        Cookie userCookie = createUserCookieHeader();
        // The user cookie is added if the list does not already contain the default service user.
        if(userCookie != null &&
           !list.contains(SecSignLoginSession.defaultServiceUser))
        {
            list.add(userCookie);
        }
        return list;
    }

    /**
     * Builds the Content-Security-Policy directives for the current request. For a logged in
     * session the form-action sources are extended.
     * @return Directives in NamedSet format
     */
    @Override
    protected List<NamedSet> getCspDirectives()
    {
        ContentSecurityPolicyBuilder csp = buildCsp();
        
        // The session is looked up again here, so the policy is built from cookies and path even
        // if the session field is different.
        ServerSession session = findSessionFromRequest();
        if(session != null && session.isLoggedIn())
        {
            csp.addSources("form-action",
                    "cloud-ref.portal.example",
                    "cloud.portal.example");
        }
  
        return csp.getDirectives();
    }
    
    /**
     * Adds a cookie to be sent in the response.
     * @param cookie Cookie to add in the response.
     */
    public void addCookie(Cookie cookie)
    {
        if(cookie != null)
        {
            // Cookies are keyed by name, so a later cookie with the same name replaces an earlier
            // one.
            extraHeaders.put(cookie.getName(), cookie);
        }
    }
    
    /**
     * Try to find/construct a {@link Cookie} instance for the user;
     * @return Cookie instance or <code>null</code>.
     */
    private final Cookie createUserCookieHeader()
    {
        String userName = "";
        final String cookieName = "secsign-server-usr";
        
        // Check if already some user name for any current session
        final ServerSession serverSession = 
            findSession(getSessionIdFromRequest("secsign-server-session-id"), false);
        if (serverSession != null)
        {
            // The session's name wins; the incoming cookie is sent back only when the session
            // gives none.
            userName = serverSession.getName();
        }
        if (StringUtil.isNullOrEmpty(userName))
        {
            // Peek for any incoming cookie
            userName = this.getRequest().getCookie(cookieName);
        }
        if(StringUtil.isNotEmpty(userName))
        {
            return new Cookie(cookieName, userName);
        }
        return null;
    }
    
    /**
     * Gets the connection as identity provider.
     */
    public SecAppServerThread getIdentityProvider()
    {
        return getConnection();
    }
        
    /**
     * Gets the organization ID of the session of the connection or <code>null</code>.
     *
     * @return Organization ID if any, <code>null</code> if no organization ID exists
     */
    protected Long getSessionOrgId()
    {
        return getConnection().getSessionOrgId();
    }
    
    /**
     * Returns the language of the "lang" parameter or the default language.
     *
     * @return Language code
     */
    protected String getRequestLanguage()
    {
        String lang = getFirstParamValue("lang");
        return getLanguageValue(lang);
    }

    protected String getLanguageValue(String lang)
    {
        // use the passed language if it is not null and not empty, otherwise the default
        return StringUtil.nonNullOrDefault(StringUtil.trimToNull(lang), getLanguage());
    }

    /**
    * Returns the number of registered certificate users in the system.
    *  
    * @param conn  Connection to the database
    *
    * @return The number of all certificate user in system.
    */
    protected long countCertificateUsers(Connection conn)
    {
        Optional<Long> counter = numberCounts.lookup("numberOfCertificateUserInSystem");
        if(counter.isPresent())
        {
            Long count = counter.get();
            // A cached count of 0 is ignored and counted again, so an empty system is queried
            // every time.
            if(count != null && count > 0)
            {
                // Found number of certificate user in system.
                return count;
            }
        }
        long countOfItems = 0;
        
        UserCertificateManager certCheckBL =
            new UserCertificateManager(RequestContext.getInstance(), getIdentityProvider());
        try
        {
            UserCertificate cert = new UserCertificate();
            // A failed count is stored as 0, which the check above ignores, so the next call tries
            // again.
            countOfItems = certCheckBL.countBo(cert, conn);
        }
        catch(Exception ex)
        {
            Logger.logException(ex);
            logMessage(ex.getMessage());
        }
        
        numberCounts.put("numberOfCertificateUserInSystem", countOfItems);
        return countOfItems;
    }

    /**
    * Returns the number of all SecSignIDs in system.
    *  
    * @param conn  Connection to the database
    *
    * @return The number of all secsign id in system.
    */
    protected long countSecSignIds(Connection conn)
    {
        Optional<Long> counter = numberCounts.lookup("numberOfSecSignIDsInSystem");
        if(counter.isPresent())
        {
            Long count = counter.get();
            if(count != null && count > 0)
            {
                // Found number of SecSign IDs in system.
                return count;
            }
        }
        long countOfItems = 0;
        
        SecSignIdBL secSignIdBL = new SecSignIdBL(RequestContext.getInstance(), getIdentityProvider());
        try
        {
            SecSignID sId = new SecSignID();
            countOfItems = secSignIdBL.countBo(sId, conn);
        }
        catch(Exception ex)
        {
            Logger.logException(ex);
            logMessage(ex.getMessage());
        }

        numberCounts.put("numberOfSecSignIDsInSystem", countOfItems);
        return countOfItems;
    }

    protected long countActiveSecSignIds(Connection conn)
        throws SecResultException
    {
        final Long countOrgId = this.getSessionOrgId();
        final String countKey = "numberOfActiveSecSignIDsInSystem-" + countOrgId;
        Optional<Long> counter = numberCounts.lookup(countKey);
        if(counter.isPresent())
        {
            Long count = counter.get();
            // Cached values of 2 or less are always counted again. The cache key includes
            // this request's org, which the count uses.
            if(count != null && count > 2)
            {
                // Found number of active SecSign IDs in system.
                return count;
            }
        }
        long countOfItems;
        SecSignIdUseSearch bl = new SecSignIdUseSearch(RequestContext.getInstance(), getIdentityProvider());

        try
        {
            AllSecSignIDUse secsignid = new AllSecSignIDUse();
            secsignid.setUserStatusTypeId(1L);
            secsignid.setOrgId(countOrgId);
            countOfItems = bl.countBo(secsignid, conn);
        }
        catch(Exception e)
        {
            Logger.logExceptionWithMessage(e,"Cannot check number of SecSignID user in system: " + e.getMessage());
            throw new SecResultException("Cannot check number of active SecSignID user in system: " +
                                            e.getMessage(), 500, e);
        }

        numberCounts.put(countKey, countOfItems);
        return countOfItems;
    }
    
    /**
     * Checks if the file request from the client should be served as a
     * resource or a static html document.
     * @return true if processing can be done by {@link #serveResource()}
     */
    private final boolean isStaticPage()
    {
        String strRequestPath = getPath().getPath();

        if(!(strRequestPath.endsWith(".js") || strRequestPath.endsWith(".css")))
        {
            if(strRequestPath.endsWith("privacy_policy.html") ||
               strRequestPath.endsWith("datenschutz.html") ||
               strRequestPath.endsWith("terms_and_conditions.html") ||
               strRequestPath.endsWith("impressum.html"))
            {
                return true;
            }
            
            // Check if file name is PrivacyPolicy.html or Imprint.html
            if(strRequestPath.endsWith("PrivacyPolicy.html") ||
               strRequestPath.endsWith("Imprint.html"))
            {
                return true;
            }
            return false;
        }

        return true;
    }
    
    // <editor-fold defaultstate="collapsed" desc="Message handling">

    /** 
     * Checks if there are messages.
     *  
     * @return true if and only if there are pending messages.
     */
     public boolean hasMessages()
     {
         // The queue is created if missing, so this also registers an empty queue for the key.
         return !getMessageQueue().isEmpty();
     }
     
    /** 
     * Get the queue of messages for this session, or for the client address and user agent.
     * 
     * @return the message queue. Not null.
     */
    private final Queue<String> getMessageQueue()
    {
        ServerSession session = getSession();
        String key;
        if(session == null)
        {
            // Without a session, messages are shared by all requests with the same remote address
            // and user agent.
            String clientAdressAndUserAgent = ((getRemoteAddress() != null)
                ? getRemoteAddress().toString()
                : "(Clientaddress: null)") + " - " + getRequest().getUserAgent();
            key = clientAdressAndUserAgent;
        }
        else
        {
            key = session.getIdentifier();
        }

        // Queues are never removed here, so each new key keeps an entry in the static map.
        return messageQueues.computeIfAbsent(key, k -> new ConcurrentLinkedQueue<String>()); 
    }
     
     /** 
      * Gets an {@link Iterator} over all messages in the queue.
      * 
      * @return the Iterator of messages for this session.
      */
     public Iterator<String> messageIterator()
     {
         return getMessageQueue().iterator();
     }
     
    /** 
     * Adds a message to the message queue; a null message is discarded.
     *  
     * @param message
     */
    public void logMessage(String message)
    {
        if(message != null)
        {
            getMessageQueue().add(message);
        }
    }
    
    /**
     * Add message to the message queue of the given session
     * @param session the session
     * @param message the message
     */
    protected static void addMessage(ServerSession session, String message)
    {
        // Messages for a null session are dropped.
        if(session == null)
        {
            return;
        }
        final String sessionIdentifier = session.getIdentifier();
        ConcurrentLinkedQueue<String> q =
            messageQueues.computeIfAbsent(sessionIdentifier, k -> new ConcurrentLinkedQueue<String>());
        q.add(message);
    }

    /** 
     * Gets and removes the head message of the messages queue or null if there are no more messages
     *  
     * @return the message or null. 
     */
     public String pollMessage()
    {
        return getMessageQueue().poll();
    }
     
     /**
      * Gets the head message of the messages queue or null if there are no more messages
      *
      * @return the message or null. 
      */
    public String peekMessage()
    {
       return getMessageQueue().peek();
    }

    /** 
     * Clears the message queue for this session.
     */
    public void clearMessages()
    {
        getMessageQueue().clear();
    }
    // </editor-fold>
    
    /**
     * Clears the cached counts.
     */
    public static void clearNumberCounts()
    {
        SecSignWebRequest.numberCounts.clear();
    }

    /**
     * Returns the org ID of the connection session if available or the instance's org ID if not.
     *
     * @return A non-null organization identifier
     */
    @NotNull
    public Long getOrgIdOrDefault()
    {
        Long orgId = getSessionOrgId();
        if(orgId != null) return orgId;
        return getOrgId();
    }

    /**
     * Checks HTTP basic authentication of a pin user.
     *
     * @return HTTP basic authenticated user ID or null.
     *
     * @throws SecSignerException
     */
    protected Long resolveLoginUserId(boolean strict)
        throws SecSignerException
    {
        HttpRequest request = getRequest();
        if (!request.hasAuthorization())
        {
            return null;
        }
        return authenticateHttpBasic(
            request.getUserName(), request.getPassword(), strict);
    }

    protected Long authenticateHttpBasic(String username, String password, boolean strict)
        throws SecSignerException
    {
        if (username == null)
        {
            return null;
        }
        Logger.logTrace("Checking HTTP basic authentication of "+username);

        RequestContext ctx = RequestContext.getInstance();
        // Parse the HTTP basic authentication user name for having additionally org short name
        String loginName = null;
        String orgShortName = null;
        // "user@org" splits at the first '@' into login name and org short name; without '@', the
        // host-name org is used.
        int atSignPos = username.indexOf('@');
        if (atSignPos<0)
        {
            Logger.logTrace("HTTP user name '"+username+"' does not contain an '@'. "+
                            "Hence, no org short name is contained. Will use the org derived "+
                            "from the hostname for user authentication.");
            loginName = username;
        }
        else
        {
            loginName = username.substring(0, atSignPos);
            orgShortName = username.substring(atSignPos+1);
        }
        
        ResPINAuthentication pinRes = null;
        Connection conn = null;
        try
        {
            conn = ctx.openConnection();
            
            PinAccountService pinBL = new PinAccountService(ctx, this.getConnection());
            pinRes = pinBL.authenticatePinForOrg(conn, 
                                                 loginName, 
                                                 password, 
                                                 orgShortName,
                                                 getOrgId(),
                                                 1);

            ctx.commit(conn);
        }
        catch(Exception ex)
        {
            Logger.logException(ex);
            
            // Strict mode turns every failure into an exception; lenient mode returns null so the
            // request goes on unauthenticated.
            if (strict)
                throw new SecSignerException("Validation of the received HTTP basic authentication failed: "+ex.getMessage());
            else
                return null;
        }
        finally
        {
            ctx.releaseConnection(conn);
        }
                
        // The PIN result may return a valid user id
        Long pinUserIdId = null;
        if (pinRes != null)
        {
            // In strict mode any non-zero status fails, even when a user ID would be returned.
            if (strict && (pinRes.getStatusCode() != 0))
                throw new SecSignerException("Validation of the received HTTP basic authentication failed: "+pinRes.getStatusMsg()+" (Status code: "+pinRes.getStatusCode()+")");

            if (pinRes.isPINAuthenticationValid())
            {
                pinUserIdId = pinRes.getUserIdId();
            }
        }
        Logger.logTrace("Authenticated userID by HTTP basic authentication: " + pinUserIdId + " for " + username);

        return pinUserIdId;
    }
    
    /**
     * Adds a Callable object to the list of post-processing callbacks, which are run by
     * {@link #runPostCallbacks()}.
     *
     * @param callable the task to be called in the background
     */
    public void addPostCallback(Callable<Void> callable)
    {
        // The list is created lazily, so requests without callbacks allocate nothing.
        if(postCallbacks == null)
        {
            postCallbacks = new LinkedList<>();
        }
        postCallbacks.add(callable);
    }

    /**
     * Processes the callbacks registered beforehand via the method
     * {@link #addPostCallback(Callable)}.
     */
    protected synchronized void runPostCallbacks()
    {
        if(CollectionUtils.isNotEmpty(postCallbacks))
        {
            // Run the tasks sequentially
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try
            {
                List<Future<Void>> results = executor.invokeAll(postCallbacks);
                for(Future<Void> result : results)
                {
                    try
                    {
                        result.get();
                    }
                    catch(ExecutionException ex)
                    {
                        Logger.logException(ex);
                        Logger.logError("SecSign ID REST request failed: " + ex.getMessage());
                    }
                }
                // The list is cleared only after all callbacks ran; if interrupted, they stay and
                // would run again on the next call.
                postCallbacks.clear();
            }
            catch(InterruptedException exc)
            {
                Logger.logWarning("SecSign ID REST request post processing callback "
                                  + "execution failed: " + exc.getMessage());
            }
        }
    }

    /**
     * Called when the request is finished, or to stop it as a task: it counts as finished then.
     */
    public void onRequestFinished()
    {
        finished = true;
    }

    /**
     * Returns the default scale for this request.
     *
     * @return scale for this request
     */
    public float getDefaultScale()
    {
        return 0.f;
    }

    /**
     * returns the default count for this request
     * @return default count for this request
     */
    public long getDefaultCount()
    {
        return 0L;
    }

    /**
     * Gets the maximum wait time for waiting on callbacks in milliseconds.
     *
     * @return the maximum wait time in milliseconds
     */
    public long getMaxCallbackWait()
    {
        // Maximum wait for callbacks: 100 milliseconds.
        return 100L;
    }

    /**
     * Gets the name of the plugin which is used for performing this request, which is the request path.
     * @return the name of the plugin
     */
    public String getPluginName()
    {
        return path.getPath();
    }

    /** Whether the request has finished, or was stopped as a task. */
    private volatile boolean finished;

    /** Returns whether the request has finished, or was stopped as a task. */
    public boolean isFinished()
    {
        return finished;
    }

    /** Returns the task whose progress this request shows, or {@code null} for a request without one. */
    public ProgressTracking getTask()
    {
        return this instanceof ProgressTracking ? (ProgressTracking) this : null;
    }

    /** Returns the type of the task: the class of the request. */
    public String getTaskType()
    {
        return getClass().getSimpleName();
    }

    /** Returns the name of the task: the request path. */
    public String getTaskName()
    {
        return getPluginName();
    }
}
