/*
 * Holds one message posted in a portfolio, tied to a step id, with its author, its creation and
 * change data and its text body. All seven attributes are plain fields with getters and setters,
 * and no checks are applied.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class WorkflPfMessage extends BusinessObject {
    private static final long serialVersionUID = 20231005001L;

    /**
     * Seven names, one for each field, so the dates and modifiedBy declared further down are
     * covered too.
     */
    private final static String[] attributeNames = {
            "workflPortfolioId", "workflPfStepId", "createdBy", "dateCreated", "modifiedBy", "dateChanged",
            "messageBody"
    };

    private Long workflPortfolioId;
    private Long workflPfStepId;
    private Long createdBy;
    private String messageBody;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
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

    /** The attributes dateCreated, modifiedBy and dateChanged. */
    private Date dateCreated;
    private Long modifiedBy;
    private Date dateChanged;

    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * The Date is stored as given, not copied, so a caller that later changes that Date object
     * changes this message's value as well; the same holds for setDateChanged.
     */
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Date getDateChanged() {
        return dateChanged;
    }

    public void setDateChanged(Date dateChanged) {
        this.dateChanged = dateChanged;
    }
}
