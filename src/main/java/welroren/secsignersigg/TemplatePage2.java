/*
 * Prepares the workflow template editor. It resolves the context name for the page and checks
 * either the right to update the given template or the right to create or update templates. It
 * then lets the base class load the shared portfolio and signing data.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowContext;

public class TemplatePage2 extends SignaturePageBase {

    @Override
    protected void doGet(RequestContext requestContext, Connection connection)
            throws SQLException, SecSignerException, SecResultException
    {
        if (hasPathParam("Context"))
        {
            String contextParam = getPathParam("Context");
            String contextName = contextParam;
            // A numeric Context segment is looked up as a context id in the user's organization
            // and replaced by its short name; if none is found, the number itself is kept.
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

        String templateIdParam = getFirstParamValue("tid");
        if (templateIdParam != null)
        {
            // Long.valueOf throws NumberFormatException for a non-numeric tid.
            Long templateIdNr = Long.valueOf(templateIdParam);

            boolean useStepDefaults = true;
            boolean createFromTemplate = false;
            boolean updateOnly = true;
            checkDataAccess(templateIdNr,
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
                useStepDefaults, createFromTemplate, updateOnly, requestContext, connection);

            Workflow workflow = getWorkflow(templateIdNr, requestContext, connection);
            // A template's email group context overrides the context name taken from the path.
            if (workflow.getEMailGroupId() != null)
            {
                WorkflowContext context = BlFactory.getInstance(WorkflowContextService.class).findContextById(
                    workflow.getEMailGroupId(), getUserOrgId(), connection);
                if (context != null)
                    result.put("contextwf", context.getShortNameValue());
            }
        }
        else
        {
            // Without a template id, either the create or the update right is enough.
            requireAnyDataRight(new String[] {
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
                "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate"}, requestContext, connection);
        }

        SignaturePageBase.putSigningFeatureFlags(result, requestContext, session, connection);

        // The base handler runs last, after the access checks have passed.
        super.doGet(requestContext, connection);
    }

    @Override
    public StringBuilder createHtml() {
        return buildPage("signatureportal/signatureportal_template.html");
    }
}
