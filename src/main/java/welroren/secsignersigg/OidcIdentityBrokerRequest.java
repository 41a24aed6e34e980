/*
 * Handles the browser requests of an OpenID Connect identity-broker flow, and runs each one inside
 * a single database transaction on the secpkidb connection. dispatch calls runInTransaction. That
 * method opens the connection, turns off auto-commit, runs processOidcRequest and commits. On any
 * exception it hands the connection to handleError and sends a 500 response. processOidcRequest
 * branches on the request path: authorization redirect, provider callback (token exchange, then
 * finding, creating or onboarding a SecSignID), onboarding done, enrollment, authorize done, and
 * logout. ExternalUserLinkRequest sessions carry the external user name and identity provider from
 * one of these calls to the next.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcAutoGroup;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;

/**
 * Request handler whose whole work runs through dispatch. It keeps no fields of its own and reads
 * request, path, org and session state through the SecSignWebRequest base class.
 */
public class OidcIdentityBrokerRequest extends SecSignWebRequest {

	protected OidcIdentityBrokerRequest(WebConnection webConnection, HttpRequest request, RequestTarget target,
			Long orgId, ServerSession serverSession) {
		super(webConnection, request, target, orgId, serverSession);
	}

	/**
	 * Every path branch goes through runInTransaction, so all of them share one connection and one
	 * commit-or-rollback decision.
	 */
	@Override
	protected void dispatch() {
		runInTransaction();
	}
	
	/**
	 * Opens the connection, runs the request and commits only when processOidcRequest returns
	 * normally. Branches that send an error page and then return also end in a commit. Only a
	 * thrown exception takes the rollback path. con starts as null so the catch and finally blocks
	 * still work when openConnection itself fails.
	 */
	private final void runInTransaction() {
		final RequestContext ctx = RequestContext.getInstance();
		Connection con = null;
		try {
			con = ctx.getDatabase("secpkidb").openConnection();
			// Auto-commit is off so that profile creation, status, roles and login history written
			// below become visible together. Without it, a later exception could leave a
			// half-created user behind.
			con.setAutoCommit(false);
			
			processOidcRequest(con);

			con.commit();
		} catch (Exception e) {
			// Every exception type lands here, including runtime ones such as a failed cast or a
			// null dereference in processOidcRequest.
			Logger.logException(e);
			Logger.logError(
					"Rollback SecPKI's data base during an OpenID Connect Identity Broker request due to: " + e.getMessage());
			// handleError may itself throw SQLException. That error is caught and logged so the
			// error response below is still sent.
			try {
				ctx.getDbOperations().handleError(con, e);
			} catch (SQLException dbv) {
				Logger.logException(dbv);
				Logger.logError(
						"Rollback SecPKI's data base during an OpenID Connect Identity Broker request failed due to: " + dbv.getMessage());
			}
			
			Logger.logError("Open ID Connect Identity Broker request failed: " + e.getMessage());
			// This uses message 70000005 in the default language, not the request language. con is
			// passed even when it may be null because opening failed.
			sendErrorResponse(500, CertificateMessages.getMessage(70000005), e, con);
		} finally {
			// Runs on success and failure alike. con can still be null here when the connection
			// could not be opened.
			ctx.getDatabase("secpkidb").closeConnection(con);
		}
	}

	/**
	 * Processes an OpenID Connect call for the OpenID Connect Identity Broker and SecSign ID servers
	 * @param con
	 * @throws SecSignerException
	 * @throws CodedException
	 * @throws GroupNotFoundException
	 * @throws ParseException
	 * @throws IOException
	 */
	protected void processOidcRequest(Connection con) throws SecSignerException, CodedException, CodedException2, GroupNotFoundException, ParseException, IOException{
		// Every path branch below reads the licence, settings, TLS cache and managers from this
		// per-request context.
		final RequestContext ctx = RequestContext.getInstance();
		// Without the OIDC IdP licence flag, this method returns before it sends anything. The
		// surrounding transaction then commits with nothing written.
		if (!ctx.getLicence().isOidcIdpEnabled()) {
			Logger.logError("Using an OIDC IdP is not enabled in the license file.");
			return;
		}
		final Long orgId = getOrgId();
		final HttpRequest request = getRequest();
		
		/*
		 * Target path: User requested page
		 */
		final String targetPathParameter = request.getStringParameter("secsign-target-path");

		// Base Url for the target after successful login
		final String baseUrl = OrgConfigDao.getBaseUrl(orgId);
		// The org base URL is the default redirect target for the login, onboarding-done and
		// authorize-done branches.
		UrlBuilder targetPage = UrlBuilder.of(baseUrl);

		// target page given as paramater?
		boolean targetPathSet = false;
		if (targetPathParameter != null) {
			// A parameter of exactly one space or "/" counts as no target path. For example, "/"
			// leaves targetPathSet false, so targetPageUrl stays the bare base URL and the login
			// branches may replace it with a configured URL-after-login.
			if (!targetPathParameter.equals(" ") && !targetPathParameter.equals("/")) {
				targetPathSet = true;
			}
		}
		Logger.logTrace("Process Open ID Identity Broker Login Call for target url '"+targetPathParameter+"'");
		
		// Use it as default target page
		if (targetPathSet) {
			// The requested page is appended as a path to the base URL, and only when a real
			// target path was given.
			targetPage.appendPath(targetPathParameter);
		}
		// Computed once here. Only the login branch changes it later, and only when no target path
		// was given.
		String targetPageUrl = targetPage.build();

		/*
		 * Collect the required information from the request and the data base
		 */
		// if this is an OIDC-IdentityBroker-Authorization-Call
		if (this.path.isOpenIdBrokerAuthorization()) {
			Logger.logTrace("Process Open ID Identity Broker Authorization Call");
			String longId = this.path.getPath();
			// The provider name is whatever follows the fixed prefix. For example, a path
			// "OpenIDIdentityBrokerAuthorization/corp" gives "corp".
			String identityProviderName = longId.substring("OpenIDIdentityBrokerAuthorization/".length());
			// Each OidcLogin is bound to one provider name and org. The authorization, login and
			// logout branches each build a fresh one.
			OidcLogin authorizeRequest = new OidcLogin(getIdentityProvider(), identityProviderName, orgId);
			
			// A null result means the provider or its authorization URL could not be resolved for
			// this name and org. That case gets error 70000004 instead of a redirect.
			String authenticationUrl = authorizeRequest.buildAuthorizationUrl(con);

			if (null == authenticationUrl) {
				Logger.logError("Can't resolve OIDC authorization URL for identityProviderName=\""
						+ identityProviderName + "\"");
				sendErrorResponse(500, 
						CertificateMessages.getMessageForLanguage(getLanguage(),
								70000004),
						null, con);
			} else {
				// 303 See Other makes the browser fetch the provider URL with a GET.
				try {
					// redirect to the link created for an authorization request
					redirect(authenticationUrl, HttpURLConnection.HTTP_SEE_OTHER, null);
				} catch (IOException ie) {
					Logger.logException(ie);
					// An IO failure is turned into a CodedException so runInTransaction rolls back
					// and answers with its generic 500.
					throw new CodedException(
							"OpenID Connect Identity Broker Authorization encountered an unexcepted error.",
							6);
				}
			}
		}

		// if this is an OIDC-IdentityBroker-Url-Call
		else if (this.path.isOpenIdBrokerLogin()) {
			String longId = this.path.getPath();
			// Same prefix-stripping rule as the authorization branch. The callback path must end
			// with the same provider name that was used to start the login.
			String identityProviderName = longId.substring("OpenIDIdentityBrokerLogin/".length());

			Logger.logTrace(
					"Process Open ID Identity Broker Login Call with the Identity Provider '" + identityProviderName + "'");

			// Per OpenID Connect, the provider sends an "error" parameter instead of "code" when
			// authorization failed. The flow stops before any token request is made.
			if (request.getStringParameter("error") != null) {
				Logger.logTrace("Open ID Identity Broker Login Call encountered an error: '"
						+ request.getStringParameter("error") + "'. Abort Login call");
				sendErrorResponse(500, CertificateMessages.formatMessageForLanguage(getLanguage(),
						70000003, identityProviderName), null, con);
				return;
			}

			OidcLogin tokenRequest = new OidcLogin(getIdentityProvider(), identityProviderName, orgId);
			// Without an authorization code there is nothing to exchange, so the request ends with
			// error 70000005.
			if (request.getStringParameter("code") == null) {
				sendErrorResponse(500, CertificateMessages.getMessageForLanguage(getLanguage(),
						70000005), null, con);
				return;
			}
			// Exchanges the code for tokens. The returned config carries the access token and is
			// passed to every GraphApiClient below. After this call, tokenRequest is asked for the
			// identity provider and for the user claims.
			HttpClientConfig config = tokenRequest.requestAccessToken(request.getStringParameter("code"), con);

			OidcIdentityProv identityProvider = tokenRequest.getIdentityProvider();
			// The provider record is needed by every step below: group rules, onboarding mode,
			// Graph API credentials, org id and URL-after-login.
			if (identityProvider == null) {
				throw new CodedException(
						"Identity Provider has not been sent a token Request yet or failed to do so.",
						6);
			}

			// Only a still-valid access token continues. An expired one gets error 70000001 at the
			// end of this branch.
			boolean accessTokenExpired = OidcLogin.isTokenExpired(config.getAccessToken());
			// Passed to every GraphApiClient built in this request.
			boolean accessTokenJdkUrl = ctx.getSettings().isUseJdkUrlConnection();
			if (!accessTokenExpired) {
				/*
				 * Check if user need to be in a specific group
				 */
				String username = tokenRequest.getUserAttribute("username");
				// The group gate applies only when the provider record names an external user
				// group. Otherwise every authenticated user passes.
				if (tokenRequest.getIdentityProvider().getExtUserGroup() != null){
					String targetGroupName = tokenRequest.getIdentityProvider().getExtUserGroup();
					if(StringUtil.isNotEmpty(username)) {
						Logger.logInfo("Found username '"+username+"' in identitxy broker claims.");
					}else {
						Logger.logWarning("Did not find field 'username' in identity broker claims: "+tokenRequest.getUserAttributes());
					}
						
					boolean userIsInGroup = false;
						
					// For a Microsoft login, membership is checked through the Graph API only when
					// onboarding is enabled on the provider. With onboarding off, the user is
					// accepted without a check.
					if (tokenRequest.isMicrosoftLogin()) {
						if (tokenRequest.getIdentityProvider().getOnBoarding()) {
							GraphApiClient graphApi = new GraphApiClient(identityProvider.getTokenUrl(),
									ctx.getTlsSessionCache(), identityProvider.getClientId(), identityProvider.getClientSecret(), config,
									accessTokenJdkUrl);
							try {
								// Resolves the group name to an id first, because the membership
								// query is made by group id.
								String groupId = graphApi.getGroupIdByName(targetGroupName);
								userIsInGroup = graphApi.isUserMemberOfGroup(username, groupId);
							} catch (Exception e) {
								String message = "Could not check if the user '" + username
										+ "' is member of the group '" + targetGroupName + " in Azure: "
										+ e.getMessage();
								Logger.logError(message);
								throw new GroupNotFoundException(message, 1);
							}
						}else {
							userIsInGroup = true;
						}

					}else {
						// For other providers, the "groups" claim and the configured name are both
						// comma-separated lists, compared exactly and case-sensitively. For
						// example, config "admins,ops" with claim "users,ops" matches on "ops". No
						// trimming is done, so a claim of "users, ops" yields " ops" and does not
						// match. A missing groups claim leaves the user outside.
						String groups = tokenRequest.getUserAttribute("groups");
						String [] targetGroups = targetGroupName.split(",");
						if(groups != null){
							for (String targetGroup : targetGroups) {
								String[] groupArray = groups.split(",");
								for( String group : groupArray){
									if(group.equals(targetGroup)) {
										userIsInGroup = true;
										// The break leaves only the inner loop. Later target
										// groups are still compared, but the flag can only stay
										// true.
										break;
									}
								}
							}
							
						}
						
					}
						// A user outside the required group gets error 70000000 and no session.
						// The return happens before any SecSignID lookup or write.
						if(userIsInGroup) {
							Logger.logVerbose("The user '" + username + "' is member of the group '" + targetGroupName
									+ " in Azure required for login.");
						}else {
							Logger.logError("The user '" + username + "' is NOT member of the group '"
									+ targetGroupName
									+ " in Azure required for login.");
							sendErrorResponse(500, CertificateMessages.getMessageForLanguage(getLanguage(),
									70000000), null, con);
							return;
						}
				}
				
				/*
				 * Create or find a SecSign ID user for an authenticated OIDC user
				 */
				// external Guid?
				SecSignIdBL bl = new SecSignIdBL(ctx, getIdentityProvider());
				SecSignID[] findIds = null;
				SecSignID secSignId = null;

				// Prepare valid data for data base operations: Create SecSign ID or look it up
				if(StringUtil.isNotEmpty(username)) {
					// Looks up a SecSignID by the external user data, using type code 11. With an
					// empty username the lookup is skipped and findIds stays null.
					findIds = bl.getSecSignIdsForExtPersonData(username, 11, getOrgIdOrDefault(), con);
				}
				if (findIds != null) {
					// A non-null result is taken to hold at least one entry, and only the first
					// one is used.
					secSignId = findIds[0];
				}

				// Did we find SecSign ID for this external user?
				if (secSignId == null) {
					// As a fallback, the external username is tried as a SecSignID name in the
					// request org. This lets an existing account with the same name be used
					// without a stored external link.
					Logger.logTrace("No SecSign ID with external GUID '" + username
							+ "' found. Will look for a SecSign ID with this name.");

					// Try to find a SecSign ID with this name
					SecSignIdBL lookup_bl = new SecSignIdBL(ctx, null);
					try {
						// Any lookup failure aborts the login and rolls back instead of starting
						// onboarding for a user that may already exist.
						secSignId = lookup_bl.getSecSignIdForUsername(username, orgId, false, con);
					} catch (Exception e) {
						String errorMessage = "Could not create a identity broker session during an identity broker interactive onboarding attempt. Could not check in the database whether a SecSign ID '"+username+"' exists: "+e.getMessage();
						Logger.logException(e);
						Logger.logError(errorMessage);
						throw new CodedException(errorMessage, 6);
					}
				}
				
				ExternalUserLinkRequest extSession = null;
				// No SecSignID was found by either lookup, so the user is onboarded. The
				// provider's getUseGraphApi chooses the mode: exactly true means automatic
				// creation, and null or false means the interactive page.
				if (secSignId == null) {
					/*
					 * User login is unbound, start onboarding workflow
					 */
					Logger.logTrace("no SecSign ID for Identity Broker Login found. Process Onboarding.");
					if (!SoapUtils.isExactlyTrue(tokenRequest.getIdentityProvider().getUseGraphApi())) {
						/*
						 * Interactive onboarding workflow ...
						 */
						Logger.logTrace("Process an interactive Identity Broker OnBoarding call");
					
						// Send unbound user to create a new or link an existing SecSign-ID-account 
						// Create a on-boarding session
						try {
							// The onboarding session stores the external name and the provider.
							// The later onboarding-done, enrollment and logout calls read both
							// back by casting the session to ExternalUserLinkRequest.
							extSession = (ExternalUserLinkRequest) startSession(null, username, 7, true);
							extSession.setExternUserName(username);
							extSession.setIdentityProvider(tokenRequest.getIdentityProvider());
							// the session keeps the Graph API client of a user who signed in through Azure AD
							if (tokenRequest.isMicrosoftLogin()) {
								extSession.setSession(new GraphApiClient(identityProvider.getTokenUrl(), ctx.getTlsSessionCache(),
										identityProvider.getClientId(), identityProvider.getClientSecret(), config, accessTokenJdkUrl));
							}
							// Gives the onboarding session a random eight-character SecSignID, for
							// example "k3pz7a1n".
							extSession.setSecSignId(generateRandomId());
							// Making this the request's session lets IdentityBrokerOnboardingPage
							// render against it.
							setSession(extSession);
							sendPage(new IdentityBrokerOnboardingPage(this, con));
						} catch (SecResultException e) {
							String errorMessage = "Could not create a identity broker session during an identity broker interactive onboarding attempt. conflicted identity broker: '"+tokenRequest.getIdentityProvider().getDisplayName()+"' with the configured client_id "+tokenRequest.getIdentityProvider().getClientId()+"'. Errormessage: "+e.getMessage();
							Logger.logError(errorMessage);
							throw new CodedException(errorMessage, 6);
						}
					}else {
						/*
						 * Automatic onboarding workflow ...
						 */
						Logger.logTrace("Process an automatic Identity Broker OnBoarding call");
						// Only a null username is rejected here. An empty string goes on to
						// createSecSignId.
						String loginName = username;
						if (null == loginName) {
							throw new CodedException("The automatic identity broker onboarding cannot proceed since the username claim is null.", 6);
						}

						String givenName;
						String familyName;
						String department;
						String userPrincipalName;
						String adObjectGUID;
						String adObjectSid;
							
						// With onboarding enabled, the profile comes from the Graph API user
						// record, including principal name, GUID and SID. Otherwise it comes from
						// ID-token claims, with those three directory fields left null.
						if (tokenRequest.getIdentityProvider().getOnBoarding()) {
							// get user data via graph api
							GraphApiClient graphApi = new GraphApiClient(identityProvider.getTokenUrl(),
									ctx.getTlsSessionCache(), identityProvider.getClientId(), identityProvider.getClientSecret(), config,
									accessTokenJdkUrl);
							IdProfile user = graphApi.getUserProfile(loginName);
							givenName = user.getFirstName();
							familyName = user.getLastName();
							department = user.getDepartment();
							String emailAddress = user.getEmailAddress();
							if (emailAddress == null || emailAddress.isEmpty()) {
								emailAddress = loginName;
							}
							userPrincipalName = user.getUserPrincipalName();
							adObjectGUID = user.getAdObjectGUID();
							adObjectSid = user.getAdObjectSid();

						} else {
							/*
							 * get user data from ID token
							 */
							givenName = tokenRequest.getUserAttribute("given_name");
							familyName = tokenRequest.getUserAttribute("family_name");
							department = tokenRequest.getUserAttribute("department");
							tokenRequest.getUserAttribute("email");
							userPrincipalName = null;
							adObjectGUID = null;
							adObjectSid = null;
						}

						// Get secsign default org id, in order to find corresponding org.
						Long secsignDefaultOrgId = identityProvider.getOrgId();

						// Create the IdProfile for the newly created SecSign ID; the login name is used as e-mail address
						IdProfile profile = new IdProfile();
						profile.setFirstName(givenName);
						profile.setLastName(familyName);
						profile.setEmailAddress(loginName);
						profile.setDepartment(department);
						profile.setUserPrincipalName(userPrincipalName);
						profile.setAdObjectGUID(adObjectGUID);
						profile.setAdObjectSid(adObjectSid);

						// Create a new session for a server login
						final SecSignIdManager secSignIdManager = ctx.getSecSignIdManager();
						try {
							// Creates the SecSignID and then re-reads it by name and org. The
							// re-read supplies the database ids (getUserIdId, getId) that the
							// status, role, history and session steps below need.
							secSignIdManager.createSecSignId(loginName, secsignDefaultOrgId, profile, true, null, false, loginName, true, null, new OriginTag(SessionOrigin.OIDC, identityProvider.getName()+" ("+identityProvider.getAuthorizationUrl()+")"), con);
							// create SecSignID instance needed for subsequent actions
							secSignId = bl.getSecSignIdForUsername(loginName, secsignDefaultOrgId, true, con);
				
							final UserStatusDao userStatusDao = new UserStatusDao(ctx, getIdentityProvider());
							try {
								// Let's see, if we need to activate the user or not
								UserStatus userStatus = userStatusDao.getLastUserStatus(con, secSignId.getUserIdId());
								userStatusDao.applyUserStatus(con, userStatus, 1L, "SecSign ID Create/SAML Login", secSignId.getUserIdId(), null);
							} catch (SQLException | SecSignerException | BoException e) {
								Logger.logException(e);
								Logger.logError("Can't set user to active for first OIDC login of '"
										+ secSignId + "'.");
							}
							
							final OidcAutoGroupDao autoGroupDao = new OidcAutoGroupDao(ctx, getIdentityProvider());
							try {
								// Maps every auto-group configured for this provider to a
								// user-group name and assigns those names as roles. Any failure in
								// this block is logged and swallowed, so the new ID is still
								// committed, just without roles.
								List<OidcAutoGroup> autoGroupList = autoGroupDao.findAutoGroups(identityProvider.getId(), getOrgIdOrDefault(), con);
								// The array has one slot per auto-group and count marks the next
								// free slot. Any failure, including an "Anonymous" group (matched
								// case-insensitively), leaves the block before roles are set, so
								// no null slot reaches updateUserRoles.
								String [] groupNameArray = new String [autoGroupList.size()];
								int count = 0;
								for(OidcAutoGroup autoGroup : autoGroupList) {
									// Get generic user role for usergroupName
									GenericUserGroupRepository userGroupRepository = 
											new GenericUserGroupRepository(ctx, getIdentityProvider());
									
									try {
										GenericUserGroup userGroup = userGroupRepository.getById(autoGroup.getGenericUserGroupId(), con);
										if(userGroup.getName().equalsIgnoreCase("Anonymous")){
											throw new SecResultException("Cannot update users of usergroup 'Anonymous' since this group represents users that are anonymous.", 403);
										}
										else {
											groupNameArray[count] = userGroup.getName();
											count++;
										}
									} catch(Exception e){
										// This catch also wraps the SecResultException thrown for
										// "Anonymous". That error therefore ends up with status
										// 500 and a prefixed message, not with 403.
										throw new SecResultException("User groups of secsign id cannot be updated: "+e.getMessage(), 500);
									}
								}
								
								SecSignIdBL secsignIdBL = new SecSignIdBL(ctx, this.getIdentityProvider());
								UserRoleDao ROLE_DAO = new UserRoleDao(ctx, this.getIdentityProvider());

								try {
									// The user-id id is resolved again by name under
									// getOrgIdOrDefault rather than taken from the re-read
									// SecSignID.
									long userId = secsignIdBL.getUserIdIdForSecSignId(secSignId.getUserName(), this.getOrgIdOrDefault(), con);
									List<Long> userIdList = new ArrayList<Long>();
									userIdList.add(userId);

									UpdateUserRoleRequest roleRequest = new UpdateUserRoleRequest();
									roleRequest.setUserId(userId);
									// The role request carries exactly the auto-group names
									// collected above.
									roleRequest.setRoles(groupNameArray);
									try {
										ROLE_DAO.updateUserRoles(con, roleRequest);
									} catch(Exception e){
										throw new SecResultException("User groups of secsign id cannot be updated: "+e.getMessage(), 500);
									}
								} catch(Exception e){
									throw new SecResultException("User groups of secsign id cannot be updated: "+e.getMessage(), 500);
								}
							} catch(Exception e){
								Logger.logError("Error updating auto groups for external LDAP Directory "
										+ identityProvider.getId());
								Logger.logException(e);
							}
							
						} catch (AuthSessionException | SQLException e) {
							Logger.logException(e);
							throw new CodedException("Could not find the authenticated SecSign ID in the database for IdP initiated OIDC Identity Broker: "+e.getMessage(),
									6);
						}

						/*
						 * Link user automatically to the corresponding SecSign ID
						 */
						try {
							// Starts the session under the new login name, this time with false as
							// the last argument, unlike the interactive onboarding session.
							extSession = (ExternalUserLinkRequest) startSession(null, loginName, 7, false);
							extSession.setIdentityProvider(tokenRequest.getIdentityProvider());
							// the session keeps the Graph API client of a user who signed in through Azure AD
							if (tokenRequest.isMicrosoftLogin()) {
								extSession.setSession(new GraphApiClient(identityProvider.getTokenUrl(), ctx.getTlsSessionCache(),
										identityProvider.getClientId(), identityProvider.getClientSecret(), config, accessTokenJdkUrl));
							}
							extSession.setExternUserName(username);
							
							// Invoke linking process
							Date lastLoginTime = extSession.login(con);
							
							// record OIDC-login
							final SecSignIdUseBL secSignIdUseBL = new SecSignIdUseBL(ctx, getIdentityProvider());
							secSignIdUseBL.setTimestamp(lastLoginTime);
							try {
								// Writes one login-history row: use type 28L, service type "OIDC",
								// the provider name as plugin, and the browser address and user
								// agent. A failure is only logged and does not block the login.
								SecSignIDUse use = new SecSignIDUse();
								use.setSecSignIdId(secSignId.getId());
								use.setSecSignIDUseTypeId(Long.valueOf(28L));
								use.setServiceIpAddr("");
								use.setServiceStatedAddr(tokenRequest.getIdentityProvider().getAuthorizationUrl());
								use.setServiceType("OIDC");
								use.setPluginName(tokenRequest.getIdentityProvider().getName());
								use.setBrowserIpAddr(getClientAddress().getHostAddress());
								use.setBrowserUserAgent(getRequest().getUserAgent());
								secSignIdUseBL.insert(use, con);
							} catch (BoException | SecSignerException | SQLException e) {
								Logger.logException(e);
								Logger.logError("Can't set login history for OIDC login of '"
										+ secSignId + "'.");
							}
		
							List<Cookie> cookies = new LinkedList<>();
							cookies.add(extSession.createCookie());
							// Without a requested target path, the provider's URL-after-login
							// replaces the base URL first. A single UrlAfterLogin user-group
							// attribute then overrides it as baseUrl + value. For example, base
							// "B" with value "/portal" gives "B/portal", since no separator is
							// inserted. Zero or several attributes leave the provider value in
							// place.
							if(!targetPathSet) {
								OidcIdentityProv oidcIdentityProv = extSession.getIdentityProvider();
								if(oidcIdentityProv != null && StringUtil.isNotEmpty(oidcIdentityProv.getUrlAfterLogin())){
									targetPageUrl = oidcIdentityProv.getUrlAfterLogin();
								}
								UserGroupAttributeDao dao = new UserGroupAttributeDao(ctx, getIdentityProvider());
								try {
									List<UserGroupAttribute> attributes = dao.findAttributesByUserId(secSignId.getUserIdId(), "UrlAfterLogin", con);

									if (attributes.size() == 1) {
										UserGroupAttribute userGroupAttribute = attributes.get(0);
										String urlAfterLogin = userGroupAttribute.getAttributeValue();
										if(!StringUtil.isNullOrEmpty(urlAfterLogin)) {
											targetPageUrl = baseUrl + urlAfterLogin;
										}
									}
								} catch (SQLException e){
									String errorMessage = "Could not fetch usergroup url during an identity broker login attempt. conflicted identity broker: '"+tokenRequest.getIdentityProvider().getDisplayName()+"' with the configured client_id "+tokenRequest.getIdentityProvider().getClientId()+"'. Errormessage: "+e.getMessage();
									Logger.logError(errorMessage);
									throw new CodedException(errorMessage, 6);
								}
							}
							
							// Sends the browser to the chosen page with the new session cookie,
							// using a 303 so the follow-up request is a GET.
							redirect(targetPageUrl, HttpURLConnection.HTTP_SEE_OTHER, cookies);
						} catch (SecResultException | IOException e) {
							String errorMessage = "Could not create a identity broker session to log in a user during an identity broker login attempt. conflicted identity broker: '"+tokenRequest.getIdentityProvider().getDisplayName()+"' with the configured client_id "+tokenRequest.getIdentityProvider().getClientId()+"'. Errormessage: "+e.getMessage();
							Logger.logError(errorMessage);
							throw new CodedException(errorMessage, 6);
						}
					}
				} else {
					/*
					 * User already has a SecSign ID
					 */

					/* Check if user is activated/deactivated */
					try {
						// An existing user may log in only if the latest status type is 1. Any
						// other type gets the translated message 30000301 and no session.
						UserStatus lastUserStatus = new UserStatusDao(ctx, getIdentityProvider()).getLastUserStatus(con, secSignId.getUserIdId());
						if (lastUserStatus.getUserStatusTypeId().longValue() != 1L) {
							final String userIsDeactivatedMessage = ctx.getOrgTheme(orgId).translate("30000301", getLanguage());
							Logger.logWarning("Can't login user by OIDC, as the internal user '" + secSignId
									+ "' is deactivated (userStatusType=" + lastUserStatus.getUserStatusTypeId() + ").");
							sendErrorResponse(500, userIsDeactivatedMessage, null, con);
							return;
						}
					} catch (SQLException | SecSignerException e) {
						Logger.logException(e);
						String errorMessage = "Can't check state for OIDC Login of internal user '" + secSignId.getName() + "'.";
						Logger.logError(errorMessage);
						throw new CodedException(errorMessage, 6);
					}

					Logger.logTrace("User '" + secSignId.getUserName() + "' found for Azure user '"
							+ tokenRequest.getUserAttribute("username") + "'. Create normal server session.");

					// Update the IdProfile with claims delivered by the identity provider
					if (null != secSignId.getUserIdId()) {
						IdProfile externalIdProfile = null;
						
						if (tokenRequest.getIdentityProvider().getOnBoarding()) {
							// Get the required IdProfile fields via graph api
							GraphApiClient graphApi = new GraphApiClient(identityProvider.getTokenUrl(),
									ctx.getTlsSessionCache(), identityProvider.getClientId(), identityProvider.getClientSecret(), config,
									accessTokenJdkUrl);
							// Fetches the Graph profile by the username claim, not by the
							// SecSignID's own name.
							externalIdProfile = graphApi.getUserProfile(tokenRequest.getUserAttribute("username"));

							List<String> nullAttributes = new ArrayList<>();

							// If information received from the OIDC provider is null, then this attribute remain untouched
							if(StringUtil.isNullOrEmpty(externalIdProfile.getEmailAddress())){
								nullAttributes.add("emailAddress");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getLastName())){
								nullAttributes.add("lastName");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getFirstName())){
								nullAttributes.add("firstName");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getCompanyName())){
								nullAttributes.add("companyName");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getDepartment())){
								nullAttributes.add("department");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getLanguage())){
								nullAttributes.add("language");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getMobilPhoneNr())){
								nullAttributes.add("mobilPhoneNr");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getCity())){
								nullAttributes.add("city");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getCountry())){
								nullAttributes.add("country");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getZipCode())){
								nullAttributes.add("zipCode");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getState())){
								nullAttributes.add("state");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getAddress1())){
								nullAttributes.add("address1");
							}

							// Passes the collected field names to the update as its null-attribute
							// list.
							externalIdProfile.setUpdateNullAttributes(nullAttributes.toArray(new String[0]));

							// The email and mobile verified flags are true exactly when the
							// provider delivered a non-empty value, and false otherwise.
							if(StringUtil.isNotEmpty(externalIdProfile.getEmailAddress())) {
								externalIdProfile.setEmailAddressVerifd(true);
							}
							else {
								externalIdProfile.setEmailAddressVerifd(false);
							}
							if(StringUtil.isNotEmpty(externalIdProfile.getMobilPhoneNr())) {
								externalIdProfile.setMobilPhoneNrVerifd(true);
							}
							else {
								externalIdProfile.setMobilPhoneNrVerifd(false);
							}							
						} else {
							// With onboarding off, only first name, last name, department, email
							// and UPN come from claims. Whichever of them is empty, plus any other
							// profile field that is still empty, goes into the null-attribute
							// list.
							externalIdProfile = new IdProfile();

							// Get the required IdProfile fields via the configuration of the claim
							String firstName = tokenRequest.getUserAttribute("given_name");
							String lastName = tokenRequest.getUserAttribute("family_name");
							String department = tokenRequest.getUserAttribute("department");
							String emailAddress = tokenRequest.getUserAttribute("email");
							String upn = tokenRequest.getUserAttribute("upn");

							externalIdProfile.setFirstName(firstName);
							externalIdProfile.setLastName(lastName);
							externalIdProfile.setDepartment(department);
							externalIdProfile.setEmailAddress(emailAddress);
							externalIdProfile.setUserPrincipalName(upn);

							
							List<String> nullAttributes = new ArrayList<>();

							// If information received from the OIDC provider is null, then this attribute remain untouched
							if(StringUtil.isNullOrEmpty(externalIdProfile.getEmailAddress())){
								nullAttributes.add("emailAddress");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getUserPrincipalName())){
								nullAttributes.add("userPrincipalName");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getLastName())){
								nullAttributes.add("lastName");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getFirstName())){
								nullAttributes.add("firstName");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getCompanyName())){
								nullAttributes.add("companyName");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getDepartment())){
								nullAttributes.add("department");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getLanguage())){
								nullAttributes.add("language");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getMobilPhoneNr())){
								nullAttributes.add("mobilPhoneNr");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getCity())){
								nullAttributes.add("city");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getCountry())){
								nullAttributes.add("country");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getZipCode())){
								nullAttributes.add("zipCode");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getState())){
								nullAttributes.add("state");
							}
							if(StringUtil.isNullOrEmpty(externalIdProfile.getAddress1())){
								nullAttributes.add("address1");
							}

							externalIdProfile.setUpdateNullAttributes(nullAttributes.toArray(new String[0]));
						}

						final IdProfileDao idProfileDao = new IdProfileDao(ctx, getIdentityProvider());
						// A key profile with only the user-id id selects the row to update.
						IdProfile key = new IdProfile();
						key.setUserIdId(secSignId.getUserIdId());
						
						final long rowNum;
						try {
							rowNum = idProfileDao.update(externalIdProfile, key, con);
						} catch (Exception e) {
							throw new CodedException("Could not update the IdProfile of ''"+secSignId.getUserName()+"' with the claims delivered by the identity provider: "+e.getMessage()
									, 6);
						}

						// Exactly one row must change. Zero or several rows abort the login and
						// roll back the whole transaction.
						if (rowNum != 1L) {
							throw new CodedException(
									"The update of the IdProfile of ''"+secSignId.getUserName()+"' with the claims delivered by the identity provider updated "+rowNum+" rows instead of 1.",
									6);
						}

						Logger.logTrace("Updated the profile of ''" + secSignId.getUserName()
								+ "' with the claims delivered by the identity provider:  first name = '"
								+ externalIdProfile.getFirstName() + "', last name = '" + externalIdProfile.getLastName() + "', department = '"
								+ externalIdProfile.getDepartment() + "'.");
					}

					// Same redirect-target rule as in automatic onboarding. An explicit target
					// path always wins over the configured URLs.
					if(!targetPathSet) {
						OidcIdentityProv oidcIdentityProv = tokenRequest.getIdentityProvider();
						if(oidcIdentityProv != null && StringUtil.isNotEmpty(oidcIdentityProv.getUrlAfterLogin())){
							targetPageUrl = oidcIdentityProv.getUrlAfterLogin();
						}
						UserGroupAttributeDao dao = new UserGroupAttributeDao(ctx, getIdentityProvider());
						try {
							List<UserGroupAttribute> attributes = dao.findAttributesByUserId(secSignId.getUserIdId(), "UrlAfterLogin", con);

							if (attributes.size() == 1) {
								UserGroupAttribute userGroupAttribute = attributes.get(0);
								String urlAfterLogin = userGroupAttribute.getAttributeValue();
								if(!StringUtil.isNullOrEmpty(urlAfterLogin)) {
									targetPageUrl = baseUrl + urlAfterLogin;
								}
							}
						} catch (SQLException e){
							String errorMessage = "Could not fetch usergroup url during an identity broker login attempt. conflicted identity broker: '"+tokenRequest.getIdentityProvider().getDisplayName()+"' with the configured client_id "+tokenRequest.getIdentityProvider().getClientId()+"'. Errormessage: "+e.getMessage();
							Logger.logError(errorMessage);
							throw new CodedException(errorMessage, 6);
						}
					}
					
					/*
					 * Link user automatically to the corresponding SecSign ID
					 */
					try {
						// The session is started under the internal SecSignID name, not the
						// external username. This branch does not store the external name on it.
						extSession = (ExternalUserLinkRequest) startSession(null, secSignId.getUserName(), 7, false);
						extSession.setIdentityProvider(tokenRequest.getIdentityProvider());
						// the session keeps the Graph API client of a user who signed in through Azure AD
						if (tokenRequest.isMicrosoftLogin()) {
							extSession.setSession(new GraphApiClient(identityProvider.getTokenUrl(), ctx.getTlsSessionCache(),
									identityProvider.getClientId(), identityProvider.getClientSecret(), config, accessTokenJdkUrl));
						}
						// Invoke linking process
						Date lastLoginTime = extSession.login(con);
						
						// record OIDC-login
						final SecSignIdUseBL secSignIdUseBL = new SecSignIdUseBL(ctx, getIdentityProvider());
						secSignIdUseBL.setTimestamp(lastLoginTime);
						try {
							SecSignIDUse use = new SecSignIDUse();
							use.setSecSignIdId(secSignId.getId());
							use.setSecSignIDUseTypeId(Long.valueOf(28L));
							use.setServiceIpAddr("");
							use.setServiceStatedAddr(tokenRequest.getIdentityProvider().getAuthorizationUrl());
							use.setServiceType("OIDC");
							use.setPluginName(tokenRequest.getIdentityProvider().getName());
							use.setBrowserIpAddr(getClientAddress().getHostAddress());
							use.setBrowserUserAgent(getRequest().getUserAgent());
							secSignIdUseBL.insert(use, con);
						} catch (BoException | SecSignerException | SQLException e) {
							Logger.logException(e);
							Logger.logError("Can't set login history for OIDC login of '"
									+ secSignId + "'.");
						}
	
						List<Cookie> cookies = new LinkedList<>();
						cookies.add(extSession.createCookie());
						redirect(targetPageUrl, HttpURLConnection.HTTP_SEE_OTHER, cookies);
					} catch (SecResultException | IOException e) {
						String errorMessage = "Could not create a identity broker session to log in a user during an identity broker login attempt. conflicted identity broker: '"+tokenRequest.getIdentityProvider().getDisplayName()+"' with the configured client_id "+tokenRequest.getIdentityProvider().getClientId()+"'. Errormessage: "+e.getMessage();
						Logger.logError(errorMessage);
						throw new CodedException(errorMessage, 6);
					}

				}
				
				// After onboarding or login, a Microsoft login with onboarding enabled gets a
				// fresh Graph API client set on the session.
				if (tokenRequest.isMicrosoftLogin() && tokenRequest.getIdentityProvider().getOnBoarding()) {
					extSession.setSession(new GraphApiClient(identityProvider.getTokenUrl(),
							ctx.getTlsSessionCache(), identityProvider.getClientId(), identityProvider.getClientSecret(), config, accessTokenJdkUrl));
				}
				
			} else {
				// Reached only when the access token has already expired. No lookup or write
				// happens in that case.
				sendErrorResponse(500, CertificateMessages.getMessageForLanguage(getLanguage(),
						70000001), null, con);
			}
		}

		// if this is an OIDC-IdentityBroker-Onboarding-Done call
		else if (this.path.isOpenIdBrokerOnBoarding()) {
			Logger.logTrace("Processing an OpenID-IdentityBroker-Onboarding-Done call.");
			// The onboarding session is found by the id in the "secsign-sessionid" parameter, not
			// by the browser cookie.
			String sessionId1 = getSessionIdFromRequest("secsign-sessionid");
			ServerSession serverSession = findSession(sessionId1, true);

			if (null == serverSession) {
				throw new CodedException(
						"OpenID Connect Identity Broker onboarding done request did not find the session.",
						6);
			}
			
			// Create ordinary server session
			//
			// Use session created during an external session
			ExternalUserLinkRequest extLinkSession = (ExternalUserLinkRequest) serverSession;
			// The cast requires the found session to be an ExternalUserLinkRequest. Any other type
			// throws ClassCastException, which is not caught here and goes to the rollback in
			// runInTransaction.
			String externUserName = extLinkSession.getExternUserName();

			// Create normal server session
			try {
				// Turns the finished onboarding into an ordinary session: a new session for the
				// external name is logged in, the onboarding session is ended, and the browser
				// gets the new cookie.
				ServerSession session = startSession(null, externUserName, 7, false);
			
				session.login(con);
				extLinkSession.end();

				// Re-direct to the requested target path
				redirect(targetPageUrl, HttpURLConnection.HTTP_SEE_OTHER, CollectionUtils
						.listOf(new Cookie[] { session.createCookie() }));
			} catch (SecResultException | IOException | NullPointerException ex) {
				String error = "Open ID Identity Broker OnBoarding Done Call encountered an error: " + ex.getMessage();
				Logger.logError(error);
				throw new CodedException(error, 2);
			}
		}
		// if this is an OIDC-IdentityBroker-Enrollment call
		else if (this.path.isIdentityBrokerEnrollment()) {
			Logger.logTrace("Processing an IdentityBroker-Enrollment call.");

			// Created with no identity provider, in the same way as the fallback name lookup in
			// the login branch.
			SecSignIdBL oldUser_bl = new SecSignIdBL(ctx, null);

			// Set reference for serverSession, to be either used for creating a link to an
			// old user(user has old account) or creating a new user(and linking it to the
			// session)
			ServerSession serverSession = findActiveSession();

			// Abort if there is no serverSession
			if (serverSession == null) {
				throw new CodedException(
						"OpenID Connect Identity Broker onboarding done request did not find the session.",
						6);
			}

			// The external name stored at onboarding is paired with the SecSignID the user typed
			// into the "secsignid" field.
			String userEmail = ((ExternalUserLinkRequest) serverSession).getExternUserName();
			String secSignId = getFirstParamValue(new String[] { "secsignid" });

			SecSignID findoldUser = null;
			try {
				// On a database failure, the onboarding session is ended and its cookie is re-sent
				// before the exception rolls back the transaction. The user then has to start
				// over.
				findoldUser = oldUser_bl.getSecSignIdForUsername(secSignId, getOrgIdOrDefault(), false, con);
			} catch (SQLException | SecSignerException e) {
				Logger.logException(e);
				// Delete the session
				serverSession.end();
				// Delete the cookie from the browser
				addCookie(serverSession.createCookie());

				throw new CodedException("Could not connect to database to find SecSign ID user.",
						6);
			}
			// If the typed ID exists, a linking session is started and handed to
			// createAuthSession. The LoginPage2 page then lets the user authenticate it. A later
			// authorize-done call finishes the login.
			if (null != findoldUser) {
				Logger.logTrace("Creating an authentication session for SecSign ID '" + secSignId
						+ "' in an Identity Broker authorization request call.");
				try {
					ExternalUserLinkRequest linkedSession = (ExternalUserLinkRequest) startSession(null, secSignId, 7, true);
					linkedSession.setExternUserName(userEmail);
					
					// From here on, serverSession refers to the authentication session. The error
					// path below ends this one, not the onboarding session.
					serverSession = createAuthSession(linkedSession, secSignId,
							"SecSign ID Server", baseUrl,
							"SecSign ID IdentityBroker", "SecSign ID Server", true, true, con);
				} catch (SecResultException e) {
					Logger.logException(e);
					Logger.logError("OpenID Connect Identity Broker request failed to create a log-in session for SecSign ID='"
							+ secSignId + "': " + e.getMessage());
					// Delete the session
					serverSession.end();
					// Delete the cookie from the browser
					addCookie(serverSession.createCookie());

					throw new CodedException("Could not link the extern user '"+userEmail+"' to the SecSignId '"+secSignId+"'.",
							6);
				}
				sendPage(new LoginPage2(this, con));
			} else {
				// If the typed ID does not exist, the onboarding page is shown again and message
				// 70000002 with the entered ID is logged after the page is sent.
				Logger.logTrace("SecSign ID '" + secSignId + "' does not exists.");
				
				sendPage(new IdentityBrokerOnboardingPage(this, con));
				logMessage(CertificateMessages.formatMessageForLanguage(getLanguage(),
						70000002, new String[] { secSignId }));
			}
		}

		// if this is an OIDC-IdentityBroker-Authorization-Done call
		else if (this.path.isIdentityBrokerAuthorizeDone()) {
			Logger.logTrace("Processing an IdentityBrokerAuthorize Done call.");
			// Uses the session from the current request. It must be an ExternalUserLinkRequest, or
			// the cast fails and goes to the rollback in runInTransaction.
			ServerSession serverSession = findActiveSession();
			if (null == serverSession) {
				throw new CodedException(
						"OpenID Connect Identity Broker Authorize done request did not find the session.",
						6);
			}

			ExternalUserLinkRequest extLinkSession = (ExternalUserLinkRequest) serverSession;
			try {
				// Logs in the linked session and redirects with its cookie to the target page or
				// base URL. The redirect targets configured on the provider or user group are not
				// used in this branch.
				extLinkSession.login(con);
				redirect(targetPageUrl, HttpURLConnection.HTTP_SEE_OTHER, CollectionUtils
						.listOf(new Cookie[] { extLinkSession.createCookie() }));
			} catch (SecResultException | IOException ex) {
				Logger.logException(ex);
				Logger.logError(
						"OpenID Connect Identity Broker request failed to create a log-in session for SecSign ID='"
								+ extLinkSession.getUserIdentity() + "': " + ex.getMessage());
				throw new CodedException(
						"Could not Log in User '" + extLinkSession.getUserIdentity()
								+ "' during OpenID Connect Identity Broker Authorize done request.",
						6);
			}

		}
		// if this is an OIDC-Identity-Broker-Logout call
		else if (this.path.isOpenIdBrokerLogout()) {
			Logger.logTrace("Processing an IdentityBroker Logout call.");
			// The session to log out comes from the "secsign-server-session-id" parameter.
			String targetClientSessionId = getSessionIdFromRequest("secsign-server-session-id");
			ServerSession serverSession = findSession(targetClientSessionId, false);

			// When no broker session matches, the browser is still sent to the base URL. The throw
			// then runs anyway, so the request also ends through the rollback and error path of
			// runInTransaction.
			if (null == serverSession || !(serverSession instanceof ExternalUserLinkRequest)) {
				try {
					redirect(baseUrl, HttpURLConnection.HTTP_SEE_OTHER, null);
				} catch(IOException ie) {
					Logger.logException(ie);
					throw new CodedException(
							"An unexpected Error occured while redirecting the user to the Server Url while having no active Identitybrokersession",
							6);
				}
				throw new CodedException("Abort Logout process due to having no active Identitybroker Session.",
						6);
			} else {
				// The logout URL is built for the user's org. Without a user id it falls back to
				// the provider's org, and without either it stays null.
				Long orgIdForIdentityBrokerLogout = null;
				UserId userId = serverSession.getUserId();
				if (null != userId) {
					orgIdForIdentityBrokerLogout = userId.getOrgId();
				} else {
					OidcIdentityProv oidcIdentityProviderAfterOnBoarding = ((ExternalUserLinkRequest) serverSession).getIdentityProvider();
					if (null != oidcIdentityProviderAfterOnBoarding) {
						// benutze orgid des IdP
						orgIdForIdentityBrokerLogout = oidcIdentityProviderAfterOnBoarding.getOrgId();
					}
				}
				
				Logger.logTrace("Session in IdentityBroker Logout Call is IdentityBrokerSession");
				String longId = this.path.getPath();
				String identityProviderName = longId.substring("OpenIDIdentityBrokerLogout/".length());

				OidcLogin logoutRequest = new OidcLogin(getIdentityProvider(), identityProviderName, orgIdForIdentityBrokerLogout);
				String userEmail = serverSession.getUserIdentity();

				// A null logout URL falls back to "/", so the browser is always redirected
				// somewhere.
				String LogoutUrl = StringUtil.nonNullOrDefault(logoutRequest.buildLogoutUrl(con), "/");

				// The session is ended before the redirect, so it is already gone even if the
				// redirect fails.
				serverSession.end();
				try {
					redirect(LogoutUrl, HttpURLConnection.HTTP_SEE_OTHER, null);
				} catch (IOException e) {
					Logger.logException(e);
					Logger.logError(
						"OpenID Connect Identity Broker request failed to create a log-out session for SecSign ID='"
								+ userEmail + "': " + e.getMessage());
					throw new CodedException(
						"Could not Log out User '" + userEmail
								+ "' during OpenID Connect Identity Broker Log out request.",
						6);
				}
			}
		}

	}
	
	/**
	 * Builds an eight-character id from 1-9 and the lowercase letters other than i, l and o. Those
	 * 9 + 8 + 2 + 2 + 11 characters give exactly 32 symbols, one for each value of nextInt(32).
	 */
	private static String generateRandomId() {
		final Random rnd = RequestContext.getRandom();
		final char[] c = new char[8];
		for (int i = 0; i < c.length; i++) {
			// r falls in 0..31. Each range below shifts it into its block; for example, r = 20
			// gives 0x6D + 1 = 'n', and r = 31 gives 0x70 + 10 = 'z'.
			int r = rnd.nextInt(32);
			if (r < 9) {
				// 1..9
				c[i] = (char) (0x31 + r);
			}
			else if (r < 17) {
				// a..h
				c[i] = (char) (0x61 + (r - 9));
			}
			else if (r < 19) {
				// j..k
				c[i] = (char) (0x6A + (r - 17));
			}
			else if (r < 21) {
				// m..n
				c[i] = (char) (0x6D + (r - 19));
			}
			else {
				// p..z
				c[i] = (char) (0x70 + (r - 21));
			}
		}
		// Draws from the shared random source of RequestContext, so ids from concurrent requests
		// come from one generator.
		return new String(c);
	}

}
