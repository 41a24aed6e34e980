/*
 * Login session that leads a user through a queue of enrollment steps and then hands over to an
 * ordinary login session. startLogin reads the user's password, email, allowed methods and set-up
 * methods, queues LOGIN, ONBOARDING and AUTH_METHOD steps from them, and points currentStep at the
 * first step. The select methods can append more steps later. Each nextLoginStep call moves
 * currentStep through the queue and forwards to that step's URL. Once the queue is empty, it
 * starts a new session from originalSession, copies the step log into it, ends this session and
 * continues with that session's login.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class EnrollmentSession extends SecSignLoginSession{
	/**
	 * Steps are only ever appended here; an internal index marks how far nextLoginStep has read.
	 */
	private StepQueue steps = new StepQueue();
	/**
	 * The step the session is waiting for; it stays null until startLogin picks a first step, and
	 * it is left unchanged once the queue runs dry.
	 */
	private SessionStep currentStep;
	private boolean onboardingRequested;
	/**
	 * Set when no allowed method supports enrollment; completeOnboarding returns it.
	 */
	private boolean noLoginMethod;
	/**
	 * When the queue runs out, nextLoginStep passes this session to request.startSession as the
	 * base of the follow-up login session.
	 */
	private SecSignLoginSession originalSession;

	public EnrollmentSession(String userEmail, String clientId, InetAddress ipNumber, String userAgent, Long orgId) {
		super(userEmail, clientId, ipNumber, userAgent, orgId);
	}
	@Override
	protected boolean isStepAllowed(SessionState state, LoginMethod method, boolean logging) {
		// With no current step there is nothing to match, so every request is refused.
		if(currentStep == null) {
			Logger.logTrace("Login - Enrollment: failed to check if the current step is allowed because the current step in Session is null.");
			return false;
		}
		SessionState curState = currentStep.state;
		LoginMethod curMethod = currentStep.method;
		// The state must match exactly, while the method only has to belong to the same family as
		// the expected one, as isSameMethodFamily decides.
		boolean result =  curState == state && isSameMethodFamily(method, curMethod);
		if(logging) {
			Logger.logTrace("Login - Enrollment: The user requested the state '" 
					+ state + "' and method '" + method + "' while the session is of "
					+ "state '" + curState + "' and the method '" + curMethod);
		}
		return result;
	}
	@Override
	public boolean startLogin(SecSignID secSignIdentity, SecSignWebRequest request, RequestContext context, Connection conn) throws SecResultException {
		// The parent's login setup runs first, and the steps below are queued on top of it.
		super.startLogin(secSignIdentity, request, context, conn);
		Logger.logTrace("Login/Enrollment: Setting up an enrollment session for " + getUserName());
		// Boolean.TRUE.equals treats a null reset flag as false.
		onboardingRequested = (Boolean.TRUE.equals(secSignIdentity.getResetPassword()));
		boolean secSignIdHasPwSet = (StringUtil.isNotEmpty(secSignIdentity.getPassword()));
		SecSignIdBL secSignIdBl = new SecSignIdBL(context, null);
		boolean secSignIdHasEmailSet = false;
		// A failed email lookup is logged and counted as no email, which leads to the password
		// branch below.
		try {
			secSignIdHasEmailSet = StringUtil.isNotEmpty(secSignIdBl.getEmailAddress(secSignIdentity, conn));
		} catch (SQLException | SecSignerException e) {
			Logger.logExceptionWithMessage(e, "Enrollment: Failed to check whether the user '" + getUserName() + "' has an email address.");
		}
		// Exactly one initial LOGIN step is queued: password if one is set, otherwise email OTP if
		// an email exists, otherwise password anyway.
		if(secSignIdHasPwSet) {
			//the SecSignID user already has a password so they log in with it first
			buildStateKey(SessionState.LOGIN, LoginMethod.PASSWORD);
		} else if(secSignIdHasEmailSet) {
			//the SecSignID user has no password yet so they confirm their identity with an email OTP first
			buildStateKey(SessionState.LOGIN, LoginMethod.MAIL_OTP_WITH_PW);
		} else {
			// With neither a password nor an email, the problem is only logged, and the password
			// step is still queued so the flow can go on.
			Logger.logError("The user '" + getUserName() + "' "
					+ "can't log in as they have currently neither password or email "
					+ "setup to confirm their identity. Please either use the onboarding"
					+ " link or add a password or email address to the profile!");
			buildStateKey(SessionState.LOGIN, LoginMethod.PASSWORD);
		}
		Set<LoginMethod> allowedMethods = getAllowedLoginMethods();
		Set<LoginMethod> setupMethods = getSetupLoginMethods();
		// LDAP users never get the password re-setup step; ldapUser comes from the parent session.
		if(onboardingRequested && !ldapUser) {
			//a password reset was requested, so the password has to be set up again
			buildStateKey(SessionState.ONBOARDING, LoginMethod.PASSWORD);
		}
		if(allowedMethods.size() > 1) {//several methods are allowed, so the user has to choose one
			needsSecondFactor();
		}
		else if (allowedMethods.size() == 1) {
			if(!(onboardingRequested && allowedMethods.contains(LoginMethod.PASSWORD))) {//exclude the case that the pw was already added as the next step shortly before
				LoginMethod allowedMethod = allowedMethods.stream().findFirst().get();
				LoginMethod setupMethod = setupMethods.stream().findFirst().orElse(null);
				if(setupMethods.isEmpty() || !setupMethods.contains(allowedMethod)) {//the allowed method is not set up yet
					buildStateKey(SessionState.ONBOARDING, allowedMethod);
				}
			}
		}
		else {
			// An empty allowed set means the user has no way to log in, so the login is aborted.
			throw new RestException("Invalid state. The current user can't log in. "
					+ "Please contact your admin!");
		}
		// noLoginMethod is only ever set to true here; nothing resets it.
		if(allowedMethods.stream().noneMatch(LoginMethod::supportsEnrollment)) {
			noLoginMethod = true;
		}
		// getFirstStep does not move the queue's index, so the first nextLoginStep call returns
		// this same step again and forwards to it.
		currentStep = steps.getFirstStep();
		Logger.logTrace("Login/Enrollment: The next steps for '" + getUserName() +  "' are as of now: " + steps.toString());
		return true;
	}
	/**
	 * Appends an ONBOARDING step behind the steps already queued; it runs when nextLoginStep
	 * reaches it.
	 */
	public void selectOnboardingMethod(LoginMethod method) {
		addLogStep("the user selected onboarding for the method: " + method);
		buildStateKey(SessionState.ONBOARDING, method);
	}
	/**
	 * Appends a step with this state and method to the end of the queue. Nothing is deduplicated,
	 * so two calls queue the step twice.
	 */
	private void buildStateKey(SessionState state, LoginMethod method) {
		steps.addStep(new SessionStep(state, method));
	}
	/**
	 * The queued step has a null method; buildStepUrl sends AUTH_METHOD steps to the method
	 * selection handler.
	 */
	public void needsSecondFactor() {
		steps.addStep(new SessionStep(SessionState.AUTH_METHOD, null));
	}
	/**
	 * currentStep is kept, so the next nextLoginStep call finds no steps and hands over to the
	 * follow-up session.
	 */
	public void forwardToLoginMethod() {
		// start over with an empty list of steps
		steps = new StepQueue();
	}
	/**
	 * Appends a LOGIN step for the chosen method after logging the choice.
	 */
	public void selectMethod(LoginMethod method) {
		addLogStep("the user selected the method:" + method);
		buildStateKey(SessionState.LOGIN, method);
	}

	/**
	 * The null state, method and code make no difference, because nextLoginStep here never reads
	 * those arguments.
	 */
	public Map<String, Object> nextStep(SecSignWebRequest request, RequestContext context, Connection conn) throws SecResultException {
		return nextLoginStep(null, null, null, request, context,conn);
	}
	@Override
	public Map<String, Object> nextLoginStep(SessionState nextState, LoginMethod loginMethod, String sessionCode,
			SecSignWebRequest request, RequestContext context, Connection conn) throws SecResultException 
	{
		// Only the queue decides what comes next; the requested state, method and session code are
		// not used.
		if(steps.hasNext()) {
			currentStep = steps.next();
		}
		else {
			Logger.logTrace("Login/Enrollment: The enrollment for '" + getUserName() 
			+ "' was finished and now they can resume with the normal login process.");
			// The original session, the user name, 14 and true are passed to startSession as they
			// stand.
			SecSignLoginSession nextStepSession = (SecSignLoginSession)request.
					startSession(this.originalSession,
							this.getUserName(),
							14, true);
			SecSignID secSignId = null;
			try {
				// The user is reloaded so the new session starts from the current database data.
				secSignId = loadSecSignId(getUserName(), getOrgId(), context, conn);
			} catch (SecSignerException e) {
				String msg = "Failed to refresh the user from the db!";
				Logger.logExceptionWithMessage(e, msg);
				throw new RestException(msg, e);
			}
			nextStepSession.startLogin(secSignId, request, context, conn);
			// The new session is marked as forced onboarding and takes over this session's step
			// log before this session is ended.
			nextStepSession.setForcedOnboarding(true);
			nextStepSession.addLogSteps(this.getStepLog());
			this.end();
			// currentStep is the last step this session ran. Its method becomes the new session's
			// active method, unless it was the method selection step, whose method is null.
			LoginMethod method = currentStep.method;
			if(currentStep.state != SessionState.AUTH_METHOD) {//check if this is still a successive step
				nextStepSession.setActiveLoginMethod(method);
			}
			// When a trusted device is required, a token is generated and the new session is only
			// marked partially authenticated.
			if(nextStepSession.isTrustDeviceRequired()) {
				nextStepSession.generateTrustedDeviceToken(context, conn);
				nextStepSession.setPartiallyAuthenticated(true);
			}
			request.addCookie(nextStepSession.createCookie());
			nextStepSession.setRedirectAfterLogin(getRedirectAfterLogin());
			if (isExtendedSession())
				nextStepSession.enableExtendedSession();
			// The user's saved OTPs are deleted; a failure here is only logged and does not stop
			// the handover.
			try {
				UserIdOtpDao userIdOtpDao = new UserIdOtpDao(context, request.getIdentityProvider());
				userIdOtpDao.deleteByUserId(loadSecSignId(this.getUserName(), this.getOrgId(), context, conn).getUserIdId(), conn);
			} catch (SQLException | SecSignerException e) {
				Logger.logExceptionWithMessage(e, "Failed to delete the saved OTPs for user:" + this.getUserName());
			}
			// An enrollment cookie with a null value is added alongside the new session's cookie.
			request.addCookie(EnrollmentSession.createSessionCookie());
			// The response is whatever the new session's own login flow yields next.
			return nextStepSession.nextLoginStep(null, null, null, request, context, conn);
		}
		// forwardTo receives the URL of the step just taken from the queue.
		return forwardTo(buildStepUrl(currentStep));
	}
	/**
	 * Adds the URL of the authentication method selection step
	 */
	@Override
	protected String buildStepUrl(SessionStep sessionState) {
		String url;
		// AUTH_METHOD steps go to the method selection handler; every other step uses the parent's
		// URL for its state and method.
		if( sessionState.state == SessionState.AUTH_METHOD) {
			url = AuthMethodHandler.authMethodPath;
		} else {
			url = super.buildStepUrl(sessionState);
		}
		return url;
	}
	/**
	 * Uses the same name getSessionCookieName returns, with a null value; the boolean flags are
	 * passed to Cookie as they stand.
	 */
	public static Cookie createSessionCookie() {
		return new Cookie("secsign-server-enrollment", null, null, true, false, true);
	}
	@Override
	protected void dumpCurrentStep() {
		Logger.logTrace("Login - SessionDump: The currently expected step is: " + currentStep);
	}
	@Override
	protected String getSessionCookieName() {
		return "secsign-server-enrollment";
	}

	@Override
	public int getSessionType() {
		return 16;
	}

	@Override
	public SessionState getSessionState() {
		// Needs currentStep to be set, as it is once startLogin has queued its steps.
		return currentStep.state;
	}

	@Override
	public LoginMethod getActiveLoginMethod() {
		return currentStep.method;
	}

	/**
	 * next() returns the step at the read index and moves the index on; hasNext turns false once
	 * the index reaches the list size.
	 */
	private class StepQueue implements Iterator<SessionStep>{

		private ArrayList<SessionStep> steps = new ArrayList<>();
		private int index = 0;

		public boolean addStep(SessionStep newStep) {
			return steps.add(newStep);
		}

		@Override
		public boolean hasNext() {
			return index < steps.size();
		}

		@Override
		public SessionStep next() {
			// There is no bound check here, so callers check hasNext first, as nextLoginStep does.
			SessionStep step = steps.get(index);
			index++;
			return step;
		}
		/**
		 * Peeks at the first step without moving the index, and returns null when nothing was
		 * queued.
		 */
		public SessionStep getFirstStep() {
			if(!steps.isEmpty()) {
				return steps.get(0);
			}
			return null;
		}
		@Override
		public String toString() {
			// Shows the whole list plus the step at the read index, which is the one next()
			// returns next.
			return "Steps: " + Arrays.toString(steps.toArray()) +" Current step: " + steps.get(index);
		}
	}
	/**
	 * nextLoginStep passes the stored session to startSession once the queue runs out.
	 */
	public void setOriginalSession(SecSignLoginSession originalSession) {
		this.originalSession = originalSession;
	}
	public SecSignLoginSession getOriginalSession() {
		return originalSession;
	}
	@Override
	public boolean canProceedFromForward() {
		// Proceeding is allowed when the session is not initialized, the current step has no URL,
		// or the forward URL is the root path.
		return !isInitialized() || StringUtil.isNullOrEmpty(buildStepUrl(currentStep)) || getForwardUrl().equals("/");
	}
	/**
	 * True only when startLogin found no allowed method that supports enrollment.
	 */
	public boolean completeOnboarding() {
		return noLoginMethod;
	}
}
