/*
 * Starts a workflow from a permalink to a workflow template. A GET creates a fresh session and
 * then either marks the page as internal or redirects an external visitor to the external
 * signature page with the new secret. POSTs send and check a mail OTP; under StartWorkflow they
 * verify the OTP again, store the visitor's profile, create a portfolio from the template and
 * return its status. createHtml assembles the permalink template with config and licence parts and
 * fills it from the result.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;

public class PermalinkPage extends SignaturePageBase
{
    @Override
    protected Set<Integer> allowedMethods()
    {
        // Only GET and POST are accepted; doDelete below is a no-op.
        return methodsGetPost;
    }

    @Override
    protected void doGet(RequestContext request, Connection db) throws SQLException, SecSignerException, SecResultException
    {
        // update users session id
        String secret = "V5_" + ExternalSession.generateSecret();
        // Each GET replaces the session with a new one keyed by a fresh secret with the prefix
        // V5_. The request attribute is updated so that later code in this request sees the new
        // session.
        session = createSession(null, secret, 24, true);
        if (session != null)
        {
            // Make sure subsequent requests know new session id
            request.setAttribute(ServerSession.class, session);
        }

        String permalinkString = getFirstParamValue("SPPermalink");
        // The permalink from the path is resolved to its workflow template, whose id is stored on
        // the session through setSignerId.
        Workflow permalinkWorkflow = new WorkflowService(request, getIdentityProvider()).findTemplateByPermalink(permalinkString, db);
        // Remember the workflow of the permalink in the session
        if (session != null)
        {
            ((StepSignerSession)session).setSignerId(permalinkWorkflow.getId());
        }

        // An internal session only gets the internal flag. Otherwise a 303 redirect sends the
        // visitor to ExternalSignaturePage2 with the secret appended and the session cookie set; a
        // failed redirect is only logged.
        if (session != null && ServerSession.isExternalSession(session) == false)
        {
            this.result.put("internal", true);
        }
        else
        {
            String redirectUrl = pageUrl(ExternalSignaturePage2.class) + "/" + secret;
            try
            {
                redirect(redirectUrl, 303, Arrays.asList(session.createCookie()));
            }
            catch (IOException e)
            {
                Logger.logExceptionWithMessage(e, "Error while trying to redirect to permalink");
            }
        }
    }

    @Override
    protected void doPost(RequestContext request, Connection db) throws SecResultException
    {
        // StartWorkflow resolves the template from the permalink again and creates a session with
        // the prefix V4_ when none exists.
        if (matchesRequestCode("StartWorkflow"))
        {
            String permalinkString = getFirstParamValue("SPPermalink");
            Workflow permalinkWorkflow = new WorkflowService(request, getIdentityProvider()).findTemplateByPermalink(permalinkString, db);

            if(session == null)
            {
                // Create a new session
                String secret = "V4_" + ExternalSession.generateSecret();
                session = (ExternalSession) createSession(null, secret, 6, true);
            }

            try
            {
                CardRequest sigRequest;
                String salutation = null;

                // External visitors must pass the mail OTP check with the submitted email and
                // code. A failed check leaves only errormsg in the result and starts nothing.
                if (ServerSession.isExternalSession(session))
                {
                    Map<String, Object> form = getParams();
                    form = MapHelper.getValue(form, "permalinkform");
                    String email = MapHelper.getString(form, "email");
                    MailOtp.MailLoginResult mailLoginResult = MailOtp.checkMailLogin(email, MapHelper.getString(form, "code"), getMobileAuthService(), getSessionOrgId(), request, db);
                    if (mailLoginResult.getApproved() == false)
                    {
                        this.result.put("errormsg", "The Mail OTP code is not valid or expired");
                        return;
                    }

                    // The session's bare secret is passed to CardRequest as its userAgent
                    // argument.
                    String userAgent = ((ExternalSession) session).getBareSecret();

                    // Parse phone number
                    String countryCode = MapHelper.getString(form, "mobilephonenrcountrycode");
                    // The phone number is parsed with the submitted country code. Its sort key
                    // becomes mobilephonenofull, or null when parsing fails.
                    CountryDialingInfo phoneInfo = PhoneNumberParser.parse(MapHelper.getString(form, "mobilephonenr"), countryCode);

                    // Maps profile field names to form keys; for example, the profile's zipCode is
                    // read from the form key zip. emailAddressVerifd is set from the approved OTP
                    // check before the conversion.
                    Map<String, List<String>> mappings = new HashMap<>();
                    mappings.put("emailAddress", Arrays.asList("email"));
                    mappings.put("mobilPhoneNr", Arrays.asList("mobilephonenofull"));
                    mappings.put("mailSalutation", Arrays.asList("salutation"));
                    mappings.put("companyName", Arrays.asList("company"));
                    mappings.put("zipCode", Arrays.asList("zip"));
                    form.put("emailAddressVerifd", mailLoginResult.getApproved());
                    form.put("mobilephonenofull", phoneInfo != null ? phoneInfo.getSortKey() : null);
                    ProfileData profile = TransferObject.fromMap(form, new ProfileData(), mappings);

                    // Load serial number if there is one
                    SerialNumberTo serialNumberRecord = request.getSerialNumberService().getExternalUserId(email, permalinkWorkflow.getOrgId());
                    // Update profile
                    request.getUserService().setProfileData(serialNumberRecord.getSerialNumber(), profile);

                    sigRequest = new CardRequest(profile, userAgent);
                    if (session instanceof StepSignerSession)
                    {
                        ((StepSignerSession) session).initFromStepSignerData(sigRequest);
                    }
                }
                else
                {
                    // Internal users sign with their session user id instead of profile data.
                    sigRequest = new CardRequest(getSessionUserIdId());
                }

                // These two REST names are the actions that the portfolio status is built for.
                List<String> wflActions = Arrays.asList("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
                        "welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus");
                Long portfolioId = startPortfolio(permalinkWorkflow.getId(), sigRequest, wflActions, request, db);
                // The result is replaced with the new portfolio's status. A revoked request
                // reloads the signer on the session; otherwise done is set.
                this.result = buildPortfolioStatus(portfolioId, wflActions, request, db);
                if (sigRequest.isRevoked())
                {
                    ((ExternalSession) session).loadSigner(request, db);
                }
                else
                {
                    this.result.put("done", true);
                }

                // A history entry made by WorkflowTask.create(50) is recorded for the portfolio's
                // current step.
                WorkflowTask task = WorkflowTask.create(50);
                WorkflPortfolio portfolio = getPortfolio(portfolioId, request, db);
                WorkflPfStep step = getPortfolioStep(portfolio.getWorkflPfStepId(), request, db);
                request.getHistoryService().recordHistory(portfolio, step, task);
                return;
            }
            catch (SQLException | SecSignerException e)
            {
                // SQL and signer errors are logged and rethrown as a result exception carrying
                // their message.
                Logger.logException(e);
                throw new SecResultException("Error while loading Permalink page. Reason: " + e.getLocalizedMessage(), e);
            }
        }
        else if (matchesRequestCode("CreateOtp"))
        {
            // CreateOtp mails an OTP to the given address. VerifyOtp reports whether a code is
            // valid and whether the address is registered, without starting anything.
            String email = getFirstParamValue("emailaddress");
            MailOtp.sendOtp(email, getMobileAuthService(), getSessionOrgId(), request, db);
        }
        else if (matchesRequestCode("VerifyOtp"))
        {
             // Check if mail login was successful regarding the OTP
            String otp = getFirstParamValue("otp");
            String email = getFirstParamValue("emailaddress");
            MailOtp.MailLoginResult mailLoginResult = MailOtp.checkMailLogin(email, otp, getMobileAuthService(), getSessionOrgId(), request, db);
            this.result.put("valid", mailLoginResult.getApproved());
            this.result.put("exists", mailLoginResult.getRegistered());
        }
        else
        {
            // Any other request code is refused.
            throw unknownParameter();
        }
    }

    /**
     * Resolves the portfolio id for the template with neither a signer nor an on-behalf signer. It
     * then creates the portfolio from the template with the signing request and builds its status
     * before returning the id; doPost builds the status once more for its result.
     */
    private final Long startPortfolio(Long workflowId, CardRequest sigRequest, List<String> restCodes, RequestContext request, Connection db) throws SQLException, SecResultException, SecSignerException
    {
        Long signerId = null;
        Long onBehalfSignerId = null;
        Long portfolioId = resolvePortfolioId(workflowId, signerId, onBehalfSignerId, null, false, request, db);
        createPortfolioFromTemplate(workflowId, portfolioId, signerId, onBehalfSignerId, sigRequest, request, db);
        buildPortfolioStatus(portfolioId, restCodes, request, db);
        return portfolioId;
    }

    @Override
    protected void doDelete(RequestContext request, Connection db) throws SecResultException
    {
        // Nothing to do
    }

    @Override
    public StringBuilder createHtml()
    {
        List<String> includes = new ArrayList<String>();
        includes.add("signatureportal/signatureportal_signature_external_template_includes.html");
        includes.add("signatureportal/signatureportal_signature_external_template_processlist.html");
        includes.add("signatureportal/signatureportal_signature_external_permalink.html");

        // The page is the config part, the licence info, then the three includes. The placeholders
        // %portfolioid%, %workflowstepid% and %workflowid% are filled escaped from the result.
        StringBuilder mainTemplate = getPatternText("signatureportal/signatureportal_signature_spconfig.html");
        mainTemplate.append(getPatternText("signatureportal/signatureportal_signature_licenceinfo.html"));

        for (String include : includes)
        {
            if (include != null)
            {
                mainTemplate.append(getPatternText(include));
            }
        }

        // Replace the settings keys, then the subtask list and the support info
        StringUtil.replaceKeysEscaped(mainTemplate, settingsSubset(this.result, "portfolioid", "workflowstepid", "workflowid"));

        Map<String,String> values = new HashMap<>();
        // The JSON of a newly made SubtaskList and an empty support text are inserted unescaped.
        values.put("%subtasklist%", new SubtaskList().toJson());
        values.put("%supportinfo%", "");
        StringUtil.replaceKeysWithFlag(mainTemplate, values, false);

        return mainTemplate;
    }

    @Override
    public TemplatePage createPage(RequestContext request, Connection db)
    {
        // Expects the base page to be an AdminDashboardPage, and hides its menu on the permalink
        // page.
        AdminDashboardPage result = (AdminDashboardPage)super.createPage(request, db);
        result.setMenuVisible(false);
        return result;
    }

    /** Returns the URL of a page of this org, the path its REST name gives it. */
    private String pageUrl(Class<? extends RestRequest> page)
    {
        // Keeps the REST name from the word rest onward and turns its dots into slashes. For
        // example, x.rest.signatureportal.v1.ui.Page becomes /rest/signatureportal/v1/ui/Page
        // under the organisation's URL. A name without .rest. is converted whole.
        String restName = RestRequestResolver.getRestName(page);
        return UrlBuilder.forOrg(getSessionOrgId())
                .appendPath("/" + restName.substring(restName.indexOf(".rest.") + 1).replace('.', '/')).build();
    }

    /** Returns the given settings of a result as the placeholders of a template, "%key%" with its value. */
    private static Map<String, String> settingsSubset(Map<String, Object> settings, String... keys)
    {
        // For example, key portfolioid with value 42 gives the placeholder %portfolioid% mapped to
        // 42; a missing or null value maps to an empty string.
        Map<String, String> subset = new HashMap<>();
        for (String key : keys)
        {
            Object value = settings.get(key);
            subset.put("%" + key + "%", value == null ? "" : value.toString());
        }
        return subset;
    }
}
