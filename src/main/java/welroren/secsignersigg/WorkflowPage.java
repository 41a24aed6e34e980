/*
 * Prepares the workflow page for starting, editing or resubmitting a portfolio. doGet first
 * reconciles ids given both in the path and in the query. It then checks access by portfolio, by
 * template or by either workflow right, runs the base handler, resolves the context name and
 * echoes the ids into the result map. It also sets the editMode, notStarted and
 * markedForResubmission fields, which createHtml reads to strip the template sections that do not
 * apply, so doGet must run before createHtml.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowContext;

/**
 * Page handler for creating, editing and resubmitting a workflow portfolio.
 */
public class WorkflowPage extends SignaturePageBase
{
    /**
     * Rights of which any one is enough to open the page without a portfolio or template id.
     */
    private static final String[] workflowEndpoints = new String[] {
        "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow"
    };

    /**
     * Set from the Edit path segment and forced on for resubmission.
     */
    protected boolean editMode;
    /**
     * True for a new portfolio or for no portfolio at all, unless bulk editing or resubmission
     * turns it off.
     */
    protected boolean notStarted;
    /**
     * Set only when the portfolio has a getCreatedBy value; otherwise it stays false.
     */
    protected boolean markedForResubmission;

    /**
     * Builds a map with the parameter from the given portfolio, needed for resubmission.
     *
     * @param portfolio Portfolio of which the information should be extracted for resubmission. Cannot be {@code null}.
     * @return Map containing the resubmission parameter.
     */
    protected Map<String, Object> buildResubmissionParams(@NotNull WorkflPortfolio portfolio, RequestContext requestContext)
    {
        // pid and oldpid are always put first; the signing state values are added on top and, as
        // map entries, would overwrite them on equal keys.
        Objects.requireNonNull(portfolio, "Given portfolio must not be null.");
        Map<String, Object> map = new HashMap<>();
        map.put("pid", portfolio.getId());
        map.put("oldpid", portfolio.getCreatedBy());
        try
        {
            PortfolioSigningFlow signatureApp = requestContext.getInvalidationService();
            Map<String, Object> resubmitValues = signatureApp.getSigningState(portfolio, false);
            map.putAll(resubmitValues);
        }
        catch (SecSignerException | SQLException e)
        {
            // A failed state lookup is only logged, so the map then holds just pid and oldpid.
            Logger.logError("Error while gathering information for portfolio resubmission: " + e.getMessage());
        }
        return map;
    }

    @Override
    protected void doGet(RequestContext requestContext, Connection connection)
            throws SQLException, SecSignerException, SecResultException
    {
        String templateIdParam = getFirstParamValue("tid");
        String portfolioIdParam = getFirstParamValue("pid");
        String workflowStepIdParam = getFirstParamValue("sid");
        String workflowIdParam = getFirstParamValue("wfid");

        // A path id wins over the query id, but if both are given and differ the request fails
        // with 409. For example, query pid=5 with path Portfolio/6 is rejected, while an empty
        // query pid simply takes 6.
        if (hasPathParam("Portfolio"))
        {
            String paramId = getPathParam("Portfolio");
            if (StringUtil.isNotEmpty(portfolioIdParam) && ! portfolioIdParam.equals(paramId))
                throw new SecResultException("The portfolio id parameter in url does not match the get parameter in query.", 409);
            portfolioIdParam = paramId;
        }

        if (hasPathParam("Template"))
        {
            String paramId = getPathParam("Template");
            if (StringUtil.isNotEmpty(workflowIdParam) && ! workflowIdParam.equals(paramId))
                throw new SecResultException("The workflow template id parameter in url does not match the get parameter in query.", 409);
            templateIdParam = paramId;
        }

        if (hasPathParam("Workflow"))
        {
            String paramId = getPathParam("Workflow");
            if (StringUtil.isNotEmpty(workflowIdParam) && ! workflowIdParam.equals(paramId))
                throw new SecResultException("The workflow id parameter in url does not match the get parameter in query.", 409);
            workflowIdParam = paramId;
        }

        if (hasPathParam("WorkflowStep"))
        {
            String paramId = getPathParam("WorkflowStep");
            if (StringUtil.isNotEmpty(workflowStepIdParam) && ! workflowStepIdParam.equals(paramId))
                throw new SecResultException("The workflow step id parameter in url does not match the get parameter in query.", 409);
            workflowStepIdParam = paramId;
        }
        WorkflPortfolio workflPortfolio = null;

        if (StringUtil.isNotEmpty(portfolioIdParam))
        {
            // A portfolio id takes precedence over a template id for the access check. The
            // portfolio's workflow id fills wfid when none was given and must equal it when one
            // was.
            workflPortfolio = getPortfolio(Long.valueOf(portfolioIdParam), requestContext, connection);

            if (workflowIdParam != null)
            {
                if (! workflowIdParam.equals(workflPortfolio.getWorkflowId().toString()))
                   throw new SecResultException("The workflow id parameter in url does not match the workflow id of the portfolio.", 409);
            }
            else if (workflPortfolio.getWorkflowId() != null)
            {
                workflowIdParam = workflPortfolio.getWorkflowId().toString();
            }

            boolean useStepDefaults = false;
            boolean updateOnly = true;
            // The portfolio update right is always checked, and the step update right as well when
            // a step id is given.
            checkPortfolioAccess(workflPortfolio, null,
                    "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio",
                useStepDefaults, updateOnly,  requestContext, connection);

            if (StringUtil.isNotEmpty(workflowStepIdParam))
            {
                checkPortfolioAccess(workflPortfolio, Long.valueOf(workflowStepIdParam),
                    "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio",
                    useStepDefaults, updateOnly, requestContext, connection);
            }
        }
        else
        if (StringUtil.isNotEmpty(templateIdParam))
        {
            boolean useStepDefaults = false;
            boolean createFromTemplate = true;
            boolean updateOnly = true;
            // Without a portfolio, a template id needs the right to use that template to create a
            // portfolio.
            checkDataAccess(Long.valueOf(templateIdParam),
                    "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
                useStepDefaults, createFromTemplate,  updateOnly, requestContext, connection);
        }
        else
        {
            requireAnyDataRight(
                WorkflowPage.workflowEndpoints, requestContext, connection);
        }

        // The base handler runs only after one of the access checks above has passed.
        super.doGet(requestContext, connection);

        if (hasPathParam("Context"))
        {
            String contextParam = getPathParam("Context");
            String contextName = contextParam;
            // A numeric Context segment is replaced by the short name of that context in the
            // user's organization, if one is found.
            if (StringUtil.isInteger(contextName))
            {
                Long id = Long.parseLong(contextName);
                WorkflowContext context = BlFactory.getInstance(WorkflowContextService.class).findContextById(id, getUserOrgId(), connection);
                if (context != null)
                    contextName = context.getShortNameValue();
            }
            result.put("contextwf", contextName);
        }
        else
        {
            result.put("contextwf", null);
        }

        if (StringUtil.isNotEmpty(templateIdParam))
        {
            Long templateIdNr = Long.valueOf(templateIdParam);
            Workflow workflow = getWorkflow(templateIdNr, requestContext, connection);
            // A template's email group context overrides the context taken from the path.
            if (workflow != null && workflow.getEMailGroupId()!= null)
            {
                WorkflowContext context = BlFactory.getInstance(WorkflowContextService.class).findContextById(
                    workflow.getEMailGroupId(), getUserOrgId(), connection);
                if (context != null)
                    result.put("contextwf", context.getShortNameValue());
            }
        }

        // The resolved ids are echoed back, including any taken from the path.
        result.put("wfid", workflowIdParam);
        result.put("tid", templateIdParam);
        result.put("pid", portfolioIdParam);
        result.put("sid", workflowStepIdParam);

        this.editMode = hasPathParam("Edit");
        // Fresh portfolio or action item case.
        this.notStarted = WorkflPortfolioJob.isNewState(workflPortfolio) || workflPortfolio == null;
        // Override of fresh portfolio due to bulk processing.
        if(workflPortfolio != null && workflPortfolio.getBulkSignProcessId() != null
            && this.editMode)
        {
            // An edited portfolio that belongs to a bulk sign process counts as started.
            this.notStarted = false;
        }
        // Override of fresh portfolio due to resubmission.
        if(workflPortfolio != null && workflPortfolio.getCreatedBy() != null)
        {
            // Resubmission turns on edit and resubmission mode and marks the portfolio as started,
            // overriding both the Edit segment and the bulk check.
            result.putAll(buildResubmissionParams(workflPortfolio, requestContext));
            this.editMode = true;
            this.markedForResubmission = true;
            this.notStarted = false;
        }
        result.put("editmode", this.editMode);
        result.put("markedforresubmission", this.markedForResubmission);
        result.put("portfoliostarted", ! this.notStarted);

        if (workflPortfolio != null)
        {
            // The bulk key is set only when a portfolio exists.
            result.put("isbulksignportfolio", workflPortfolio.getBulkSignProcessId() != null);
        }

        SignaturePageBase.putSigningFeatureFlags(result, requestContext, session, connection);
    }

    @Override
    public StringBuilder createHtml() {
        // Each mode that is off has its bracketed section removed. A new portfolio without Edit
        // keeps the start section and loses the edit and resubmission sections. Resubmission
        // removes the start and edit sections and keeps its own.
        StringBuilder page = buildPage("signatureportal/signatureportal_workflow.html");
        if (! this.notStarted)
        {
            // Remove start mode parts in template.
            StringUtil.removeBracketed(page, "%workflow-start-mode%");
        }
        if (! this.editMode)
        {
            // Remove edit mode parts in template.
            StringUtil.removeBracketed(page, "%workflow-edit-mode%");
        }
        if (! this.markedForResubmission)
        {
            // Remove resubmission mode parts in template.
            StringUtil.removeBracketed(page, "%workflow-resubmission-mode%");
        }
        else
        {
            StringUtil.removeBracketed(page, "%workflow-edit-mode%");
        }
        return page;
    }
}
