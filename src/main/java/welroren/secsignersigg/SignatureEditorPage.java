/*
 * Prepares and renders the signature editor of a portfolio step. The static helpers build the URLs
 * that lead here, carrying portfolio, step, a preselected alternative action and a status. doGet
 * loads the step's action options and may prune them to a chosen alternative. It then fills the
 * result with access, approval, rights and signer data, and sets the fields that createHtml uses
 * to pick the alternative-action, OTP, validator or plain signature templates, so doGet must run
 * first.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.mobile.bo.ExtLdapDir;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

public class SignatureEditorPage extends SignaturePageBase
{
    /**
     * Set in doGet from whether the session requires an OTP to access the step. It selects the OTP
     * templates when no alternative choice is shown.
     */
    private boolean otpRequired;

    /**
     * Set when any action option's access type is a remote signature type.
     */
    protected boolean hasSimpleSignAction;
    protected boolean hasValidatorAction;
    protected boolean validatorOnly;
    protected boolean hasAlternativeActions;
    /**
     * The approval type of the first action option, set only when some option has an approval id
     * other than 1. createHtml uses it to pick the OTP or eID pattern.
     */
    private Long sigApprovalTypeId;

    /**
     * Set when the step has more than one action option, so createHtml offers the choice between
     * them before anything else.
     */
    private boolean hasAlternativeActionsFlag;

    public static String getEditorUrlBase(Long portfolioId, String workflowStepId, String signatureProcessId)
    {
        return ExternalSignaturePage2.buildSignatureUrlWithQuery(portfolioId, workflowStepId, signatureProcessId);
    }

    public static String getEditorUrl(WorkflPortfolio portfolio, Long stepId)
    {
        // Builds the link with no preselected action and no status.
        return buildEditorUrl("SignatureEditor", portfolio, stepId, null, null);
    }

    /**
     * if there are multiple WflActionOptions on this step, the user can select the desired AccessType and SigApprovalType;
     * the selection is passed on as a string
     */
    public static String getEditorUrlFor(WorkflPortfolio portfolio, Long stepId, String alternativeActionSigApprovalTypeIds)
    {
        return buildEditorUrl("SignatureEditor", portfolio, stepId, alternativeActionSigApprovalTypeIds, null);
    }

    /**
     * The URL of a signature page of a portfolio step, such as "SignatureEditor?pid=..&sid=..".
     *
     * @param alternativeActionSigApprovalTypeIds the alternative action the page preselects ("actionTypeId,sigApprovalTypeId"), or null
     * @param status a status for the page to show, or null
     */
    public static String buildEditorUrl(String pageName, WorkflPortfolio portfolio, Long stepId,
                                        String alternativeActionSigApprovalTypeIds, String status)
    {
        // pid and sid are always added, and selectalternativeactionsig and status as given. doGet
        // splits the selection value at its comma.
        return UrlBuilder.forOrg(portfolio.getOrgId())
                .appendPath("/rest/signatureportal/v1/ui/").appendPath(pageName)
                .addParam("pid", portfolio.getId())
                .addParam("sid", stepId)
                .addParam("selectalternativeactionsig", alternativeActionSigApprovalTypeIds)
                .addParam("status", status)
                .build();
    }

    /**
     * The URL of the signature editor for an external signer, who is known by the secret of the link.
     *
     * @param status a status for the page to show, or null
     */
    public static String buildEditorUrl(Long orgId, String secret, String status)
    {
        // The secret and the ExternSecret segment are appended to the editor path, followed by the
        // status parameter.
        return UrlBuilder.forOrg(orgId)
                .appendPath("/rest/signatureportal/v1/ui/SignatureEditor/")
                .appendPath(secret).appendPath("ExternSecret")
                .addParam("status", status)
                .build();
    }

    @Override
    protected void doGet(RequestContext request, Connection db) throws SQLException, SecSignerException, SecResultException
    {
        super.doGet(request, db);

        initPortfolioState(request, db);

        // Without a step or portfolio, the result stays as the base call left it and the plain
        // signature template is rendered.
        if (step == null || portfolio == null)
        {
            return;
        }

        WflActionOptionDao optionDao = new WflActionOptionDao(request, null);
        List<WflActionOption> actionOptions = optionDao.getActionOptions(step.getWorkflowActionId(), db);

        /* If the respective query parameter is set, all unselected action options of the step are deleted.
         */
        if(getFirstParamValue("selectalternativeactionsig") != null)
        {

            // The value has the form actionTypeId,sigApprovalTypeId; for example, 3,7 gives action
            // type 3 and approval type 7. A value without a comma or with non-numeric parts throws
            // here.
            String[] splittedParamValue = getFirstParamValue("selectalternativeactionsig").split(",");
            Long actionTypeId = Long.valueOf(splittedParamValue[0]);
            Long selectedSigApprovalTypeId = Long.valueOf(splittedParamValue[1]);

            // With several options, the signer is verified (403 if not allowed), the options other
            // than the chosen pair are deleted and the request ends without filling the result,
            // which renders the plain signature template. With one option, only a warning is
            // logged and processing continues.
            if(actionOptions.size() > 1)
            {
                try
                {
                    findSigner(portfolio, step, false, request, db);
                }
                catch (Exception e)
                {
                    throw new SecResultException("User '" + request.getIdentityManager().getDisplayName(getSessionUserIdId()) + "' is not allowed to sign this workflow. (" + e.getMessage() + ")", 403, e);
                }

                optionDao.deleteOtherSigOptions(step.getWorkflowActionId(), actionTypeId, selectedSigApprovalTypeId, db);

                return;
            }
            else
            {
                Logger.logWarning("Selected Alternative Action Type ID " + actionTypeId + " but there is only one option");
            }
        }

        otpRequired = session.requiresOtpForStepAccess(portfolio, step, request, db);

        // The three flags test the options' access type ids: any remote signature type, id 1, and
        // id 21.
        hasSimpleSignAction = actionOptions.stream().map(WflActionOption::getAccessTypeId).anyMatch(pr -> WorkflActionTypeDao.isRemoteSignatureType(pr.intValue()));
        hasValidatorAction = actionOptions.stream().map(WflActionOption::getAccessTypeId).anyMatch(pr -> 1 == pr.intValue());
        validatorOnly = actionOptions.stream().map(WflActionOption::getAccessTypeId).anyMatch(pr -> 21 == pr.intValue());

        result.put("portfolioid", portfolio.getId());
        result.put("workflowstepid", step.getId());
        // Shows the first option's access type; an empty option list makes get(0) throw here.
        result.put("wrklfactiontype", actionOptions.get(0).getAccessTypeId());
        result.put("accesstype", null);
        result.put("sigappovaltype", null);
        result.put("signercanchangesigpos", portfolio.getSigPosBySigner());

        // explicitrightsforaction is true only when every option's access type passes. For
        // external sessions the type must be enabled in the workflow configuration, and a failed
        // check counts as false. For other sessions the named data process is required, and types
        // without a name pass.
        if (session instanceof ExternalSession)
        {
            WorkflowConf workflowConf = loadWorkflowConf(getPortfolioId(), request, db);
            result.put("explicitrightsforaction", actionOptions.stream().
                    map(WflActionOption::getAccessTypeId).
                    allMatch(actionTypeId ->
                    {
                        try
                        {
                            return WorkflActionTypeDao.isEnabledInConfig(actionTypeId.intValue(), workflowConf);
                        }
                        catch (SecSignerException aj)
                        {
                            Logger.logExceptionWithMessage(aj, "Can't check if action is allowed for external");
                            return false;
                        }
                    })
             );
        }
        else {
            result.put("explicitrightsforaction", actionOptions.stream().
                    map(WflActionOption::getAccessTypeId).
                    allMatch(actionTypeId ->
                    {
                        String actionTypeName = WorkflActionTypeDao.getActionTypeName(actionTypeId.intValue());
                        if (actionTypeName != null)
                        {
                            return session.hasDataProcess(actionTypeName, request, db);
                        }
                        else
                        {
                            // action types without a name are allowed
                            return true;
                        }
                    })
            );
        }

        Long signingUserId = getSessionUserIdId();
        WflPfStepSigner signer = null;
        try
        {
            // The signer must be found for the step, or the request ends with 403 naming the
            // session user. The signer's fields are then copied into the result.
            signer = findSigner(portfolio, step, false, request, db);
        }
        catch (Exception e)
        {
            throw new SecResultException("User '" + request.getIdentityManager().getDisplayName(signingUserId) + "' is not allowed to sign this workflow. (" + e.getMessage() + ")", 403, e);
        }

        putSignerFields(signer, result);

        //if there is more than one accessType in the list, leave accesstype unitialized
        List<Long> accessTypes = optionDao.getAccessTypeIds(step.getWorkflowActionId(), db);
        // accesstype stays null unless the step has exactly one access type and that type is not
        // 1.
        if(accessTypes.size() == 1 && accessTypes.get(0).intValue() != 1)
        {
            result.put("accesstype", accessTypes.get(0));
        }

        // Defaults to the first active LDAP directory of the organisation. When some option has an
        // approval other than 1 and one of the options has approval 5, the session's own LDAP
        // directory is used instead if the session has one.
        String extLdapDirOrServiceName = getExtLdapDirName(portfolio.getOrgId(), db);
        if(actionOptions.stream().map(WflActionOption::getSigApprovalId).anyMatch(sapr -> 1 != sapr.intValue()))
        {
            result.put("sigappovaltype", actionOptions.get(0).getSigApprovalId());
            sigApprovalTypeId = actionOptions.get(0).getSigApprovalId();

            // With LDAP as an option, use the service name of the session's LDAP directory
            if(actionOptions.stream().map(WflActionOption::getSigApprovalId).anyMatch(sapr -> 5 == sapr.intValue()) && session.hasLdapDir())
            {
                extLdapDirOrServiceName = session.getLdapDir().getShortName();
            }
        }

        result.put("extldapdirorservicename", extLdapDirOrServiceName);

        boolean isSigApprovalDone = true;
        // eidforsigapprovaldone is true unless there is exactly one option and the session
        // requires eID for its approval; with several options this check never runs.
        if (actionOptions.size() == 1)
            isSigApprovalDone = !session.requiresEidForSigApproval(portfolio, step, request, db);
        result.put("eidforsigapprovaldone", isSigApprovalDone);

        // The options are always offered as JSON, while the choice template is used only when
        // there is more than one option.
        result.put("alternativeactionstochoosefrom", buildActionOptionsJson(actionOptions));
        if(actionOptions.size() > 1)
        {
            this.hasAlternativeActionsFlag = true;
        }
    }

    @Override
    public StringBuilder createHtml()
    {
        List<String> includes = new ArrayList<String>(5);

        // Order of precedence: the alternative choice, then OTP access, then the validator page
        // when both the validator and alternative flags are set, and otherwise the plain page with
        // a pattern chosen by approval type.
        if(hasAlternativeActionsFlag)
        {
            Logger.logDebug("Rendering Alternative Action Options HTML Template");
            includes.add("signatureportal/signatureportal_signature_alternative_action_options_includes.html");
            includes.add("signatureportal/signatureportal_signature_alternative_action_options.html");
        }
        else if(this.otpRequired)
        {
            includes.add("signatureportal/signatureportal_signature_otp.html");
            includes.add("signatureportal/signatureportal_signature_otp_pattern.html");
        }
        else if(hasValidatorAction && hasAlternativeActions)
        {
            includes.add("signatureportal/signatureportal_signaturevalidator.html");
        }
        else
        {
            includes.add("signatureportal/signatureportal_signature.html");

            if(sigApprovalTypeId != null)
            {
                //sigapprovaltype: 2 = OTP, 3= Kombi OTP, 6 = EID, 7 = EID/OTP Kombi, 5 = LDAP

                if(sigApprovalTypeId == 2 || sigApprovalTypeId == 3)
                {
                    includes.add("signatureportal/signatureportal_signature_otp_pattern.html");
                }
                else if(sigApprovalTypeId == 6 || sigApprovalTypeId == 7)
                {
                    includes.add("signatureportal/signatureportal_signature_eid_pattern.html");
                }
                else
                {
                    Logger.logWarning("Can't add pattern for sig approval in SignatureEditor because the workflSigApprovalTypeId is " + sigApprovalTypeId);
                }
            }
        }

        return buildPage(includes.toArray(new String[0]));
    }

    /**
     * The name of the first active LDAP directory of the organisation, which signers approve their signature at.
     *
     * @return the name or null if the organisation has no active LDAP directory
     */
    protected String getExtLdapDirName(Long orgId, Connection db) throws SQLException
    {
        // Looks up the directories through a new ExtLdapDirService bound to the current request
        // context and this page's session.
        List<ExtLdapDir> directories = new ExtLdapDirService(RequestContext.getInstance(), session).listActiveDirectories(orgId, db);
        return directories.isEmpty() ? null : directories.get(0).getShortName();
    }
}
