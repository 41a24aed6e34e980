/*
 * Sends and checks one-time passwords that a signer needs for a portfolio, either to access a
 * workflow step or to approve a signature, chosen by the first path segment. doPost resolves the
 * portfolio, step, signer and access type, then runs the email helpers (type 2) or the SMS helpers
 * (type 3) depending on whether a Send or a Verify parameter is present. The send helpers deliver
 * an OTP through SecSignIdManager and store it in the session with recordSentOtp. The verify
 * helpers check the entered value and store it with recordVerifiedOtp. Both are keyed by purpose,
 * portfolio id and step id, so a Verify only passes when a matching Send ran earlier in the same
 * session.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * A password validation resource to sign a portfolio. This class can send
 * and validate one time passwords (OTP's) by email or SMS.
 */
public class OtpSignatureAuth extends WorkflowPortfolioBase
{

/* ------------------------------------------------------------- *\
   Constants
\* ------------------------------------------------------------- */

    private static final String SMS_PATTERN_ID_FOR_WORKFLOW_STEP_ACCESS = "80000610";

    /**
     * Pattern id of the SMS text for signature approval; sendOtpBySms picks one of the two pattern
     * ids by purpose and passes it to translate to get the template.
     */
    private static final String SMS_PATTERN_ID_FOR_SIGNATURE_APPROVAL = "80000611";
    /**
     * Placeholder left in the SMS text and handed to sendOtpToPhoneNumber as the OTP key; the
     * length budget treats it as replaced by otpLength characters.
     */
    private static final String SMS_OTP_KEY = "%otp%";
    private final static String SEND_COMMAND = "Send";
    private final static String VERIFY_COMMAND = "Verify";

    /**
     * Maximum characters of the SMS text; the placeholder shortening and the final hard cut in
     * sendOtpBySms both aim at this limit.
     */
    private static final int SMS_LENGTH = 70;

/* ------------------------------------------------------------- *\
   Wrapper Methods
\* ------------------------------------------------------------- */

    @Override
    protected Set<Integer> allowedMethods() {
        // GET is allowed but doGet does nothing, so all sending and verifying happens on POST.
        return methodsGetPost;
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }

    @Override
    public TemplatePage createPage(RequestContext context, final Connection connection) {
        return new AdminDashboardPage2(this, connection);
    }

    @Override
    protected void doGet(RequestContext context, final Connection connection) {
        // Nothing to do
    }

    @Override
    protected void doPost(RequestContext context, final Connection connection)
        throws SQLException, SecSignerException, SecResultException
    {
        if (!isUsingRestDefaults()) {
            throw wrongParameterCount();
        }

        Long portfolioId;
        Long workflowStepId;
        // An external signature portal session already carries portfolio and step, but the client
        // must echo the session secret; a missing or different secret fails with 400 before any
        // portfolio is loaded.
        if (session instanceof ExternalSession) {
            ExternalSession extSession = (ExternalSession) session;
            String secret = getFirstParamValue("secret");
            if (secret == null) {
                throw new SecResultException("The secret of the external signature portal session must be sent as parameter 'secret'.", 400);
            }
            else if (!extSession.getSecret().equals(secret)) {
                throw new SecResultException("The secret of the external signature portal session is"
                    + " different than the secret from the request.", 400);
            }
            portfolioId = extSession.getPortfolioId();
            workflowStepId = extSession.getWorkflowStepId();
        }
        else {
            portfolioId = getParamLong("Portfolio");
            workflowStepId = getParamLong("WorkflowStep");
        }

        // The first path segment is compared case-insensitively here and again in sendOtpBySms,
        // recordSentOtp and recordVerifiedOtp, so all four must accept the same two purpose
        // values.
        String purpose = getPathParam(0);
        WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);
        WorkflStepSigner signer = null;
        WorkflPfStep step = null;
        Long accessType = null;
        // With ordered signers or no step id, the default signer is used and the access type comes
        // from the Type parameter. In that case step stays null, so the purpose branches below
        // never replace Type. Otherwise the step's signer is used, and the access type is read
        // from the step's action options.
        if (SoapUtils.isExactlyTrue(portfolio.getSignerAreOrdered()) || workflowStepId == null) {
            signer = getDefaultSigner(context, connection);
            accessType = getParamLong("Type");
        }
        else {
            step = getPortfolioStep(workflowStepId, context, connection);
            signer = findSigner(portfolio, step, false, context, connection);
        }
        String phoneNumber = signer.getMobilePhoneNr();
        String emailAddress = signer.getEmailAddress();

        String otp = null;
        if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
            if (step != null) {
                WflActionOptionDao dao = new WflActionOptionDao(context, null);
                accessType = dao.getAccessTypeId(step.getWorkflowActionId(), connection);
            }
            // Returns the OTP stored earlier by recordSentOtp for this purpose and portfolio, with
            // a null step id when there is no step, or null if none was sent; it is only used to
            // refuse verification below.
            otp = session.getOtpForStepAccess(portfolioId, step == null ? null : workflowStepId);
        }
        else if (purpose.equalsIgnoreCase("SignatureApproval")) {
            if (step != null) {
                WflActionOptionDao dao = new WflActionOptionDao(context, null);
                accessType = dao.getSigApprovalTypeId(step.getWorkflowActionId(), connection);
            }
            otp = session.getOtpForSigApproval(portfolioId, step == null ? null : workflowStepId);
        }
        else {
            throw new SecResultException("Unknown OTP purpose " + purpose);
        }
        // Reached when Type was not sent or the step's action options hold no type for this
        // purpose; rejected with 403.
        if (accessType == null) {
            throw new SecResultException("No access type was specified.", 403);
        }

        // Send is checked first, so a request carrying both Send and Verify only sends.
        if (hasAnyParam(SEND_COMMAND)) {
            // Send OTP: access type 2 is email, 3 is SMS
            if (accessType.intValue() == 2) {
                sendOtpByEmail(portfolioId, workflowStepId, signer, context, connection);
            }
            else if (accessType.intValue() == 3) {
                // SMS receives the step object rather than its id so it can filter document names
                // by step and derive the session key itself.
                sendOtpBySms(portfolioId, step, phoneNumber, context, connection);
            }
            else {
                throw new SecResultException("Unknown OTP send method '" + accessType
                    + "' was specified as access type.", 500);
            }
        }
        else if (hasAnyParam(VERIFY_COMMAND)) {
            // Verify OTP
            if (otp == null) {
                // 494 means no OTP for this purpose, portfolio and step is stored in the session,
                // for example Verify without a prior Send or for another step.
                throw new SecResultException("Cannot verify OTP. No OTP sent to user.", 494);
            }
            // May be null if the otp parameter is absent; it is passed unchanged to the manager's
            // verify call.
            String enteredOtp = getFirstParamValue("otp");
            if (accessType.intValue() == 2) {
                verifyOtpByEmail(portfolioId, workflowStepId, emailAddress, enteredOtp, context, connection);
            }
            else if (accessType.intValue() == 3) {
                verifyOtpBySms(portfolioId, workflowStepId, phoneNumber, enteredOtp, context, connection);
            }
            else {
                throw new SecResultException("Unknown OTP send method '" + accessType
                    + "' was specified as access type.", 500);
            }
        }
        else {
            throw unknownParameter();
        }
    }

/* ------------------------------------------------------------- *\
   Other Operations
\* ------------------------------------------------------------- */

    /**
     * Sends a one time password to the email address of the signer.
     *
     * @param portfolioId
     *      The portfolio whose meta data to send in the email.
     * @param workflowStepId
     *      The step whose meta data to send in the email.
     * @param signer
     *      The signer to send the OTP to.
     * @param connection
     *      The database connection.
     * @throws SecResultException
     *      If the signer has no email address or the OTP could not be sent.
     * @throws SecSignerException
     *      If the portfolio could not be loaded.
     * @throws SQLException
     *      If a database error occurs.
     */
    private final void sendOtpByEmail(Long portfolioId, Long workflowStepId, WorkflStepSigner signer,
        RequestContext context, Connection connection)
        throws SecResultException, SQLException, SecSignerException
    {
        // Reloaded here to read the ordered-signers flag, the name and the editor URL data.
        WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);

        if (StringUtil.isNullOrEmpty(signer.getEmailAddress())) {
            throw new SecResultException("No email address set to send the OTP.", 500);
        }

        // For ordered signers the step id is cleared, so the key used by recordSentOtp matches
        // doPost, where step is null and the lookup uses a null step id.
        if (SoapUtils.isExactlyTrue(portfolio.getSignerAreOrdered())) {
            workflowStepId = null;
        }

        String signatureUrl;
        // External sessions get a link built from the org id and the session secret; other
        // sessions link to the editor for the portfolio, the step (null when ordered) and the
        // signer name.
        if (session instanceof ExternalSession) {
            signatureUrl = SignatureEditorPage.buildEditorUrl(getSessionOrgId(),
                ((ExternalSession) session).getSecret(), null);
        }
        else {
            signatureUrl = SignatureEditorPage.getEditorUrlFor(portfolio, workflowStepId, signer.getSignerName());
        }

        try {
            // Template keys for the email; SECSIGNID and USER_NAME both carry the signer name, and
            // both URL keys carry the same link.
            Map<String, String> keys = new HashMap<String, String>();
            keys.put("SECSIGNID", signer.getSignerName());
            keys.put("USER_NAME", signer.getSignerName());
            keys.put("EMAIL_ADDRESS", signer.getEmailAddress());
            keys.put("FIRSTNAME", signer.getSignerFirstName());
            keys.put("LASTNAME", signer.getSignerLastName());
            keys.put("WORKFLOW_NAME", portfolio.getName());
            keys.put("EXTERN_SIGNATURE_URL", signatureUrl);
            keys.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL", signatureUrl);
            SecSignIdManager manager = getSecSignIdManager();
            // The manager creates the OTP, sends it and returns it; storing it in the session is
            // what lets a later Verify pass the 494 check.
            String otp = manager.createAndSendEmailOtp(signer.getEmailAddress(),
                22, keys, getSessionOrgId(), connection);
            recordSentOtp(otp, portfolioId, workflowStepId);
        }
        catch (AuthSessionException e) {
            throw internalError("Cannot send OTP by email", e);
        }
    }

    /**
     * Checks the entered OTP against the email address through the manager. A false result fails
     * with 495, and only a success records the entered value in the session.
     */
    private final void verifyOtpByEmail(Long portfolioId, Long workflowStepId,
        String emailAddress, String enteredOtp, RequestContext context, Connection connection)
        throws SecResultException
    {
        SecSignIdManager manager = getSecSignIdManager();
        try {
            if (StringUtil.isNullOrEmpty(emailAddress)) {
                throw new SecResultException("No email address set to verify the OTP.", 500);
            }

            boolean success = manager.verifyEmailOtp(emailAddress, enteredOtp, getSessionOrgId(), connection);
            if (!success) {
                throw new SecResultException("OTP sent by email is not valid.", 495);
            }
            recordVerifiedOtp(enteredOtp, portfolioId, workflowStepId);
        }
        catch (AuthSessionException e) {
            throw internalError("Cannot verify OTP sent by email", e);
        }
    }

    /**
     * Sends a one time password to the given phone number via SMS. Placeholder
     * values are shortened so the message fits into a single SMS.
     *
     * @param portfolioId
     *      The portfolio to send the OTP for.
     * @param step
     *      The step to send the OTP for. May be null.
     * @param phoneNumber
     *      The phone number to send the OTP to.
     * @param connection
     *      The database connection.
     * @throws SecResultException
     *      If no phone number is set or the OTP could not be sent.
     * @throws SQLException
     *      If a database error occurs.
     */
    private final void sendOtpBySms(Long portfolioId, WorkflPfStep step, String phoneNumber, RequestContext context,
        Connection connection)
        throws SQLException, SecResultException
    {
        // Builds the SMS from a translated pattern filled with workflow, service and document
        // names, shortens those values to fit SMS_LENGTH, then sends it to the parsed phone number
        // and records the returned OTP.
        WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);
        WorkflDocumentDao doctDao = new WorkflDocumentDao(context, getIdentityProvider());
        List<String> documentNames = null;
        try {
            // With unordered signers and a step, only the documents filtered for that step are
            // named; otherwise all portfolio documents are named. On a lookup error the exception
            // is logged and documentNames stays null.
            List portfolioDocuments = doctDao.findByPortfolio(portfolio.getId(), false, connection);
            if (SoapUtils.isNotTrue(portfolio.getSignerAreOrdered()) && step != null) {
                documentNames = PortfolioDownloads.getDocumentNames(PortfolioDownloads.filterDocuments(
                    portfolioDocuments, portfolio, step.getId(), true, true, context, connection));
            }
            else {
                documentNames = PortfolioDownloads.getDocumentNames(portfolioDocuments);
            }
        }
        catch (SecSignerException | SQLException e) {
            Logger.logException(e);
        }

        // Insertion order is kept, so the shortening loop visits workflow, service and document
        // name in that order, and space left by earlier values can flow to later ones.
        Map<String, String> placeholders = new LinkedHashMap<String, String>();
        placeholders.put("%workflowname%", portfolio.getName());
        placeholders.put("%servicename%", getServiceName(getSessionOrgId(), connection));
        placeholders.put("%documentname%", CollectionUtils.join(documentNames, ", "));
        if (StringUtil.isNullOrEmpty(phoneNumber)) {
            throw new SecResultException("No phone number set to send the OTP.", 500);
        }
        String patternId;
        String purpose = getPathParam(0);
        if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
            patternId = SMS_PATTERN_ID_FOR_WORKFLOW_STEP_ACCESS;
        }
        else if (purpose.equalsIgnoreCase("SignatureApproval")) {
            patternId = SMS_PATTERN_ID_FOR_SIGNATURE_APPROVAL;
        }
        else {
            throw new SecResultException("Cannot send OTP via SMS as the prupose is unknown: " + purpose);
        }
        SecSignIdManager manager = getSecSignIdManager();
        PinTanAdmin pinTanAdmin;
        try {
            // Loads the password policy used for SMS OTPs; its minimum PIN length, when set,
            // replaces the default OTP length of 6 in the length budget.
            pinTanAdmin = manager.getPasswordPolicy(getSessionOrgId(), 5, connection);
        }
        catch (AuthSessionException ae) {
            throw internalError("Could not find a policy for SMS OTP. Create one in the password policies first.", ae);
        }
        int otpLength = 6;
        if (pinTanAdmin.getMinPinLength() != null) {
            otpLength = pinTanAdmin.getMinPinLength();
        }

        // First attempt: translate the pattern and fill in the full placeholder values; the budget
        // below is only computed when this text is longer than SMS_LENGTH.
        StringBuilder buf = new StringBuilder(translate(patternId));
        StringUtil.replaceKeysWithFlag(buf, placeholders, false);
        String smsText = buf.toString();
        try {
            if (smsText.length() > SMS_LENGTH) {
                String template = translate(patternId);
                // Fixed length is the template length minus the OTP key and minus each placeholder
                // key that occurs in it.
                int length = template.length();
                if (template.contains(SMS_OTP_KEY)) {
                    length = length - SMS_OTP_KEY.length();
                }
                // check how many placeholder need to be shortened
                Set<String> placeholderThatOccursInTemplate = new LinkedHashSet<String>();
                for (String key : placeholders.keySet()) {
                    if (template.contains(key)) {
                        length = length - key.length();
                        placeholderThatOccursInTemplate.add(key);
                    }
                }
                // Example: a 60-character template containing the OTP key and two 14-character
                // keys gives 60-5-14-14 = 27 fixed characters; with a 6-digit OTP, 70-(27+6) = 37
                // characters are free for values. A negative result means the pattern alone cannot
                // fit.
                int totalFreeLength = SMS_LENGTH - (length + otpLength);
                if (totalFreeLength < 0) {
                    throw internalError(
                        "Cannot send OTP via SMS. The message with pattern id " + patternId
                            + " is to long. SMS message can have a length of " + SMS_LENGTH + " characters only.");
                }
                if (!placeholderThatOccursInTemplate.isEmpty()) {

                    // Even share per occurring placeholder; in the example, 37 / 2 = 18 characters
                    // each.
                    int maxLengthPerPlaceholder = totalFreeLength / placeholderThatOccursInTemplate.size();
                    int counter = 1;
                    for (String placeholder : placeholderThatOccursInTemplate) {
                        String txt = placeholders.get(placeholder);
                        if (txt == null) {
                            txt = "";
                        }
                        if (txt.length() > maxLengthPerPlaceholder) {
                            // A value longer than its share is cut to the share; when the share is
                            // 3 or more, the last 3 characters become "...". For example, a share
                            // of 28 keeps 25 characters plus "...".
                            txt = maxLengthPerPlaceholder < 3
                                ? txt.substring(0, maxLengthPerPlaceholder)
                                : txt.substring(0, maxLengthPerPlaceholder - 3) + "...";
                        }
                        else {
                            // distribute the unused free space to the remaining placeholders
                            int placeholderDiff = maxLengthPerPlaceholder - txt.length();
                            if (counter < placeholderThatOccursInTemplate.size()) {
                                // not the last placeholder
                                placeholderDiff = placeholderDiff / (placeholderThatOccursInTemplate.size() - counter);
                            }
                            maxLengthPerPlaceholder += placeholderDiff;
                        }
                        placeholders.put(placeholder, txt);
                        counter++;
                    }
                }
                // Rebuilds the text from the pattern with the shortened values.
                smsText = translate(patternId, placeholders);
            }
        }
        catch (Exception e) {
            // Any exception in the budgeting is logged. A SecResultException aborts the send;
            // other exceptions leave smsText as the unshortened text, which the cut below then
            // trims.
            Logger.logException(e);
            if (e instanceof SecResultException) {
                throw (SecResultException) e;
            }
        }

        // Hard cut to 70 - (1 + |otpLength - 5|) characters; with a 6-digit OTP that is 68. It can
        // cut into the pattern text itself.
        if (smsText.length() > SMS_LENGTH) {
            smsText = smsText.substring(0,
                SMS_LENGTH
                    - (1 + Math.abs(otpLength - SMS_OTP_KEY.length())));
        }

        try {
            Long userIdId = null;
            // A logged-in user is resolved to a SecSignID whose user id goes to the manager, and a
            // missing one aborts the send; external sessions pass their email address instead.
            if (session.getUserIdentity() != null) {
                SecSignID secSignId = getSecSignId(session.getUserIdentity(), false, context, connection);
                if (secSignId == null) {
                    Logger.logTrace("No SecSignId could be found for the given username " + session.getUserIdentity());
                    throw internalError("Cannot send OTP via SMS");
                }
                userIdId = secSignId.getUserIdId();
            }
            String externalEmail = null;
            if (ServerSession.isExternalSession(session)) {
                externalEmail = ((ExternalSession) session).getEmailAddress();
            }
            Long orgId = getSessionOrgId();
            // Falls back to the portfolio's org when the session has none.
            if (orgId == null) {
                orgId = portfolio.getOrgId();
            }
            // An unparseable phone number yields an empty dialing label rather than an error here.
            CountryDialingInfo countryDialingInfo = PhoneNumberParser.parse(phoneNumber);
            String otp = manager.sendOtpToPhoneNumber((countryDialingInfo == null
                    ? ""
                    : countryDialingInfo.getDialingLabel()), smsText, SMS_OTP_KEY, userIdId, externalEmail, portfolio, step, orgId, connection);
            // The step id is only kept for unordered signers with a step, matching the key that
            // doPost uses for its session lookup.
            Long stepId = null;
            if (SoapUtils.isNotTrue(portfolio.getSignerAreOrdered()) && step != null) {
                stepId = step.getId();
            }
            recordSentOtp(otp, portfolioId, stepId);
        }
        catch (AuthSessionException e) {
            throw internalError("Cannot send OTP via SMS", e);
        }
    }

    /**
     * Checks the entered OTP against the parsed dialing label of the phone number. A false result
     * fails with 495, and only a success records the entered value.
     */
    private final void verifyOtpBySms(Long portfolioId, Long workflowStepId,
        String phoneNumber, String enteredOtp, RequestContext context, Connection connection)
        throws SecResultException
    {
        SecSignIdManager manager = getSecSignIdManager();
        try {
            if (StringUtil.isNullOrEmpty(phoneNumber)) {
                throw new SecResultException("No phone number set to verify the OTP.", 500);
            }

            CountryDialingInfo countryDialingInfo = PhoneNumberParser.parse(phoneNumber);
            boolean success = manager.verifyPhoneSmsOtp((countryDialingInfo == null
                    ? ""
                    : countryDialingInfo.getDialingLabel()), enteredOtp, getSessionOrgId(), connection);
            if (!success) {
                throw new SecResultException("OTP sent via SMS is not valid.", 495);
            }
            recordVerifiedOtp(enteredOtp, portfolioId, workflowStepId);
        }
        catch (AuthSessionException e) {
            throw internalError("Cannot verify OTP sent via SMS", e);
        }
    }

    /**
     * Stores the neccessary information about the OTP in the session for later
     * validation.
     *
     * @param otp
     *      the one time password sent to the user.
     * @param portfolioId
     *      the portfolio ID of the portfolio the one time password was sent for.
     * @param workflowStepId
     *      The step to send the OTP for.
     * @throws SecResultException
     *      If the OTP purpose is unknown.
     */
    private final void recordSentOtp(String otp, Long portfolioId, Long workflowStepId)
        throws SecResultException
    {
        // Stores the sent OTP in the session slot for the purpose, keyed by portfolio and step;
        // doPost reads it back before any verify.
        String purpose = getPathParam(0);
        if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
            session.setOtpForStepAccess(otp, portfolioId, workflowStepId);
        }
        else if (purpose.equalsIgnoreCase("SignatureApproval")) {
            session.setOtpForSigApproval(otp, portfolioId, workflowStepId);
        }
        else {
            throw new SecResultException("Unknown OTP purpose " + purpose);
        }
    }

    /**
     * Stores the verified entered value through the separate setOtpValue calls, not the sent-OTP
     * slot, keyed the same way.
     */
    private final void recordVerifiedOtp(String otp, Long portfolioId, Long workflowStepId)
        throws SecResultException
    {
        String purpose = getPathParam(0);
        if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
            session.setOtpValueForStepAccess(otp, portfolioId, workflowStepId);
        }
        else if (purpose.equalsIgnoreCase("SignatureApproval")) {
            session.setOtpValueForSigApproval(otp, portfolioId, workflowStepId);
        }
        else {
            throw new SecResultException("Unknown OTP purpose " + purpose);
        }
    }

    @Override
    protected void doDelete(RequestContext context, Connection connection) throws SecResultException {
        // DELETE is always rejected, even though allowedMethods only lists GET and POST.
        throw methodNotAllowed();
    }
}
