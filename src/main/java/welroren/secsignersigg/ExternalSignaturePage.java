/*
 * Renders the signature page that an external signer reaches by a secret link, gating it behind
 * OTP or eID access steps. doGet must run before createHtml. It loads the session and portfolio
 * step, decides whether OTP or eID access is required or already given, and stores OtpAccess,
 * EidAccess and Download subtasks in the session. It also fills the result with portfolio, rights
 * and support settings. createHtml and appendAccessTemplate later read the access flags and
 * support text set in fields, to choose between the error, download, OTP and eID templates and to
 * fill their placeholders.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;

public class ExternalSignaturePage extends SignaturePageBase
{
    /**
     * Workflow configuration of the portfolio, loaded late in doGet and read for the
     * explicit-rights and identification-skip settings.
     */
    private WorkflowConf workflowConf;
    /**
     * Holds the rendered custom support text under the key supportinfo once doGet finds a support
     * message; appendAccessTemplate puts it into the %supportinfo% placeholder.
     */
    private Map<String,String> supportInfo = new HashMap<String, String>();

    /**
     * True when the session says this step needs an OTP before access; set in doGet and read by
     * isOtpAccess.
     */
    private boolean otpAccessAllowed;
    /**
     * True when the session already holds an OTP value for this portfolio and step, which makes
     * isOtpAccess answer false.
     */
    private boolean otpAccessProvided;

    /**
     * True when the session says this step needs eID before access; isEidAccess answers true
     * whenever this is set.
     */
    private boolean eidAccessAllowed;

    @Override
    protected void doGet(RequestContext request, Connection db) throws SQLException, SecSignerException, SecResultException
    {
       /**
        * Check Session -> If is new, redirect to OTP page
        */
       boolean redirectNew = session == null;
       // The session is checked before the base call loads it. A null session at that point marks
       // a first visit, which may be redirected to an access page further down.
       try
       {
            super.doGet(request, db);
       }
       catch (SecResultException aq)
       {
           // Result exceptions keep their own message and status. Any other failure of the base
           // call becomes a 404.
           throw aq;
       }
       catch (Exception e)
       {
           Logger.logException(e);
           throw new SecResultException("Could not read secret from url.", 404);
       }
        // Load all initial state, required for handling request
        session.refresh();

        // Everything below casts to ExternalSession, so any other session type is refused with
        // status 400 before the cast.
        if (session instanceof ExternalSession == false)
        {
            throw new SecResultException("Could not process request. Session is of wrong type.", 400);
        }

        ExternalSession typedSession = (ExternalSession)session;

        if (!isSessionValid())
        {
            throw createSessionError();
        }

        // initPortfolioState sets the step and portfolio fields; either one being null ends the
        // request with 404.
        initPortfolioState(request, db);

        if (step == null || portfolio == null)
        {
            throw new SecResultException("Could not find portfolio or step.", 404);
        }

        WflActionOptionDao optionDao = new WflActionOptionDao(request, null);
        // Only the first access type id of the step's action is used, and an empty list makes
        // get(0) throw.
        Long actionType = optionDao.getAccessTypeIds(step.getWorkflowActionId(), db).get(0);

        otpAccessAllowed = session.requiresOtpForStepAccess(portfolio, step, request, db);
        // Access counts as provided as soon as any OTP value is stored for this portfolio and
        // step.
        otpAccessProvided = null != session.getOtpValueForStepAccess(portfolio.getId(), step.getId());

        eidAccessAllowed = session.requiresEidForStepAccess(portfolio, step, request, db);

        // On a first visit the result asks for a redirect to an access page, with OTP taking
        // precedence over eID. With cookie name C and secret S the OTP path is
        // C/OtpAccess/ExternSecret/S. Without either requirement no redirect is set.
        if (redirectNew)
        {
            if (otpAccessAllowed)
            {
                this.result.put("sendredirect", getSessionCookieName() + "/" + "OtpAccess" + "/" + "ExternSecret" + "/" + typedSession.getSecret());
            }
            else if(eidAccessAllowed)
            {
                this.result.put("sendredirect", getSessionCookieName() + "/" + "EidAccess" + "/" + "ExternSecret" + "/" + typedSession.getSecret());
            }
        }

        // The flags are kept in the session so that appendAccessTemplate can insert them into the
        // template as placeholders.
        typedSession.setBooleanFlag("OtpForAccessRequired", otpAccessAllowed);
        typedSession.setBooleanFlag("OtpForAccessProvided", otpAccessProvided);

        this.result.put("otptypeforaccess", actionType);

        // The OTP subtask is built when OTP is required or was already given. An existing one is
        // reused, so signer details are read only when it is first created, while its type,
        // required and visible settings are refreshed on every request.
        if (otpAccessAllowed || otpAccessProvided)
        {
            WorkflowSubtask otpState = typedSession.getDocumentState("OtpAccess");

            if (otpState == null)
            {
                otpState = new WorkflowSubtask("OtpAccess");
                applySignerDetails(otpState, request, db);
            }

            otpState.setTemplateId(actionType);
            otpState.setRequired(otpAccessAllowed);
            otpState.setVisible(otpAccessProvided);

            // A new Download subtask is stored on each pass, replacing any earlier one in the
            // session.
            WorkflowSubtask downloadState = new WorkflowSubtask("Download");

            typedSession.putDocumentState(otpState);
            typedSession.putDocumentState(downloadState);
        }

        typedSession.setBooleanFlag("EidForAccessRequired", eidAccessAllowed);
        // The eID subtask is reused or created with signer details in the same way as the OTP one,
        // and a fresh Download subtask is stored beside it.
        if (eidAccessAllowed)
        {
            WorkflowSubtask eidState = typedSession.getDocumentState("EidAccess");
            if (eidState == null)
            {
                eidState = new WorkflowSubtask("EidAccess");
                applySignerDetails(eidState, request, db);
            }
            typedSession.putDocumentState(eidState);

            WorkflowSubtask downloadState = new WorkflowSubtask("Download");
            typedSession.putDocumentState(downloadState);
        }
        else
        {
            // When eID is not required, an eID subtask left from an earlier request is locked
            // rather than removed.
            WorkflowSubtask eidState = typedSession.getDocumentState("EidAccess");
            if (eidState != null)
            {
                eidState.setLocked(true);
            }
        }

        // The configuration is loaded by portfolio id and kept in the field for the pdf-only check
        // at the end of doGet.
        workflowConf = loadWorkflowConf(getPortfolioId(), request, db);
        this.result.put("portfolioid", portfolio.getId());
        this.result.put("workflowstepid", step.getId());
        this.result.put("signercanchangesigpos", portfolio.getSigPosBySigner());
        Long actionTypeId = new WflActionOptionDao(request, null).getActionTypeId(step.getWorkflowActionId(), db);
        // Tells the page whether the action type of the step's action is enabled in the workflow
        // configuration.
        this.result.put("explicitrightsforaction", WorkflActionTypeDao.isEnabledInConfig(actionTypeId.intValue(), workflowConf));

        // Defaults to false and is switched to true below only when the workflow context carries a
        // non-empty support message.
        this.result.put("customsupportinfo", false);

        WorkflowContext workflowContext = typedSession.getWorkflowContext();
        // The workflow context is cached in the session. It is looked up by the portfolio's
        // context name and organisation only when none is cached yet and the portfolio names one.
        if (portfolio.getWorkflowContextName() != null && workflowContext == null)
        {
            workflowContext = new WorkflowContextService(request, getIdentityProvider()).findContextByName(portfolio.getWorkflowContextName(), portfolio.getOrgId(), db);
            if (workflowContext != null)
            {
                typedSession.setWorkflowContext(workflowContext);
            }
        }

        if (workflowContext != null)
        {
            this.result.put("contextname", workflowContext.getShortNameValue());
            this.result.put("supportmanual", workflowContext.getSupportManual());
            this.result.put("supportwebsite", workflowContext.getSupportWebsite());

            if (StringUtil.isNotEmpty(workflowContext.getSupportMsg()))
            {
                this.result.put("customsupportinfo", true);

                String lang = getLanguage();
                StringBuilder supportContent = new StringBuilder(workflowContext.getSupportMsg());

                // Each brace placeholder in the support message gets a value. Missing day or hour
                // values become empty strings. Day numbers are turned into language-specific text
                // through SignatureMessages, and hours are written as plain numbers.
                Map<String,String> values = new HashMap<String, String>();
                values.put("{supportemail}", workflowContext.getSupportEmailAddres());
                values.put("{supportwebsite}", workflowContext.getSupportWebsite());
                values.put("{supportmanual}", workflowContext.getSupportManual());
                values.put("{supportphonenumber}", workflowContext.getSupportPhoneNumber());
                if (workflowContext.getSupportStartDay() != null)
                    values.put("{supportstartday}", SignatureMessages.getSigningMessage(workflowContext.getSupportStartDay().intValue(), lang, workflowContext.getOrgId()));
                else
                    values.put("{supportstartday}", "");
                if (workflowContext.getSupportEndDay() != null)
                    values.put("{supportendday}", SignatureMessages.getSigningMessage(workflowContext.getSupportEndDay().intValue(), lang, workflowContext.getOrgId()));
                else
                    values.put("{supportendday}", "");
                if (workflowContext.getSupportStartHour() != null)
                    values.put("{supportstarthour}", workflowContext.getSupportStartHour().toString());
                else
                    values.put("{supportstarthour}", "");
                if (workflowContext.getSupportEndHour() != null)
                    values.put("{supportendhour}", workflowContext.getSupportEndHour().toString());
                else
                    values.put("{supportendhour}", "");

                StringUtil.replaceKeys(supportContent, values);

                supportInfo.put("supportinfo", supportContent.toString());
            }
        }
        else
        {
            // The same three keys are set to null when no workflow context is found.
            this.result.put("contextname", null);
            this.result.put("supportmanual", null);
            this.result.put("supportwebsite", null);
        }

        // The pdf-only setting of the configuration decides whether identification can be skipped.
        boolean idNotVisible = workflowConf.getPdfOnly();
        this.result.put("identificationcanbeskipped", idNotVisible);
    }

    @Override
    public StringBuilder createHtml()
    {
        // Depending on the requested page the matching static html is loaded for final rendering

        String codePathSegment = getFirstParamValue("SignatureDownload");

        ExternalSession typedSession = (ExternalSession)session;

        // Relies on the fields that doGet set. An inactive session gets the error page, and a page
        // where neither OTP nor eID access applies gets the download page.
        if (typedSession.isActive() == false)
        {
            return buildPage("signatureportal/signatureportal_signature_external_error.html");
        }

        // isOtpAccess is tested before isEidAccess, so when OTP is still pending and eID is also
        // required, the OTP page is built.
        if (isOtpAccess(codePathSegment) == false && isEidAccess(codePathSegment) == false)
        {
            return buildPage("signatureportal/signatureportal_signature_external_download.html");
        }

        if (isOtpAccess(codePathSegment))
        {
            StringBuilder result = otpAccessTemplates();
            appendAccessTemplate(result, codePathSegment, typedSession, "OtpAccess");
            return result;
        }

        StringBuilder result = eidAccessTemplates();
        appendAccessTemplate(result, codePathSegment, typedSession, "EidAccess");
        return result;
    }

    /**
     * Copies the contact data of the step's signer into the generic fields of a subtask. The email
     * goes to the URL, the dialing prefix with the shortened country name to the path, the dialing
     * code to the message and the country name to the permission. Title, first name and last name
     * go to title, label and description. A signer that cannot be found ends the request with 403,
     * naming the session user.
     */
    private final void applySignerDetails(WorkflowSubtask subTask, RequestContext request, Connection db) throws SecResultException
    {
        WorkflStepSigner signer;
        try
        {
            signer = findSigner(portfolio, step, false, request, db);
        }
        catch (Exception e)
        {
            throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to sign this workflow. (" + e.getMessage() + ")", 403, e);
        }

        subTask.setUrl(signer.getEmailAddress());

        if (StringUtil.isNotEmpty(signer.getMobilePhoneNr()))
        {
            // Only the dialing code and country of the parsed number are kept, never the full
            // number. For example, dialing code 49 gives a path of "+49 " followed by the
            // shortened country name. When parsing yields nothing, the phone fields stay unset and
            // only an info line is logged.
            CountryDialingInfo numberInfo = PhoneNumberParser.parse(signer.getMobilePhoneNr());
            if (numberInfo != null)
            {
                String formattedNumber = "+" + numberInfo.getDialingCode() + " ";
                subTask.setPath(formattedNumber + StringUtil.abbreviateMiddle(numberInfo.getCountryName(), 3, true, '*', 5));
                subTask.setMessage(String.valueOf(numberInfo.getDialingCode()));
                subTask.setPermission(numberInfo.getCountryName());
            }
            else
            {
                Logger.logInfo("Formatting of phone number failed.");
            }
        }

        subTask.setTitle(signer.getSignerTitle());
        subTask.setLabel(signer.getSignerFirstName());
        subTask.setDescription(signer.getSignerLastName());
   }

    /**
     * Answers false when OTP is not required or has already been provided. Otherwise it answers
     * true whatever the path segment is, and only logs a warning when the segment is not
     * OtpAccess, so the session state rather than the URL decides the page.
     */
    private final boolean isOtpAccess(String codePathSegment)
    {
        if (otpAccessAllowed == false)
        {
            return false;
        }

        if (otpAccessProvided)
        {
            return false;
        }

        if (codePathSegment.equals("OtpAccess") == false)
        /**
         * #1 Code path segment was manipulated by user or #2 Logic has changed
         * and is wrong
         */
        {
            Logger.logWarning("URL parameter manually changed. Possible penetration attempt.");
        }

        return true;
    }

    /**
     * Answers true whenever eID is required, logging a warning when the path segment is not
     * EidAccess.
     */
    private final boolean isEidAccess(String codePathSegment)
    {
        if (eidAccessAllowed == false)
        {
            return false;
        }

        if (codePathSegment.equals("EidAccess") == false)
        /**
         * #1 Code path segment was manipulated by user or #2 Logic has changed
         * and is wrong
         */
        {
            Logger.logWarning("URL parameter manually changed. Possible penetration attempt.");
        }

        return true;
    }

    /**
     * The OTP page consists of the shared includes, the process list and the OTP access template,
     * joined in that order by buildPage.
     */
    private final StringBuilder otpAccessTemplates()
    {
        List<String> includes = new ArrayList<String>();
        includes.add("signatureportal/signatureportal_signature_external_template_includes.html");
        includes.add("signatureportal/signatureportal_signature_external_template_processlist.html");
        includes.add("signatureportal/signatureportal_signature_external_otpaccess.html");

        return buildPage(includes.toArray(new String[0]));
    }

    /**
     * Same layout as the OTP page, with the eID access template last.
     */
    private final StringBuilder eidAccessTemplates()
    {
        List<String> includes = new ArrayList<String>();
        includes.add("signatureportal/signatureportal_signature_external_template_includes.html");
        includes.add("signatureportal/signatureportal_signature_external_template_processlist.html");

        includes.add("signatureportal/signatureportal_signature_external_eidaccess.html");

        return buildPage(includes.toArray(new String[0]));
    }

    /**
     * Fills the access page in two passes. First the subtask list and support text are inserted
     * unescaped. Then the values of the session subtask stored under the path segment, the current
     * page name and the session's boolean flags are inserted escaped.
     */
    private final void appendAccessTemplate(StringBuilder template, String pathSegment, ExternalSession session, String accessName)
    {
        // The subtask is looked up by the path segment, not by accessName; the two are the same
        // when the segment names the expected access step.
        Map<String, String> documentValues = DashboardRequests.toStringMap(SoapUtils.toMap(session.getDocumentState(pathSegment), false));
        documentValues.put("%currentpage%", pathSegment);

        // The list is two JSON objects, the access step and then Download, joined by a comma and
        // newline without enclosing brackets.
        StringBuilder subtaskListJson = new StringBuilder();

        Map<String,Object> otpStep = new HashMap<String,Object>();
        Map<String,Object> downloadStep = new HashMap<String,Object>();

        otpStep.put("name", accessName);
        subtaskListJson.append(Json.toJson(otpStep));
        subtaskListJson.append(",\n");
        downloadStep.put("name", "Download");
        subtaskListJson.append(Json.toJson(downloadStep));

        Map<String,String> replacements = new HashMap<String,String>();
        replacements.put("%subtasklist%", subtaskListJson.toString());
        replacements.put("%supportinfo%", supportInfo.get("supportinfo"));
        StringUtil.replaceKeysWithFlag(template, replacements, false);

        documentValues.putAll(DashboardRequests.toStringMap(session.getBooleanFlags()));
        StringUtil.replaceKeysEscaped(template, documentValues);
    }
}
