/*
 * Builds a DefaultUserGroup from three text values and five fully qualified method names of the
 * signature portal's workflow REST classes. Together they cover creating, starting, listing and
 * detailing workflows and creating portfolio documents.
 */
package welroren.secsignersigg;

/**
 * Creates and starts workflows in the signature portal.
 */
public class WorkflowStarterPortal extends DefaultUserGroup
{
    public WorkflowStarterPortal()
    {
        super( "SignaturePortal Workflow Starter",
            "SignaturePortal Workflow Starter",
            "Creates and starts workflows in the signature portal",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowList",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowDetails",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument" );
    }
}
