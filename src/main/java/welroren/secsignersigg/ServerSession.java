package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;

/**
 * Base of the sessions the server keeps for its clients (browser, portal, OIDC, SAML, installer ...).
 *
 * A session is active (status 0) until it is marked ended (status 1) because its time ran out, or
 * ended (status 2). Each subclass names its type number, see {@link #describeSessionType(int)}.
 */
public abstract class ServerSession implements DaoConfig, IdentifiedSession
{
	private final String identifier;
	private String identity;
	private final InetAddress clientAddress;
	private final String userAgent;
	private final Long orgId;
	private final long creationTime;
	private long lastAccessTime;
	private int status;
	protected boolean loggedIn;
	private String name;
	private AuthSession authSession;
	private UserId userId;
	private SecSignID secSignId;
	/**
	 * This map is also the lock for attributeExpiry: every access to either map holds its monitor.
	 */
	private final Map<String, Object> attributes = new HashMap<>();
	/** The times in ms until which expiring attributes are kept. */
	private final Map<String, Long> attributeExpiry = new HashMap<>();
	private String csrfToken;
	/** The signature process the session's user works on outside the mobile app, or {@code null}. */
	private SignatureProcessBase accountBinding;
	/** The LDAP directory the user logged in through, or {@code null}. */
	private ExtLdapDir ldapDir;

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
		// Starting from the creation time gives a new session the full timeout, 1800 s by default,
		// before its first refresh.
		this.lastAccessTime = creationTime;
	}

	/**
	 * Creates the session of a user who authenticated with the request itself, by HTTP basic
	 * authentication or a client certificate: it gets a new random identifier, the user with his groups
	 * and his SecSign ID, if he has one.
	 */
	protected ServerSession(Long userIdId, RequestContext ctx, Connection conn, Long orgId) throws SecResultException
	{
		// A session made this way has no identity, address or user agent, so getSessionDescription
		// falls back to its random identifier.
		this(newIdentifier(), null, null, null, orgId);
		try {
			this.userId = new UserIdService(ctx, this).loadUserId(userIdId, true, conn);
			this.secSignId = new SecSignIdBL(ctx, this).getSecSignIdForUserIdId(userIdId, conn);
		}
		catch (SQLException | SecSignerException e) {
			// Any load error aborts construction, so no session exists with only part of its user
			// loaded.
			throw new SecResultException("Cannot load the user " + userIdId + " of the session: " + e.getMessage(), e);
		}
	}

	/** Returns a new random session identifier of 32 hex digits. */
	private static String newIdentifier()
	{
		// 16 random bytes give the 32 hex digits of the identifier.
		byte[] id = new byte[16];
		RequestContext.getRandom().nextBytes(id);
		return HexUtil.toHex(id);
	}

	/** Returns the type number of this session. */
	public abstract int getSessionType();

	/** Returns the name of a session type number, for logs and the session list. */
	public static String describeSessionType(int sessionType)
	{
		// Numbers not listed here, such as 19, get the generic text with the number.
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
			case 25: return "API session";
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

	/** Returns the Graph API client of a session whose user signed in through an OIDC provider such as Azure AD; {@code null} by default. */
	@Override
	public GraphApiClient getLayout()
	{
		return null;
	}

	/**
	 * Returns the key that sessions of the same user share; the user identity by default, the
	 * session's own identifier while it has no user yet (a log-in that has not named one).
	 */
	public String getSessionDescription()
	{
		return identity != null ? identity : identifier;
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
	public Long getSessionOrgId()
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
		// Example: last access at t ms with the default 1800 s timeout expires at t + 1,800,000
		// ms.
		return lastAccessTime + timeoutSeconds * 1000L;
	}

	public long getRemainingSeconds()
	{
		// Integer division truncates toward zero: 999 ms left reads as 0, which isActive already
		// counts as inactive. After expiry the value is negative.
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
		// Every status other than 0 and 1 reads as ended, not only 2.
		switch (status) {
			case 0: return "active";
			case 1: return "expired";
			default: return "ended";
		}
	}

	public boolean isActive()
	{
		// A session whose time ran out is inactive while its status is still 0; the status changes
		// only through markEnded or end.
		return status == 0 && getRemainingSeconds() > 0;
	}

	/** Marks the session as expired; it is removed from the session store on its next pass. */
	public void markEnded()
	{
		// Only an active session becomes expired; an ended one keeps status 2.
		if (status == 0) {
			status = 1;
		}
	}

	/** Ends the session: it is logged out and no longer active. */
	public void end()
	{
		// Sets status 2 from any status and clears the login flag with it.
		status = 2;
		loggedIn = false;
	}

	public boolean isLoggedIn()
	{
		// The flag alone is not enough: an expired or ended session is never logged in. Time
		// running out without markEnded does not make this false.
		return loggedIn && status == 0;
	}

	/** Logs the session's user in and returns the login time. */
	public java.util.Date login(Connection connection) throws SecResultException
	{
		// The flag and access time are set before afterLogin, so subclass code sees a logged-in
		// session; if afterLogin throws, the flag stays set.
		loggedIn = true;
		refresh();
		afterLogin(connection);
		// The date is the access time refresh set above.
		return new java.util.Date(lastAccessTime);
	}

	/** Called after a login; subclasses load their user data here. By default it runs {@link #onLogin(Connection)}. */
	protected void afterLogin(Connection connection) throws SecResultException
	{
		onLogin(connection);
	}

	/** The login work of a session type, e.g. linking the user's data; nothing by default. */
	protected void onLogin(Connection connection) throws SecResultException
	{
	}

	/** Returns the name of the request parameter or cookie that carries the session ID. */
	protected String getSessionIdParameterName()
	{
		return getSessionCookieName();
	}

	/**
	 * Returns the data of the last login of the session's SecSign ID shown after a login: when
	 * (lastlogin), at which address (lastloginaddr), through which plug-in (lastloginplugin) and
	 * service (lastloginservice); the values are null without a login recorded.
	 */
	public Map<String, Object> getLastLoginInfo(RequestContext context, Connection connection)
	{
		SecSignIDUse use = null;
		// Without a SecSign ID that has an ID, nothing is read and all four values are null.
		if (secSignId != null && secSignId.getId() != null) {
			SecSignIdUseBL uses = new SecSignIdUseBL(context, null);
			try {
				// the logins with the SecSign ID and with a password
				for (int type : new int[] { 3, 28 }) {
					// The later of the two uses wins. Uses without a creation date are skipped,
					// and on equal dates the type 3 use stays because after is strict.
					SecSignIDUse latest = uses.findLatestUseOfType(secSignId.getId(), type, connection);
					if (latest != null && latest.getDateCreated() != null
							&& (use == null || latest.getDateCreated().after(use.getDateCreated()))) {
						use = latest;
					}
				}
			} catch (SQLException e) {
				// A read error is logged and the map is still returned, holding what was found
				// before the error.
				Logger.logError("Cannot read the last login of '" + identity + "': " + e.getMessage());
			}
		}
		// The four keys are always present, with null values when no login was found.
		Map<String, Object> info = new HashMap<>();
		info.put("lastlogin", use == null ? null : use.getDateCreated());
		info.put("lastloginaddr", use == null ? null : use.getServiceStatedAddr());
		info.put("lastloginplugin", use == null ? null : use.getPluginName());
		info.put("lastloginservice", use == null ? null : use.getServiceType());
		return info;
	}

	protected String getSessionCookieName()
	{
		return "secsign-server-session-id";
	}

	/** Returns the cookie that carries this session's ID. */
	public Cookie createCookie()
	{
		// The cookie name comes from getSessionCookieName, which also names the session ID
		// parameter, so a subclass changes both by overriding it.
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
		// The check counts as done once an entered OTP is kept under "otpvalue"; an OTP that was
		// only sent does not count.
		return stepCheckPending("approval", "otpvalue", portfolio, step, ctx, conn, 2L, 3L);
	}

	/** Drops the OTP, password and eID checks the signer passed for the step, so that the step asks for them again. */
	public void resetWorkflowAuth(welroren.workflow.bo.WorkflPortfolio portfolio, welroren.workflow.bo.WorkflPfStep step)
	{
		// Both purposes and all four kinds are removed, the OTP sent included. A null step builds
		// keys ending in "null", the same keys the setters build for it.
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
		// Without a user ID there is nothing to look up, so the answer is no rather than an error.
		if (!isLoggedIn() || userId == null || userId.getId() == null) {
			return false;
		}
		try {
			UserGroupDao userGroupDao = new UserGroupDao(ctx, null);
			List<UserGroup> groups = userGroupDao.findByUserId(userId.getId(), conn);
			// One cache serves every group and name checked in this call.
			Map<String, BusinessObject> cache = new HashMap<>();
			for (UserGroup group : groups) {
				for (String dataProcessName : dataProcessNames) {
					// The first group and name that grant access end the search; the session's
					// client address takes part in every check.
					if (userGroupDao.hasAccessRightByName(group, dataProcessName, clientAddress, cache, conn)) {
						return true;
					}
				}
			}
		}
		catch (SQLException | SecSignerException | BoException e) {
			// Errors are logged and end in false; none is thrown.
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
		// An empty array gives true. Each name is checked on its own, so the user's groups are
		// read again for every name.
		for (String dataProcessName : dataProcessNames) {
			if (!hasDataProcess(dataProcessName, ctx, conn)) {
				return false;
			}
		}
		return true;
	}

	public SignatureProcessBase getAccountBinding()
	{
		return accountBinding;
	}

	public void setAccountBinding(SignatureProcessBase accountBinding)
	{
		this.accountBinding = accountBinding;
	}

	public ExtLdapDir getLdapDir()
	{
		return ldapDir;
	}

	public void setLdapDir(ExtLdapDir ldapDir)
	{
		this.ldapDir = ldapDir;
	}

	public boolean hasLdapDir()
	{
		return ldapDir != null;
	}

	/**
	 * Returns whether the user of the session is in one of the groups at the LDAP server; without
	 * groups to check, every user is. A group that cannot be checked counts as not containing him.
	 */
	public boolean isInLdapGroup(LdapConnector connector, String[] groups)
	{
		if (groups == null || groups.length == 0) {
			return true;
		}
		for (String group : groups) {
			try {
				// The first group that contains the user ends the search; an error on one group is
				// logged and the next one is tried.
				if (connector.isUserInGroup(identity, null, group)) {
					return true;
				}
			}
			catch (SecSignerException | java.text.ParseException e) {
				Logger.logError("Cannot check whether '" + identity + "' is in the LDAP group '" + group + "': " + e.getMessage());
			}
		}
		return false;
	}

	/** Returns whether the browser session of the user already exists: the session is logged in. */
	public boolean isBrowserSessionActive()
	{
		return isLoggedIn();
	}

	/** Returns whether the session comes from a SAML single sign-on. */
	public boolean isSamlLogin()
	{
		return getSessionType() == 3;
	}

	/** Returns whether the session shows the dashboard: SecSign ID server, smartcard renewal and softkey download sessions. */
	public boolean isDashboardSession()
	{
		int type = getSessionType();
		return type == 19 || type == 13 || type == 22;
	}

	/** Returns whether requests of this session need no CSRF token; only sessions of API clients do not. */
	public boolean isCsrfExempt()
	{
		return false;
	}

	/** Returns the token that requests of this session other than GET must carry; it is created on first use. */
	public synchronized String getToken()
	{
		// synchronized, so two threads asking at once get the same token; 24 random bytes give 48
		// hex digits.
		if (csrfToken == null) {
			byte[] token = new byte[24];
			RequestContext.getRandom().nextBytes(token);
			csrfToken = HexUtil.toHex(token);
		}
		return csrfToken;
	}

	/** Stores the end of a request of the session: its timeout starts again. */
	public void update(RequestContext ctx, Connection conn)
	{
		refresh();
	}

	/** Releases the session from the request of the current thread. */
	public void release()
	{
		RequestContext ctx = RequestContext.getInstance();
		// Cleared only when this session is the one attached, so releasing another session leaves
		// the request's session in place.
		if (ctx.getAttribute(ServerSession.class) == this) {
			ctx.setAttribute(ServerSession.class, null);
		}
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
			// A plain put also drops an expiry set before, so the value then stays until removed.
			attributeExpiry.remove(key);
		}
	}

	/** Keeps an attribute for the given time in ms; afterwards the session no longer has it. */
	public void putExpiringAttribute(String key, Object value, long keepTimeMillis)
	{
		synchronized (attributes) {
			attributes.put(key, value);
			// Example: keepTimeMillis 60000 at time t keeps the value until t + 60000 ms; the
			// first read after that drops it.
			attributeExpiry.put(key, System.currentTimeMillis() + keepTimeMillis);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getAttribute(String key)
	{
		synchronized (attributes) {
			// Expired entries are only removed when read, here or in hasAttribute; until then they
			// stay in the map.
			dropIfExpired(key);
			// Unchecked cast: a wrong target type fails only where the caller uses the value.
			return (T) attributes.get(key);
		}
	}

	public boolean hasAttribute(String key)
	{
		synchronized (attributes) {
			dropIfExpired(key);
			return attributes.containsKey(key);
		}
	}

	private void dropIfExpired(String key)
	{
		Long expiry = attributeExpiry.get(key);
		// Strictly less: the entry still counts at its exact expiry ms.
		if (expiry != null && expiry.longValue() < System.currentTimeMillis()) {
			attributes.remove(key);
			attributeExpiry.remove(key);
		}
	}

	/** Drops the cached workflow preset menus, e.g. when the language or the presets changed. */
	public void resetPresetMenu()
	{
		synchronized (attributes) {
			attributes.keySet().removeIf(key -> key.startsWith("presetsForMenu::"));
		}
	}

	/** Returns whether the user of the session of the current request may use a data process. */
	public static boolean hasGlobalRight(String dataProcessName, RequestContext ctx)
	{
		ServerSession session = ctx.getAttribute(ServerSession.class);
		return session != null && session.hasDataProcess(dataProcessName, ctx, ctx.getAttribute(Connection.class));
	}

	public void removeAttribute(String key)
	{
		synchronized (attributes) {
			// Only the value is removed; an expiry left behind is replaced or dropped by the next
			// put of the key.
			attributes.remove(key);
		}
	}

	/*
	 * Step access and signature approval. A workflow step can ask its signer for a one time
	 * password sent by mail or SMS, a password or an eID before the step opens ("access") or
	 * before a signature ("approval"); the kinds are the access type IDs of WorkflAccessTypeDao.
	 * The session keeps, per portfolio and step, the OTP sent, the OTP the signer entered, the eID
	 * data read and the checks that were passed.
	 */

	private static String stepKey(String purpose, String kind, Long portfolioId, Long stepId)
	{
		// Example: purpose access, kind otp, portfolio 7 and no step give
		// "step.access.otp.7.null". Setters and checks must build the same key.
		return "step." + purpose + "." + kind + "." + portfolioId + "." + stepId;
	}

	/** Returns whether the step asks for one of the access types before it opens (or a signature, with {@code approval}). */
	private static boolean stepAsks(WorkflPfStep step, boolean approval, RequestContext ctx, Connection conn, long... types)
		throws SQLException
	{
		// A step without a workflow action asks for nothing, so every check on it passes.
		if (step == null || step.getWorkflowActionId() == null)
			return false;
		WflActionOptionDao dao = new WflActionOptionDao(ctx, null);
		Long type = approval ? dao.getSigApprovalTypeId(step.getWorkflowActionId(), conn)
				: dao.getAccessTypeId(step.getWorkflowActionId(), conn);
		if (type == null)
			return false;
		for (long t : types) {
			if (type.longValue() == t)
				return true;
		}
		return false;
	}

	private boolean stepCheckPending(String purpose, String kind, WorkflPortfolio portfolio, WorkflPfStep step,
			RequestContext ctx, Connection conn, long... types) throws SQLException
	{
		// stepAsks comes first and returns false for a null step, so step.getId() is only reached
		// with a step.
		return stepAsks(step, "approval".equals(purpose), ctx, conn, types)
				&& !hasAttribute(stepKey(purpose, kind, portfolio.getId(), step.getId()));
	}

	/** Returns whether the step needs an OTP the signer has not entered yet before it opens. */
	public boolean requiresOtpForStepAccess(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext ctx, Connection conn)
		throws SQLException
	{
		return stepCheckPending("access", "otpvalue", portfolio, step, ctx, conn, 2L, 3L);
	}

	/** Returns whether the step needs an eID identification not done yet before it opens. */
	public boolean requiresEidForStepAccess(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext ctx, Connection conn)
		throws SQLException
	{
		return stepCheckPending("access", "eid", portfolio, step, ctx, conn, 6L, 7L);
	}

	/** Returns whether the step needs a password not given yet before it opens. */
	public boolean requiresPasswordForStepAccess(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext ctx, Connection conn)
		throws SQLException
	{
		return stepCheckPending("access", "password", portfolio, step, ctx, conn, 5L);
	}

	/** Returns whether a signature in the step needs an eID identification not done yet. */
	public boolean requiresEidForSigApproval(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext ctx, Connection conn)
		throws SQLException
	{
		return stepCheckPending("approval", "eid", portfolio, step, ctx, conn, 6L, 7L);
	}

	/** Returns whether a signature in the step needs a password not given yet. */
	public boolean requiresPasswordForSigApproval(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext ctx, Connection conn)
		throws SQLException
	{
		return stepCheckPending("approval", "password", portfolio, step, ctx, conn, 5L);
	}

	/** Records that the signer gave the password the step asks for before it opens. */
	public void clearPasswordForStepAccess(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext ctx, Connection conn)
	{
		putAttribute(stepKey("access", "password", portfolio.getId(), step == null ? null : step.getId()), Boolean.TRUE);
	}

	/** Records that the signer gave the password a signature in the step asks for. */
	public void clearPasswordForSigApproval(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext ctx, Connection conn)
	{
		putAttribute(stepKey("approval", "password", portfolio.getId(), step == null ? null : step.getId()), Boolean.TRUE);
	}

	/** Drops the eID data kept for opening the step, before new data is kept. */
	public void clearEidForStepAccess(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext ctx, Connection conn)
	{
		// Removing the data makes requiresEidForStepAccess true again for this step.
		removeAttribute(stepKey("access", "eid", portfolio.getId(), step == null ? null : step.getId()));
	}

	/** Drops the eID data kept for a signature in the step, before new data is kept. */
	public void clearEidForSigApproval(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext ctx, Connection conn)
	{
		removeAttribute(stepKey("approval", "eid", portfolio.getId(), step == null ? null : step.getId()));
	}

	public void setEidResponseForStepAccess(EidData data, Long portfolioId, Long stepId)
	{
		// Keeping the data is what marks the eID check as done for requiresEidForStepAccess.
		putAttribute(stepKey("access", "eid", portfolioId, stepId), data);
	}

	public void setEidResponseForSigApproval(EidData data, Long portfolioId, Long stepId)
	{
		putAttribute(stepKey("approval", "eid", portfolioId, stepId), data);
	}

	/** Returns the eID data read for opening the step, or {@code null}. */
	public EidData getStepAccessEidData(Long portfolioId, Long stepId)
	{
		return getAttribute(stepKey("access", "eid", portfolioId, stepId));
	}

	/** Keeps the OTP sent to the signer for opening the step. */
	public void setOtpForStepAccess(String otp, Long portfolioId, Long stepId)
	{
		putAttribute(stepKey("access", "otp", portfolioId, stepId), otp);
	}

	/** Returns the OTP sent to the signer for opening the step, or {@code null} before one was sent. */
	public String getOtpForStepAccess(Long portfolioId, Long stepId)
	{
		return getAttribute(stepKey("access", "otp", portfolioId, stepId));
	}

	/** Keeps the OTP sent to the signer for a signature in the step. */
	public void setOtpForSigApproval(String otp, Long portfolioId, Long stepId)
	{
		putAttribute(stepKey("approval", "otp", portfolioId, stepId), otp);
	}

	/** Returns the OTP sent to the signer for a signature in the step, or {@code null}. */
	public String getOtpForSigApproval(Long portfolioId, Long stepId)
	{
		return getAttribute(stepKey("approval", "otp", portfolioId, stepId));
	}

	/** Keeps the OTP the signer entered correctly for opening the step. */
	public void setOtpValueForStepAccess(String otp, Long portfolioId, Long stepId)
	{
		// requiresOtpForStepAccess only checks that a value is kept here, not what it is.
		putAttribute(stepKey("access", "otpvalue", portfolioId, stepId), otp);
	}

	/** Returns the OTP the signer entered for opening the step, or {@code null}. */
	public String getOtpValueForStepAccess(Long portfolioId, Long stepId)
	{
		return getAttribute(stepKey("access", "otpvalue", portfolioId, stepId));
	}

	/** Keeps the OTP the signer entered correctly for a signature in the step. */
	public void setOtpValueForSigApproval(String otp, Long portfolioId, Long stepId)
	{
		// requiresOtpForSigApproval only checks that a value is kept here, not what it is.
		putAttribute(stepKey("approval", "otpvalue", portfolioId, stepId), otp);
	}

	/** Returns the OTP the signer entered for a signature in the step, or {@code null}. */
	public String getOtpValueForSigApproval(Long portfolioId, Long stepId)
	{
		return getAttribute(stepKey("approval", "otpvalue", portfolioId, stepId));
	}

	/** Returns the eID data read for a signature in the step, or {@code null}. */
	public EidData getSigApprovalEidData(Long portfolioId, Long stepId)
	{
		return getAttribute(stepKey("approval", "eid", portfolioId, stepId));
	}

	public void setAccountBinding(SignatureProcessState signatureProcess)
	{
		// Kept as an attribute, apart from the accountBinding field that getAccountBinding
		// returns.
		putAttribute("signatureprocess", signatureProcess);
	}

	/** Returns the signature positions found by keyword in a document, by its checksum key, or {@code null} if it was not searched yet. */
	public List<KeywordPosition> getCachedAcqList(String key)
	{
		return getAttribute("keywordpositions." + key);
	}

	/** Keeps the signature positions found by keyword in a document, by its checksum key. */
	public void putCachedAcqList(String key, List<?> positions)
	{
		putAttribute("keywordpositions." + key, positions);
	}

	/** Caches the workflow templates found for a user and key for the given time in ms. */
	public void cacheTemplatesForUser(Long userId, String key, List<Workflow> templates, long keepTime)
	{
		// The expiry travels in the entry, not in attributeExpiry, so hasAttribute still sees an
		// expired entry.
		putAttribute("templates." + userId + "." + key, new Object[] { templates, Long.valueOf(System.currentTimeMillis() + keepTime) });
	}

	/** @return the cached templates of a user and key, empty when none are cached or they expired. */
	@SuppressWarnings("unchecked")
	public Optional<List<Workflow>> getTemplatesForUser(Long userId, String key)
	{
		Object[] entry = getAttribute("templates." + userId + "." + key);
		// An expired entry stays in the map; it only reads as empty here.
		if (entry == null || ((Long) entry[1]).longValue() < System.currentTimeMillis())
			return Optional.empty();
		return Optional.ofNullable((List<Workflow>) entry[0]);
	}

	/** Drops the data the session has cached; called when the session is removed. */
	protected void resetCaches()
	{
		synchronized (attributes) {
			attributes.clear();
			attributeExpiry.clear();
		}
	}

	/** Marks the session as logged in or not, without the steps of a login. */
	protected void setLoggedIn(boolean loggedIn)
	{
		this.loggedIn = loggedIn;
	}

	/**
	 * Returns whether the session's user can log in at SAML service providers through this server:
	 * the SAML IdP is licensed and the user has a SecSign ID.
	 */
	public boolean isSingleSignOnAvailable(RequestContext ctx, Connection conn)
	{
		// The licence is checked first, so without it no SecSign ID is loaded.
		if (!ctx.getLicence().isSamlIdpEnabled()) {
			return false;
		}
		// A SecSign ID that is found is kept in the session for later calls; a load error is
		// logged and the answer is no.
		if (secSignId == null && userId != null) {
			try {
				secSignId = new SecSignIdBL(ctx, this).getSecSignIdForUserIdId(userId.getId(), conn);
			}
			catch (SQLException e) {
				Logger.logException(e);
			}
		}
		return secSignId != null;
	}

	/**
	 * Returns whether the client authenticates each request itself (an API client with its
	 * password or PIN), so that no portal checks of the session apply.
	 */
	public boolean hasPin()
	{
		return false;
	}

	/** The signature collections of the session: the portfolio steps it signs together. */
	private WorkflowCollectionRegistry attributeBag;

	/** Returns the signature collections of the session, created on first use. */
	public synchronized WorkflowCollectionRegistry getAttributeBag()
	{
		if (attributeBag == null) {
			attributeBag = new WorkflowCollectionRegistry();
		}
		return attributeBag;
	}

	/** Keeps the remote signature account of the session user for a provider type. */
	public void putRemoteSigAccount(int remSigProvTypeId, welroren.secpki.bo.RemSigProvAccnt account)
	{
		putAttribute("remsigaccount." + remSigProvTypeId, account);
	}

	/** Returns the remote signature account kept for a provider type, or {@code null}. */
	public welroren.secpki.bo.RemSigProvAccnt getRemoteSigAccount(int remSigProvTypeId)
	{
		return getAttribute("remsigaccount." + remSigProvTypeId);
	}

	/** Drops the remote signature accounts the session keeps. */
	public void clearRemoteSigAccounts()
	{
		removeAttributes("remsigaccount.");
	}

	/** Drops the workflow templates cached for the users of the session. */
	public void clearTemplatesCache()
	{
		removeAttributes("templates.");
	}

	/** Drops the data the session has read for its user (templates, preset menus, keyword positions), so that it is read again. */
	public void resetSessionUserData()
	{
		clearTemplatesCache();
		resetPresetMenu();
		// The prefix drops the keyword positions of every document at once.
		removeAttributes("keywordpositions.");
	}

	/** Drops everything the session has cached. */
	public void clearAllCaches()
	{
		resetCaches();
	}

	private void removeAttributes(String prefix)
	{
		synchronized (attributes) {
			attributes.keySet().removeIf(key -> key.startsWith(prefix));
		}
	}

	/**
	 * The use of the SecSign ID by which this session logged in, recorded in the workflow history.
	 */
	private welroren.mobile.bo.SecSignIDUse secSignIdUse;

	public welroren.mobile.bo.SecSignIDUse getSecSignIdUse() {
		return secSignIdUse;
	}

	public void setSecSignIdUse(welroren.mobile.bo.SecSignIDUse secSignIdUse) {
		this.secSignIdUse = secSignIdUse;
	}
}
