package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * Message posted on a portfolio step. messageBody has no length check in this class.
 */
public class WorkflPfMessage extends BusinessObject {
    private static final long serialVersionUID = 20231005001L;

    private final static String[] attributeNames = {
            "workflPortfolioId", "workflPfStepId", "createdBy", "dateCreated", "modifiedBy", "dateChanged",
            "messageBody"
    };

    private Long workflPortfolioId;
    private Long workflPfStepId;
    private String messageBody;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getCreatedBy() {
        return getId();
    }

    public Long getWorkflPortfolioId() {
        return workflPortfolioId;
    }

    public void setWorkflPortfolioId(Long workflPortfolioId) {
        this.workflPortfolioId = workflPortfolioId;
    }

    public Long getWorkflPfStepId() {
        return workflPfStepId;
    }

    public void setWorkflPfStepId(Long workflPfStepId) {
        this.workflPfStepId = workflPfStepId;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

}
