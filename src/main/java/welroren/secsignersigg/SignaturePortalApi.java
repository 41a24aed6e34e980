/*
 * Defines a REST API user group that is tied to nine named signature portal methods, covering
 * workflow templates, workflows, workflow documents and portfolios.
 */
package welroren.secsignersigg;

/**
 * Starts workflows and reads their portfolios through the signature portal API.
 */
public class SignaturePortalApi extends RestApiUserGroup
{
    public SignaturePortalApi()
    {
        // The three leading strings name and describe the group; every string after them is a
        // fully qualified class name followed by a method name, so the group's method list is
        // exactly these nine entries.
        super( "SignaturePortalApi",
            "SignaturePortal API",
            "Starts workflows and reads their portfolios through the signature portal API",
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowList",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowDetails",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument",
            "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList",
            "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails" );
    }
}
