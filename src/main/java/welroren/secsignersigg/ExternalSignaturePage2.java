/*
 * Serves the public page where an external signer works through a signing portfolio. doGet checks
 * that the session is an ExternalSession and loads the portfolio and step. It then either puts a
 * "sendredirect" URL into the result map or builds an ordered set of named subtasks (document
 * states) and boolean flags in that session. createHtml later picks the current subtask, blocks it
 * when an earlier subtask is finished but not locked, and fills the templates chosen by
 * getTemplatesForSubtask. doGet must run before createHtml, because rendering reads only the
 * subtasks, flags and support text that doGet stored.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import welroren.forms.bo.FormInstance;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowStep;

/**
 * Page handler for external signers; it keeps its per-request results in the inherited result map
 * and its subtasks in the ExternalSession, so both stay readable between doGet and createHtml.
 */
public class ExternalSignaturePage2 extends SignaturePageBase {
    
    /**
     * Loaded in prepareSubtasks before prepareActionSubtasks reads it; it stays null until then.
     */
    private WorkflowConf workflowConf;
    /**
     * Cache for the signer lookup in fillSubtaskSigner, so that building several subtasks triggers
     * only one findSigner call per page instance.
     */
    private WorkflStepSigner stepSigner;
    /**
     * Holds the resolved support message under "supportinfo", filled by putContextSupportInfo and
     * inserted into the page by createHtml; it stays empty when the context has no message.
     */
    private Map<String, String> supportInfo = new HashMap<>();

    /**
     * Subtasks whose pages are built without the shared includes template; getTemplatesForSubtask
     * checks membership by exact name.
     */
    private static final Collection<String> noIncludeSubtasks = new HashSet<>(Arrays.asList("Preview", "CheckDocument", "Sign", "Done", "Error"));

    /**
     * Variant without a secret: the step is appended directly after the portal path and param
     * becomes the "s" query value.
     */
    public static String buildSignatureUrlWithQuery(Long portfolioId, String step, String param) {
        return buildSignatureUrl(portfolioId, step, null, param);
    }

    /**
     * Variant used for in-session redirects: the secret comes before the step, and no query
     * parameter is added.
     */
    public static String buildSignatureUrlWithSecret(Long portfolioId, String secret, String step) {
        return buildSignatureUrl(portfolioId, step, secret, null);
    }

    /**
     * Builds the URL from path segments in a fixed order: portal path, then the secret followed by
     * "ExternSecret" when a secret is given, then step, then the optional "s" query parameter. For
     * example, secret "X" and step "Sign" give the segments X, ExternSecret, Sign.
     */
    public static String buildSignatureUrl(Long portfolioId, String step, String secret, String param) {
        UrlBuilder urlBuilder = UrlBuilder.forPortfolio(portfolioId)
                .appendPath("/rest/signatureportal/v1/ui/SignaturePublic/");
        if (secret != null) {
            urlBuilder.appendPath(secret).appendPath("ExternSecret");
        }
        urlBuilder.appendPath(step);
        if (param != null) {
            urlBuilder.addParam("s", param);
        }
        return urlBuilder.build();
    }

    // The URL of the public signature page of the organisation, without secret and subtask.
    private String getBaseUrl() {
        // Built from the session's organisation rather than the portfolio; callers append "/" plus
        // the secret or a subtask path themselves.
        return UrlBuilder.forOrg(getSessionOrgId())
                .appendPath("/rest/signatureportal/v1/ui/SignaturePublic").build();
    }

    @Override
    protected void doGet(RequestContext requestContext, Connection conn)
            throws SQLException, SecSignerException, SecResultException {
        // Captured before super.doGet runs, so it reflects whether a session existed when this
        // request arrived; handleSignatureRedirect receives it as wasOnlyPortfolioGiven.
        boolean sessionWasNull = session == null;
        try {
            // SecResultException is rethrown unchanged so its own status code survives; any other
            // failure while reading the secret is logged and reported as 404.
            super.doGet(requestContext, conn);
        } catch (SecResultException ex) {
            throw ex;
        } catch (Exception ex) {
            Logger.logException(ex);
            throw new SecResultException("Could not read secret from url.", 404);
        }
        if (!isSessionValid()) {
            throw createSessionError();
        }
        if (!(session instanceof ExternalSession)) {
            throw new SecResultException("Could not process public signature request. Session is of wrong type.",
                    400);
        }

        // Only external sessions must end up with both a portfolio and a step; other session types
        // may continue without them.
        initPortfolioState(requestContext, conn);
        if ((portfolio == null || step == null) && isExternalSession()) {
            throw new SecResultException("Could not find a portfolio and a step.", 404);
        }

        // Refreshed before the flags and action options are read, so the following steps work on
        // current session data.
        session.refresh();
        List<WflActionOption> availableOptions = Collections.emptyList();
        if (isExternalSession()) {
            // Must precede handleSignatureRedirect, which reads the two finished flags set here to
            // pick the Done or access redirects.
            setSigningFinishedFlags();
            availableOptions = loadActionOptions(requestContext, conn);
            handleSignatureRedirect(sessionWasNull, availableOptions, requestContext, conn);
        }

        // Runs even when a redirect was chosen, so the session's subtasks are still brought up to
        // date for the next request.
        prepareSubtasks(availableOptions, requestContext, conn);
    }

    /**
     * A finished portfolio status forces both flags true. Otherwise only the step flag can be
     * true, and a null processed value counts as false because Boolean.TRUE.equals(null) is false.
     */
    private final void setSigningFinishedFlags() {
        boolean statusIsFinished;
        boolean stepIsFinished;
        if (WorkflPfStatusDao.isFinished(portfolio.getWorkflPfStatusId())) {
            statusIsFinished = true;
            stepIsFinished = true;
        } else {
            statusIsFinished = false;
            stepIsFinished = Boolean.TRUE.equals(step.getProcessed());
        }

        ExternalSession session1 = (ExternalSession) session;
        session1.setBooleanFlag("SigningPortfolioFinished", statusIsFinished);
        session1.setBooleanFlag("SigningStepFinished", stepIsFinished);
    }

    private final List<WflActionOption> loadActionOptions(RequestContext requestContext, Connection conn)
            throws SQLException {
        // Loads every option of the current step's workflow action; the list may hold several rows
        // sharing an access type, which the callers reduce with distinct().
        return BlFactory.getInstance(WflActionOptionDao.class).getActionOptions(step.getWorkflowActionId(), conn);
    }

    /**
     * Each redirect case puts "sendredirect" and returns at once. Only when no case fires are
     * portfolioid, workflowstepid and signercanchangesigpos added at the end. The checks run in
     * this order: delegation request, explicit access choice, explicit action choice, then first
     * request versus follow-up.
     */
    private final void handleSignatureRedirect(boolean wasOnlyPortfolioGiven,
            List<WflActionOption> actionOptions, RequestContext requestContext, Connection conn)
            throws SQLException, SecResultException, SecSignerException {
        // Logic for choosing next steps in the 'chain'
        ExternalSession extSession = (ExternalSession) session;

        // The delegation wish is stored as a session flag, so it persists after later requests
        // drop the "Delegate" path segment.
        if ("Delegate".equalsIgnoreCase(getFirstParamValue("SignaturePublic"))) {
            extSession.setBooleanFlag("delegationDesired", true);
        }
        if (extSession.getBooleanFlag("delegationDesired")) {
            this.result.put("delegationdesired", true);
        }

        if (null != getFirstParamValue("selectalternativeaccess")) { // The user explicitly chose some option
            Long selectedAccessType = getParamLong("selectalternativeaccess");

            // Other options are deleted only when at least two distinct access types exist. For
            // example, access types [1,1,2] give a count of 2, so the deletion runs, while [1,1]
            // gives 1 and only logs a warning; the redirect to Sign happens in both cases.
            if (actionOptions.stream().map(WflActionOption::getAccessTypeId).distinct().count() > 1) {
                BlFactory.getInstance(WflActionOptionDao.class)
                        .deleteOtherAccessOptions(step.getWorkflowActionId(), selectedAccessType, conn);
            } else {
                Logger.logWarning("Selected Alternative Access Type ID " + selectedAccessType
                        + " but there is only one option");
            }

            this.result.put("sendredirect", buildSignatureUrlWithSecret(getPortfolioId(), extSession.getSecret(), "Sign"));
            return;
        }
        if (getFirstParamValue("selectalternativeactionsig") != null) { // The user explicitly chose some option
            // This identifies a tuple (action type, approval type)
            String[] options = getFirstParamValue("selectalternativeactionsig").split(",");
            Long selectedActionType = Long.valueOf(options[0]);
            Long selectedSigApprovalType = Long.valueOf(options[1]);

            // Unlike the access case, this compares the raw option count, not the number of
            // distinct values.
            if (actionOptions.size() > 1) {
                BlFactory.getInstance(WflActionOptionDao.class)
                        .deleteOtherSigOptions(step.getWorkflowActionId(),
                                selectedActionType, selectedSigApprovalType, conn);
            } else {
                Logger.logWarning("Selected Alternative Action Type ID " + selectedActionType
                        + " but there is only one option");
            }

            this.result.put("sendredirect", buildSignatureUrlWithSecret(getPortfolioId(), extSession.getSecret(), "Sign"));
            return;
        }

        // No session existed before this request, so the signer arrived at the page for the first
        // time in this session.
        if (wasOnlyPortfolioGiven) {
            boolean signingFinished = extSession.getBooleanFlag("SigningPortfolioFinished");
            boolean oneStepFinished = extSession.getBooleanFlag("SigningStepFinished");

            // When neither the portfolio nor the step is finished and the first path segment is
            // not this session's secret, the signer is sent to the base URL plus the secret, so
            // the next request carries it.
            if (!signingFinished && !oneStepFinished) { // Just started to sign
                if (!isActiveSessionId(getPathParam(0))) {
                    // Current sessionId is unknown or expired
                    this.result.put("sendredirect", getBaseUrl() + "/" + extSession.getSecret());
                    return; // Redirects again to same URL but has a secret now
                }
                // Otherwise we continue to establish state for this session
            } else {
                // One step was successfully finished,
                // or the whole portfolio was finished.

                extSession.setBooleanFlag("CheckPortfolioProgress", true);

                // The Done redirect is taken only while no Done subtask is stored; once
                // prepareSubtasks has saved one, this check is passed and the access checks below
                // run.
                if (!extSession.hasDocumentState("Done")) {
                    // redirect to done page
                    this.result.put("sendredirect", getBaseUrl() + "/Done/ExternSecret/"
                            + extSession.getSecret());
                    return;
                }// Otherwise we continue to establish state for this session
                // OTP is checked before eID, so when both apply the OTP page wins. A null or
                // exempt SignaturePublic value, see isExternalDocument, skips both redirects.
                if (session.requiresOtpForStepAccess(portfolio, step, requestContext, conn) && 
                        !isExternalDocument(getFirstParamValue("SignaturePublic"))) {
                    this.result.put("sendredirect", getBaseUrl() + "/OtpAccess/ExternSecret/"
                            + extSession.getSecret());
                    return;
                }
                if (session.requiresEidForStepAccess(portfolio, step, requestContext, conn) &&
                        !isExternalDocument(getFirstParamValue("SignaturePublic"))) {
                    this.result.put("sendredirect", getBaseUrl() + "/EidAccess/ExternSecret/"
                            + extSession.getSecret());
                    return;
                }
            }

            // Ok, everything is fine, proceed
        } else {
            // if we can identify the session id
            String sessionUrl = getFirstParamValue("SignaturePublic");

            // A follow-up request whose path segment is not this session's secret. The access
            // redirects below apply only when the action is set up with exactly one access type.
            if (!isActiveSessionId(sessionUrl)) {
                // Only a single access type is set up
                if (BlFactory.getInstance(WflActionOptionDao.class)
                        .getAccessTypeIds(step.getWorkflowActionId(), conn).size() == 1) {
                    // When OTP is required but the segment is exempt, eID is not checked at all,
                    // because it sits in the else branch.
                    if (session.requiresOtpForStepAccess(portfolio, step, requestContext, conn)) {
                        if (!isExternalDocument(sessionUrl)) {
                            this.result.put("sendredirect", getBaseUrl() + "/OtpAccess/ExternSecret/"
                                    + extSession.getSecret());
                            return;
                        }
                    } else {
                        if (session.requiresEidForStepAccess(portfolio, step, requestContext, conn) &&
                                !isExternalDocument(sessionUrl)) {
                            this.result.put("sendredirect", getBaseUrl() + "/EidAccess/ExternSecret/"
                                    + extSession.getSecret());
                            return;
                        }
                    }
                }
                // Any segment that is neither the secret nor a known subtask name sends the signer
                // back to the base URL plus the secret.
                if (!WorkflowSubtask.isKnownSubtask(sessionUrl)) {
                    this.result.put("sendredirect", getBaseUrl() + "/" + extSession.getSecret());
                    return;
                }
            }
        }
        this.result.put("portfolioid", portfolio.getId());
        this.result.put("workflowstepid", step.getId());
        this.result.put("signercanchangesigpos", portfolio.getSigPosBySigner());
    }

    private final void prepareSubtasks(List<WflActionOption> actionOptions, 
            RequestContext requestContext, Connection conn) throws SQLException, SecResultException, SecSignerException {
        // Every step adds to the session's subtasks or flags and to the result map. The two early
        // returns, for multiple access or action options, leave the later subtasks and the Done
        // state for a following request.
        ExternalSession extSession = (ExternalSession) session;

        // Loaded first because the info page setting below and prepareActionSubtasks both read it.
        workflowConf = loadWorkflowConf(getPortfolioId(), requestContext, conn);

        WorkflowSubtask docState;
        // The stored Done state is reused so that its comment carries across requests; a new one
        // is saved only at the end of this method, not on the early returns.
        if (extSession.hasDocumentState("Done")) {
            docState = extSession.getDocumentState("Done");
        } else {
            docState = new WorkflowSubtask("Done");
        }

        boolean showInfoPage = workflowConf.getBooleanSetting("showexterninfopage");
        this.result.put("infopage", showInfoPage);
        
        if (portfolio != null) {
            BlFactory.getInstance(WorkflPfStatusDao.class);
            // The flag is true only when the status category is exactly 3, and it is recomputed on
            // each request that has a portfolio.
            extSession.setBooleanFlag("portfoliofinished", WorkflPfStatusDao.toStatusCategory(portfolio.getWorkflPfStatusId()) == 3);
        }
        // Info is added once per session, when the setting is on and either the portfolio is not
        // finished or there is no portfolio at all.
        if (showInfoPage && extSession.getDocumentState("Info") == null && (!extSession.getBooleanFlag("portfoliofinished") || portfolio == null)) {
            extSession.putDocumentState(createInfoSubtask(requestContext, conn));
        }

        if (CollectionUtils.isNotEmpty(actionOptions)) {
            // Duplicates are dropped so that the choice list and the size check count each access
            // type once. For example, options with access types [4,4,9] give [4,9].
            List<Long> filteredOptions = actionOptions.stream()
                    .map(WflActionOption::getAccessTypeId)
                    .distinct()
                    .collect(Collectors.toList());
            this.result.put("alternativeaccessprotectionstochoosefrom", buildFormRefs(filteredOptions));
            // With more than one access type, only the choice subtask is added and the method
            // stops, so no action, form or sign subtasks exist until one is picked.
            if (filteredOptions.size() > 1) {
                // This will give the user the chance choose the correct next subtask
                extSession.putDocumentState(new WorkflowSubtask("AlternativeAccessOptions"));
                return;
            }
            // A saved set of options is not needed here
            WorkflowSubtask accessOptions = extSession.getDocumentState("AlternativeAccessOptions");
            if (accessOptions != null) {
                // Locking a stale choice subtask keeps it from blocking later subtasks in
                // createHtml's check, which treats only finished, unlocked tasks as blockers.
                accessOptions.setLocked(true);
            }
        }

        if (isExternalSession()) {
            // Both are skipped for non-external sessions, and both need portfolio and step to be
            // non-null.
            updateOtpAccess(requestContext, conn);
            putArchiveInfo(requestContext, conn);
        }

        Long wflActionTypeId;
        if (CollectionUtils.isNotEmpty(actionOptions)) {
            List<WflActionOption> filteredOptions = WflActionOptionDao.filterByAccessType(actionOptions);
            // The action type comes from the first option after filterByAccessType, and the same
            // value is published under two result keys.
            wflActionTypeId = filteredOptions.get(0).getWflActionTypeId();
            int actionTypeId = wflActionTypeId.intValue();
            this.result.put("workflowactiontypeid", actionTypeId);
            this.result.put("wrklfactiontype", actionTypeId);
            this.result.put("alternativeactionstochoosefrom", buildActionOptionsJson(filteredOptions));
            // As with access types, several action choices add the AlternativeActions subtask and
            // end the method early.
            if (filteredOptions.size() > 1) {
                // This will give the user the chance choose the correct next subtask
                extSession.putDocumentState(new WorkflowSubtask("AlternativeActions"));
                return;
            }
            // A saved set of options is not needed here
            WorkflowSubtask alternativeActions = extSession.getDocumentState("AlternativeActions");
            if (alternativeActions != null) {
                alternativeActions.setLocked(true);
            }
            this.result.put("explicitrightsforaction",
                    WorkflActionTypeDao.isEnabledInConfig(wflActionTypeId.intValue(), workflowConf));
        }

        if (isExternalSession()) {
            // Copied after the OTP and eID updates, so the published flags include
            // OtpForAccessRequired, OtpForAccessProvided and EidForAccessRequired.
            this.result.putAll(extSession.getBooleanFlags());
        }

        SigningRules signingRules = null;

        // An unconverted StepSignerSession starts from a permalink. Its signer id is used as the
        // workflow template id, and signing rules come from the template's first step rather than
        // from the portfolio.
        if (session instanceof StepSignerSession && !((StepSignerSession) session).isConverted()) {
            extSession.putDocumentState(createPermalinkSubtask(requestContext, conn));

            Long workflowId = ((StepSignerSession) session).getSignerId();
            Workflow template = BlFactory.getInstance(WorkflowService.class).findById(workflowId, conn);

            WorkflowSubtask info = extSession.getDocumentState("Info");
            if (info != null) {
                info.setTarget(template.getNote());
            }
            extSession.setBooleanFlag("wfstartedviapermalink", true);

            WorkflowStep templateStep = BlFactory.getInstance(WorkflowStepDao.class)
                    .getFirstTemplateStep(workflowId, conn);
            List<WorkflStepSigner> signers = BlFactory.getInstance(WorkflStepSignerDao.class)
                    .findByStep(templateStep, conn);
            if (!signers.isEmpty()) {
                // For signer type 7, the template's action type replaces any workflowactiontypeid
                // set above; for other types the Done page shows the custom message instead.
                if (signers.get(0).getWorkflSignerTypeId().intValue() == 7) {
                    Long permalinkActionTypeId = BlFactory.getInstance(WflActionOptionDao.class).getActionTypeId(templateStep.getWorkflowActionId(), conn);
                    this.result.put("workflowactiontypeid", permalinkActionTypeId.intValue());
                } else {
                    extSession.setBooleanFlag("CustomDoneMessage", true);
                    docState.setComment(translate("82041418"));
                }
            }

            signingRules = new StatusSigningRules(templateStep.getWorkflowActionId(), requestContext, conn);
        } else {
            signingRules = new PortfolioSigningRules(portfolio, step, session, requestContext, conn);
        }

        // Defaulted before putContextSupportInfo, which turns it true only for a non-empty support
        // message.
        this.result.put("customsupportinfo", Boolean.FALSE);

        if (isExternalSession()) {
            putContextSupportInfo(requestContext, conn);
            ensureDelegateSubtask();
        }

        // When no action type reached the result map, there are no options and no type-7
        // permalink, so all action subtasks (Preview, Ident, Form, Upload, CheckDocument, Sign)
        // are skipped.
        Integer actionType = MapHelper.getInteger(this.result, "workflowactiontypeid");
        if (actionType != null) {
            prepareActionSubtasks(actionType, actionOptions, signingRules, requestContext, conn);
        }

        if (extSession.getBooleanFlag("delegated")) {
            // A comment already on the Done state, such as the permalink custom message, is kept;
            // the delegation text is only a fallback.
            if (docState.getComment() == null) {
                docState.setComment(translate("80000962"));
            }
            this.result.put("delegated", true);
        }

        // Save this back to session
        extSession.putDocumentState(docState);
    }

    /**
     * Despite its name, this method manages the eID access subtask. It creates the subtask with
     * the signer's details when eID is required and locks any stored one when it is not, so a
     * stale subtask cannot block later ones.
     */
    private final void putArchiveInfo(RequestContext requestContext, Connection conn)
            throws SQLException, SecResultException {
        ExternalSession eSession = (ExternalSession) session;
        boolean eidReq = session.requiresEidForStepAccess(portfolio, step, requestContext, conn);
        eSession.setBooleanFlag("EidForAccessRequired", eidReq);

        if (eidReq) {
            WorkflowSubtask task = eSession.getDocumentState("EidAccess");
            if (task == null) {
                task = new WorkflowSubtask("EidAccess");
                fillSubtaskSigner(task, requestContext, conn);
            }
            eSession.putDocumentState(task);
        } else {
            WorkflowSubtask task = eSession.getDocumentState("EidAccess");
            if (task != null) {
                task.setLocked(true);
            }
        }
    }

    private final void updateOtpAccess(RequestContext requestContext, Connection conn)
            throws SQLException, SecResultException {
        ExternalSession eSession = (ExternalSession) session;
        // The step's access type id doubles as the OTP type: it is published to the page and
        // decides whether the subtask is marked required.
        Long otpType = BlFactory.getInstance(WflActionOptionDao.class).getAccessTypeId(step.getWorkflowActionId(),
                conn);
        boolean otpRequired = session.requiresOtpForStepAccess(portfolio, step, requestContext, conn);
        boolean otpProvided =  null != session.getOtpValueForStepAccess(portfolio.getId(),
                step.getId());

        eSession.setBooleanFlag("OtpForAccessRequired", otpRequired);
        eSession.setBooleanFlag("OtpForAccessProvided", otpProvided);

        this.result.put("otptypeforaccess", otpType);

        // ignore if OTP is not required and not provided in session
        if (otpRequired || otpProvided) {
            WorkflowSubtask task = eSession.getDocumentState("OtpAccess");
            if (task == null) {
                task = new WorkflowSubtask("OtpAccess");
                fillSubtaskSigner(task, requestContext, conn);
            }
            // set details
            task.setRequired(WorkflAccessTypeDao.isAuthRequired(otpType));
            task.setEnabled(otpRequired);
            task.setVisible(otpProvided);
            eSession.putDocumentState(task);
        }
    }

    /**
     * Produces a JSON list with one map per access type, holding the id and a description made of
     * a translated label, ": ", and that type's action message in the page language.
     */
    private final String buildFormRefs(List<Long> accessTypeIds) {
        List<Map<String, Object>> formRefs = new ArrayList<>(accessTypeIds.size());
        for (Long accessTypeId : accessTypeIds) {
            Map<String, Object> map = new HashMap<>();
            map.put("AccessType", accessTypeId);
            map.put("Description", translate("82010018") + ": "
                            + SignatureMessages.getActionMessage(accessTypeId.intValue(), getLanguage(), getSessionOrgId()));
            formRefs.add(map);
        }
        return Json.toJson(formRefs, false, false);
    }

    /**
     * Adds the Delegate subtask at most once, and only after delegation was requested in this or
     * an earlier request.
     */
    private final void ensureDelegateSubtask() throws SecResultException {
        ExternalSession extSession = (ExternalSession) session;

        boolean hasSubtask = extSession.hasDocumentState("Delegate");
        if (extSession.getBooleanFlag("delegationDesired") && !hasSubtask) {
            extSession.putDocumentState(new WorkflowSubtask("Delegate"));
        }
    }

    private final void putContextSupportInfo(RequestContext requestContext, Connection conn) throws SQLException,
            SecSignerException {
        ExternalSession extSession = (ExternalSession) session;

        // The context is cached in the session and fetched only when the portfolio names one and
        // no copy is cached yet; a failed lookup leaves it null and takes the else branch.
        WorkflowContext context = extSession.getWorkflowContext();
        if (portfolio.getWorkflowContextId() != null && context == null) {
            context = BlFactory.getInstance(WorkflowContextService.class)
                    .findContextById(portfolio.getWorkflowContextId(), getPortfolioId(), conn);
            if (context != null) {
                extSession.setWorkflowContext(context);
            }
        }

        if (context != null) {
            this.result.put("contextname", context.getName());
            this.result.put("supportmanual", context.getSupportManual());
            this.result.put("supportwebsite", context.getSupportWebsite());
            if (StringUtil.isNotEmpty(context.getSupportMsg())) {
                this.result.put("customsupportinfo", Boolean.TRUE);

                String locale = getLanguage();
                // Each placeholder, such as {supportemail}, is replaced in the message. Missing
                // days or hours become empty strings instead of staying as placeholders, and days
                // are turned into text with getSigningMessage.
                StringBuilder supportMsgBuilder = new StringBuilder(context.getSupportMsg());
                Map<String, String> infoMap = new HashMap<>();
                infoMap.put("{supportemail}", context.getSupportEmailAddres());
                infoMap.put("{supportwebsite}", context.getSupportWebsite());
                infoMap.put("{supportmanual}", context.getSupportManual());
                infoMap.put("{supportphonenumber}", context.getSupportPhoneNumber());

                if (context.getSupportStartDay() != null) {
                    infoMap.put("{supportstartday}",
                            SignatureMessages.getSigningMessage(context.getSupportStartDay().intValue(), locale, context.getOrgId()));
                } else {
                    infoMap.put("{supportstartday}", "");
                }
                if (context.getSupportEndDay() != null) {
                    infoMap.put("{supportendday}",
                            SignatureMessages.getSigningMessage(context.getSupportEndDay().intValue(), locale, context.getOrgId()));
                } else {
                    infoMap.put("{supportendday}", "");
                }
                if (context.getSupportStartHour() != null) {
                    infoMap.put("{supportstarthour}", context.getSupportStartHour().toString());
                } else {
                    infoMap.put("{supportstarthour}", "");
                }
                if (context.getSupportEndHour() != null) {
                    infoMap.put("{supportendhour}", context.getSupportEndHour().toString());
                } else {
                    infoMap.put("{supportendhour}", "");
                }
                StringUtil.replaceKeys(supportMsgBuilder, infoMap);
                supportInfo.put("supportinfo", supportMsgBuilder.toString());
            }
        } else {
            // Without a context, the three keys are still put, set to null, so the page always
            // finds them.
            this.result.put("contextname", null);
            this.result.put("supportmanual", null);
            this.result.put("supportwebsite", null);
        }
    }

    private final WorkflowSubtask createInfoSubtask(RequestContext requestContext, Connection conn)
            throws SecResultException, SecSignerException, SQLException {
        // The displayed name is chosen in order: portfolio startedByName, then the creator's
        // display name when createdBy is not UNSET_ID, otherwise the literal "Server". For
        // non-external sessions, role and target stay null.
        String userName = null;
        IdProfile profile = null;
        String target = null;
        if (isExternalSession()) {
            if (StringUtil.isNotEmpty(portfolio.getStartedByName())) {
                userName = portfolio.getStartedByName();
            } else if (!Objects.equals(portfolio.getCreatedBy(), UserIdService.UNSET_ID)) {
                UserId uid = getUserId(portfolio.getCreatedBy(), requestContext, conn);
                userName = requestContext.getIdentityManager().getDisplayName(portfolio.getCreatedBy());
                // Only users of id type 17 get a profile, whose first and last names fill label
                // and description.
                if (uid.getUserIdTypeId().intValue() == 17) {
                    profile = EmailPatternUtils.loadProfile(uid, conn);
                }
            } else {
                userName = "Server";
            }
            target = step.getNote();
        }
        WorkflowSubtask subtask = new WorkflowSubtask("Info");
        subtask.setRole(userName);
        subtask.setTarget(target);
        if (profile != null) {
            subtask.setLabel(profile.getFirstName());
            subtask.setDescription(profile.getLastName());
        }
        return subtask;
    }

    private final WorkflowSubtask createPermalinkSubtask(RequestContext requestContext, Connection conn)
            throws SecResultException, SecSignerException, SQLException {
        // Both null checks throw NullPointerException with the given message before any lookup
        // runs; the session must be a StepSignerSession, or the cast fails.
        Objects.requireNonNull(session, "Session has to be non-null for permalink sign-up");
        Long workflowId = ((StepSignerSession) session).getSignerId();
        Objects.requireNonNull(workflowId, "Permalink template ID was null");

        this.result.put("internal", Boolean.FALSE);

        Workflow workflow = BlFactory.getInstance(WorkflowService.class).findById(workflowId, conn);

        boolean advancedSigStepExists = BlFactory.getInstance(WorkflowService.class).hasAdvancedSignatureStep(workflowId, conn);
        this.result.put("templatenote", workflow.getNote());
        String permalink = BlFactory.getInstance(PermalinkConfService.class).getPermalink(workflow.getPermalinkConfId(), conn);
        this.result.put("permalink", permalink);
        this.result.put("needphonenumber", advancedSigStepExists);

        // The configuration items are listed only when the template has a permalink configuration;
        // each item is converted to a map and the list is sent as JSON.
        if (workflow.getPermalinkConfId() != null) {
            List<?> items = new PermalinkConfItemService(requestContext, session).findItems(workflow.getPermalinkConfId(), conn)
                    .stream().map(item -> RestRequest.toMap(item)).collect(Collectors.toList());
            this.result.put("permalinkconfitemlist", Json.toJson(items));
        }

        return new WorkflowSubtask("PermalinkSignUp");
    }

    /** Sort of the dispatcher for the sign page */
    private void prepareActionSubtasks(Integer actionType, List<WflActionOption> actionOptions, SigningRules rules,
            RequestContext requestContext, Connection conn)
                    throws SQLException, SecResultException, SecSignerException {
        // The local session shadows the field with an ExternalSession cast. Subtasks that are
        // already stored, or keys marked as not needed, are not evaluated again on later requests.
        ExternalSession session = (ExternalSession) this.session;
        boolean isRemote = WorkflActionTypeDao.isRemoteSignatureType(actionType);

        // For action type 21 with no Ident subtask yet, the signature counts as remote when any
        // remote action type is both allowed for external signers in the configuration and
        // reported as available.
        if (actionType.intValue() == 21
                && session.getDocumentState("Ident") == null) {

            Map<Integer, Object> availables = getActionTypeStatus(requestContext, conn);
            for (Integer flagId : availables.keySet()) {
                if (WorkflActionTypeDao.isRemoteSignatureType(flagId)) {
                    boolean isConfigured = workflowConf.isExternalAllowedForFlag(flagId);
                    boolean isAvailable = MapHelper.isTrue((Map<String, ?>) availables.get(flagId), "available");
                    if (isConfigured && isAvailable) {
                        isRemote = true;
                        break;
                    }
                }
            }
        }

        // Identification is skippable when postal finishing is allowed or the download-sign button
        // is configured.
        boolean identificationCanBeSkipped = WorkflActionTypeDao.isPostalFinishAllowed(actionType, workflowConf)
                || workflowConf.getShowExternalDownloadSignButton();
        this.result.put("isremotewrkflactiontype", isRemote);
        this.result.put("identificationcanbeskipped", identificationCanBeSkipped);
        this.result.put("allowed_postalfinish",
                WorkflActionTypeDao.isPostalFinishAllowed(actionType, workflowConf));

        // Remote signing stores a Preview subtask and then an Ident subtask, reusing stored ones;
        // a new Ident gets the signer's contact details.
        if (isRemote) {
            WorkflowSubtask subtask = session.getDocumentState("Preview");
            if (subtask == null) {
                subtask = new WorkflowSubtask("Preview");
            }
            session.putDocumentState(subtask);
            subtask = session.getDocumentState("Ident");
            if (subtask == null) {
                subtask = new WorkflowSubtask("Ident");
                fillSubtaskSigner(subtask, requestContext, conn);
            }
            session.putDocumentState(subtask);
        }

        // Forms for the user to fill out
        boolean formsEnabled = requestContext.getLicence().isFormsEnabled();
        List<WorkflDocument> docs = null;
        // The "Form" mark records an earlier decision that no form subtask is needed, so the rules
        // are not queried again.
        if (formsEnabled && !session.isMarked("Form")) {
            if (session.getDocumentState("Form") == null) {
                List<FormInstance> forms;
                boolean signerHasDocumentForm = false;
                try {
                    forms = rules.getFormInstances();
                    if (!forms.isEmpty()) {
                        this.result.put("hasforminstance", Boolean.TRUE);
                    }

                    docs = rules.getDocuments();
                    if (CollectionUtils.isNotEmpty(docs)) {
                        // The Form subtask needs both form instances and a type-3 document; type-2
                        // documents only set the hasdocumentform result flag.
                        signerHasDocumentForm = docs.stream().anyMatch(WorkflDocTypeDao::isType3);
                        if (docs.stream().anyMatch(WorkflDocTypeDao::isType2)) {
                            this.result.put("hasdocumentform", Boolean.TRUE);
                        }
                    }
                } catch (SQLException | BoException | SecSignerException e) {
                    Logger.logException(e);
                    throw new SecSignerException("Error while fetching for workflowPortfolioId "
                            + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
                }

                boolean hasForms = !forms.isEmpty();
                if (hasForms && signerHasDocumentForm) {
                    WorkflowSubtask subtask = new WorkflowSubtask("Form");
                    // The permission holds the form instance ids joined by commas, for example
                    // "5,8". Mandatory is always true here, because hasForms was checked just
                    // above.
                    subtask.setPermission(forms.stream()
                            .map(f -> String.valueOf(f.getId())).collect(Collectors.joining(",")));
                    subtask.setTemplateId(null);
                    subtask.setMandatory(hasForms);
                    subtask.setEnabled(formsEnabled);
                    session.putDocumentState(subtask);
                } else {
                    session.markKey("Form");
                }
            }
        }

        // Upload is decided once per session: a restriction in the rules creates the subtask,
        // which is skippable for action type 22; otherwise the key is marked.
        if (session.getDocumentState("Upload") == null && !session.isMarked("Upload")) {
            try {
                if (rules.hasRestriction()) {
                    WorkflowSubtask subtask = new WorkflowSubtask("Upload");
                    if (actionType.intValue() == 22) {
                        subtask.setSkippable(Boolean.TRUE);
                    }
                    session.putDocumentState(subtask);
                } else {
                    session.markKey("Upload");
                }
            } catch (SQLException e) {
                Logger.logException(e);
                throw new SecResultException("Error while creating workflow subtask for upload documents for portfolio "
                        + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
            }
        }

        WorkflowSubtask checkSubtask = session.getDocumentState("CheckDocument");
        List<HistoryTo> steps = null;
        // The steps are fetched once when deciding whether CheckDocument exists; the subtask's
        // document ids are the steps' batch ids.
        if (checkSubtask == null && !session.isMarked("CheckDocument")) {
            try {
                steps = rules.getSteps();
            } catch (SQLException | BoException e) {                
                Logger.logException(e);
                throw new SecResultException(
                        "Error while fetching all check document requests for workflowPortfolioId " + portfolio.getId()
                                + " Reason: " + e.getLocalizedMessage(),
                        e);
            }
            if (CollectionUtils.isNotEmpty(steps)) {
                checkSubtask = new WorkflowSubtask("CheckDocument");
                checkSubtask.setDocumentIds(
                        steps.stream().map(HistoryTo::getBatchId).collect(Collectors.toList()));
                checkSubtask.setFinished(true);
                session.putDocumentState(checkSubtask);
            } else {
                session.markKey("CheckDocument");
            }
        }
        if (checkSubtask != null) {
            // A CheckDocument subtask reused from the session has no steps loaded yet, so they are
            // fetched here.
            if (CollectionUtils.isEmpty(steps)) {
                try {
                    steps = rules.getSteps();
                } catch (SQLException | BoException e) {
                    Logger.logException(e);
                    throw new SecResultException("Error while fetching all check document requests for workflowPortfolioId "
                            + portfolio.getId() + " Reason: " + e.getLocalizedMessage(), e);
                }
            }
            if (CollectionUtils.isNotEmpty(steps)) {
                // Finished is recomputed each request: true when any step has no entries. For
                // example, entries [[a],[]] give true, while [[a],[b]] give false.
                checkSubtask.setFinished(steps.stream().anyMatch(step -> step.getEntries().isEmpty()));
            }
        }

        if (CollectionUtils.isNotEmpty(actionOptions)) {
            // Only the first option's approval type is read. Values 2 and 3 set the OTP flag, 6
            // and 7 set the eID flag, and neither flag is cleared here.
            Long sigApprovalId = actionOptions.get(0).getSigApprovalId();

            if (sigApprovalId != null) {
                if (sigApprovalId.intValue() == 2
                        || sigApprovalId.intValue() == 3) {
                    session.setBooleanFlag("SigApprovalOtpRequired", true);
                } else if (sigApprovalId.intValue() == 6
                        || sigApprovalId.intValue() == 7) {
                    session.setBooleanFlag("SigApprovalEidRequired", true);
                }
            }

            boolean sigAppFinished = !rules.isCompleted();
            session.setBooleanFlag("eidForSigApprovalDone", sigAppFinished);
            this.result.put("eidforsigapprovaldone", sigAppFinished);

            this.result.put("sigappovaltype", sigApprovalId);
        }

        // Action type 22 gets no Sign subtask. Otherwise a new Sign subtask replaces any stored
        // one on every request.
        if (actionType.intValue() != 22) {
            WorkflowSubtask signSubtask = new WorkflowSubtask("Sign");

            if (checkSubtask != null) {
                if (CollectionUtils.isEmpty(docs)) {
                    docs = rules.getDocuments();
                }

                // Documents handled by CheckDocument are left out of signing. For example,
                // documents [10,11,12] with check ids [11] give [10,12]; without a CheckDocument
                // subtask, no ids are set.
                List<Long> exceptions = checkSubtask.getDocumentIds();
                List<Long> docIDs = docs.stream().map(BusinessObject::getId)
                        .filter(docID -> !exceptions.contains(docID))
                        .collect(Collectors.toList());
                signSubtask.setDocumentIds(docIDs);
            }

            session.putDocumentState(signSubtask);
        }
    }

    /**
     * Returns true for null and for the names Info, ExternSecret, OtpAccess and EidAccess; callers
     * use it to skip the OTP and eID access redirects for these path segments.
     */
    private static boolean isExternalDocument(String fileName) {
        if (fileName == null) {
            return true;
        }
        if (fileName.equals("Info")) {
            return true;
        }
        return fileName.equals("Info")
                || fileName.equals("ExternSecret")
                || fileName.equals("OtpAccess")
                || fileName.equals("EidAccess");
    }

    // Checks whether the given path segment is the secret of this session
    private final boolean isActiveSessionId(String givenSessionUrl) {
        // A null segment never matches. With an ExternalSession, only its exact secret matches;
        // without one, any value starting with "V2_" is accepted.
        if (givenSessionUrl == null) {
            return false;
        }

        if (session != null && session instanceof ExternalSession) {
            return givenSessionUrl.equals(((ExternalSession) session).getSecret());
        }

        return givenSessionUrl.startsWith("V2_");
    }

    private final void fillSubtaskSigner(WorkflowSubtask subtask, RequestContext requestContext, Connection conn)
            throws SecResultException {
        // A failing lookup is reported as 403 and naming the session user; after a success, the
        // cached signer is reused for every later subtask.
        if (stepSigner == null) {
            try {
                stepSigner = findSigner(portfolio, step, false, requestContext, conn);
            } catch (Exception ex) {
                throw new SecResultException(
                        "User '" + session.getUserDisplayName() + "' is not allowed to sign this workflow. ("
                        + ex.getMessage() + ")", 403, ex);
            }
        }

        // Subtask fields are reused to carry signer data: url holds the email, path the dialing
        // code plus a shortened country name, timeout the dialing code, and message the full
        // country name.
        subtask.setUrl(stepSigner.getEmailAddress());
        if (StringUtil.isNotEmpty(stepSigner.getMobilePhoneNr())) {
            CountryDialingInfo parsed = PhoneNumberParser.parse(stepSigner.getMobilePhoneNr());
            // For example, a dialing code of 41 gives the prefix "+41 ", followed by the
            // abbreviated country name.
            String countryCode = "+" + parsed.getDialingCode() + " ";
            String countryName = parsed.getCountryName();

            subtask.setPath(countryCode + StringUtil.abbreviateMiddle(countryName, 3, true, '*', 5));
            subtask.setTimeout(parsed.getDialingCode());
            subtask.setMessage(countryName);
        }

        subtask.setSubject(stepSigner.getSignerTitle());
        subtask.setDescription(stepSigner.getSignerLastName());
        subtask.setLabel(stepSigner.getSignerFirstName());
    }

    private StringBuilder createErrorHtml() {
        return buildPage(getTemplatesForSubtask("Error").toArray(new String[0]));
    }

    private final StringBuilder renderRedirectPage(WorkflowSubtask task, String errorMessage) {
        // The template's %redirecturl% points to the blocking subtask's page for this session's
        // secret, and %errormsg% receives the given message key.
        StringBuilder result = buildPage(new String[]{"signatureportal/signatureportal_signature_external_redirect.html"});
        Map<String, String> flags = new HashMap<>();
        flags.put("%redirecturl%",
                buildSignatureUrlWithSecret(getPortfolioId(), ((ExternalSession) session).getSecret(), task.getName()));
        flags.put("%errormsg%", errorMessage);

        StringUtil.replaceKeysWithFlag(result, flags, false);

        return replaceMessages(result);
    }

    @Override
    public boolean isHtml() {
        return true;
    }

    @Override
    public StringBuilder createHtml() {
        // A stored Error subtask takes precedence over every other subtask.
        if (((ExternalSession) this.session).hasDocumentState("Error")) {
            return createErrorHtml();
        }

        ExternalSession session = (ExternalSession) this.session;

        String currentSubtaskName = getFirstParamValue("SignaturePublic");
        // An empty segment, "ExternSecret" or the session's own secret means that no subtask was
        // named, so the first stored subtask is shown.
        if (StringUtil.isNullOrEmpty(currentSubtaskName) || currentSubtaskName.equals("ExternSecret")
                    || isActiveSessionId(currentSubtaskName)) {
            // Default case, get first subtask (fallback: "Info")
            currentSubtaskName = session.getFirstDocumentState().getName();
            if (currentSubtaskName == null) {
                Logger.logError("Did not find first subtask. Using 'Info' as default.");
                currentSubtaskName = "Info";
            }
        }
        WorkflowSubtask currentSubtask = session.getDocumentState(currentSubtaskName);
        // A missing subtask is only logged; rendering continues with the requested name.
        if (currentSubtask == null) {
            Logger.logError("Did not find subtask for '" + currentSubtaskName + "'");
        } else {
            Logger.logTrace("Rendering subtask '" + currentSubtask.getName() + "'");
        }

        Map<String, String> infoMap = DashboardRequests.toStringMap(SoapUtils.toMap(currentSubtask, false));
        infoMap.put("%currentpage%", currentSubtaskName);
        List<WorkflowSubtask> allTasksSorted = session.getSortedDocumentStates();
        boolean blocked = false;
        WorkflowSubtask blockedBy = null;
        // Walks the sorted subtasks that come before the current one. The first finished, unlocked
        // one blocks it. For example, with [Info, CheckDocument finished and unlocked, Sign] and
        // current Sign, the page redirects to CheckDocument.
        for (WorkflowSubtask task : allTasksSorted) {
            if (task.equals(currentSubtask)) {
                break;
            }
            if (task.isFinished() && !task.isLocked()) {
                blockedBy = task;
                blocked = true;
                break;
            }
        }
        if (blocked) {
            return renderRedirectPage(blockedBy, "80000884");
        }

        StringBuilder page = buildPage(getTemplatesForSubtask(currentSubtaskName).toArray(new String[0]));

        SubtaskList subtaskList = new SubtaskList();
        subtaskList.addAll(allTasksSorted);

        Map<String, String> map = new HashMap<>();
        // The subtask list and support text are inserted unescaped first; subtask fields and flags
        // are then inserted escaped in a second pass.
        map.put("%subtasklist%", subtaskList.toJson());
        map.put("%supportinfo%", supportInfo.get("supportinfo"));
        StringUtil.replaceKeysWithFlag(page, map, false);

        infoMap.putAll(DashboardRequests.toStringMap(session.getBooleanFlags()));
        // Permalink mode is signalled to the page by session type 24.
        infoMap.put("%isPermaLink%", String.valueOf(this.session.getSessionType() == 24));
        StringUtil.replaceKeysEscaped(page, infoMap);

        return page;
    }

    protected List<String> getTemplatesForSubtask(String subtaskName) {
        List<String> templates = new ArrayList<>();
        // Every page except those in noIncludeSubtasks starts with the includes template, and the
        // process list is always added after it.
        if (!noIncludeSubtasks.contains(subtaskName)) {
            templates.add("signatureportal/signatureportal_signature_external_template_includes.html");
        }
        templates.add("signatureportal/signatureportal_signature_external_template_processlist.html");
        switch (subtaskName) {
        case "CheckDocument":
            templates.add("signatureportal/signatureportal_signature.html");
            return templates;
        case "Done":
            // Done shows the progress status when CheckPortfolioProgress is set and either
            // finished flag is true; otherwise a delegated or custom message leads to the done
            // page, and anything else to the signature status page.
            ExternalSession extSession = (ExternalSession) session;
            if (extSession.getBooleanFlag("CheckPortfolioProgress") &&
                    (extSession.getBooleanFlag("SigningPortfolioFinished")
                    || extSession.getBooleanFlag("SigningStepFinished"))) {
                templates.add("signatureportal/signatureportal_signatureprocess_status.html");
            } else if (extSession.getBooleanFlag("delegated")
                    || extSession.getBooleanFlag("CustomDoneMessage")) {
                templates.add("signatureportal/signatureportal_signature_external_done.html");
            } else {
                templates.add("signatureportal/signatureportal_signaturestatus.html");
            }
            return templates;
        case "Form":
            templates.add("signatureportal/signatureportal_signature_external_form.html");
            return templates;
        case "Ident":
            templates.add("signatureportal/signatureportal_signature_external_ident.html");
            return templates;
        case "Info":
            templates.add("signatureportal/signatureportal_signature_external_info.html");
            return templates;
        case "PermalinkSignUp":
            templates.add("signatureportal/signatureportal_signature_external_permalink.html");
            return templates;
        case "OtpAccess":
            templates.add("signatureportal/signatureportal_signature_external_otpaccess.html");
            return templates;
        case "EidAccess":
            templates.add("signatureportal/signatureportal_signature_external_eidaccess.html");
            return templates;
        case "Preview":
            templates.add("signatureportal/signatureportal_signature_external_preview.html");
            return templates;
        case "Sign":
            templates.add("signatureportal/signatureportal_signature.html");
            ExternalSession sessionObj = (ExternalSession) session;
            // OTP approval takes precedence; the eID pattern is added only when the OTP flag is
            // not set.
            if (sessionObj.getBooleanFlag("SigApprovalOtpRequired")) {
                templates.add("signatureportal/signatureportal_signature_otp_pattern.html");
            } else if (sessionObj.getBooleanFlag("SigApprovalEidRequired")) {
                templates.add("signatureportal/signatureportal_signature_eid_pattern.html");
            }
            return templates;
        case "Upload":
            templates.add("signatureportal/signatureportal_signature_external_upload.html");
            return templates;
        case "Delegate":
            templates.add("signatureportal/signatureportal_signature_external_delegate.html");
            return templates;
        case "AlternativeActions":
            templates.add("signatureportal/signatureportal_signature_alternative_action_options.html");
            return templates;
        case "AlternativeAccessOptions":
            templates.add("signatureportal/signatureportal_signature_alternative_access_options.html");
            return templates;
        // Unknown subtask names also fall through to the error template.
        case "Error":
        default:
            templates.add("signatureportal/signatureportal_signature_external_error.html");
            return templates;
        }
    }
}
