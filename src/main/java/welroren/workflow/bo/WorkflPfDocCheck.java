/*
 * Links one portfolio, one of its steps and one workflow document as a check record, with the
 * three ids as its only own attributes.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

public class WorkflPfDocCheck extends BusinessObject {
    private static final long serialVersionUID = 20231018001L;

    private final static String[] attributeNames = {
            "workflPortfolioId", "workflPfStepId", "workflDocumentId"
    };

    private Long workflPortfolioId;
    private Long workflPfStepId;
    private Long workflDocumentId;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Deprecated
    public void setDeprecatedId(Long id) {
        setId(id);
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

    public Long getWorkflDocumentId() {
        return workflDocumentId;
    }

    public void setWorkflDocumentId(Long workflDocumentId) {
        this.workflDocumentId = workflDocumentId;
    }
}
