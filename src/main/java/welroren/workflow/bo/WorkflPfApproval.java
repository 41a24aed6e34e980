/*
 * Extends WorkflApproval with an approval type id, a portfolio id and a portfolio step id, all
 * three listed in attributeNames. It reports itself as persistent and single-keyed.
 */
package welroren.workflow.bo;

public class WorkflPfApproval extends WorkflApproval {
    private static final long serialVersionUID = 20240117001L;

    /**
     * The same array instance is returned by every call to defAttributes, and it names only the
     * three fields declared here.
     */
    private final static String[] attributeNames = { "workflApprTypeId", "portfolioId", "workflPfStepId" };
    private Long workflApprTypeId;
    private Long portfolioId;
    private Long workflPfStepId;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public boolean isSingleKey() {
        return true;
    }

    @Override
    public Long getWorkflApprTypeId() {
        return workflApprTypeId;
    }

    public void setWorkflApprTypeId(Long workflApprTypeId) {
        this.workflApprTypeId = workflApprTypeId;
    }

    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }

    public void setWorkflPfStepId(Long workflPfStepId) {
        this.workflPfStepId = workflPfStepId;
    }


    public Long getPortfolioId() {
        return portfolioId;
    }

    public Long getWorkflPfStepId() {
        return workflPfStepId;
    }
}
