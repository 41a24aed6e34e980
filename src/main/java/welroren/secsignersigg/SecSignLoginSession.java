package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.mobile.bo.GrpLoginMethod;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserIdLgnType;
import welroren.user.bo.UserIdTrustedId;

public class SecSignLoginSession extends PortalServerSession{
	
	private SessionState sessionState = SessionState.LOGIN;
	private boolean pendingOnboarding;
	private boolean passwordRequired;
	private boolean onboardingDone;
	private boolean loggedIn;
	private boolean initialized;
	private boolean trustDeviceRequired;
	private boolean showClearerErrors;
	private boolean allowOnboardWithAuth;
	private boolean fakePwLoginActive = true;
	private boolean passwordResetRequired;
	private boolean partiallyAuthenticated;

	private LoginMethod activeLoginMethod;
	private LoginMethod onboardingLoginMethod;
	private Set<LoginMethod> allowedLoginMethods;
	private Set<LoginMethod> setupLoginMethods;
	private SecSignID secSignId;
	
	protected boolean ldapUser;
	private boolean loginError;
	// Set when the session was set up for password onboarding.
	private boolean forcedOnboarding;
	private String redirectAfterLogin;
	// The last URL the user was forwarded to. Used when a user requests a page they're currently not allowed to request.
	private String forwardUrl;
	private String fallbackUserName;
	private String previousUrl;
	// Logs all the steps the user forwarded through.
	private List<String> stepLog = new LinkedList<>();
	private boolean extendedSession;
	// The trusted device token of this login, from the session or the trusted device cookie.
	private String trustedDeviceId;
	
	/**
	 * All possible states the Login may have.
	 */
	public static enum SessionState {LOGIN, ONBOARDING, AUTH_METHOD, LOGIN_SUCCESSFUL}
	
	/**
	 * A LoginType and the Session part that will be next.
	 * This is returned by determineNextStep.
	 */
	public class SessionStep{
		public SessionState state;
		public LoginMethod method;
		
		public SessionStep(SessionState state, LoginMethod method) {
			this.state = state;
			this.method = method;
		}
		
		@Override
		public String toString() {
			return "Session state (" + (state != null ? state.toString() : "null") + ") Login method (" + (method != null ? method.toString() : "null") + ")";
		}
	}

	/**
	 * Cookie that replaces an invalid trusted device token.
	 */
	public static final Cookie defaultServiceUser = new Cookie("secsign-server-usr", "123", null, true, false, true);
	
	public SecSignLoginSession(String sessionId, String userId, InetAddress remoteAddress, 
			String remoteAddressHeader, Long orgId) 
	{
		super(sessionId, userId, remoteAddress, remoteAddressHeader, orgId);
		timeoutSeconds = 900L;		// 15 min
	}

	@Override
	public int getSessionType() {
		return 14;
	}
	
	/**
	 * Returns the user's active login method.
	 */
	public LoginMethod getActiveLoginMethod() {
		return activeLoginMethod;
	}

	/**
	 * Sets the user's active login method.
	 * @param m The method.
	 */
	public void setActiveLoginMethod(LoginMethod m) {
		this.activeLoginMethod = m;
	}
	
	/**
	 * Returns the login method to be onboarded.
	 */
	public LoginMethod getOnboardingLoginMethod() {
		return onboardingLoginMethod;
	}
	
	/**
	 * Returns the allowed login methods based on the user's members groups.
	 */
	public Set<LoginMethod> getAllowedLoginMethods() {
		return allowedLoginMethods;
	}
	/**
	 * Returns all login methods the user has set up.
	 */
	public Set<LoginMethod> getSetupLoginMethods(){
		return setupLoginMethods;
	}
	/**
	 * Gets whether the user has at least one allowed login method that reuquires an app / device.
	 * Also true if no allowed login methods are known.
	 */
	public boolean hasDeviceBasedMethod() {
		if(allowedLoginMethods == null || allowedLoginMethods.isEmpty()) {
			return true;
		}
		return allowedLoginMethods.stream().anyMatch(LoginMethod::supportsEnrollment);
	}
	/**
	 * Returns wether this user is only allowed to use password logins.
	 */
	public boolean isPasswordOnlyAllowed() {
		/*
		 * It's password only if no device based login methods are allowed or the active login method isn't device based.
		 */
		if(!hasDeviceBasedMethod()) {
			return true;
		} else {
			return (activeLoginMethod != null && !activeLoginMethod.supportsEnrollment());
		}
	}

	public boolean hasActiveDeviceMethod() {
		return activeLoginMethod != null && activeLoginMethod.supportsEnrollment();
	}
	/**
	 * Loads a trusted device ID token for the user from the database.
	 * Will load whatever is associated with the ID stored on the cookie of the browser, if there is any.
	 * If not exactly one such ID is found in the database, the cookie is cleared.
	 * Marks the session as partially logged in, if the trusted device ID is found in the database.
	 * @param userName The SecSign ID to load the trusted device ID for.
	 * @param request The request of that user used to access memory data.
	 * @param conn The connection to be used.
	 * @throws SQLException An unexpected technical issue with the database occurred.
	 * @throws SecSignerException Loading the data failed.
	 */
	public void loadTrustedDeviceToken(String userName, SecSignWebRequest request, RequestContext con, Connection conn) throws SQLException, SecSignerException{
		Logger.info("Login: Loads the trusted device token for the user: "+userName);
		// Uses the session's trusted device id if set, else the one on the cookie.
		String trustedDeviceId = this.getTrustedDeviceId() != null ? this.getTrustedDeviceId() : request.getRequest().getCookie("secsign-server-usr");
		if(StringUtil.isNullOrEmpty(trustedDeviceId)) {
			Logger.info("Login: No trusted device token was found for the user: "+userName);
			return;
		}
		
		UserIdTrustedIdDao tIdDao = new UserIdTrustedIdDao(con, request.getIdentityProvider());
		// Gets all trusted IDs from the database with the id stored on the cookie.
		List<UserIdTrustedId> tIds = tIdDao.findByTrustedId(trustedDeviceId, conn);
		
		// Only continue if there is exactly one such id on the cookie.
		if(tIds.size() != 1) {
			// Ensure the invalid trusted device id is cleared up immediately.
			request.addCookie(defaultServiceUser);
			Logger.info("Login: Failed to load the trusted device token for the user '"+userName+"' because there was none found or one is assigned to more than one person!");
			return;
		}
		// Loads the SecSignID and it's internal id.
		SecSignID secSId = loadSecSignId(userName, getOrgId(), con, conn);
		Long currentUserIdId = secSId.getUserIdId();
		// Extracts the userIdId the found ID is assigned to
		Long foundUserIdId = tIds.get(0).getUserIdId();
		// Determines whether the username matches the ID's userIdId.
		boolean matches = currentUserIdId.equals(foundUserIdId);
		// Marks the session as partially logged in if everything matches.
		if(matches) {
			setTrustedDeviceId(trustedDeviceId);
			partiallyAuthenticated = true;
			Logger.info("Login: Successfully loaded the trusted device token for the user: "+userName);
		}
	}
	
	/**
	 * Loads the trusted device, error display, onboarding and fake password login settings from the database.
	 * Keeps the previous values if there is any error loading the settings from the database.
	 */
	public void loadTrustedDeviceSettings(RequestContext con, Connection conn) {
		UserConfigDao confDao = new UserConfigDao(con, null);
		try {
			// Any field read before a failure keeps its new value; only the fields after the
			// failing getter keep their previous values.
			UserConfig conf = confDao.findConfig(getOrgId(), conn);
			trustDeviceRequired = conf.getTrustDvcNeedForLgn();
			showClearerErrors = conf.getShowClearerErrors();
			allowOnboardWithAuth = conf.getAlwOnbrdWithtAuth();
			// fakePwLoginActive defaults to true, so it stays active when the settings cannot be
			// loaded.
			fakePwLoginActive = conf.getFakePwLoginActive();
		} catch (SecSignerException | SQLException e) {
			Logger.error("Login: Failed to load the setting for active trusted devices from the database!");
			Logger.error(e);
		}
	}
	
	/**
	 * Initialized the login session with the given user. 
	 * @param user The user the login session is for.
	 * @param webRequest The web request being used by the user.
	 * @param sessionContext The session context to be used.
	 * @param conn The connection to be used
	 * @return True when the user has set up any login methods.<br>
	 * 		   False when the user has not set up any login methods.
	 * @throws SecResultException When the org of the user differs from the session's org or the mobile authentication service is not available.
	 */
	public boolean startLogin(SecSignID user, SecSignWebRequest webRequest, RequestContext sessionContext, Connection conn) throws SecResultException {
		Logger.info("Login: Setting up login session for user " + user);
		if(user == null) {
			// No SecSign ID was loaded for this request.
			return false;
		}
		// Make sure the secSignID is properly associated with the orgId.
		this.secSignId = user;
		// Both sides may be null; equalsNullSafe treats two nulls as equal, so a session without
		// org accepts a user without org.
		if(!SoapUtils.equalsNullSafe(secSignId.getOrgId(), getOrgId())) {
			Logger.error("Login: The org ID of the session is different than the org ID of the SecSign ID user to be logged in: " + secSignId.getOrgId() + " != " + getOrgId() + ".");
			throw new SecResultException("An error occured!");
		}
		// Loads the allowed login methods based on the user's group membership.
		this.allowedLoginMethods = loadAllowedLoginMethods(getUserName(), sessionContext, conn);
		this.onboardingLoginMethod = null;
		this.pendingOnboarding = false;
		this.passwordRequired = false;
		this.partiallyAuthenticated = false;
		fallbackUserName = null;
		previousUrl = null;
		passwordResetRequired = SoapUtils.isExactlyTrue(user.getResetPassword());
		// Needed for all following operations regarding trusted devices.
		loadTrustedDeviceSettings(sessionContext, conn);
		
		// If trusted devices are required, a valid trusted device token marks the session as partially logged in.
		if(trustDeviceRequired) {
			try {
				loadTrustedDeviceToken(getUserName(), webRequest, sessionContext, conn);
			} catch (SQLException | SecSignerException e) {
				Logger.error(e);
				Logger.error("Login: Failed to validate the trusted device id cookie for the user: " + getUserName());
			}
		}
		
		Long activeId = null;
		try {
			// Loads both the active and the set up login methods.
			activeId = loadActiveLoginMethodId(sessionContext, conn);
			setupLoginMethods = loadSetupLoginMethods(sessionContext, conn);
		} catch (SQLException | SecSignerException e) {
			Logger.error(e);
			Logger.error("Login: Failed to get the active login method and setup login methods for the user: " + getUserName());
		}

		/*
		 * Without allowed login methods, a login method is determined here and the user is assigned to its user groups.
		 */
		if(allowedLoginMethods.isEmpty()) {
			Logger.warn("Login: Failed to initialize a proper login session. No allowed login methods found for the user '" + getUserName() + "' ! "
					+ "Use the old logintype to assign the user to the according user groups.");
			LoginMethod method = null;
			try {
				IdProfileDao idpDao = new IdProfileDao(sessionContext, null);
				IdProfile profile = idpDao.findBySecSignId(user, conn);
				// Try to find the user in all active LDAPs.
				ExtLdapDirService ldapDirService = new ExtLdapDirService(sessionContext, null);
				List<LdapConnector> activeLdapsForThisOrg = ldapDirService.getConnectorsForUseCase(3, getOrgId(), conn);
				boolean foundInLdap = false;
				Long connId = profile.getExtLdapDirId();
				// If the user wasn't logged in by an LDAP but there are active ldaps for this org, look for them in all ldaps
				if((connId == null || !ldapUser) && activeLdapsForThisOrg != null && !activeLdapsForThisOrg.isEmpty()) {
					Logger.info("Login: The user '" + getUserName() + "' will be looked up in all active LDAPs.");
					for(LdapConnector ldapConn : activeLdapsForThisOrg) {
						foundInLdap = ldapConn.userExists(user.getUserName());
						if(foundInLdap){
							break;
						}
					}
				}
				
				if(connId != null || foundInLdap || ldapUser) {
					// The user is an LDAP user or is in the process of turning into one and will thus be given password login permission.
					Logger.info("Login: The user '" + getUserName() + "' was found to be an LDAP user and will be set to login using password.");
					method = LoginMethod.PASSWORD;
				}else {
					Logger.info("Login: The user '" + getUserName() + "' was not found to be an LDAP user. Will check past login history.");
					/*
					 * No LDAP user: use password if the last login used a password, else the login type from the profile.
					 */
					SecSignIDUse lastUse = new SecSignIdUseBL(sessionContext, null).findLastLoginUse(user.getId(), (String)null, conn);
					// Use type 28 is compared as the password login use; any other or missing last
					// use falls back to the profile's login type.
					if(lastUse != null && lastUse.getSecSignIDUseTypeId() != null && lastUse.getSecSignIDUseTypeId().intValue() == 28) {
						Logger.info("Login: The user '" + getUserName() + "' last logged in using a password so this will be set as the login method.");
						method = LoginMethod.PASSWORD;
					}else {
						method = LoginMethod.fromLongValue(user.getLoginTypeId());
						// without a login type of its own the SecSign ID logs in with the app (AccessPass), as
						// the device check below assumes, and with the password if it has no device
						if(method == null) {
							method = LoginMethod.TWO_FACTOR;
						}
						Logger.info("Login: The user '" + getUserName() + "' login type from profile is: " + method);
						if(method != LoginMethod.PASSWORD) {
							Logger.info("Login: The set login type from the profile is not password for the user '" + getUserName() + "'. Making sure that they have a device setup that allows for a SecSignId app login.");
							// Check if any active device is set up through the ID service.
							AuthSessionService authService = sessionContext.getAuthSessionService();
							// The device check only applies when the auth service is a
							// SecSignIdManager; with any other service the profile's method is
							// kept unverified.
							if(authService instanceof SecSignIdManager && !((SecSignIdManager)authService).hasActiveDevice(user, conn)) {
								Logger.info("Login: No device was found for the user '" + getUserName() + "'. Will default them to login using a password.");
								method = LoginMethod.PASSWORD;
							}
						}
					}
				}
				// Throws NullPointerException if fromValue returned null for the profile's login
				// type; that exception is not caught here.
				assignLoginGroups(method.getValue(), user, sessionContext, conn);
			} catch (SecSignerException | SQLException | AuthSessionException e) {
				Logger.error(e, "Login: Failed to add the SecSignID '" + getUserName() + "' to the user groups for the LoginType '" + (method != null ? method.getTitle() : "null") + "(" + method + ")'");
			}
			// If the block above threw before a method was chosen, method stays null and both sets
			// end up holding a single null entry, so the size-one checks below still match.
			allowedLoginMethods = new HashSet<>();
			allowedLoginMethods.add(method);
			setupLoginMethods = new HashSet<>();
			setupLoginMethods.add(method);
		}
		// The stored active login method only counts if it is allowed.
		activeLoginMethod = LoginMethod.fromLongValue(activeId);
		if(!allowedLoginMethods.contains(activeLoginMethod)) {
			Logger.info("Login: No active login method found for the user :" + getUserName());
			activeLoginMethod = null;
		}
		/*
		 * If only one login type is setup and allowed for this user it will always be considered active and let them login.
		 * Only looking at allowed isn't enough since they might have more than one allowed but only one is setup (email + app + hw)
		 * Only looking at setup isn't enough since the logintype might not be allowed.
		 */
		if(allowedLoginMethods.size() == 1 && setupLoginMethods.size() == 1) {
			Logger.info("Login: One active login method and one set up login method were found for the user '" + getUserName() + "' will set that login method as the active method.");
			activeLoginMethod = allowedLoginMethods.stream().findFirst().get();
		}
		// For two step logins, a password is needed so the process remembers if it's a two step login
		if(activeLoginMethod != null && activeLoginMethod.supportsLogin()) {
			Logger.info("Login: The active login method requires a password login.");
			passwordRequired = true;
		}
		initialized = true;
		// setupLoginMethods stays null if loadSetupLoginMethods threw and the allowed set was not
		// empty, so this line can throw NullPointerException in that case.
		if(setupLoginMethods.isEmpty()) {
			Logger.info("Login: No set up login methods found in the SecSign-ID-Server for the user '" + getUserName()
					+ "'. If this user comes from an LDAP server and shall use a password-only login, then this is ok.");
			return false;
		}
		return true;
	}
	
	/**
	 * Assigns the given user to all user groups that are set for the loginMethod with the given ID.
	 * @param loginTypeId The ID of the login type that groups will be searched for.
	 * @param secSignID The id of the user that is to be assigned to said groups.
	 * @param con The context to be used.
	 * @param sqlCon The connection to be used.
	 * @throws SecSignerException If loading the user groups failed.
	 * @throws SQLException If something with the database went wrong.
	 */
	private final void assignLoginGroups(int loginTypeId, SecSignID secSignID, RequestContext con, Connection sqlCon) throws SecSignerException, SQLException {
		// Initialize the services to be used.
		Long orgId = getOrgId();
		UserGroupLoginBl grpLgnBl = new UserGroupLoginBl(con);
		// Find the user groups assigned to the login type.
		List<UserGroup> userGroups = grpLgnBl.getUserGroupsByLoginType(null, orgId, sqlCon, Long.valueOf(loginTypeId));
		// Transfer the found groups to a list of names that can be assigned to the given user.
		List<String> ugNamesIterator = new LinkedList<>();
		for(UserGroup usergroup : userGroups) {
			ugNamesIterator.add(usergroup.getName());
		}
		if(!ugNamesIterator.isEmpty()) {
			// Get the ID for the current user.
			Long userIdId = secSignID.getUserIdId();
			// Get the list of all assigned user groups.
			UserGroupDao ugDao = new UserGroupDao(con, null);
			String[] assignedGroupNames = ugDao.findNames(userIdId, orgId, false, sqlCon);
			// Add all new groups to the list.
			String[] userGroupNames = Arrays.copyOf(assignedGroupNames, assignedGroupNames.length + ugNamesIterator.size());
			for(int i = 0; i < ugNamesIterator.size(); i++) {
				String nextName = ugNamesIterator.get(i);
				userGroupNames[assignedGroupNames.length + i] = nextName;
			}
			// Prepare request for service.
			UpdateUserRoleRequest roleServiceRequest = new UpdateUserRoleRequest();
			roleServiceRequest.setUserId(userIdId.longValue());
			roleServiceRequest.setRoles(userGroupNames);
			roleServiceRequest.setOrgId(orgId);
			// Update the user roles list.
			UserRoleDao roleDao = new UserRoleDao(con, null);
			// Role update failures are logged only, so startLogin continues with the derived
			// method even if the groups were not assigned.
			try {
				roleDao.updateUserRoles(sqlCon, roleServiceRequest);
			}catch (Exception e) {
				Logger.error("Login: Failed to assign the SecSign ID to the usergroups to replace the deprecated login types!");
				Logger.error(e,"Login: Failed to assign the SecSign ID to the usergroups to replace the deprecated login types!" );
			}
		}
	}
	
	/**
	 * Gets the SecSignID for which the login session is taking place.<br>
	 * This can be null if the login was not started for a user.
	 */
	public SecSignID getSecSignId() {
		return secSignId;
	}
	
	/**
	 * Sets the active login method based on user actions.
	 * If the method is not set up yet any further steps the user does might be to onboard that new method.
	 * @param selectedMethod The loginMethod the user manually selected.
	 */
	public boolean selectLoginMethod(LoginMethod selectedMethod) {
		// Throws NullPointerException if startLogin has not run, since both sets are still null.
		boolean isAllowed = allowedLoginMethods.contains(selectedMethod);
		boolean isSetup = setupLoginMethods.contains(selectedMethod);
		Logger.info("Login: Attempt to set loginMethod "+selectedMethod.toString()+" ("+selectedMethod.getDescription()+") for user:" + getUserName());
		if(isAllowed) {
			Logger.dump("Login: New loginMethod is allowed.");
			if(isSetup) {
				Logger.info("Login: New loginMethod is setup.");
				sessionState = SessionState.LOGIN;
				this.activeLoginMethod = selectedMethod;
				// Called after activeLoginMethod is set, so the final branch of needsSecondFactor
				// checks the newly selected method.
				if(needsSecondFactor()) {
					passwordRequired = true;
				}
				pendingOnboarding = false;
				stepLog.add("(new login method selected -> " + selectedMethod + ")");
			}else {
				Logger.info("Login: New loginMethod is not setup.");
				sessionState = SessionState.ONBOARDING;
				onboardingLoginMethod = selectedMethod;
				// When onboarding with authentication is allowed, no confirmation with the current
				// method is required before the new method is set up.
				pendingOnboarding = !allowOnboardWithAuth;
				stepLog.add("(new login method selected -> " + selectedMethod + " and needs to be onboarded)");
			}
		}else {
			Logger.info("Login: New loginMethod is not allowed.");
			return false;
		}
		return true;
	}

	/*
	 * Determines whether a password login is required before the selected login method can be used.
	 */
	private final boolean needsSecondFactor() {
		// LDAP users never need it.
		if(ldapUser) {
			return false;
		}
		// obvious cases
		if(passwordRequired) {
			return true;	
		}else if(pendingOnboarding) {
			if(!partiallyAuthenticated) {
				return true;
			}else {
				return false;
			}
		} else {
			return activeLoginMethod.supportsEnrollment();
		}
	}
	
	/**
	 * Sets the active login method to the selected auth method if the user has set it up.
	 * @param selectedAuthMethodId The ID of the auth method the user manually selected.
	 * @return Whether the auth method is set up.
	 */
	public boolean selectAuthMethod(Integer selectedAuthMethodId) {
		// An unknown id yields whatever fromValue returns; it is only accepted if that value is
		// contained in the set-up set.
		LoginMethod selectedMethod = LoginMethod.fromValue(selectedAuthMethodId);
		// Only worry about whether the user has set up the auth method.
		boolean isSetup = setupLoginMethods.contains(selectedMethod);
		Logger.info("Login: Attempt to set authMethod for user:" + getUserName());
		if(isSetup) {
			Logger.dump("Login: New authMethod is setup.");
			activeLoginMethod = selectedMethod;
			if(activeLoginMethod.supportsLogin()) {
				passwordRequired = true;
			}
		}else {
			Logger.dump("Login: new authMethod is not setup.");
			return false;
		}
		return true;
	}
	
	/*
	 * Loads the login methods allowed by the user's groups.
	 */
	private final Set<LoginMethod> loadAllowedLoginMethods(String userName, RequestContext sessionContext, Connection conn) {
		Logger.info("Login: Looking up the allowed login methods for: " + userName);
		Set<LoginMethod> allowedLoginMethodIds = new HashSet<>();
		if(userName != null) {
			try {
				UserGroupLoginBl grpLgnBl = new UserGroupLoginBl(sessionContext);
				List<GrpLoginMethod> allowedMethods = grpLgnBl.getGroupLoginMethods("DASHBOARD", userName, getClientAddress(), this, null, getOrgId(), conn);
				for(GrpLoginMethod method : allowedMethods) {
					allowedLoginMethodIds.add(LoginMethod.fromLongValue(method.getLoginTypeId()));
				}
			} catch (SecSignerException | SQLException e) {
				Logger.error("Login: Failed to get login methods for the user '" + userName + "':" + e.getLocalizedMessage());
				Logger.error(e);
			}
		}
		return allowedLoginMethodIds;
	}

	/*
	 * Grabs the set up login methods from the SecSignID Manager service.
	 * Only allowed methods are included in this list.
	 */
	private final Set<LoginMethod> loadSetupLoginMethods(RequestContext con, Connection conn) throws SecResultException, SQLException, SecSignerException{
		Logger.info("Login: Looking up the set up login methods for: "+getUserName());
		SecSignID id = this.loadSecSignId(getUserName(), getOrgId(), con, conn);
		
		// Grab the set up Ids from the ID Manager.
		AuthSessionService sAS = con.getAuthSessionService();
		Set<Integer> useLoginMethodIds;
		if(sAS instanceof SecSignIdManager) {
			// The manager's result is intersected with the allowed methods below, so set-up
			// methods outside the user's groups are dropped.
			try {
				useLoginMethodIds = ((SecSignIdManager) sAS).getSetupLoginMethodIds(id, ldapUser, conn);
			} catch (AuthSessionException e) {
				throw new SecSignerException("Could not load the set up login methods of '" + getUserName() + "': " + e.getMessage(), e);
			}
		}else {
			throw new SecResultException("Mobile authentication service is not available.");
		}
		Set<LoginMethod> result = new HashSet<>();
		// Filter out all methods that are not allowed as having them set up is irrelevant.
		for(LoginMethod method : allowedLoginMethods) {
			if(useLoginMethodIds.contains(method.getValue())) {
				result.add(method);
			}
		}
		return result;
	}
	
	/**
	 * Skips the login flow for this session as it's deemed SSO enabled.<br>
	 * This can only be done when such is allowed by the setting.
	 * @param redirectTarget The redirectTarget (if any) will instead be used in this case.
	 * @param request The server web request being used.
	 * @param conn The connection to be used.
	 * @return Redirects the user to the destination of their choice.
	 * @throws SecResultException If SSO isn't enabled.
	 */
	public Map<String, Object> skipLoginForSso(String redirectTarget, SecSignWebRequest request, Connection conn) throws SecResultException {
		// isSsoEnabled always returns true, so the exception below is never reached through this
		// class.
		if(isSsoEnabled()) {
			Logger.info("Login: The settings allow for SSO and as there is already a logged in session in this browser, the user will be forwarded as logged in.");
			completeOnboarding();
			request.addCookie(createSessionCookie());
			// Redirect them to their desired target.
			return forwardDefault(redirectTarget, conn);
		}
		throw new SecResultException("Login: The session attempted to skip the login even though it's not allowed!");
	}
	
	/**
	 * Loads the next step in the login for the user. This moves the session state machine forward.
	 * @param state The state the previous session step was part of.
	 * @param method The method the previous session step was part of.
	 * @param redirectTarget Will be used as the page to redirect to once the login is complete.
	 * @param con The context to be used.
	 * @param sqlCon The connection to be used.
	 * @return The correct authentication method / login step / status page the user should be redirected to.
	 * @throws SecResultException When access is not allowed for the next step.
	 */
	public Map<String, Object> nextLoginStep(SessionState state, LoginMethod method, String redirectTarget, SecSignWebRequest request, RequestContext con, Connection sqlCon) throws SecResultException {
		// First check if the user can plain skip the login because SSO is enabled.
		ServerSession pSession = null;
		// An already authenticated portal session bypasses every step below, including loginError
		// and trusted device checks.
		if(request != null) {
			pSession = request.findActiveSession();
			if(pSession != null && pSession.isLoggedIn() && isSsoEnabled()) {
				return skipLoginForSso(redirectTarget, request, sqlCon);
			}
		}

		Logger.info("Login: Determine the next step for the login for: " + getUserName());
		// The following checks are needed to make sure any non-fatal errors get properly displayed to the user via the password login.
		if(loginError) {
			Logger.warn("Login: A login error occured for the user '" + getUserName() + "', they will now be forwarded to the Fake-PW login page. This should only happen when the Fake-PW login is active. Most common fault is a non-existing or locked user.");
			return forwardTo("rest/login/v1/Password");
		}
		
		// Marks the current step as complete whenever this method is called.
		updateLoginProgress(state, method);
		// Gets the next step for the user based on their previous steps and the current state they're in.
		SessionStep nextStep = determineNextStep(state, method);
		Logger.info("Login: The next step for the user '" + getUserName() + "' is: " + nextStep);
		/*
		 * The next step should just never reach such a state.
		 */
		if(nextStep == null && activeLoginMethod != null) {
			// Throw error so that the user knows that something went wrong .This error can then be sent to their Admin for further tracing.
			throw new SecResultException("Something went wrong. Please try again. If this error keeps showing up, provide your Admin with this error code: '" + buildStateKey(state, method) + "'", 500);
		}
		// Checks whether the next step is trying to log in an LDAP user via password.
		// If that is the case, the password login is skipped as the password was already entered.
		if(ldapUser && nextStep != null && nextStep.state == SessionState.LOGIN && nextStep.method == LoginMethod.PASSWORD) {
			addLogStep("Skipping the password login step as this is an LDAP login");
			Logger.info("Login: The next step would be a password login for a two step login of password + another method. But as this is an LDAP login after the password was already entered, another password login is not needed. "
					+ "Will skip to the 2nd step.");
			return nextLoginStep(SessionState.LOGIN, LoginMethod.PASSWORD, redirectTarget, request, con, sqlCon);
		}
		// If no active login method is found for the user, they need to be forwarded to get one.
		if(activeLoginMethod == null) {
			// If the user is currently onboarding a new auth method, this will be for them to log back in using the auth method they had set up.
			if(pendingOnboarding) {
				return forwardToAuthMethodSetup();
			}else {
				return forwardToLoginMethod();
			}
		}else if(nextStep != null && nextStep.state == SessionState.LOGIN_SUCCESSFUL) {
			return onLoginSuccess(redirectTarget, request, con, sqlCon);
		// When trust device checks are active the user has to complete their login using a password or MailOtp or a PasswordOnly method before their device can be set as trustworthy.
		}else if(!partiallyAuthenticated && trustDeviceRequired && !activeLoginMethod.supportsEnrollment()){
			Logger.info("Login: The server settings require a user to be trusted and they are not on a trusted device, yet. The login is without a two step login of password + another factor. So we will replace the password login by a MailOtp. After which the normal login will resume.");
			nextStep = new SessionStep(SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW);
		}
		return forwardTo(buildStepUrl(nextStep));
	}
	
	private final Map<String, Object> forwardToLoginMethod(){
		Logger.info("Login: Determining which login method the user will be forwarded to as they don't have an active login method, yet.");
		String url;
		// When only one login type is setup and allowed for this user that type will always be considered active and as such work like a user selected it.
		// Only looking at allowed isn't enough since they might have more than one allowed but only one is setup (email + app + hw)
		// Only looking at setup isn't enough since the logintype might not be allowed.
		if(allowedLoginMethods.size() == 1 && setupLoginMethods.size() == 1) {
			activeLoginMethod = allowedLoginMethods.stream().findFirst().get();
			Logger.info("Login: There is only one allowed login method for the user '" + getUserName() + "' so it will be considered being the active login method.");
			SessionStep nextStep;
			if(activeLoginMethod.supportsLogin()) {
				// If the login method is two step capable then the user needs to enter their password first.
				nextStep = new SessionStep(SessionState.LOGIN, LoginMethod.PASSWORD);
			}else {
				// Redirect the user to the only set up method they have.
				nextStep = new SessionStep(SessionState.LOGIN, activeLoginMethod);
			}
			url = buildStepUrl(nextStep);
		}else {
			// When trust device checks are active the user has to complete their login using a password or MailOtp or a PasswordOnly method before their device can be set as trustworthy.
			if(!partiallyAuthenticated && trustDeviceRequired) {
				Logger.info("Login: the user '" + getUserName() +"' isn't partially authenticated yet and thus is not allowed to view the available methods");
				SessionStep nextStep;
				if(setupLoginMethods.stream().anyMatch(LoginMethod::supportsLogin)) {
					nextStep = new SessionStep(SessionState.LOGIN, LoginMethod.PASSWORD);
				}else {
					nextStep = new SessionStep(SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW);
				}
				url = buildStepUrl(nextStep);
			}else {
				url = AuthMethodHandler.authMethodPath;
			}
		}
		Logger.info("Login: The user will be forwarded to '" + url + "' for their login.");
		return forwardTo(url);
	}
	
	
	private final Map<String, Object> forwardToAuthMethodSetup() {
		Logger.info("Login: No active login method found for the user '" + getUserName() + "' but one is needed for the selected auth method");
		// If there are multiple methods set up, they're redirected to the AuthMethod Selection with the filter of only showing the setup methods.
		if(setupLoginMethods.size() > 1) {
			String url = AuthMethodHandler.authMethodPath + "/Setup";
			Logger.info("Login: Provide auth method selection filtered by set up methods for the user " + getUserName());
			return forwardTo(url);
		}else if(setupLoginMethods.size() == 1) {
			Logger.info("Login: Only one setup method was found for the user: " + getUserName());
			activeLoginMethod = setupLoginMethods.stream().findFirst().get();
			SessionStep nextStep;
			// needsSecondFactor reads the method just assigned, so it must be set first.
			if(needsSecondFactor()) {
				// The user needs to enter their password first.
				passwordRequired = true;
				nextStep = new SessionStep(SessionState.LOGIN, LoginMethod.PASSWORD);
			}else {
				/*
				 * Any partial authentication requirement has to be catered for here.
				 */ 
				if(!partiallyAuthenticated && trustDeviceRequired) {
					Logger.info("Login: The user '" + getUserName() + "' is not partially logged in -> needs to enter a mail otp first.");
					nextStep = new SessionStep(SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW);
				} else {
					// Redirect the user to the only method they have set up.
					nextStep = new SessionStep(SessionState.LOGIN, activeLoginMethod);
				}
			}
			return forwardTo(buildStepUrl(nextStep));
		}
		Logger.error("Login: Failed to find a loginmethod for '" + getUserName() + "' to confirm it's identity to onboard a new loginmethod");
		// Flag the error and forward the user to the password login.
		loginError = true;
		addLogStep("User needs to confirm their identity before setting up a new login method but no login method is setup.");
		return forwardTo("rest/login/v1/Password");
	}
	
	/**
	 * Completes the login: creates the session cookie, stores the active login method, logs the use and forwards the user.
	 */
	protected Map<String, Object> onLoginSuccess(String redirectTarget, SecSignWebRequest request, RequestContext con, Connection conn) throws SecResultException{
		Logger.info("Login: Successfully logged in the user: " + getUserName());
		completeOnboarding();
		// Creates a normal web session.
		request.addCookie(createSessionCookie());
		// A token is only generated when none was accepted earlier in this session.
		if(getTrustedDeviceId() == null && this.trustDeviceRequired) {
			// The server settings require trusted devices, so a trusted device token is generated.
			this.generateTrustedDeviceToken(con, conn);
		}
		try {
			// Throws NullPointerException if no active method is set; the active method is
			// replaced in the database by delete then insert.
			saveActiveLoginMethod(Long.valueOf(activeLoginMethod.getValue()), con, conn);
			Logger.info("Login: Successfully set '" + activeLoginMethod.getTitle() + "' as the active login method for the user: " + getUserName());
		} catch (BoException | SecSignerException | SQLException e) {
			Logger.error("Login: Failed to save the active Login method " + activeLoginMethod.toString() + " ("+ activeLoginMethod.getDescription()+") for user '" + getUserName() + "' to the database!");
			Logger.error(e);
		}
		// A method without a code skips the use log entry, and a failed log entry does not stop
		// the login.
		Integer useType = activeLoginMethod.getCode();
		if(useType != null) {
			try {
				logSecSignIdUse(getIdentifier(), useType, getClientAddress(), con, conn);
			} catch (SecResultException e) {
				Logger.error(e, "Login: An error occured when trying to log the secSignIDUse for the user '" + getSecSignId().getUserName() + "'. No useType was found for the currently active login method: " + activeLoginMethod);
			}
		}else {
			Logger.error("Login: An error occured when trying to log the secSignIDUse for the user '" + getSecSignId().getUserName() + "'. No useType was found for the currently active login method: " + activeLoginMethod);
		}
		// Extended sessions are forwarded to the stored redirect target.
		if(this.isExtendedSession()) {
			return forwardTo(getRedirectAfterLogin());
		}

		// Otherwise the user is seen as logged in and gets their session set up.
		ServerSession portalSession = request.startSession(null, getUserName(), 1, true);
		portalSession.setAccountBinding(this.getAccountBinding());
		// The session is the SecSign ID's: it gets the SecSign ID and its user.
		portalSession.setSecSignId(getSecSignId());
		try {
			portalSession.setUserId(new UserIdService(con, null).loadUserId(getSecSignId().getUserIdId(), true, conn));
		} catch (SQLException | SecSignerException e) {
			throw new SecResultException("Cannot load the user of the SecSign ID '" + getUserName() + "': " + e.getMessage(), e);
		}
		portalSession.login(conn);
		
		if(portalSession.hasDataProcess("welroren.notifications.getAdminNotifications", con, conn)) {
			NotificationScheduler scheduler = new NotificationScheduler(
					new NotificationDao(con, null),
					new NotificationConfDao(con, null),
					new UserIdService(con, null),
					new OrgDao(con, null),
					con);
			
			try {
				scheduler.runPeriodicCheckForUser(portalSession.getUserId().getUserIdId() ,portalSession.getOrgId(), conn);
			}catch (Exception e) {
				Logger.warn("Periodic Notifications could not be loaded. "+ e.getMessage());
			}
		}
		
		return forwardDefault(redirectTarget, conn);
	}
	
	protected Map<String, Object> forwardDefault(String redirectTarget, Connection conn) throws SecResultException {
		// A stored redirect target takes precedence.
		if(StringUtil.isNotEmpty(redirectAfterLogin)) {
			return forwardTo(redirectAfterLogin);
		}else if(isLocalPath(redirectTarget)){
			// Only use the forward URL if it's actually set and points to a path on this server.
			return forwardTo(redirectTarget);
		}else {
			// Otherwise the user will be forwarded to the base URL.
			return forwardTo(OrgConfigDao.getBaseUrl(getOrgId()));
		}
	}
	
	/*
	 * Checks whether the given URL, as passed on by forwardTo, stays a path on this server.
	 */
	private static boolean isLocalPath(String url) {
		// Backslashes and control characters are refused outright because they may change how the
		// target is parsed.
		if(StringUtil.isNullOrEmpty(url)) {
			return false;
		}
		for(char c : url.toCharArray()) {
			if(c == '\\' || Character.isISOControl(c)) {
				return false;
			}
		}
		// A leading slash is added as in forwardTo; the result must not begin with two slashes,
		// which would be read as another host.
		String path = url.startsWith("/") ? url : "/" + url;
		return !path.startsWith("//");
	}
	
	/**
	 * Updates for a given finishedMethod whether the user still needs to to complete that step of their login session.
	 * @param state The state that was recently successfully completed. ie. first onboard what and right after that log in
	 * @param finishedMethod The method that was recently successfully completed. ie. login using password, login using Mail OTP
	 */
	public void updateLoginProgress(SessionState state, LoginMethod finishedMethod) {
		// A password (for example for two step logins) was successfully entered.
		if(passwordRequired && finishedMethod == LoginMethod.PASSWORD) {
			Logger.info("Login: The user '" + getUserName() + "' confirmed the password auth needed for the current AuthMethod '"+activeLoginMethod+"'");
			passwordRequired = false;
			partiallyAuthenticated = true;
		}
		/*
		 * When trust device checks are active,
		 * the user is marked as partially logged in once they successfully log in using a password or Mail OTP.
		 */
		if(!partiallyAuthenticated && trustDeviceRequired && state == SessionState.LOGIN && (finishedMethod == LoginMethod.MAIL_OTP_WITH_PW || finishedMethod == LoginMethod.PASSWORD)) {
			Logger.info("Login: The user '" + getUserName() + "' partially logged in");
			partiallyAuthenticated = true;
		}
		/*
		 * Confirming the identity of the user to onboard a new login method happens here.
		 */
		if(pendingOnboarding && sessionState == SessionState.ONBOARDING && isSameMethodFamily(activeLoginMethod, finishedMethod)) {
			Logger.info("Login: The user '" + getUserName() + "' confirmed the current AuthMethod '"+activeLoginMethod + "' to onboard the new AuthMethod '" + onboardingLoginMethod + "'");
			pendingOnboarding = false;
		}
		// Catches the completion of the login process using the active method.
		if(state == SessionState.LOGIN && isSameMethodFamily(activeLoginMethod, finishedMethod) && (!passwordResetRequired || finishedMethod != LoginMethod.PASSWORD)) {
			Logger.info("Login: Successfully logged in the user '" + getUserName() + "' using the current AuthMethod '" + activeLoginMethod + "'");
			loggedIn = true;
		}
		// LDAP users have no further steps after providing the password.
		if(ldapUser && allowedLoginMethods.size() == 1 && setupLoginMethods.size() == 1) {
			Logger.info("Login: Successfully logged in the user '" + getUserName() + "' using LDAP");
			loggedIn = true;
			activeLoginMethod = LoginMethod.PASSWORD;
		}
		// Setting passwordRequired here makes the user enter the new password as a login step
		// after the reset.
		if(passwordResetRequired && state == SessionState.ONBOARDING && finishedMethod == LoginMethod.PASSWORD) {
			passwordResetRequired = false;
			passwordRequired = true;
			Logger.info("Login: The user entered their valid password but is flagged internally for having to reset their password. The user will be forwarded to password onboarding.");
		}
	}
	
	/*
	 * Generates and stores a trusted device token for the user.
	 */
	public void generateTrustedDeviceToken(RequestContext con, Connection conn) {
		Logger.info("Login: Generate a trusted device token for the user '" + getUserName());
		UserIdTrustedIdDao tIdDao = new UserIdTrustedIdDao(con, null);
		try {
			SecSignID id = this.loadSecSignId(getUserName(), getOrgId(), con, conn);
			String trustedId = tIdDao.generateTrustedId(getUserAgent(), id.getUserIdId(), conn);
			setTrustedDeviceId(trustedId);
		} catch (SQLException | SecSignerException | BoException e) {
			Logger.error("Login: Failed to save the trusted device id for user '" + getUserName() + "' to the database!");
			Logger.error(e);
		}
	}
	
	/**
	 * Gets whether method1 is of the same family as method2, meaning both have the same fallback.
	 * This is needed to determine which login steps can be marked as complete at any given point.
	 */
	protected static boolean isSameMethodFamily(LoginMethod method1, LoginMethod method2) {
		if(method1 == null || method2 == null) {
			return false;
		}
		LoginMethod fallBackOf1 = method1.getFallback();
		LoginMethod fallBackOf2 = method2.getFallback();
		// Both methods need the same non-null fallback; methods without a fallback never match,
		// not even themselves.
		return fallBackOf2 != null && fallBackOf1 == fallBackOf2;
	}
	
	/**
	 * Determines the next step of the login for the user.
	 */
	public SessionStep determineNextStep(SessionState state, LoginMethod method) {
		Logger.info("Login: Finding the next login step for user: "+getUserName());
		/*
		 * Sessions with enabled trust device checks must do partial logins.
		 * A user coming from MailOtp is allowed to continue with their active login method.
		 */ 
		if(partiallyAuthenticated && trustDeviceRequired && method == LoginMethod.MAIL_OTP_WITH_PW && activeLoginMethod != null && activeLoginMethod != LoginMethod.MAIL_OTP_WITH_PW && !activeLoginMethod.supportsEnrollment()) {
			Logger.info("Login: The user '" + getUserName() + "' successfully completed their MailOtp login marking this device as trusted and can now continue with their assigned login method.");
			return new SessionStep(SessionState.LOGIN, activeLoginMethod);
		}
		// Any sessions that onboard or are in need to authorize end up here.
		if(sessionState == SessionState.ONBOARDING) {
			// An LDAP user with no active method onboards directly with PASSWORD recorded as
			// active, skipping the identity confirmation.
			if(ldapUser) {
				if(activeLoginMethod == null) {
					Logger.info("Login: The LDAP user '" + getUserName() + "' has no active login method and will now onboard: " + onboardingLoginMethod);
					pendingOnboarding = false;
					activeLoginMethod = LoginMethod.PASSWORD;
					return new SessionStep(SessionState.ONBOARDING, onboardingLoginMethod);
				}else {
					Logger.info("Login: The LDAP user '" + getUserName() + "' has an active login method and wants to onboard.");
					passwordRequired = false;
				}
			}
			// In need to authorize when onboarding a new loginmethod.
			if(pendingOnboarding) {
				if(passwordRequired) {
					Logger.info("Login: The user '" + getUserName() + "' needs to auth before setting up a new login method and that method includes a password login.");
					return new SessionStep(SessionState.LOGIN, LoginMethod.PASSWORD);
				}else {
					// The user needs to confirm their identity to onboard the new loginMethod.
					Logger.info("Login: The user '" + getUserName() + "' needs to auth before setting up a new login method.");
					return new SessionStep(SessionState.LOGIN, activeLoginMethod);
				}
			}else {
				// The new loginMethod was set up -> Mark it as active
				if(state == SessionState.ONBOARDING) {
					Logger.info("Login: The user '" + getUserName() + "' successfully set up their new login method and can now login using the same.");
					completeOnboardingState();
					return new SessionStep(SessionState.LOGIN, activeLoginMethod);
				}
				Logger.info("Login: The user '" + getUserName() + "' successfully authed and can now setup their new login method");
				// Authorization was successfully completed -> Set up the new loginMethod as they selected to do so.
				return new SessionStep(SessionState.ONBOARDING, onboardingLoginMethod);
			}
		// No previous step was given.
		}else if(sessionState == SessionState.LOGIN && state == null && method == null) {
			if(passwordRequired) {
				Logger.info("Login: The user '" + getUserName() + "' selected a login method with a password so they will first be forwarded to the password login.");
				return new SessionStep(SessionState.LOGIN, LoginMethod.PASSWORD);
			}else if(loggedIn) {
				Logger.info("Login: The user '" + getUserName() + "' will be considered logged in as the session was flagged to skip any login steps.");
				return new SessionStep(SessionState.LOGIN_SUCCESSFUL, activeLoginMethod);
			}else {
				Logger.info("Login: The user '" + getUserName() + "' selected a login method and now will be forwarded to it.");
				return new SessionStep(SessionState.LOGIN, activeLoginMethod);
			}
		// After the user logged in using their temporary password they have to set a new password.
		}else if(sessionState == SessionState.LOGIN && passwordResetRequired && method == LoginMethod.PASSWORD) {
			Logger.info("Login: The user '" + getUserName() + "' completed the password login but their password is flagged as temporary so now they have to set a new password first.");
			return new SessionStep(SessionState.ONBOARDING, LoginMethod.PASSWORD);
		// After setting the new password the login continues.
		}else if(state == SessionState.ONBOARDING && method == LoginMethod.PASSWORD) {
			Logger.info("Login: The user '" + getUserName() + "' the user had to set a password as their previous password was flagged as temporary. Now the login can continue.");
			return new SessionStep(SessionState.LOGIN, LoginMethod.PASSWORD);
		}else if(sessionState == SessionState.LOGIN && activeLoginMethod != null && activeLoginMethod.supportsLogin() && !passwordRequired && LoginMethod.PASSWORD == method && activeLoginMethod != method){
			// The user completed the password step of a two step login.
			Logger.info("Login: The user '" + getUserName() + "' completed their password login and can now login using their secondary login method.");
			return new SessionStep(SessionState.LOGIN, activeLoginMethod);
		// If there are no further authorization steps needed the user will be considered logged in.
		}else if(sessionState == SessionState.LOGIN && state == SessionState.LOGIN && isSameMethodFamily(method, activeLoginMethod) && isLoginComplete()) {
			Logger.info("Login: The user '" + getUserName() + "' successfully logged in and can now be forwarded to the respective service.");					
			return new SessionStep(SessionState.LOGIN_SUCCESSFUL, activeLoginMethod);
		}
		// null means no rule matched; nextLoginStep treats that as fatal only when an active
		// method is set.
		return null;
	}
	
	/**
	 * Gets the URL of the next login step for the user.
	 * @param nextStep The next step for the user.
	 */
	protected String buildStepUrl(SessionStep nextStep) {
		// The step method must be non-null as well; its description becomes the last URL segment,
		// for example rest/login/v1/ followed by that description.
		Objects.requireNonNull(nextStep, "Cannot get the url of next step. The session step if is null.");
		// Building the step
		StringBuilder url = new StringBuilder("rest/");
		if(nextStep.state == SessionState.LOGIN) {
			url.append("login");
		}else if(nextStep.state == SessionState.ONBOARDING) {
			url.append("onboarding");
		}
		url.append("/v1/").append(nextStep.method.getDescription());
		return url.toString();
	}
	
	/**
	 * Ends a pending onboarding when the login completes.
	 *
	 * @return whether a login method was onboarded in this session
	 */
	private final boolean completeOnboarding() {
		pendingOnboarding = false;
		return onboardingDone;
	}

	/**
	 * Updates the session state so that the user can use the onboarded loginMethod to complete their login session.
	 * Will do nothing if the current state isn't ONBOARDING.
	 */
	private final void completeOnboardingState() {
		if(sessionState == SessionState.ONBOARDING) {
			sessionState = SessionState.LOGIN;
			activeLoginMethod = onboardingLoginMethod;
			onboardingDone = true;
			loggedIn = false;
		}
	}
	
	/**
	 * Determines whether the session allows requests to be made using the given state and method.
	 * @param state The state to check.
	 * @param method The method to check.
	 * @param dump Whether the session dump should be written to the log.
	 */
	protected boolean isStepAllowed(SessionState state, LoginMethod method, boolean dump){
		Logger.info("Login: Determining whether the requested request '" + state + "/" + method + " is allowed for the user: " + getUserName());
		/*
		 * A password login is allowed while the password step of a two step login is pending.
		 */
		if(passwordRequired && state == SessionState.LOGIN && method == LoginMethod.PASSWORD) {
			return true;
		}else {
			if(dump) Logger.info("Login - CurrentStepAllowed: The user '" + getUserName() + "' is not required by the two step login method to login using a password.");
		}
		// If the user needs to authorize before onboarding, only a login with the active method is allowed.
		if(pendingOnboarding && state == SessionState.LOGIN) {
			return isSameMethodFamily(method, activeLoginMethod);
		}else {
			if(dump) Logger.info("Login - CurrentStepAllowed: The user '" + getUserName() + "' is not in need to authorize (likely to then onboard a new login method).");
		}
		// Partial authentication via password or Mail OTP.
		if(!partiallyAuthenticated && trustDeviceRequired && state == SessionState.LOGIN && (method == LoginMethod.MAIL_OTP_WITH_PW || method == LoginMethod.PASSWORD)) {
			return true;
		}else {
			if(dump) Logger.info("Login - CurrentStepAllowed: The user '" + getUserName() + "' does not need to be partially authenticated.");
		}
		// Special case for the session when a user has an old password and now they have to set a new one.
		if(passwordResetRequired && state == SessionState.ONBOARDING && method == LoginMethod.PASSWORD) {
			return true;
		}else {
			if(dump) Logger.info("Login - CurrentStepAllowed: The user '" + getUserName() + "' does not need to reset their password.");
		}
		/*
		 * Sign up sessions may request the password policy.
		 */
		if(this instanceof SignUpSession && state == SessionState.ONBOARDING && method == LoginMethod.PASSWORD) {
			return true;
		}else {
			if(dump) Logger.info("Login - CurrentStepAllowed: The user '" + getUserName() + "' is not requesting the pw policy during signup.");
		}
		if(state == sessionState) {
			if(state == SessionState.LOGIN) {
				 return this.sessionState == SessionState.LOGIN && isSameMethodFamily(method, activeLoginMethod);
			}else if(state == SessionState.ONBOARDING) {
				return this.sessionState == SessionState.ONBOARDING && isSameMethodFamily(method, onboardingLoginMethod);
			}
		}else {
			if(dump) {
				Logger.info("Login - CurrentStepAllowed: The requested sessionState is not equal to the state expected by the session for the user :" + getUserName());
				Logger.error("Login: The requested step by the user'" + getUserName() + "' is neither a password login for a two step login, a login to then onboard a new login method, a partial login"
						+ " to access more information like the available login methods, or a request to set a new password."
						+ "They are requesting state '" + state + "' and method '" + method + "' while the session is of state '" + this.sessionState
						+ "' and the method '" + this.activeLoginMethod + "'(acive)/'" + this.onboardingLoginMethod + "'(toBeOnboarded)");
			}
		}
		return false;
	}
	
	/**
	 * Checks whether a request is allowed to continue for the given session.
	 * This is mostly done to ensure the login flow is respected.
	 * @param session The session to validate.
	 * @param state The state to check.
	 * @param method The method to check.
	 */
	public static boolean checkSessionAllowed(ServerSession session, SessionState state, LoginMethod method) {
		if(session == null) {
			Logger.error("Login: The current request is without a session and thus not allowed.");
			return false;
		}
		if(!(session instanceof SecSignLoginSession)) {
			Logger.error("Login: The current request is requested by a session that is not part of the login and thus not allowed.");
			Logger.error("Login: The requesting session is of the type: "+ServerSession.describeSessionType(session.getSessionType()));
			return false;
		}
		SecSignLoginSession loginSession = (SecSignLoginSession)session;
		if(loginSession.loginError) {
			Logger.error("Login: An error occured during the login and has to be solved before the login can continue.");
			loginSession.dumpSession();
			// While an error is flagged only the password login step is allowed.
			return state == SessionState.LOGIN && method == LoginMethod.PASSWORD;
		}
		boolean allowed = loginSession.isStepAllowed(state, method, false);
		if(allowed) {
			Logger.info("Login: The requested request '" + state + "/" + method + " is allowed for the user: " + loginSession.getUserName());
			return true;
		}else {
			// If the request is denied, dump additional information to support in debugging purposes.
			loginSession.isStepAllowed(state, method, true);
			Logger.info("Login: The login session is of the type: "+ServerSession.describeSessionType(session.getSessionType()));
			loginSession.dumpSession();
			return false;
		}
	}
	
	/**
	 * Writes an overview of the internal states of this session to the log.
	 */
	protected void dumpSession() {
		Logger.info("Login - SessionDump: The login session is of the type: "+ServerSession.describeSessionType(getSessionType()));
		String userName = getUserName();
		String[] loginTypes;
		if(allowedLoginMethods != null) {
			loginTypes = allowedLoginMethods.stream().map(LoginMethod::toString).toArray(String[]::new);
		}else {
			loginTypes = new String[] {null};
		}
		Logger.info("Login - SessionDump: The allowed login methods for '" + userName + "' are: " + String.join(", ", loginTypes));
		String[] setUpLoginTypes;
		if(setupLoginMethods != null) {
			setUpLoginTypes = setupLoginMethods.stream().map(LoginMethod::toString).toArray(String[]::new);
		}else {
			setUpLoginTypes = new String[] {null};
		}
		Logger.info("Login - SessionDump: The setup login methods for '" + userName + "' are: " + String.join(", ", setUpLoginTypes));
		dumpCurrentStep();
		Logger.info("Login - SessionDump: Will now list all steps the user '" + userName + "' experienced in this session.");
		// The dump prints steps in insertion order, including URLs added by forwardTo.
		List<String> stepLog = this.stepLog;
		for(int i = 0; i < stepLog.size(); i++) {
			Logger.info("Login: The login step nr " + i + " of the user '" + userName + " was: " + stepLog.get(i));
		}
	}
	
	protected void dumpCurrentStep() {
		LoginMethod activeMethod = sessionState == SessionState.ONBOARDING ? onboardingLoginMethod : activeLoginMethod;
		Logger.info("Login - SessionDump: The currently expected step is: " + new SessionStep(sessionState, activeMethod));
	}
	
	
	// Checks whether the login is complete.
	private final boolean isLoginComplete() {
		// the login is complete only if the state is LOGIN, nothing is pending and the user is logged in.
		return !pendingOnboarding && !passwordRequired && sessionState == SessionState.LOGIN && loggedIn;
	}

	
	// Logs the login in the SecSignIDUse table.
	private final void logSecSignIdUse(String sessionId, int useType, InetAddress loginDeviceAdrs, RequestContext con, Connection sqlCon) throws SecResultException {
		Logger.info("Login: Updating the SecSignIDUse table for the user: " + getUserName());
		final SecSignIdUseBL secSignIDUseBl = new SecSignIdUseBL(con, null);
		secSignIDUseBl.setTimestamp(new Date());
		final String serverUrl = OrgConfigDao.getBaseUrl(getOrgId());
		final int serverUrlLetterLimit = 255;
		// Server URLs are truncated to 255 characters so the stored value fits the limit.
		String truncatedServerUrl = (serverUrl.length() > serverUrlLetterLimit) ? serverUrl.substring(0, serverUrlLetterLimit) : serverUrl;
		try {
			SecSignID secSignID = this.secSignId;
			final SecSignIDUse secSignIDUse = new SecSignIDUse();
			secSignIDUse.setSecSignIdId(secSignID.getId());
			secSignIDUse.setSecSignIDUseTypeId(Long.valueOf(useType));
			secSignIDUse.setBrowserIpAddr(loginDeviceAdrs == null ? null : loginDeviceAdrs.getHostAddress());
			secSignIDUse.setServiceStatedAddr(truncatedServerUrl);
			String clientDescription = "SecSign ID REST";
			secSignIDUse.setServiceType(clientDescription);
			secSignIDUse.setPluginName("SecSign ID Server");
			secSignIDUse.setServiceIpAddr(loginDeviceAdrs == null ? null : loginDeviceAdrs.getHostAddress());
			secSignIDUse.setAuthSessionId(getAuthSession() == null ? null : Long.valueOf(getAuthSession().getId()));
			secSignIDUseBl.insert(secSignIDUse, sqlCon);
		} catch (BoException e) {
			String message = "Could not log the new login in the database: " + e.getMessage();
			Logger.error(e, message + ": " + e.getMessage() + " " + e.getErrorMessage());
			throw new SecResultException(message);
		} catch(Exception e) {
			throw new SecResultException("Could not log the new login in the database: " + e.getMessage());
		}
	}
	
	/**
	 * Forwards the user to another rest-endpoint.
	 */
	protected Map<String, Object> forwardTo(String url) {
		// Base map. Will contain the URL we redirect the user to depending on what their next necessary step is.
		Map<String, Object> responseMap = new HashMap<>();
		if(!url.startsWith("/")) {
			url = "/" + url;
		}
		// The confirmation query carries the method value being onboarded, which must be non-null
		// as checked by isOnboardingConfirmPending.
		if(isOnboardingConfirmPending()) {
			url += "?confirm&method=" + onboardingLoginMethod.getValue();
		}
		Logger.info("Login: Forwarding the user '" + getUserName() + "' to the URL: " + url);
		// The forwarded URL is stored so retryForward and forwardAgain can repeat it.
		this.forwardUrl = url;
		responseMap.put("sendredirect", url);
		// Stores the URL the user will step through.
		stepLog.add(url);
		return responseMap;
	}
	
	/**
	 * Forwards the user to the page requested by them previously, if they're allowed to forward to that page now.
	 * @param stepID The stepID of the page the user is forwarded to and thus currently does not have permission to access.
	 * If that stepID matches the previous ID of the forward target, they were send there via 302 redirect -> That is not allowed.
	 * @return A forward to the original target if possible. 
	 * @throws SecResultException Whenever the user currently isn't allowed to forward to the target they were attempting to reach previously.
	 */
	public Map<String, Object> retryForward(SessionStep stepID) throws SecResultException {
		Logger.info("Login: The user "+secSignId.getUserName()
				+ " requested a page they're not allowed to request (anymore)."
				+ " Attempting to forward them to the page they were intended to access.");
		if(StringUtil.isNullOrEmpty(forwardUrl)) {
			Logger.info("Login: Failed to forward the user '"+secSignId.getUserName()+"' again as they weren't previously forwarded.");
			throw new SecResultException("This request is not allowed! Error code: LOGIN-RTL-Z1");
		}else if(forwardUrl.equals("/" + buildStepUrl(stepID))) {
			// The previous forward URL has to be different from the one the user requests.
			Logger.error("Login: Aborted Login! The user '" + getUserName() + "' tried to access a page they were forwarded to before that is now not allowed anymore! StepID: " + stepID);
			throw new SecResultException("This request is not allowed! Error code: LOGIN-RTL-Z2");
		}else {
			return forwardAgain();
		}
	}
	
	/**
	 * Forwards the user to the page requested by them previously.
	 * @return A forward to the original target if possible. 
	 * @throws SecResultException Whenever the user currently isn't allowed to forward to the target they were attempting to reach previously.
	 */
	public Map<String, Object> forwardAgain() throws SecResultException {
		if(StringUtil.isNotEmpty(forwardUrl)) {
			Logger.info("Login: The user '" + getUserName() + "' will be forwarded again.");
			return forwardTo(forwardUrl);
		}else {
			Logger.info("Login: The user '"+secSignId.getUserName()+"' broke the matrix. Impressive.");
			throw new SecResultException("This request is not allowed! Error code: LOGIN-RTL-Z3");
		}
	}
	
	/**
	 * Forwards the user to the page requested previously, given the state and method of the requested page.
	 * @param sessionState The needed state for this page.
	 * @param loginMethod The needed method for this page.
	 * @return A forward to the specific target.
	 * @throws SecResultException If the forward is not allowed.
	 */
	public Map<String, Object> forwardToStep(SessionState sessionState, LoginMethod loginMethod) throws SecResultException {
		SessionStep stepID = new SessionStep(sessionState, loginMethod);
		return retryForward(stepID);
	}

	/**
	 * Gets the method that the user has selected to be the method they'd like to use for their SecSignLogins.
	 * @param con The web context to use.
	 * @param sqlCon The connection to use for any data manipulation or loading.
	 * @return The LoginMethodID of the active LoginMethod. This might be null if the user hasn't set one, yet.
	 * @throws SQLException When loading from the database didn't work.
	 */
	public Long loadActiveLoginMethodId(RequestContext con, Connection sqlCon) throws SQLException {
		Logger.dump("Login: Retrieves the active login method of the user: " + getUserName());
		UserIdLgnTypeDao userIdLgnTypeDao = new UserIdLgnTypeDao(con, null);
		Long userIdId = getSecSignId().getUserIdId();
		UserIdLgnType currentlyAssignedLgnType = new UserIdLgnType();
		currentlyAssignedLgnType.setUserIdId(userIdId);
		List<UserIdLgnType> assignedLgnTypes = userIdLgnTypeDao.findByExample(currentlyAssignedLgnType, sqlCon);
		// Zero or several stored rows are treated as no active method.
		if(assignedLgnTypes.size() == 1) {
			return assignedLgnTypes.get(0).getLoginTypeId();
		}
		return null;
	}
	
	/**
	 * Sets the chosen method as the user's active method for logging in.
	 * @param loginTypeId The ID of the login method.
	 * @param con The web context to use.
	 * @param sqlCon The connection to use for any data manipulation or loading.
	 * @throws BoException If storing failed.
	 */
	private final void saveActiveLoginMethod(Long loginTypeId, RequestContext con, Connection sqlCon) throws BoException, SecSignerException, SQLException {
		Logger.dump("Login: Sets the active login method of the user: " + getUserName());
		UserIdLgnTypeDao userIdLgnTypeDao = new UserIdLgnTypeDao(con, null);
		Long userIdId = getSecSignId().getUserIdId();
		UserIdLgnType currentlyAssignedLgnType = new UserIdLgnType();
		currentlyAssignedLgnType.setUserIdId(userIdId);
		// Deleting before inserting keeps at most one active method row per user.
		userIdLgnTypeDao.deleteByBo(currentlyAssignedLgnType, sqlCon);
		currentlyAssignedLgnType.setLoginTypeId(loginTypeId);
		userIdLgnTypeDao.insert(currentlyAssignedLgnType, sqlCon);
	}
	
	/*
	 * Puts the relevant state of the session into one string for debugging.
	 */
	private final String buildStateKey(SessionState state, LoginMethod method) {
		String key = "";
		key += new SessionStep(sessionState, activeLoginMethod);
		key += "/";
		key += onboardingLoginMethod != null ? onboardingLoginMethod.toString() : "_";
		key += "/";
		key += pendingOnboarding ? "1" : "0";
		key += "/";
		key += passwordRequired ? "1" : "0";
		key += "/";
		key += new SessionStep(state, method);
		return key;
	}

	/**
	 * Gets this session's state.
	 */
	public SessionState getSessionState() {
		return sessionState;
	}

	/**
	 * Gets the UserName of the user for which this session was created.
	 */
	public String getUserName() {
		return secSignId == null ? getUserIdentity() : secSignId.getUserName();
	}
	
	/**
	 * Sets the user up for password onboarding and forwards them to the password onboarding REST resource accordingly.
	 * Does not do deal with authentication / identification of the user.
	 * @return A forward to the new page the user is supposed to go to.
	 */
	public Map<String, Object> startPasswordOnboarding() {
		// Assign the Onboarding state to the Session.
		this.sessionState = SessionState.ONBOARDING;
		this.pendingOnboarding = false;
		// The onboard target is always the password onboarding.
		this.passwordRequired = false;
		this.onboardingLoginMethod = LoginMethod.PASSWORD;
		this.forcedOnboarding = true;
		// Set the user up for Password onboarding directly.
		SessionStep stepId = new SessionStep(SessionState.ONBOARDING, LoginMethod.PASSWORD);
		return forwardTo(buildStepUrl(stepId));
	}

	/**
	 * Sets whether an error that might need to be worked on occured during initialization of the session.
	 * When this is the case, the user will be forwarded to the password login.
	 * @param loginError Whether said problem occured.
	 */
	public void setLoginError(boolean loginError) {
		this.loginError = loginError;
	}
	
	/**
	 * Gets whether an error might have occured during initialization of this session.
	 * When this is the case, the user will be forwarded to the password login.
	 * @return Whether said problem occured.
	 */
	public boolean hasLoginError() {
		return loginError;
	}

	/**
	 * Gets whether the session was set up for password onboarding.
	 */
	public boolean isForcedOnboarding() {
		return forcedOnboarding;
	}

	public void setForcedOnboarding(boolean forcedOnboarding) {
		this.forcedOnboarding = forcedOnboarding;
	}

	/**
	 * Sets whether the user is currently partially logged in or not.
	 */
	public void setPartiallyAuthenticated(boolean partiallyAuthenticated) {
		this.partiallyAuthenticated = partiallyAuthenticated;
	}

	/**
	 * Gets whether this session is for an LDAP User.
	 */
	public boolean isLdapUser() {
		return ldapUser;
	}

	/**
	 * Enables password login for ldap user.
	 */
	public void enableLdapPassword() {
		this.ldapUser = true;
		// Throws NullPointerException if called before startLogin filled setupLoginMethods.
		this.setupLoginMethods.add(LoginMethod.PASSWORD);
	}

	/**
	 * Marks this session as being for an LDAP user.
	 */
	public void markLdapUser() {
		this.ldapUser = true;
	}

	public void setRedirectAfterLogin(String redirectAfterLogin) {
		this.redirectAfterLogin = redirectAfterLogin;
	}

	public String getRedirectAfterLogin() {
		return redirectAfterLogin;
	}

	public String getFallbackUserName() {
		return fallbackUserName;
	}

	public void setFallbackUserName(String fallbackUserName) {
		this.fallbackUserName = fallbackUserName;
	}

	public String getPreviousUrl() {
		return previousUrl;
	}

	public void setPreviousUrl(String previousUrl) {
		this.previousUrl = previousUrl;
	}

	/**
	 * Gets whether the initialization for this session is complete.
	 * This means that the session can now be used.
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Sets whether the initialization for this session is complete.
	 * This means that the session can now be used.
	 */
	protected void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
	
	/**
	 * Adds a single step to the step log of this session.
	 */
	public void addLogStep(String logStep) {
		stepLog.add(logStep);
	}
	
	/**
	 * Adds one or more steps to the step log of this session.
	 */
	public void addLogSteps(List<String> logSteps) {
		stepLog.addAll(logSteps);
	}

	/**
	 * Retrieves the List of String describing the user's path through the session so far.
	 */
	public List<String> getStepLog() {
		return stepLog;
	}


	@Override
	protected void afterLogin(Connection con) {
	}


	@Override
	protected String getSessionCookieName() {
		return "secsign-server-login-onboarding";
	}


	public static Cookie createSessionCookie() {
		return new Cookie("secsign-server-login-onboarding" , null, null, true, false, true);
	}

	/**
	 * Gets whether the used endpoint should proceed with the forward.
	 * @return A flag indicating whether the endpoint should forward.
	*/
	public boolean canProceedFromForward() {
		// Forwarding proceeds only before initialization or when no real forward URL is stored; a
		// bare slash counts as none.
		return !isInitialized() || StringUtil.isNullOrEmpty(getForwardUrl()) || getForwardUrl().equals("/");
	}

	/**
	* After identification is done the Session has to decide whether the user does need to complete a secondary check before they can continue to their actual goal.
	* @return A flag indicating whether secondary checks for the trusted devices are necessary.
	*/	
	public boolean needsTrustedDeviceCheck(RequestContext con, Connection sqlCon) {
		// Not even initialized. The checks first need to continue.
		if(!isInitialized()) {
			return true;
		}else if(!StringUtil.isNullOrEmpty(getForwardUrl()) && !getForwardUrl().equals("/")){
			return false;
		}
		if(hasActiveDeviceMethod()) {
			UserConfigDao confDao = new UserConfigDao(con, null);
			try {
				return confDao.findConfig(getOrgId(), sqlCon).getTrustDvcNeedForLgn();
			} catch (SecSignerException | SQLException e) {
				Logger.error("Failed to load the setting for active trusted devices from the database!");
				Logger.error(e);
				// Assume trusted devices are needed if the setting can't be loaded.
				return true;
			}
		}else {
			return true;
		}
	}
	
	public String getForwardUrl() {
		return forwardUrl;
	}

	public boolean getShowClearerErrors() {
		return showClearerErrors;
	}

	public boolean getAllowOnboardWithAuth() {
		return allowOnboardWithAuth;
	}
	
	public boolean isOnboardingConfirmPending() {
		return pendingOnboarding && this.onboardingLoginMethod != null && sessionState == SessionState.ONBOARDING;
	}
	
	public boolean isTrustDeviceRequired() {
		return trustDeviceRequired;
	}
	
	public boolean hasMultipleAllowedMethods() {
		return allowedLoginMethods.size() > 1;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}
	
	public String getPasswordHash() {
		return null;
	}
	
	public String getRecoveryCode() {
		return null;	
	}

	public byte[] getCertificateBytes() {
		return null;
	}

	public static boolean isSsoEnabled() {
		return true;
	}

	public String getTrustedDeviceId() {
		return trustedDeviceId;
	}

	public void setTrustedDeviceId(String trustedDeviceId) {
		this.trustedDeviceId = trustedDeviceId;
	}

	public boolean isExtendedSession() {
		return extendedSession;
	}

	public void enableExtendedSession() {
		// 30 min
		timeoutSeconds = 1800L;
		this.extendedSession = true;
	}

}
