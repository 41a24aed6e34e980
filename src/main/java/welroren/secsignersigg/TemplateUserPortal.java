/*
 * Declares the signature portal user group that starts workflows from templates.
 */
package welroren.secsignersigg;

/**
 * Starts workflows from the workflow templates of the signature portal.
 */
public class TemplateUserPortal extends DefaultUserGroup
{
    public TemplateUserPortal()
    {
        // Two identical name strings and a description, then the fully qualified names of three
        // template methods and the workflow start method.
        super( "SignaturePortal Template User",
            "SignaturePortal Template User",
            "Starts workflows from the workflow templates",
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails",
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow" );
    }
}
