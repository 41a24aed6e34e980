/*
 * Runs an eID identification for a workflow signer in two halves. The POST handler checks that the
 * step's access or signing-approval type allows eID, builds the attribute request (switching to a
 * signup request for some external users) and redirects to the new eID session's status URL. The
 * GET handler loads the eID session named by the eidSessionId parameter. When that session
 * succeeded, it compares the eID names with the signer's names and stores the eID response in the
 * user session for the purpose given as the first path parameter. Both handlers end by putting a
 * sendredirect entry into result, and a session flag set during POST picks the GET redirect target
 * for external users.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.SignUpConf;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;

public class EidIdentificationStep extends WorkflowServiceBase
{
	/**
	 * Finishes the identification. Portfolio and step ids come from the external session or, for
	 * logged-in users, from the Portfolio and WorkflowStep parameters. eidError collects a query
	 * fragment that the final redirect carries back to the page, and it stays empty when the names
	 * match or a permalink session succeeds.
	 */
	@Override
	protected void doGet(RequestContext serviceContext, Connection openedDatabaseConnection) throws RestException, SecSignerException
	{
		String eidError = "";
		// Only permalink sessions skip the name comparison further down, since they have no
		// expected signer name.
		boolean isPermalink = false;
		// Get the signer's name
		final Long portfolioId;
		final Long workflowStepId;
		final String emailAddress;
		if (this.session instanceof ExternalSession) {
			// External user via PermaLink or Email
			var extSession = (ExternalSession) this.session;
			portfolioId = extSession.getPortfolioId();
			workflowStepId = extSession.getWorkflowStepId();
			emailAddress = extSession.getEmailAddress();
			// Session type 24 is a permalink session
			if (this.session.getSessionType() == 24) {
				isPermalink = true;
			}
		}
		else {
			// LoggedIn user
			portfolioId = getParamLong("Portfolio");
			workflowStepId = getParamLong("WorkflowStep");
			emailAddress = this.session.getLoginName();
		}
		final WorkflPortfolio portfolio;
		final WorkflPfStep step;
		final WorkflStepSigner signer;
		// Any lookup failure becomes an HTTP 500 RestException, so portfolio, step and signer are
		// always assigned when the code below runs.
		try {
			portfolio = getPortfolio(portfolioId, serviceContext, openedDatabaseConnection);
			step = getPortfolioStep(workflowStepId, serviceContext, openedDatabaseConnection);
			signer = findSigner(portfolio, step, false, serviceContext, openedDatabaseConnection);
		}
		catch (SQLException | ServiceException e) {
			Logger.logException(e);
			throw new RestException("Can't get portfolio, workflstep and signer: " + e.getMessage(), 500);
		}
		String signerFirstName = signer.getSignerFirstName();
		String signerLastName = signer.getSignerLastName();

		// Get eID data from eID Server
		String eidSessionId = getFirstParamValue("eidSessionId");
		// The eID session is looked up in the shared session store by its own id within the
		// organisation, and it must be an EidServerSession to expose a state and identity
		// attributes.
		final ServerSession session2 = RequestContext.getInstance().getSessionStore().getSession(eidSessionId, getOrgIdOrDefault());
		if (!(session2 instanceof EidServerSession)) throw new RestException("eID Server Session is of wrong type: " + session2.getClass(), 500);
		final EidServerSession session = (EidServerSession) session2;
		final EidSessionState state = session.getState();
		// The first path parameter selects the purpose. WorkflowStepAccess, compared
		// case-insensitively, is logged as access protection and anything else as signing
		// approval; an unknown purpose is only rejected later, when a successful response would be
		// saved.
		final String currentPurpose = getPathParam(0);
		String currentPurpose2 = "";
		if (currentPurpose.equalsIgnoreCase("WorkflowStepAccess")) {
			currentPurpose2 = "Access Protection";
		}
		else { // SignatureApproval
			currentPurpose2 = "Signing Approval";
		}
		final String currentSigner;
		if (this.session instanceof ExternalSession) currentSigner = "External User";
		else currentSigner = "SecSign ID";
		final String currentExpectedName;
		if (isPermalink) currentExpectedName = "This is a permalink, so no name is expected.";
		else currentExpectedName = "The expected name is \"" + signerFirstName + " " + signerLastName + "\".";
		Logger.logTrace("The eID identification Flow has returned for " + currentPurpose2 + " of Portfolio ID " + portfolioId
				+ " and WorkflowStep ID " + workflowStepId + " with Portfolio name \"" + portfolio.getName() + "\""
				+ " for the " + currentSigner + " " + emailAddress + ". " + currentExpectedName);
		// Only SUCCESSFUL leads to reading identity attributes; every other state logs an error
		// and marks the redirect with eidprocessfailed.
		if (state == EidSessionState.SUCCESSFUL) {
			EidData data = session.getIdentityAttributes();
			// Check if the identity data from eID matches the signer data
			WorkflowConf conf = null;
			try {
				// The organisation's workflow configuration supplies the three name-matching
				// switches passed to checkEidNames, and it is also handed to the mailer when the
				// names do not match.
				conf = WorkflowConfService.findConfig(getOrgIdOrDefault(), openedDatabaseConnection);
			}
			catch (ServiceException | SQLException e) {
				Logger.logException(e);
				throw new RestException("Can't get workflowconfig: " + e.getMessage(), 500);
			}
			final boolean addNonLatinNamesAsVariants = conf.getAddNonLatinNamesAsVariants();
			final boolean addNonLatinNamesAsPrimaryNames = conf.getAddNonLatinNamesAsPrimaryNames();
			final boolean useUmlaute = conf.getUseUmlaute();
			// For a permalink the OR short-circuits, so checkEidNames is not called and its null
			// checks on the eID names cannot throw.
			if (isPermalink || checkEidNames(data, signerFirstName, signerLastName, addNonLatinNamesAsVariants, addNonLatinNamesAsPrimaryNames, useUmlaute)) {

				if (isPermalink) {
					// eID State is SUCCESSFUL for Access Protection of a permalink
					Logger.logTrace("The data in the eID document was successfully read for the " + currentPurpose2 + " of the permalink step.");
				}
				else {
					// eID State is SUCCESSFUL for Access Protection of an identified Signer with the expected name
					Logger.logTrace("The data in the eID document matches the expected data for the " + currentPurpose2);
				}
				// Save eID response data in Session
				if (currentPurpose.equalsIgnoreCase("WorkflowStepAccess")) {
					// Access Protection
					this.session.clearEidForStepAccess(portfolio, step, serviceContext, openedDatabaseConnection);
					// This runs after the clear call for the same portfolio and step, so the new
					// response replaces any earlier eID data for step access and is stored under
					// both ids.
					this.session.setEidResponseForStepAccess(data, portfolioId, workflowStepId);
				}
				else if (currentPurpose.equalsIgnoreCase("SignatureApproval")) {
					// Signing Approval
					this.session.clearEidForSigApproval(portfolio, step, serviceContext, openedDatabaseConnection);
					this.session.setEidResponseForSigApproval(data, portfolioId, workflowStepId);
				}
				else {
					// Reached only after a successful check, so an unknown purpose aborts the
					// request before anything is stored.
					throw new RestException("Unknown eID purpose " + currentPurpose);
				}
			}
			else {
				// A mismatch is not an exception. The user is redirected with eidnamesdontmatch,
				// and the workflow managers are told both the eID names and the expected names.
				eidError = "eidError=eidnamesdontmatch";
				// Inform the workflow starter that the eID names don't match.
				final WorkflowMailer notificationBuilder = new WorkflowMailer(conf, this.session);
				// The keys are passed exactly as written, including the WORKLOW_ spelling, so
				// renaming one changes what informManagersAboutEidMismatch receives.
				final Map<String, String> params = new HashMap<>();
				params.put("EID_FIRSTNAME", data.getGivenNames());
				params.put("EID_LASTNAME", data.getFamilyNames());
				params.put("USER_NAME", emailAddress);
				params.put("WORKLOW_SIGNER_FIRSTNAME", signerFirstName);
				params.put("WORKLOW_SIGNER_LASTNAME", signerLastName);
				try {
					notificationBuilder.informManagersAboutEidMismatch(portfolio, params, serviceContext, openedDatabaseConnection);
				}
				catch (SQLException | ServiceException e) {
					Logger.logException(e);
					// If the mail fails, the whole request fails, and the mismatch redirect
					// further down is never set.
					throw new RestException("Can't send email to workflow starter about a mismatch in the eID names: " + e.getMessage());
				}
			}
		}
		else {
			// eID state is not successful
			Logger.logError("eID process state is not successful but " + state);
			eidError = "eidError=eidprocessfailed";
		}

		// Forward to signing page again
		if (this.session instanceof ExternalSession) {
			ExternalSession signaturePortalExternSession = (ExternalSession) this.session;
			if (currentPurpose.equalsIgnoreCase("WorkflowStepAccess")) {
				// The eidreferrerpublic flag is set in doPost when the referer contained
				// SignaturePublic. For access protection it decides between the download page and
				// the public eID access page, and both URLs carry the session secret.
				if (!signaturePortalExternSession.getBooleanFlag("eidreferrerpublic")) {
					result.put("sendredirect", "/rest/signatureportal/v1/ui/SignatureDownload/" + signaturePortalExternSession.getSecret() + "?" + eidError);
				}
				else {
					result.put("sendredirect", "/rest/signatureportal/v1/ui/SignaturePublic/EidAccess/ExternSecret/" + signaturePortalExternSession.getSecret() + "?" + eidError);
				}
			}
			else if (currentPurpose.equalsIgnoreCase("SignatureApproval")) {
				// For external sessions only the two known purposes produce a redirect. When
				// eidError is empty, the URL ends with a bare question mark.
				result.put("sendredirect", "/rest/signatureportal/v1/ui/SignaturePublic/Sign/ExternSecret/" + signaturePortalExternSession.getSecret() + "?" + eidError);
			}
		}
		else {
			// Logged-in users go back to the editor with pid and sid. eidError is appended after
			// an ampersand, so an empty value leaves a trailing ampersand.
			result.put("sendredirect", "/rest/signatureportal/v1/ui/SignatureEditor?pid=" + portfolioId + "&sid=" + workflowStepId + "&" + eidError);
		}
	}

	/**
	 * Compares the expected first name and last name with the given data which has
	 * been returned by the eID server. Both the first name and the last name have to match.
	 */
	private static boolean checkEidNames(EidData data,
										 String signerFirstName,
										 String signerLastName,
										 boolean addNonLatinNamesAsVariants,
										 boolean addNonLatinNamesAsPrimaryNames,
										 boolean useUmlaute)
	{

		// A null name on either side aborts with a NullPointerException from requireNonNull
		// instead of counting as a mismatch.
		final String eidFirstName = data.getGivenNames();
		final String eidLastName = data.getFamilyNames();
		Objects.requireNonNull(eidFirstName, "Can't check the eID response because EidResponseAttributes.givenNames is null.");
		Objects.requireNonNull(eidLastName, "Can't check the eID response because EidResponseAttributes.familyNames is null.");
		Objects.requireNonNull(signerFirstName, "Can't check the eID response because SignerFirstName is null.");
		Objects.requireNonNull(signerLastName, "Can't check the eID response because SignerLastName is null.");


		// The first name passes the variants flag and the last name passes the primary-names flag
		// as namesMatch's split switch. The first name is checked first, so a failing first name
		// returns without the last name being looked at.
		if (!namesMatch(signerFirstName, eidFirstName, useUmlaute, addNonLatinNamesAsVariants)) {
			Logger.logTrace("The firstName from the eID document (" + eidFirstName + ") doesn't match the expected firstName (" + signerFirstName + ")");
			Logger.logWarning("The firstname from the eID document doesn't match the expected firstname entered by the workflow starter.");
			return false;
		}
		if (!namesMatch(signerLastName, eidLastName, useUmlaute, addNonLatinNamesAsPrimaryNames)) {
			Logger.logTrace("The lastName from the eID document (" + eidLastName + ") doesn't match the expected lastName (" + signerLastName + ")");
			Logger.logWarning("The lastname from the eID document doesn't match the expected lastname entered by the workflow starter.");
			return false;
		}
		Logger.logTrace("The expected name (" + signerFirstName + " " + signerLastName + ") matches the eID name (" + eidFirstName + " " + eidLastName + ")");
		return true;
	}

	/**
	 * If useUmlaute is TRUE, umlaute of either string are replaced
	 * If addNonLatinNamesAsPrimaryNames is TRUE, the strings will be divided into
	 * multiple parts by separator {" ","-"} and every part of the workflow name
	 * has to be contained in the parts of the eID name.
	 */
	public static boolean namesMatch(String workflowName,
									 String eIdName,
									 boolean useUmlaute,
									 boolean addNonLatinNamesAsPrimaryNames)
	{
		// In split mode every chunk of the workflow name must occur among the eID chunks, while
		// extra eID chunks and a different order are allowed. Example: "Anna  Maria" becomes "anna
		// maria" and splits to [anna, maria]; the eID name "Anna-Maria Luise" splits to [anna,
		// maria, luise], so the names match.
		if (addNonLatinNamesAsPrimaryNames)
		{
			String[] workflowNameSplit;
			String[] eidNameSplit;
			if (useUmlaute)
			{
				// Only the workflow name has its whitespace collapsed before splitting; the eID
				// name is split as delivered.
				workflowNameSplit = normalizeName(normalizeWhitespace(workflowName)).split(" |-");
				eidNameSplit = normalizeName(eIdName).split(" |-");
			}
			else {
				// Reduce hassles with multiple whitespaces...
				workflowNameSplit = normalizeWhitespace(workflowName).toLowerCase().split(" |-");
				eidNameSplit = eIdName.toLowerCase().split(" |-");
			}
			for (String workflowNameChunk : workflowNameSplit) {
				if (!StringUtil.containsValue(eidNameSplit, workflowNameChunk, false)) {
					Logger.logTrace("One of the expected names ('" + workflowNameChunk + "') is not in the names read from the eID "
								+ "('" + StringUtil.joinArray(eidNameSplit, ",") + "')");
					return false;
				}
			}
			return true;
		}
		// In whole-name mode with umlaut handling, both sides are normalised and compared exactly.
		// Otherwise the trimmed, space-collapsed workflow name is compared case-insensitively with
		// the raw eID name.
		if (useUmlaute)
			return normalizeName(normalizeWhitespace(workflowName)).equals(normalizeName(eIdName));
		else return normalizeWhitespace(workflowName).equalsIgnoreCase(eIdName);
	}

	/**
	 * Trims both ends and turns every run of whitespace into a single space, so " Jan   Peter "
	 * becomes "Jan Peter".
	 */
	private static String normalizeWhitespace(String nameToNormalize) {
		// Reduce hassles with multiple whitespaces...
		return nameToNormalize.trim().replaceAll("\\s+", " ");
	}

	/**
	 * @param nameToNormalize String with name
	 * @return normalized string
	 */
	private static String normalizeName(String nameToNormalize)
	{
		// Lowercasing first means the replacements below only need the lowercase umlauts and sharp
		// s.
		nameToNormalize = nameToNormalize.toLowerCase();
		// First remove standard umlaute replacements with 2 characters
		nameToNormalize = nameToNormalize.replaceAll("\u00e4", "ae");
		nameToNormalize = nameToNormalize.replaceAll("\u00f6", "oe");
		nameToNormalize = nameToNormalize.replaceAll("\u00fc", "ue");
		nameToNormalize = nameToNormalize.replaceAll("\u00df", "ss");
		// Then unicode normalize the string and remove combining diacritical marks
		nameToNormalize = Normalizer.normalize(nameToNormalize, Normalizer.Form.NFD);
		Pattern pattern = Pattern.compile("\\p{M}");
		nameToNormalize = pattern.matcher(nameToNormalize).replaceAll("");
		// Finally: collapse repeated letters, e.g. "nn" --> "n"
		nameToNormalize = nameToNormalize.replaceAll("(.)\\1+","$1");
		return nameToNormalize;
	}

	/**
	 * Starts the identification. It requires the default REST parameters. External sessions must
	 * also send a secret parameter equal to the session secret; a missing or different secret
	 * fails with 400.
	 */
	@Override
	protected void doPost(RequestContext serviceContext, Connection openedDatabaseConnection) throws SQLException, SecSignerException, SecResultException
	{
		// Get default parameters
		if (!isUsingRestDefaults()) throw wrongParameterCount();

		final Long portfolioId;
		final Long workflowStepId;
		final String emailAddress;
		if (this.session instanceof ExternalSession) {
			// External user via PermaLink or Email
			var extSession = (ExternalSession) this.session;
			String secretFromRequest = getFirstParamValue("secret");
			if (secretFromRequest == null) {
				throw new RestException("The secret of the external signature portal session must be sent as parameter 'secret'.", 400);
			}
			else if (!extSession.getSecret().equals(secretFromRequest)) {
				throw new RestException("The secret of the external signature portal session is different than the secret from the request.", 400);
			}
			portfolioId = extSession.getPortfolioId();
			workflowStepId = extSession.getWorkflowStepId();
			emailAddress = extSession.getEmailAddress();
			// Remembers a public-portal origin in the session so that doGet can send the user back
			// to the public eID access page.
			if (getRequest().getReferer().contains("SignaturePublic")) {
				extSession.setBooleanFlag("eidreferrerpublic", Boolean.TRUE);
			}
		}
		else {
			// LoggedIn user
			portfolioId = getParamLong("Portfolio");
			workflowStepId = getParamLong("WorkflowStep");
			emailAddress = this.session.getLoginName();
		}
		// Get Workflow step and signer
		final String purpose = getPathParam(0);
		final WorkflPortfolio portfolio = getPortfolio(portfolioId, serviceContext, openedDatabaseConnection);
		final WorkflPfStep step = getPortfolioStep(workflowStepId, serviceContext, openedDatabaseConnection);
		final WorkflStepSigner signer = findSigner(portfolio, step, false, serviceContext, openedDatabaseConnection);
		final String signerFirstName = signer.getSignerFirstName();
		final String signerLastName = signer.getSignerLastName();
		final String currentPurpose;
		if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
			currentPurpose = "Access Protection";
		}
		else { // SignatureApproval
			currentPurpose = "Signing Approval";
		}
		final String currentSigner;
		if (this.session instanceof ExternalSession) currentSigner = "External User";
		else currentSigner = "SecSign ID";
		Logger.logTrace("Starting eID identification for " + currentPurpose + " of Portfolio ID " + portfolioId
				+ " and WorkflowStep ID " + workflowStepId + " with Portfolio name \"" + portfolio.getName() + "\""
				+ " for the " + currentSigner + " " + emailAddress + ". The expected name is \"" + signerFirstName + " " + signerLastName + "\".");

		// Get access type
		final Long accessTypeId;
		// The type is read from the step's workflow action separately for each purpose. Only the
		// values 6 and 7 pass the check below, and any other value ends with 403.
		if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {// Access Protection
			accessTypeId = new WflActionOptionDao(serviceContext, null).getAccessTypeId(step.getWorkflowActionId(), openedDatabaseConnection);
		}
		else if (purpose.equalsIgnoreCase("SignatureApproval")) {// Signing Approval
			accessTypeId = new WflActionOptionDao(serviceContext, null).getSigApprovalTypeId(step.getWorkflowActionId(), openedDatabaseConnection);
		}
		else {
			throw new RestException("Unknown eID purpose " + purpose);
		}
		if (accessTypeId.intValue() != 6 && accessTypeId.intValue() != 7) {
			throw new RestException("Access type is not eID but " + accessTypeId, 403);
		}

		// Create auth request
		AuthRequestBuilder authRequest = new AuthRequestBuilder();
		// By default the flow returns to the portal key; the signup branch below may replace both
		// the request and this redirect.
		String redirectAfterSuccess = getPortalKey(serviceContext, openedDatabaseConnection);

		// Only type 7 combined with an external session can turn the eID request into a signup
		// request, based on the signup configuration of use case 1.
		if (accessTypeId.intValue() == 7 && this.session instanceof ExternalSession)
		{
			final var signUpManager = new SignUpConfManager(serviceContext, getIdentityProvider());
			// get the signup config of use case 1
			SignUpConf signUpConf = signUpManager.getSignUpConfByUsecase(1, getOrgIdOrDefault(), openedDatabaseConnection);
			SecSignID currentSecSignID = null;
			if (SoapUtils.isTrue(signUpConf.getEnableIdReuse()))
			{
				// An existing ID is only looked up when ID reuse is enabled and the username is
				// built solely from the email item. If the email is not an allowed username, the
				// request fails instead.
				String[] items = signUpConf.getValueNamesOfSignUpItemsForUsername();
				// if the external user already exists, skip the signup and use the existing SecSign ID
				if (items.length == 1 && "email".equalsIgnoreCase(items[0]))
				{
					//check if username based on email, would be allowed by name constraint!
					boolean ok = checkSignUpUsername(emailAddress, serviceContext, openedDatabaseConnection);
					if (ok)
					{
						boolean isLoginFailure = false;
						currentSecSignID = getSecSignId(emailAddress, isLoginFailure, serviceContext, openedDatabaseConnection);
					}
					else
					{
						Logger.logError("SignUp cannot be run in combination with an eId Ident for the external user '" + emailAddress + "' as the provided email is suppoesed to turn "
								+ "into a username according to the current SignUpConfig, but is not an allowed username for a SecSignID!");
						throw new RestException("The signUp cannot be run with the current settings. Contact your admin!");
					}
				}
			}
			// Without an existing ID, the request is built from the signup items. The flow then
			// leads to the signup page with the URL-encoded email and the original redirect as
			// parameters.
			if (currentSecSignID == null)
			{
				authRequest = SignUpItemDao.buildRequest(signUpConf);
				redirectAfterSuccess = SignUpResource.signupPath + "?extspusr&email=" + StringUtil.urlEncodeUtf8(emailAddress)
						+ "&redirect=" + StringUtil.urlEncodeUtf8(redirectAfterSuccess);
			}
		}

		// Given names and family names are needed to compare with the signer's first and last name
		authRequest.setGivenNames(true).setFamilyNames(true);

		// The protection configuration adds optional attributes. A null flag counts as off,
		// because only Boolean.TRUE switches an attribute on.
		final WorkflProtConf conf = WorkflProtConfService.getProtConf(getOrgIdOrDefault(), openedDatabaseConnection);

		if (Boolean.TRUE.equals(conf.getAddAcademicTitle())) authRequest.setAcademicTitle(true);
		if (Boolean.TRUE.equals(conf.getAddDateOfBirth())) authRequest.setDateOfBirth(true);
		if (Boolean.TRUE.equals(conf.getAddPlaceOfBirth())) authRequest.setPlaceOfBirth(true);

		// Each purpose sends its own process code to createEidSession.
		final String processCode;
		if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {// Access Protection
			processCode = "71000416";
		}
		else { // Signing Approval
			processCode = "71000417";
		}
		EidServerSession eidSession = EidWizardPage.createEidSession(this, emailAddress, authRequest, redirectAfterSuccess, processCode, openedDatabaseConnection);

		result.put("sendredirect", eidSession.buildStatusUrl());
	}

	/**
	 * Returns true if the username is allowed and false if not.
	 * AuthSessionService.checkUserNameWithDefaultLength throws a AuthSessionException
	 * if the username isn't allowed.
	 */
	private final boolean checkSignUpUsername(String username, RequestContext serviceContext, Connection openedDatabaseConnection)
	{
		// Only an AuthSessionException from the check is turned into false, and it is logged with
		// the rejected username.
		SecSignIdManager authSessionService = serviceContext.getSecSignIdManager();
		try
		{
			authSessionService.checkUserNameWithDefaultLength(username, getOrgIdOrDefault(), openedDatabaseConnection);
		}
		catch (AuthSessionException notFoundException)
		{
			Logger.logTrace("SignUp: The username '" + username + "' is not allowed and no invite will be send.");
			Logger.logException(notFoundException);
			return false;
		}
		return true;
	}

	@Override
	protected void doDelete(RequestContext serviceContext, Connection openedDatabaseConnection) throws RestException
	{
		// DELETE is refused, and allowedMethods returns methodsGetPostPut.
		throw methodNotAllowed();
	}

	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetPostPut;
	}

	@Override
	public StringBuilder createHtml()
	{
		// No HTML body is built here; createPage supplies an AdminDashboardPage2 instead.
		return null;
	}

	@Override
	public TemplatePage createPage(RequestContext serviceContext, Connection openedDatabaseConnection) {
		return new AdminDashboardPage2(this, openedDatabaseConnection);
	}
}
