/*
 * Base for signature portal pages that only answer GET requests. Its doGet resolves the portfolio
 * and step for the session, then loads the workflow config, archive info and signing feature flags
 * into the shared result map, which subclasses extend after calling it. createPage chooses the
 * template page to render through createSignatureState. buildPage joins the fixed config and
 * licence templates with a page's own templates and replaces their keys from the result map. The
 * portfolio and step fields hold the state that initPortfolioState sets and createSignatureState
 * reads; POST and DELETE are refused.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.archive.bo.ArchPortfolio;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * <p>Base class for building signature application page handler,
 * which depend on the client initialized session.
 * such as: workflow portfolio, signature editor, workflow templates.</p>
 */
public abstract class SignaturePageBase extends WorkflowPortfolioBase
{
    /**
     * Portfolio resolved by initPortfolioState, either from the external session or from the pid
     * or Portfolio parameter; null when neither applies.
     */
    protected WorkflPortfolio portfolio;
    /**
     * Step of that portfolio, taken from the session, from the sid or WorkflowStep parameter, or
     * from a lookup for the user; it may stay null even when the portfolio is set.
     */
    protected WorkflPfStep step;

    /**
     * Builds the ui path under the portfolio's organization. For page SignatureStatus, portfolio
     * 42, step 7, no username and session abc it appends SignatureStatus, Portfolio, 42,
     * WorkflowStep and 7 after the ui prefix and adds parameter s=abc. A null step, username or
     * session leaves that part out.
     */
    protected static String buildSignatureUrl(String jspPage, WorkflPortfolio portfolio,
            Long stepId, String username, String spsession)
    {
        UrlBuilder url = UrlBuilder.forOrg(portfolio.getOrgId())
                .appendPath("/rest/signatureportal/v1/ui")
                .appendPath(jspPage)
                .appendPath("Portfolio")
                .appendPath(portfolio.getId());

        if (stepId != null)
        {
            url.appendPath("WorkflowStep").appendPath(stepId);
        }

        if (username != null)
        {
            url.addParam("username", username);
        }

        if (spsession != null)
        {
            url.addParam("s", spsession);
        }

        return url.build();
    }

    /** The pages are only read; a page that takes posts overrides this. */
    @Override
    protected Set<Integer> allowedMethods()
    {
        return getOnlyMethods;
    }

    protected Long getPortfolioId()
    {
        // Null until initPortfolioState has resolved a portfolio.
        return portfolio == null ? null : portfolio.getId();
    }

    @Override
    protected void doGet(RequestContext requestContext, Connection connection)
            throws SQLException, SecSignerException, SecResultException
    {
        // Must run first: it resets the external keys and sets portfolio and step, which
        // subclasses and createSignatureState read after this method returns.
        initPortfolioState(requestContext, connection);

        loadWorkflowConf(this.result, requestContext, connection);
        putArchiveInfo(requestContext, connection);
        SignaturePageBase.putSigningFeatureFlags(result, requestContext, session, connection);
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection connection)
        throws SecResultException
    {
        // Refused with methodNotAllowed, matching the GET-only set from allowedMethods.
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection connection)
            throws SecResultException
    {
        throw methodNotAllowed();
    }

    /**
     * Helper to read a number parameter.<br>
     * This looks for the get parameter first and otherwise for the parameter written as child of the url.
     * @param childName Name of the get parameter.
     * @param paramName Name of the parameter in the url, if the get parameter is empty.
     * @return Id for the parameter or null if not found.
     */
    private final Long getLongParameter(String childName, String paramName)
    {
        // The query value wins, and an empty or missing one falls back to the path parameter. For
        // example, pid absent and a path ending in Portfolio/42 gives 42, while a non-numeric
        // value makes Long.valueOf throw NumberFormatException.
        String paramId = getFirstParamValue(childName);
        if (StringUtil.isNullOrEmpty(paramId))
            paramId = getPathParam(paramName);

        if (paramId == null)
            return null;

        return Long.valueOf(paramId);
    }

    protected void initPortfolioState(RequestContext requestContext, Connection connection)
            throws SQLException, SecResultException, SecSignerException
    {
        // Every external key gets a default first so the result map has it for every kind of
        // session; the branches below overwrite them.
        this.result.put("externalsession", Boolean.FALSE);
        this.result.put("externalhash", null);
        this.result.put("externalpid", null);
        this.result.put("externalsid", null);
        this.result.put("externalemail", null);
        this.result.put("externalsessionsecret", null);
        if (this.session instanceof ExternalSession)
        {
            ExternalSession externalSession = (ExternalSession) this.session;
            result.put("externalhash", externalSession.getSecretHash());
            result.put("externalsession", Boolean.TRUE);
            result.put("externalsessionsecret", externalSession.getSecret());

            // Portfolio and step are loaded only for converted step signer sessions or plain
            // external sessions; other external sessions set only the hash and the secret.
            if (isExternalSession())
            {
                this.portfolio = getPortfolio(externalSession.getPortfolioId(), requestContext, connection);
                this.step = getPortfolioStep(externalSession.getWorkflowStepId(), requestContext, connection);
                result.put("externalpid", externalSession.getPortfolioId());
                result.put("externalsid", externalSession.getWorkflowStepId());
                result.put("externalemail", externalSession.getEmailAddress());
            }
        }
        else if ((hasParameter("pid") || hasPathParam("Portfolio"))
                && this.session != null && ! this.session.hasPin())
        {
            // This branch runs only for a non-external session without a PIN when a pid or
            // Portfolio parameter exists; if neither yields a value the request fails with 400.
            Long requestPortfolioId = getLongParameter("pid", "Portfolio");
            if (requestPortfolioId == null)
            {
                throw new SecResultException("Cannot open signature editor. No portfolio id found.", 400);
            }

            Long userId = getEffectiveUserId();
            this.portfolio = getPortfolio(requestPortfolioId, requestContext, connection);

            Long requestWorkflowStepId = getLongParameter("sid", "WorkflowStep");
            // Without an explicit step, a step is searched only in portfolios that are not closed.
            // The user's own step is tried first. When signers are unordered, a signer search
            // follows, forced into the admin query for users who are neither the effective user
            // nor a member.
            if (requestWorkflowStepId == null)
            {
                if (! WorkflPfStatusDao.isClosed(this.portfolio.getWorkflPfStatusId()))
                {
                    this.step = queryPortfolioStep(this.portfolio, userId, false, requestContext, connection);

                    if (this.step == null && SoapUtils.isNotTrue(this.portfolio.getSignerAreOrdered()))
                    {
                        boolean forceAdminStepQuery = ! this.portfolio.isEffectiveUser(userId)
                                && ! isPortfolioMember(this.portfolio, userId, requestContext, connection);
                        this.step = findSignerStep(this.portfolio, userId, forceAdminStepQuery, requestContext, connection);
                    }
                }
            }
            else
            {
                this.step = getPortfolioStep(requestWorkflowStepId, requestContext, connection);
            }
        }
    }

    protected boolean isExternalSession()
    {
        // True for a converted StepSignerSession or for an ExternalSession that is not a
        // StepSignerSession; an unconverted StepSignerSession gives false even though it may be an
        // ExternalSession.
        return (this.session instanceof StepSignerSession && ((StepSignerSession) this.session).isConverted()) ||
            (! (this.session instanceof StepSignerSession) && this.session instanceof ExternalSession);
    }

    private final void putArchiveInfo(RequestContext requestContext, Connection connection)
            throws SQLException, SecSignerException
    {
        // Archiving counts as available only when a session exists and holds the
        // createPortfolioArchive right.
        boolean archiveAvailable = false;
        if (this.session != null)
        {
            archiveAvailable = this.session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive",
                    requestContext, connection);
        }
        result.put("archiveavailable", archiveAvailable);

        boolean alreadyArchived = false;
        // Archive keys start as not archived and null so the page gets them even when no archive
        // is found.
        result.put("alreadyarchived", alreadyArchived);
        result.put("archiveid", null);
        result.put("archivedate", null);
        result.put("archivetime", null);
        if (archiveAvailable)
        {
            // The portfolio id is read again from the request, not from the portfolio field, and
            // the archive is looked up within the session's organization.
            Long portfolioId = getLongParameter("pid", "Portfolio");
            if (portfolioId != null)
            {
                ArchPortfolioManager manager = new ArchPortfolioManager(requestContext, getIdentityProvider());
                ArchPortfolio archivePortfolio = manager.findByPortfolioAndOrg(
                        portfolioId, getSessionOrgId(), connection);
                if (archivePortfolio != null)
                {
                    result.put("archiveid", archivePortfolio.getFileId());
                    result.put("archivedate", archivePortfolio.getStartDate());
                    result.put("archivetime", archivePortfolio.getStartDate().getTime());
                    alreadyArchived = true;
                    result.put("alreadyarchived", alreadyArchived);
                }
            }
        }
    }

    /**
     * Add data for a person contact to given config data settings.
     */
    protected static void putSignerFields(WorkflStepSigner person, Map<String, Object> settings)
    {
        settings.put("emailaddress", person.getEmailAddress());
        settings.put("signertitle", person.getSignerTitle());
        settings.put("signerfirstname", person.getSignerFirstName());
        settings.put("signerlastname", person.getSignerLastName());
        settings.put("procurationDefault", person.getProcurementId());
        // The three phone keys stay null unless the signer has a mobile number.
        settings.put("phonenumbermasked", null);
        settings.put("mobilephonenrcountrycode", null);
        settings.put("mobilephonenrtrailing", null);
        if (StringUtil.isNotEmpty(person.getMobilePhoneNr()))
        {
            CountryDialingInfo dialing = PhoneNumberParser.parse(
                person.getMobilePhoneNr());

            // The masked value is a plus sign, the dialing code and a space, followed by the
            // abbreviated getCountryName text.
            String number = "+" + dialing.getDialingCode() + " ";

            // Mask the trailing part of the number.
            number += StringUtil.abbreviateMiddle(
                dialing.getCountryName(), 3, true, '*', 5);

            settings.put("phonenumbermasked", number);
            settings.put("mobilephonenrcountrycode", dialing.getDialingCode());
            settings.put("mobilephonenrtrailing", dialing.getCountryName());
        }
    }

    /**
     * Creates the page to show for the current session and step.
     */
    protected TemplatePage createSignatureState(RequestContext requestContext, Connection connection)
    {
        // Portfolio and step ids come from an external session, or else from the fields, and only
        // when both fields are set.
        Long portfolioId = null;
        Long stepId = null;
        if (this.session instanceof ExternalSession)
        {
            ExternalSession externalSession = (ExternalSession)this.session;
            portfolioId = externalSession.getPortfolioId();
            stepId = externalSession.getWorkflowStepId();
        }
        else if (this.portfolio != null && this.step != null)
        {
            portfolioId = this.portfolio.getId();
            stepId = this.step.getId();
        }

        if (portfolioId != null && stepId != null)
        {
            WorkflPortfolio portfolio;
            WorkflPfStep step;
            try
            {
                portfolio = getPortfolio(portfolioId, requestContext, connection);
                step = getPortfolioStep(stepId, requestContext, connection);
                WflActionOptionDao accessTypeDao = new WflActionOptionDao(requestContext, getIdentityProvider());
                List<Long> accessTypeIds = accessTypeDao.getAccessTypeIds(step.getWorkflowActionId(), connection);
                // The OTP and eID checks apply only when the step's action has exactly one access
                // type; either requirement leads to AdminDashboardPage2.
                if (accessTypeIds.size() == 1)
                {
                    if (session.requiresOtpForStepAccess(portfolio, step, requestContext, connection))
                    {
                        return new AdminDashboardPage2(this, connection);
                    }
                    else if (session.requiresEidForStepAccess(portfolio, step, requestContext, connection))
                    {
                        return new AdminDashboardPage2(this, connection);
                    }
                }
            }
            catch (SQLException | SecResultException e)
            {
                // A failed lookup is logged, and the method falls through to the default pages
                // instead of failing the request.
                Logger.logException(e);
            }
        }

        // By default external sessions get the external dashboard and all other sessions the
        // signature portal page.
        if (this.session instanceof ExternalSession)
        {
            return new AdminDashboardExternalPage(this, connection);
        }
        return new SignaturePortalPage(this, connection);
    }

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        return allowedSessionTypes;
    }

    @Override
    public TemplatePage createPage(RequestContext requestContext, Connection connection)
    {
        return createSignatureState(requestContext, connection);
    }

    static void putSigningFeatureFlags(Map<String, Object> settings,
        RequestContext requestContext, ServerSession session, Connection connection)
    {
        // Licence options and the session's endpoint rights become boolean settings for the page;
        // the session is read without a null check, so it must be present.
        settings.put("formeditorenabled", requestContext.getLicence().isFormEditorEnabled());
        settings.put("formplusenabled", requestContext.getLicence().isFormPlusEnabled());

        settings.put("sigpos_get_result_enabled", session.hasDataProcess(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getResult", requestContext, connection));

        // The template flag needs both the getTemplate and the getTemplateList right.
        boolean allowedForTemplates = session.hasDataProcess(
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplate", requestContext, connection) &&
            session.hasDataProcess(
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList", requestContext, connection);
        settings.put("sigpos_get_template_enabled", allowedForTemplates);
    }

    public StringBuilder buildPage(String... pageTemplates)
    {
        // The order is fixed: config template, licence info template, then each given template.
        // Keys in the joined text are then replaced with escaped values from what prepareSettings
        // returns for the result map and the three named id keys.
        StringBuilder page = getPatternText(
            "signatureportal/signatureportal_signature_spconfig.html");
        page.append(getPatternText(
            "signatureportal/signatureportal_signature_licenceinfo.html"));

        for (String pageTemplate : pageTemplates)
        {
            page.append(getPatternText(pageTemplate));
        }

        Map<String, Object> changedSettings = prepareSettings(result,
            "portfolioid", "workflowstepid", "workflowid");
        StringUtil.replaceKeysEscaped(page, changedSettings);

        return page;
    }

    protected String buildActionOptionsJson(List<WflActionOption> actions)
    {
        List<Map<String, Object>> actionList = new ArrayList<>(actions.size());
        for (WflActionOption action : actions)
        {
            Map<String, Object> map = new HashMap<>();
            // Each option becomes a map whose ActionTypeSigType joins both ids with a comma, so
            // action type 1 and approval 2 give "1,2". Its Description pairs two labelled
            // messages, one for the signature type and one for the approval.
            map.put("ActionTypeSigType", action.getWflActionTypeId() + "," + action.getSigApprovalId());
            map.put("Description",
                getMessage("80000120")
                    + ": "
                    + SignatureMessages.getSignatureTypeMessage(action.getWflActionTypeId().intValue(), "", getSessionOrgId())
                    + ", "
                    + getMessage("82010019")
                    + ": "
                    + SignatureMessages.getActionMessage(action.getSigApprovalId().intValue(), "", getSessionOrgId()));
            actionList.add(map);
        }
        return Json.toJson(actionList, false, false);
    }

    /**
     * Returns one part of a split page ("left", "right", "javascript"); a page that is shown split
     * overrides this, any other page builds the part as a page template.
     */
    public StringBuilder getEditorPart(String part)
    {
        return buildPage(part);
    }
}
