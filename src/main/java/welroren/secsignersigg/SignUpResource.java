/*
 * Runs the public signup of new users for one organisation: GET steers the visitor through an eID
 * ident, an invite secret or a new signup session and fills the form data, while POST turns the
 * submitted form into a new account. Both methods choose between the login signup config and the
 * extended config, taking the extended one once the signup session's login is complete. The
 * inherited session field carries state between requests: GET stores a SignUpSession there and
 * POST reads its email, eID data and contingent. POST then builds the username, creates the
 * account with profile, groups, password and contingent, and completes the session.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.LoginType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.IdProfile;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserContingentSU;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntHistry;

/**
 * Resource for the signup of new users.
 * A GET request prepares the signup: it starts an eID ident if required, checks a provided invite secret
 * or sets up a signup session and returns the known account values and Signup-Items.
 * Errors are returned using the errormsg parameter.
 * A POST request either sends a signup invite to the provided email (two step signup) or creates the
 * SecSign ID from the values entered by the user and saves the entered data.
 */
public class SignUpResource extends RestRequest implements SessionHolder, PublicPageRequest {

	
	/**
	 * Redirect target back to this resource, used when an eID ident starts or fails; a non-empty
	 * secret is appended url-encoded, so an invite link survives the round trip.
	 */
	static public String signupPath = "/rest/onboarding/v1/Signup";
	
	@Override
	protected Set<Integer> allowedMethods() {		
		return methodsGetPostPut;
	}

	//--------------------------------------------------------------------------
	
	@Override
	protected void doGet(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException {
		// An active session means the visitor is already logged in, so GET drops any result built
		// so far and only redirects to the start page.
		ServerSession session = getSession();
		if (session != null && session.isActive()) {
			result.clear();
			result.put("sendredirect", "/");
			return;
		}
		else if (this.session instanceof SecSignLoginSession && !(this.session instanceof SignUpSession)) {
			this.session.end();
			this.session = null;
		}
		
		Long orgId = getOrgId();
		SignUpConfManager manager = new SignUpConfManager(ctx, getIdentityProvider());
		
		// The login signup config is the default; the extended config replaces it when "extspusr"
		// is sent or the existing signup session has completed its login.
		SignUpConf conf = manager.getLoginSignUpConf(orgId, con);
		if (hasParameter("extspusr") || (this.session != null && this.session instanceof SignUpSession && ((SignUpSession)this.session).isLoginComplete())) {
			conf = manager.getExtSignUpConf(orgId, con);
		}
		
		EidData eidData = null;
		// Check if there is an eID ident, for signups using the SignPortal
		if (this.session == null && conf != null && (SoapUtils.isExactlyTrue(conf.geteIdIdentActive()) && isSignUpAllowed(conf) || hasParameter("extspusr"))) {
			// First pass: no eidSessionId yet, so an eID session is created whose return URL is
			// this path and the client is sent to its status page; the second pass comes back
			// carrying eidSessionId.
			if (!hasParameter("eidSessionId")) {
				String redirect = signupPath;
				String secret = getFirstParamValue("secret");
				if (StringUtil.isNotEmpty(secret)) {
					redirect += "?secret="+StringUtil.urlEncodeUtf8(secret);
				}
				// We need an eID identification to fetch the person data
				EidServerSession eid = EidWizardPage.createEidSession(this, null, SignUpItemDao.buildRequest(conf), redirect, "71000418", con); 
				
				// Redirect the response
				result.put("sendredirect", eid.buildStatusUrl());
				return;
			}
			else {
				String eiSessionId = getFirstParamValue("eidSessionId");
				// The eID session is looked up by the id from the request in the session store of
				// this organisation.
				EidServerSession eid = (EidServerSession)RequestContext.getInstance().getSessionStore().getSession(eiSessionId, getOrgId());
				// Any state other than SUCCESSFUL sends the user back to the signup path to start
				// again, keeping the secret if one was given.
				if (eid.getState() != EidSessionState.SUCCESSFUL) {
					// The eID session was not successful, redirect back to the signup
					String redirect = signupPath;
					String secret = getFirstParamValue("secret");
					if (StringUtil.isNotEmpty(secret)) {
						redirect += "?secret="+StringUtil.urlEncodeUtf8(secret);
					}
					result.put("sendredirect", redirect);
					return;
				}
				
				// The identity attributes are kept until the end of doGet, where they set the
				// session locale.
				eidData = eid.getIdentityAttributes();
			}
		}
		// A secret takes precedence over every session-based case below; validateSecretInvite may
		// replace this.session with a session built from the invite.
		if(hasParameter("secret")) {
			validateSecretInvite(orgId, ctx, con);
		}
		else {
			if (conf == null) {
				// This is an error! There is no config
				Logger.logTrace("Signup: No signup config found.");
				throw new SecResultException("This request is not allowed! Error code: LOGIN-RTL-S1");
			}

			// An active session is taken as the signup session; an inactive or missing one leads
			// to the no-session cases.
			SignUpSession signupSession = null;
			if (this.session != null && this.session.isActive())
				signupSession = (SignUpSession)this.session;
			
			// Without a session the cases are tried in order: return from a SignPortal eID ident,
			// public page disabled (error), two-step signup (ask for an email), or one-step signup
			// (new session).
			if (signupSession == null) {
				if (hasParameter("extspusr")) {
					Logger.logTrace("Signup - SignPortal: A user arrived after finishing an eID ident. Setting up a session to allow the setup of a new account.");
					// A user arrived after finishing an eID ident.
					// We need to create a new session, to allow him to setup a new account
					SignUpSession newSession = (SignUpSession)createSession(null, null, 11, false);
					// The session is marked signup-confirmed and takes the email from the request
					// before the client is forwarded to the session's redirect target.
					newSession.initialize(null, null, null, orgId, null);
					newSession.setSignUpConfirmed(true);
					newSession.setEmail(getFirstParamValue("email"));
					this.session = newSession;
	
					forwardTo(newSession.getRedirectAfterLogin());
				}
				else if (!conf.getPubSignUpPage()) {
					Logger.logTrace("Signup: No signup session found. And public signup is disabled.");
					// This is an error! There is no session and public signup is disabled
					throw new SecResultException("This request is not allowed! Error code: LOGIN-RTL-S2");
				}
				else if (conf.getTwoStepSignUp()) {// Two step signup is required
					Logger.logTrace("Signup: No signup session for request, public page and two step signup are active. Request an email adress to send an invite to.");
					// The client shows an email form; its POST to the "email" path sends the
					// invite, and the invite secret later leads back to this GET.
					result.put("sendemail", true);
				}
				else {
					Logger.logTrace("Signup: No signup session for requst, public page is active but not two step signup. Will show the view for the user to set up a SecSign ID.");
					// Create the signup session
					SignUpSession newSession = (SignUpSession)createSession(null, null, 11, false);
					newSession.initialize(null, null, null, orgId, null);
					this.session = newSession;
	
					forwardTo(newSession.getRedirectAfterLogin());
				}
			}
			else {
				Logger.logTrace("A valid signup session was found. Return known account values.");
				
				// A valid session was found
				// Check if we can add all known signup items to the signup form
				String email = signupSession.getEmail();
				result.put("email", email);
				result.put("showpwd", isLoginTypeAllowed(conf, email));
				
				if (conf.getSignUpItems() != null) {
					List<SignUpItem> items = conf.getSignUpItems();
					if (!items.isEmpty()) {
						List<Map<String, Object>> itemsExted = new LinkedList<>();
						
						// eID values are preset onto the items before the loop, so the email
						// item's preset below overrides any eID value for that column.
						EidData eidDataTmp = signupSession.getEidData();
						if (eidDataTmp != null) {
							// We have data from an eID ident
							// Apply the provided values to our SignUpItems
							SignUpItemDao.applyPresetValues(eidDataTmp, items);
						}
						
						for (SignUpItem item : items) {
							SignUpItemDao.fillFallbackAlias(item, ctx, con);
							// The email item always shows the session email; it is locked only
							// when an email is known and differing emails are not enabled, with
							// isNotTrue treating a null setting as not enabled.
							if (item.getColumnName().equals("email")) {
								item.setPresetValue(email);
								if (StringUtil.isNotEmpty(email) && SoapUtils.isNotTrue(conf.getEnableDiffMail())) {
									item.setImmutable(true);
								}
							}
							itemsExted.add(toMap(item));
						}
						// Each item is sent as a map, collected into an array under "signupitems".
						result.put("signupitems", itemsExted.toArray());
					}
				}
			}
		}
		
		// This runs after any branch above, but only when this request fetched eID data and ended
		// with a signup session.
		if (this.session != null && this.session instanceof SignUpSession && eidData != null) {
			SignUpSession signupSession = (SignUpSession)this.session;
			
			signupSession.setLocale(eidData);
			
			if (hasParameter("extspusr")) {
				String redirect = getFirstParamValue("redirect");
				// Only a path on this server is accepted (forwardTo adds a missing leading slash);
				// a missing or other target falls back to the start page.
				if (redirect == null || redirect.startsWith("//") || redirect.chars().anyMatch(c -> c < 0x20 || c == '\\'))
					redirect = "/";
				// The eID session id is appended for the later page; for example a redirect of
				// "/start" becomes "/start?eidSessionId=X" when X was sent.
				redirect += "?"+"eidSessionId"+"="+getFirstParamValue("eidSessionId");
				signupSession.setRedirectAfterLogin(redirect);
				
				signupSession.enableExtendedSession();
			}
		}
	}

	//--------------------------------------------------------------------------

	private final boolean isSignUpAllowed(SignUpConf conf) {
		if (hasParameter("secret")) {
			return true;
		}
		else if (conf.getPubSignUpPage()) {
			if (conf.getTwoStepSignUp()) {
				return false;
			}
			else {
				return true;
			}
		}
			
		return false;
	}
	
	//--------------------------------------------------------------------------

	@Override
	protected void doPost(RequestContext ctx, Connection con) throws SQLException, SecSignerException, SecResultException {
		Long orgId = getOrgId();
		// A POST to the "email" path is the first step of a two-step signup and is handled before
		// any session is required.
		if(isUsingRestDefaults()) {
			if(getPathParam(0).equalsIgnoreCase("email")) {
				// The user is set up a two-step signup process. First, he provides an email adress, to send an invite to him.
				String email = getFirstParamValue("email");
				SignUpConf conf = new SignUpConfManager(ctx, getIdentityProvider()).getLoginSignUpConf(orgId, con);
				// The login signup config must enable the public page, otherwise invites cannot be
				// requested this way.
				if (!conf.getPubSignUpPage()) {
					Logger.logTrace("Signup: Server will not start a two step signup process. Public signup isn't active.");
					throw new SecResultException("This request is not allowed! Error code: LOGIN-RTL-S3");
				}
				
				// An empty email returns without any result; a non-empty one is passed as a
				// one-element list to SignUpResource2, which is created from this request.
				if (StringUtil.isNotEmpty(email)) {
					SignUpResource2 s2 = instantiate(SignUpResource2.class, this);
					s2.sendSignUpInvites(Collections.singletonList(email), orgId, ctx, con);
				}
				return;
			}
		}
		
		// All other POSTs need the signup session that GET or an invite set up earlier.
		SignUpSession session = (SignUpSession)this.session;
		if (session == null) {
			Logger.logTrace("Signup: No signup session provided.");
			result.put("errormsg", "Please try reloading the page or follow your invitiation link again. If the error persists, contact your admin!");
			throw new SecResultException("This request is not allowed! Error code: LOGIN-RTL-S4");
		}

		String email = getFirstParamValue("email");
		String password = getFirstParamValue("pw");

		SignUpConfManager manager = new SignUpConfManager(ctx, getIdentityProvider());
		SignUpConf conf = manager.getLoginSignUpConf(orgId, con);
		// The config is picked the same way as in doGet and createSecSignId, so the mandatory
		// items checked here match the form that was shown.
		if(session.isLoginComplete()) {
			conf = manager.getExtSignUpConf(orgId, con);
		}
		
		// Check if all mandatory parameters are provided
		String[] params = conf.getMandatorySignUpItems();
		boolean allowed = isLoginTypeAllowed(conf, email);
				
		// Reads as (mandatory items exist and one is missing) or (password empty while a password
		// is allowed); for example, a missing firstname with a password given takes this path.
		if (params != null && !hasAllParams(params) || StringUtil.isNullOrEmpty(password) && allowed) {
			// Arrays.toString wraps the names in brackets, which the substrings below strip, so
			// "[firstname, lastname]" is shown as "firstname, lastname".
			String paramsString = Arrays.toString(params);
			// The eID ident will help us filling the data for the profile
			if(session.getEidData()== null) {
				result.put("errormsg", "Not all values set! The values " + paramsString.substring(1, paramsString.length() - 1) + " and password MUST be provided!");
				return;
			}
			else {
				// With eID data, only the mandatory items not sent in the request are checked
				// against the eID attributes; when that check passes, a missing password alone
				// does not stop the signup.
				boolean fulfilledMandatory = hasMandatoryProfileValues(session.getEidData(), Arrays.stream(params).filter(p -> !hasParameter(p)).collect(Collectors.toList()));
				if(!fulfilledMandatory) {
					result.put("errormsg", "Not all values set! The values " + paramsString.substring(1, paramsString.length() - 1) + " and password MUST be provided!");
					return;
				}
			}
		}

		// An invited email that differs from the submitted one, ignoring case, is logged and
		// refused unless the config allows a different email.
		if (StringUtil.isNotEmpty(session.getEmail())) {
			if (!StringUtil.equalsIgnoreCaseNullSafe(email, session.getEmail())) {
				Logger.logInfo("Signup: The user that got invited using the e-mail '"+session.getEmail()+"' is using the e-mail '"+email+"' instead to signup.");
				if (!conf.getEnableDiffMail()) {
					throw new SecResultException("The provided e-mail is not identical to the e-mail that got invited!");
				}
				else if (StringUtil.isNullOrEmpty(email)) {
					
				}
			}
		}
		
		// The username joins the values of the configured items in order and skips absent ones;
		// for example firstname "Ann" and lastname "Lee" give "AnnLee", which createSecSignId
		// lowercases to "annlee".
		String[] signupItems = conf.getValueNamesOfSignUpItemsForUsername();
		StringBuilder newUserNameBuilder = new StringBuilder();
		for (String signupItem : signupItems) {
			String itemValue = getFirstParamValue(signupItem);
			if (itemValue != null)
				newUserNameBuilder.append(itemValue);
		}
		String newUserName = newUserNameBuilder.toString();
		
		// Run some checks on the users username
		SecSignID secSignId = findSecSignIdByName(newUserName, false, ctx, con);
		// An existing name is accepted only when ID reuse is enabled, in which case
		// createSecSignId updates that account's profile instead of creating one.
		if (secSignId != null && !conf.getEnableIdReuse()) {
			// The username was already used by another account
			Logger.logError("Signup: The user tried to create a SecSignID that already exists!");
			result.put("errormsg", "This username is not available!");
			return;
		}
		
		// Will throw an exception, when the username is not valid
		try {
			// Either exception from the name check yields the same message as a taken name, so the
			// client cannot tell the two cases apart.
			getMobileAuthService().checkUserNameWithDefaultLength(newUserName, orgId, con);
		}
		catch (AuthSessionException | SecResultException ex) {
			Logger.logError("Signup: The user tried to create a SecSignID with a name that is not allowed! Name: "+newUserName);
			result.put("errormsg", "This username is not available!");
			return;
		}
		
		// The returned map is not used; the account is loaded again by name just below.
		createSecSignId(newUserName, orgId, null, null, ctx, con);
		
		secSignId = getSecSignId(newUserName, orgId, true, ctx, con);
		// With a contingent id, the invite is moved on so its link can be used for onboarding; a
		// BoException here ends the request as an internal error.
		if(session.getContingentId() != null && secSignId != null) {
			//Update the state of the SignUpInvite, so the link of the invitation can be used as an onboarding link
			SignUpInviteService service = new SignUpInviteService(ctx, getIdentityProvider());
			Long contingentId = session.getContingentId();
			try {
				service.updateInviteState(secSignId.getUserIdId(), contingentId, orgId, con);
				Logger.logTrace("SignUp: The SignUpInvite state was changed to 'IN_ONBOARDING'. Now the link of the invitation can be used as an onboarding link for the user: "+newUserName);
			} catch (BoException e) {
				Logger.logException(e);
				throw internalError("Failed to convert otp!", e);
			}
		}
		
		// The contingent that the admin set in the invitation is copied onto the new account.
		if(secSignId != null && session.getContingent() != null) {
			Logger.logTrace("Signup: Assigning user contingent that was set by the admin in the invitation");
			assignContingent(secSignId, session.getContingent(), ctx, con);
		}
		
		if(secSignId == null) {
			result.put("error", "Couldn't create the SecSignID!");
			throw internalError("Failed to create the new SecSignID!");
		}
		// The account is created, we can finish the signup session
		UserConfig config = new UserConfigDao(ctx, getIdentityProvider()).findConfig(orgId, con);
		// The session is completed before the status check, so this runs whether or not the
		// account starts inactive.
		Map<String, Object> closeSessionResults = session.completeSignUp(secSignId, this, ctx, con);
		
		Integer initSecSignStatus = config.getInitSecSignStatus();
		// An initial status of 0 makes the account start inactive, so the client only gets
		// "userinactive" and not the session results.
		if(initSecSignStatus != null && initSecSignStatus == 0) {
			// The new account starts inactive
			result.put("userinactive", true);
		}
		else {
			// Add the results for closing the session to the Result
			result.putAll(closeSessionResults);
		}
	}

	/**
	 * Returns false only when login type ids are configured, none of them is a password type and
	 * an email is given; for example "3,5" with neither a password type and an email set gives
	 * false, while an empty setting gives true. A non-numeric id makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private static boolean isLoginTypeAllowed(SignUpConf conf, String email) {
		String loginTypeIds = conf.getLoginTypeIds();
		if(StringUtil.isNotEmpty(loginTypeIds)) {
			boolean isPasswordLoginConfigured = Arrays.stream(loginTypeIds.split(","))
					.filter(Objects::nonNull)
					.anyMatch(t -> LoginType.isPasswordLoginType(Integer.valueOf(t)));
			if(!isPasswordLoginConfigured && StringUtil.isNotEmpty(email)) {
				// An e-mail was provided, but no password login type is configured
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Creates a new contingent whose admin is the new user, copying every signature and seal
	 * setting from the invitation's contingent and reserving a unique invite code; then assigns
	 * the user to it as confirmed and records its creation in the history. Each insert failure is
	 * logged and rethrown as SecResultException carrying the cause's message.
	 */
	private final void assignContingent(SecSignID secSignId, UserContingentSU userContingentSU, RequestContext ctx , Connection con) throws SecSignerException, SQLException, SecResultException {
		UserContingentDao contingentDao = new UserContingentDao(RequestContext.getInstance(), getIdentityProvider());
		UserContingent userContingent = new UserContingent();
		userContingent.setAdmin(secSignId.getUserIdId());
		userContingent.setOrgId(userContingentSU.getOrgId());
		userContingent.setDateCreated(new Date());
		userContingent.setCreatedBy(userContingentSU.getCreatedBy());
		userContingent.setConfirmRequired(true);
		userContingent.setInvitecode(contingentDao.reserveUniqueInvitecode(con));
		
		userContingent.setSimpleSig(userContingentSU.getSimpleSig());
		userContingent.setAdvancedSig(userContingentSU.getAdvancedSig());
		userContingent.setAdvancedSeal(userContingentSU.getAdvancedSeal());
		userContingent.setQualifiedSealId(userContingentSU.getQualifiedSealId());
		userContingent.setQualifiedSig(userContingentSU.getQualifiedSig());
		userContingent.setQualifiedSeal(userContingentSU.getQualifiedSeal());
		userContingent.setSimpleRmtSig(userContingentSU.getSimpleRmtSig());
		userContingent.setAdvancedRmtSig(userContingentSU.getAdvancedRmtSig());
		userContingent.setQualifiedRmtSig(userContingentSU.getQualifiedRmtSig());
		userContingent.setQualifiedRmtSeal(userContingentSU.getQualifiedRmtSeal());
		userContingent.setIdentification(userContingentSU.getIdentification());
		
		try {
			contingentDao.insert(userContingent, con);
		}catch(Exception e) {
			Logger.logException(e);
			throw new SecResultException("Can't create new contingent: " + e.getMessage());
		}
		UsrCntngntAssignDao usrCntngntAssignDao = new UsrCntngntAssignDao(ctx, getIdentityProvider());
		UsrCntngntAssign usrCntngntAssign = new UsrCntngntAssign();
		usrCntngntAssign.setUserIdID(secSignId.getUserIdId());
		// The assignment takes the contingent id from userContingent as it stands after the insert
		// above.
		usrCntngntAssign.setUserContingentId(userContingent.getUserContingentId());
		usrCntngntAssign.setConfirmed(true);
		try {
			usrCntngntAssignDao.saveBoFlagged(usrCntngntAssign, con, false);
		}catch(Exception e) {
			Logger.logException(e);
			throw new SecResultException("Can't insert user into new contingent: " + e.getMessage());
		}
		
		//Save the creation of contingent in the history
		UserContingent newUserContingent = contingentDao.findContingent(secSignId, con);
		UsrCntngntHistryDao usrCntngntHistryDao = new UsrCntngntHistryDao(RequestContext.getInstance(), null);
		UsrCntngntHistry histry = new UsrCntngntHistry();
		histry.setUserContingentId(newUserContingent.getUserContingentId());
		histry.setDateCreated(new Date());
		// The history entry names the user who created the invitation's contingent, together with
		// that user's username.
		histry.setUserIdID(userContingentSU.getCreatedBy());
		histry.setUsername(getSecSignId(userContingentSU.getCreatedBy(), ctx, con).getUserName());
		histry.setSimpleSig(userContingentSU.getSimpleSig());
		histry.setAdvancedSig(userContingentSU.getAdvancedSig());
		histry.setAdvancedSeal(userContingentSU.getAdvancedSeal());
		histry.setQualifiedSealId(userContingentSU.getQualifiedSealId());
		histry.setQualifiedSig(userContingentSU.getQualifiedSig());
		histry.setQualifiedSeal(userContingentSU.getQualifiedSeal());
		histry.setSimpleRmtSig(userContingentSU.getSimpleRmtSig());
		histry.setAdvancedRmtSig(userContingentSU.getAdvancedRmtSig());
		histry.setQualifiedRmtSig(userContingentSU.getQualifiedRmtSig());
		histry.setQualifiedRmtSeal(userContingentSU.getQualifiedRmtSeal());
		histry.setIdentification(userContingentSU.getIdentification());
		try {
			usrCntngntHistryDao.insert(histry, con);
		}catch(Exception e) {
			Logger.logException(e);
			throw new SecResultException("Can't insert entry into user contingent history: " + e.getMessage());
		}
		
	}
		
	//--------------------------------------------------------------------------
	
	@Override
	protected void doDelete(RequestContext ctx, Connection con) throws SecResultException {
		// DELETE is refused on every call.
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder createHtml() {
		// No HTML is built here; responses are carried only by the result map.
		return null;
	}

	//--------------------------------------------------------------------------
	
	/**
	 * Checks the provided secret string and starts the session of the signup invite belonging to it.
	 * @param orgId
	 * @param ctx
	 * @param con
	 * @throws SecResultException
	 */
	private final void validateSecretInvite(Long orgId, RequestContext ctx, Connection con) throws SecResultException {
		String secret = getFirstParamValue("secret");
		if (secret == null) {
			throw new SecResultException("No secret provided!", 400);
		}
		
		try {
			Logger.logTrace("Will check if there is any signup invite for this otp");
			SignUpInviteService inviteSrv = new SignUpInviteService(ctx, getIdentityProvider());
			SignUpInvite invite = inviteSrv.findByOtpAndOrg(secret, orgId, con);
			if(invite == null) {
				throw new SecResultException("Failed to find the invite belonging to this code!");
			}
			
			Logger.logTrace("Found signup invite for provided secret");
			
			SecSignLoginSession session = (SecSignLoginSession)AuthSessionFactory.createFromInvite(invite, this, ctx, con);
			this.session = session;

			if (session != null)
				forwardTo(session.getRedirectAfterLogin());
			else {
				result.put("errormsg", "This invite expired, please try again.");
			}
			
			if (session instanceof EnrollmentSession) {
				Map<String, Object> results = session.nextLoginStep(null, null, null, this, ctx, con);
				result.putAll(results);
			}
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecResultException("Failed to validate signup invite!", 500);
		}
	}
	
	//--------------------------------------------------------------------------
	
	private final Map<String, Object> createSecSignId(String secSignIdToCreate, Long orgId, byte[] pubKey, String keyIdentifier, RequestContext ctx, Connection con) throws SecResultException
	{
		String logMsg = "Create ";
		
		try {
			secSignIdToCreate = secSignIdToCreate.toLowerCase();
			if (StringUtil.isNullOrEmpty(secSignIdToCreate)) {
				throw new SecResultException("Cannot create a SecSignID with empty username.", 400);
			}
			
			SignUpSession signupSession = (SignUpSession)this.session;
			SignUpConfManager manager = new SignUpConfManager(ctx, getIdentityProvider());
			SignUpConf conf = manager.getLoginSignUpConf(orgId,con); 
			if(signupSession.isLoginComplete()) {
				conf = manager.getExtSignUpConf(orgId, con);
			}
			
			if (conf == null) {
				throw new SecResultException("Failed to load signup config!", 500);
			}
			
			Logger.logInfo(logMsg + "SecSign ID with new name '" + secSignIdToCreate+ "'.");

			
			IdProfile idProfile = createIdProfile((Collection)null);
			// Setup the users email on the profile
			if (StringUtil.isNullOrEmpty(idProfile.getEmailAddress())) {
				idProfile.setEmailAddress(signupSession.getEmail());
			}
			
			if (signupSession != null && signupSession.getEidData() != null) {
				SignUpItemDao.fillProfileFromEid(idProfile, signupSession.getEidData());
			}
			
			SecSignID secSignIdIntern = findSecSignIdByName(secSignIdToCreate, false, ctx, con);
			boolean overwritePin = true;
			
			// The mail is overwritten only when the profile email equals the session email, for
			// example when it was just copied from the session and eID data left it unchanged.
			boolean overwriteMail = Objects.equals(idProfile.getEmailAddress(), signupSession.getEmail());
			if (secSignIdIntern == null) {
				DuplCheckConfDao dupChckCfgSrv = new DuplCheckConfDao(ctx, getIdentityProvider());
				dupChckCfgSrv.checkDuplicate(idProfile, null, orgId, con);
				
				Long creatorId = getSessionUserIdId();
				boolean forwardUser = true;
				String sessDesc = "User signed up using the public SignUp.";
				// For an invited user the session description names the inviting user, found
				// through the invite whose id is the session's contingent id.
				Long contingentId = signupSession.getContingentId();
				if(contingentId != null) {
					SignUpInvite invite = new SignUpInviteService(ctx, getIdentityProvider()).getById(contingentId, con);
					Long invitingUserId = invite.getCreatedBy();
					SecSignID invitingSecSignId = getSecSignId(invitingUserId, ctx, con);
					sessDesc = "User was invited to sign up by " + invitingSecSignId.getUserName() + " (" + invitingUserId + ")";
				}
				
				OriginTag originTag = new OriginTag(SessionOrigin.SIGNUP, sessDesc);

				// Create SecSign ID
				getMobileAuthService().createSecSignId(secSignIdToCreate, orgId, idProfile, overwriteMail, pubKey, forwardUser, keyIdentifier, overwritePin, creatorId, originTag, con);
	
				logMsg = "Created ";
				Logger.logInfo(logMsg + "SecSign ID with username '" + secSignIdToCreate + "'.");
			}
			else {
				// SecSign ID already exists.
				// Update the profile
				String remoteAddr = getSession().getLoginName();
				getMobileAuthService().updateIdProfile(secSignIdIntern, null, null, remoteAddr, null, "SignUp", idProfile, overwriteMail, false, null, overwritePin, con);
			}

			Map<String, Object> results = new HashMap<>();
			results.put("secsignid", secSignIdToCreate);
			
			// The account is reloaded to get its user id, and the profile is written again through
			// IdProfileDao with an old profile that carries only that id.
			SecSignID secSignId2 = getSecSignId(secSignIdToCreate, orgId, true, ctx, con);
			IdProfileDao idProfileDao = new IdProfileDao(ctx, getIdentityProvider());
			IdProfile oldIdProfile = new IdProfile();
			oldIdProfile.setUserIdId(secSignId2.getUserIdId());
			
			idProfileDao.update(idProfile, oldIdProfile, con);
			
			// Items named "ext_<n>" map to extended person data field n, for example "ext_12" to
			// id 12; only items sent in the request are written, and a non-numeric suffix makes
			// parseInt fail into the outer catch.
			final List<SignUpItem> extSignupItems = conf.getSignUpItems().stream().filter(s -> s.getColumnName().startsWith("ext_")).collect(Collectors.toList());
			if (extSignupItems != null && !extSignupItems.isEmpty()) {
				for(SignUpItem singExtItem : extSignupItems) {
					String columnName = singExtItem.getColumnName();
					if(hasParameter(columnName)) {
						int id = Integer.parseInt(columnName.substring(4));
						String valueString = getFirstParamValue(columnName);
						SecSignIdBL secSignIdBl = new SecSignIdBL(ctx, getIdentityProvider());
						secSignIdBl.updateExtPersonDataValues(secSignId2.getUserName(), getOrgId(), id, new String[] {valueString}, con);
					}
				}
			}
			
			// If the first entry parses as a number, all entries are read as ids, for example
			// "4,7"; otherwise they are read as names. With "4,Sales", Long.valueOf("Sales")
			// throws inside the try, so both entries are matched as names.
			String userGroupIdsString = conf.getUserGroupIds();
			if(StringUtil.isNotEmpty(userGroupIdsString)) {
				String[] groupsNameOrIds = userGroupIdsString.split(",");
				List<Long> ids = new ArrayList<>();
				
				// Check if user groups IDs or names are provided
				try {
					Long.valueOf(groupsNameOrIds[0]);
					ids = Arrays.stream(groupsNameOrIds).map(Long::valueOf).collect(Collectors.toList());
				}
				catch(NumberFormatException e) {
					ids = findGroupIdsByName(groupsNameOrIds, ctx, con);
				}
				
				if(!ids.isEmpty()) {
					updateUserGroups(secSignId2.getUserIdId(), ids, true, ctx, con);
				}
			}
			
			// Each configured login type adds the user groups bound to it in the session
			// organisation; the ids are merged into the user's groups.
			String loginTypeIdsString = conf.getLoginTypeIds();
			if(StringUtil.isNotEmpty(loginTypeIdsString)) {
				List<Long> ids = new LinkedList<>();
				String[] loginTypeIds = loginTypeIdsString.split(",");
				
				UserGroupLoginBl uglBl = new UserGroupLoginBl(ctx);
				for(String type : loginTypeIds) {
					List<UserGroup> groups = uglBl.getUserGroupsByLoginType(getIdentityProvider(), getSessionOrgId(), con, Long.valueOf(type));
					for(UserGroup g : groups) {
						ids.add(g.getId());
					}
				}
				if(!ids.isEmpty()) {
					updateUserGroups(secSignId2.getUserIdId(), ids, true, ctx, con);
				}
				
			}
			
			// Set the user password
			String password = getFirstParamValue("pw");
			int keyType = 2;
			// The password is set only when isLoginTypeAllowed holds for the profile email.
			if(isLoginTypeAllowed(conf, idProfile.getEmailAddress())) {
				setUserPassword(secSignId2, password, false, keyType, ctx, con);
			}
			
			Integer loginType = 2;
			SecSignIdBL bl = new SecSignIdBL(ctx, getIdentityProvider());
			bl.updateLoginType(secSignId2, loginType, con);

			Logger.logInfo("Successfully created the SecSign ID '" + secSignIdToCreate + "'.");
			
			return results;
		}
		catch (Exception ex) {
			Logger.logException(ex);

			throw new SecResultException("SecSign ID cannot be created: " + ex.getMessage(), ex instanceof AuthSessionException ? 400 : 500);
		}
	}
	
	/**
	 * Returns the ids of this organisation's groups whose names exactly match, case-sensitively,
	 * one of the given entries; unknown names are dropped, so the list may be empty.
	 */
	private final List<Long> findGroupIdsByName(String[] groupsNameOrIds, RequestContext ctx, Connection con) throws SQLException, SecSignerException {
		UserGroupDao groupDao = new UserGroupDao(ctx, getIdentityProvider());
		List<UserGroup> allGroups = groupDao.findByOrgId(con, getOrgId());
		Set<String> groupsNameOrIdsSet = new HashSet<>(Arrays.asList(groupsNameOrIds));
		
		return allGroups.stream()
				.filter(p -> groupsNameOrIdsSet.contains(p.getName()))
				.map(UserGroup::getId)
				.collect(Collectors.toCollection(LinkedList::new));
	}
	
	/**
	 * With addToGroups, the user's current groups are merged into the requested ones, skipping
	 * unnamed groups and "Anonymous", so the list sent on keeps existing memberships; the HashSet
	 * collapses duplicates. After a checked response, permissions are refreshed and this user's
	 * cached permissions cleared.
	 */
	protected void updateUserGroups(long userId, List<Long> groups, boolean addToGroups, RequestContext ctx, Connection con) throws SecResultException, SQLException
	{
		HashSet<Long> tmpGroup = new HashSet<Long>(groups);
		
		// Add the user to groups, to which he is not yet a member
		if (addToGroups) {
			UserGroupDao userRoleDao = new UserGroupDao(ctx, getIdentityProvider());
			try {
				List<UserGroup> usrGroups = userRoleDao.findByUserIdWithOptions(userId, false, false, con);
				for (UserGroup role : usrGroups) {
					if (role.getName() == null || role.getName().equalsIgnoreCase("Anonymous")) {
						Logger.logWarning("User was member of the group 'Anonymous' which is not allowed. Ignore this group to remove user as a member.");
						continue;
					}
					// Add the group to the new user groups
					tmpGroup.add(role.getId());
				}
			} catch (SecSignerException e) {
				Logger.logExceptionWithMessage(e, "Cannot get usergroups of user with id '"+userId+"' :" + e.getMessage());
				throw new SecResultException("User groups of user cannot be updated: " + e.getMessage(), 500);
			}
		}
		
		Long[] longArray = tmpGroup.toArray(new Long[0]);
		
		UpdateUserRoleRequest rest = new UpdateUserRoleRequest();
		rest.setUserId(userId);
		rest.setRoleIds(longArray);
		
		rest.setOrgId(getSessionOrgId());
		UserRoleDao usrRoleDao = new UserRoleDao(ctx, getIdentityProvider());
		KeyResponse response = null;
		try {
			response = usrRoleDao.updateUserRoles(con, rest);
		}catch(Exception e){
			Logger.logException(e);
			throw new SecResultException("User groups of user cannot be updated: " + e.getMessage(), 500);
		}
		
		// Runs on the response before the permission refresh below.
		checkResponse(response);
		
		permissionChecker.refreshPermissions();

		Long[] userIds = {userId};
		SecAppServerThread.clearPermissionCache(userIds);
	}
	
	/**
	 * The password is stored only if the password policy check passes; otherwise the method
	 * returns without a change or an error.
	 */
	private final void setUserPassword(SecSignID secSignId, String password, boolean changePasswordMethod, int keyType, RequestContext ctx, Connection con) throws SecResultException, SecSignerException, AuthSessionException
	{
		String logMsg = "Set user password";
		
		Logger.logInfo(logMsg + " for secsignid  '" + secSignId.getUserName() + "'.");
		
		if (getMobileAuthService().isPasswordAllowed(password, null, secSignId.getUserName(), null, keyType, getSessionOrgId(), con)) {
			try {
				SecSignIdBL bl = new SecSignIdBL(ctx, getIdentityProvider());
				bl.updatePassword(secSignId, password, false, con);
			} catch (Exception e) {
				Logger.logException(e);
				throw new SecResultException("The password cannot be updated for '" + secSignId.getUserName()+ "': " + e.getMessage(), 500);
			}
		}
	}
	
	/**
	 * Returns true for an empty or null list; otherwise each missing item must map to a non-empty
	 * eID attribute, and an item with no mapping returns false. For example, a missing
	 * ["lastname", "zip"] with family name "Lee" and no zip returns false at "zip".
	 */
	private final boolean hasMandatoryProfileValues(EidData attrs, List<String> missingMandatoryAttrs) {
		if(missingMandatoryAttrs == null || missingMandatoryAttrs.isEmpty())
			return true;
		
		boolean pass = true;
		for(String attr : missingMandatoryAttrs) {
			switch (attr) {
				// Some items share an attribute: firstname and middlename both check the given
				// names, and address1 and address2 both check the residence street.
				case "firstname": case "middlename": 
					pass = !StringUtil.isNullOrEmpty(attrs.getGivenNames());
					break;
				case "lastname": 
					pass = !StringUtil.isNullOrEmpty(attrs.getFamilyNames());
					break;
				case "title":
					pass = !StringUtil.isNullOrEmpty(attrs.getAcademicTitle());
					break;
				case "birthdate":
					pass = !StringUtil.isNullOrEmpty(attrs.getDateOfBirth());
					break;
				case "birthplace":
					pass = !StringUtil.isNullOrEmpty(attrs.getPlaceOfBirth());
					break;
				case "birthcountry":
					pass = !StringUtil.isNullOrEmpty(attrs.getNationality());
					break;
				case "address1": case "address2": 
					pass = !StringUtil.isNullOrEmpty(attrs.getResidenceStreet());
					break;
				case "city":
					pass = !StringUtil.isNullOrEmpty(attrs.getResidenceCity());
					break;
				case "zip": 
					pass = !StringUtil.isNullOrEmpty(attrs.getResidenceZip());
					break;
				case "state": 
					pass = !StringUtil.isNullOrEmpty(attrs.getResidenceState());
					break;
				case "country": 
					pass = !StringUtil.isNullOrEmpty(attrs.getResidenceCountry());
					break;
				
				default:
					// no match so return false
					return false;
			}

			if(!pass) {// If we fail. Return false, since one attribute is empty in eID but should be filled
				return false;
			}
		}
		
		return true;
	}
	
}
