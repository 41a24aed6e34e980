package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.Workflow;

/**
 * Base of the sessions the server keeps for its clients (browser, portal, OIDC, SAML, installer ...).
 *
 * A session is active (status 0) until it is marked ended (status 1) because its time ran out, or
 * ended (status 2). Each subclass names its type number, see {@link #describeSessionType(int)}.
 */
public abstract class ServerSession implements DaoConfig
{
	private final String identifier;
	private String identity;
	private final InetAddress clientAddress;
	private final String userAgent;
	private final Long orgId;
	private final long creationTime;
	private long lastAccessTime;
	private int status;
	private boolean loggedIn;
	private String name;
	private AuthSession authSession;
	private UserId userId;
	private SecSignID secSignId;
	private final Map<String, Object> attributes = new HashMap<>();

	/** Seconds without access after which the session expires. */
	protected long timeoutSeconds = 1800L;

	/**
	 * @param identifier the session ID
	 * @param identity the SecSign ID or user name of the session, may be {@code null}
	 * @param clientAddress the address of the client
	 * @param userAgent the user agent of the client
	 * @param orgId the ID of the organisation
	 */
	protected ServerSession(String identifier, String identity, InetAddress clientAddress, String userAgent, Long orgId)
	{
		this.identifier = identifier;
		this.identity = identity;
		this.clientAddress = clientAddress;
		this.userAgent = userAgent;
		this.orgId = orgId;
		this.creationTime = System.currentTimeMillis();
		this.lastAccessTime = creationTime;
	}

	/** Returns the type number of this session. */
	public abstract int getSessionType();

	/** Returns the name of a session type number, for logs and the session list. */
	public static String describeSessionType(int sessionType)
	{
		switch (sessionType) {
			case 2: return "OpenID Connect session";
			case 3: return "SAML session";
			case 4: return "portal session";
			case 5: return "external link portal session";
			case 6: return "external user session";
			case 7: return "external user link session";
			case 8: return "token session";
			case 9: return "authentication session request";
			case 10: return "external validation session";
			case 11: return "sign up session";
			case 12: return "onboarding QR code session";
			case 13: return "smartcard renewal session";
			case 14: return "SecSign login session";
			case 15: return "password reset session";
			case 16: return "enrollment session";
			case 17: return "installer connection";
			case 18: return "legacy server session";
			case 20: return "OpenID Connect login session";
			case 21: return "eID session";
			case 22: return "softkey download session";
			case 24: return "step signer session";
			default: return "session of type " + sessionType;
		}
	}

	public String getSessionTypeName()
	{
		return describeSessionType(getSessionType());
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public String getUserIdentity()
	{
		return identity;
	}

	/** Returns the key that sessions of the same user share; the user identity by default. */
	public String getSessionDescription()
	{
		return identity;
	}

	public String getUserDisplayName()
	{
		return name != null ? name : identity;
	}

	public String getLoginName()
	{
		return identity;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	/** Returns the organisation of the session, as the DAOs working for it ask for it. */
	@Override
	public Long getSessionOrgId2()
	{
		return getOrgId();
	}

	public InetAddress getClientAddress()
	{
		return clientAddress;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public long getLastAccessTime()
	{
		return lastAccessTime;
	}

	public long getExpiryTime()
	{
		return lastAccessTime + timeoutSeconds * 1000L;
	}

	public long getRemainingSeconds()
	{
		return (getExpiryTime() - System.currentTimeMillis()) / 1000L;
	}

	/** Marks an access: the timeout starts again. */
	public void refresh()
	{
		lastAccessTime = System.currentTimeMillis();
	}

	public int getStatus()
	{
		return status;
	}

	public String getStatusName()
	{
		switch (status) {
			case 0: return "active";
			case 1: return "expired";
			default: return "ended";
		}
	}

	public boolean isActive()
	{
		return status == 0 && getRemainingSeconds() > 0;
	}

	/** Marks the session as expired; it is removed from the session store on its next pass. */
	public void markEnded()
	{
		if (status == 0) {
			status = 1;
		}
	}

	/** Ends the session: it is logged out and no longer active. */
	public void end()
	{
		status = 2;
		loggedIn = false;
	}

	public boolean isLoggedIn()
	{
		return loggedIn && status == 0;
	}

	/** Logs the session's user in and returns the login time. */
	public java.util.Date login(Connection connection)
	{
		loggedIn = true;
		refresh();
		afterLogin(connection);
		return new java.util.Date(lastAccessTime);
	}

	/** Called after a login; subclasses load their user data here. */
	protected void afterLogin(Connection connection)
	{
	}

	/** Returns the data of the user's last login shown after a login. */
	public Map<String, Object> getLastLoginInfo(RequestContext context, Connection connection)
	{
		return new HashMap<>();
	}

	protected String getSessionCookieName()
	{
		return "secsign-server-session-id";
	}

	/** Returns the cookie that carries this session's ID. */
	public Cookie createCookie()
	{
		return new Cookie(getSessionCookieName(), identifier);
	}

	public AuthSession getAuthSession()
	{
		return authSession;
	}

	public void setAuthSession(AuthSession authSession)
	{
		this.authSession = authSession;
	}

	/** Returns the ID of the session's authentication session, 0 without one. */
	public long getAuthSessionId()
	{
		return authSession != null ? authSession.getId() : 0L;
	}

	public UserId getUserId()
	{
		return userId;
	}

	public void setUserId(UserId userId)
	{
		this.userId = userId;
	}

	/** Returns the SecSign ID the session's user logged in with, or {@code null}. */
	public SecSignID getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(SecSignID secSignId)
	{
		this.secSignId = secSignId;
	}

	/** Returns whether a signature in the step needs an OTP the signer has not entered yet. */
	public boolean requiresOtpForSigApproval(welroren.workflow.bo.WorkflPortfolio portfolio, welroren.workflow.bo.WorkflPfStep step,
			RequestContext ctx, Connection conn) throws SQLException
	{
		return stepCheckPending("approval", "otpvalue", portfolio, step, ctx, conn, 2L, 3L);
	}

	/** Drops the OTP, password and eID checks the signer passed for the step, so that the step asks for them again. */
	public void resetWorkflowAuth(welroren.workflow.bo.WorkflPortfolio portfolio, welroren.workflow.bo.WorkflPfStep step)
	{
		for (String purpose : new String[] { "access", "approval" }) {
			for (String kind : new String[] { "otp", "otpvalue", "password", "eid" }) {
				removeAttribute(stepKey(purpose, kind, portfolio.getId(), step == null ? null : step.getId()));
			}
		}
	}

	/**
	 * Loads the SecSign ID of the given name through the context's SecSign ID service.
	 *
	 * @return the SecSign ID or <code>null</code> if there is none of that name
	 * @throws SecSignerException if there is no SecSign ID service or loading fails
	 */
	protected SecSignID loadSecSignId(String secSignID, Long orgId, RequestContext rcx, Connection connection) throws SecSignerException
	{
		SecSignIdManager manager = rcx.getSecSignIdManager();
		if (manager == null) {
			throw new SecSignerException("No SecSign ID service to load the SecSign ID '" + secSignID + "'.");
		}
		try {
			return manager.loadSecSignId(secSignID, orgId, false, connection);
		} catch (AuthSessionException e) {
			throw new SecSignerException("Could not load the SecSign ID '" + secSignID + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Returns whether the logged in user may use a data process, e.g.
	 * "welroren.secsignid.rest.v1.OidcClient.updateOidcClient": one of the user's groups must have
	 * access to it from the client's address. Without a login, or if the rights cannot be read, the
	 * answer is no.
	 */
	public boolean hasDataProcess(String dataProcessName, RequestContext ctx, Connection conn)
	{
		return hasAnyDataProcess(new String[] {dataProcessName}, ctx, conn);
	}

	/** Returns whether the logged in user may use at least one of the data processes. */
	public boolean hasAnyDataProcess(String[] dataProcessNames, RequestContext ctx, Connection conn)
	{
		if (!isLoggedIn() || userId == null || userId.getId() == null) {
			return false;
		}
		try {
			UserGroupDao userGroupDao = new UserGroupDao(ctx, null);
			List<UserGroup> groups = userGroupDao.findByUserId(userId.getId(), conn);
			Map<String, BusinessObject> cache = new HashMap<>();
			for (UserGroup group : groups) {
				for (String dataProcessName : dataProcessNames) {
					if (userGroupDao.hasAccessRightByName(group, dataProcessName, clientAddress, cache, conn)) {
						return true;
					}
				}
			}
		}
		catch (SQLException | SecSignerException | BoException e) {
			Logger.logError("Cannot check the rights of user '" + identity + "': " + e.getMessage());
		}
		return false;
	}

	/** Returns whether the logged in user is in the SysAdmin group; if that cannot be read, the answer is no. */
	public boolean isSysAdmin(RequestContext ctx, Connection conn)
	{
		if (!isLoggedIn()) {
			return false;
		}
		try {
			return new UserIdService(ctx, this).isSysAdminUser(userId, conn);
		}
		catch (SQLException | SecSignerException e) {
			Logger.logError("Cannot check the rights of user '" + identity + "': " + e.getMessage());
			return false;
		}
	}

	/** Returns whether the logged in user may use every one of the data processes. */
	public boolean hasAllDataProcesses(String[] dataProcessNames, RequestContext ctx, Connection conn)
	{
		for (String dataProcessName : dataProcessNames) {
			if (!hasDataProcess(dataProcessName, ctx, conn)) {
				return false;
			}
		}
		return true;
	}

	public Long getUserIdValue()
	{
		return userId != null ? userId.getId() : null;
	}

	public static boolean isExternalSession(ServerSession session)
	{
		return session instanceof ExternalSession;
	}

	public void putAttribute(String key, Object value)
	{
		synchronized (attributes) {
			attributes.put(key, value);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getAttribute(String key)
	{
		synchronized (attributes) {
			return (T) attributes.get(key);
		}
	}

	public boolean hasAttribute(String key)
	{
		synchronized (attributes) {
			return attributes.containsKey(key);
		}
	}

	public void removeAttribute(String key)
	{
		synchronized (attributes) {
			attributes.remove(key);
		}
	}

	/** Caches the workflow templates found for a user and key for the given time in ms. */
	public void cacheTemplatesForUser(Long userId, String key, List<Workflow> templates, long keepTime)
	{
		putAttribute("templates." + userId + "." + key, new Object[] { templates, Long.valueOf(System.currentTimeMillis() + keepTime) });
	}

	/** @return the cached templates of a user and key, empty when none are cached or they expired. */
	@SuppressWarnings("unchecked")
	public Optional<List<Workflow>> getTemplatesForUser(Long userId, String key)
	{
		Object[] entry = getAttribute("templates." + userId + "." + key);
		if (entry == null || ((Long) entry[1]).longValue() < System.currentTimeMillis())
			return Optional.empty();
		return Optional.ofNullable((List<Workflow>) entry[0]);
	}

	/** Drops the data the session has cached; called when the session is removed. */
	protected void resetCaches()
	{
		synchronized (attributes) {
			attributes.clear();
		}
	}
}
