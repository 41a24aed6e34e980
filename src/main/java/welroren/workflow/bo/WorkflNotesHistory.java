/*
 * Holds a snapshot of the workflow header text and notes for one history entry, identified by
 * workflowHistoryId. It reports itself as neither persistent nor single-keyed. validate caps the
 * short name, description and department at 255 characters and each of the three notes at 4000.
 * The three fields at the end are not in attributeNames and are set only through their setters.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WorkflNotesHistory extends BusinessObject {
    private static final long serialVersionUID = 20210127001L;

    private Long workflowHistoryId;
    private String workflShortName;
    private String workflDescription;
    private String workflDepartment;
    private String workflowNote;
    private String portfolioNote;
    private String workflowStepNote;

    /**
     * The same array instance is returned by every call to defAttributes; it holds seven names,
     * one for each of the first seven fields.
     */
    private final static String[] attributeNames = {
            "workflowHistoryId", "workflShortName", "workflDescription", "workflDepartment", "workflowNote",
            "portfolioNote",
            "workflowStepNote"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public String getIdName() {
        // The id attribute is workflowHistoryId, the same name as the first entry in
        // attributeNames.
        return "workflowHistoryId";
    }

    @Override
    public boolean isSingleKey() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public void validate() throws LengthLimitException {
        var s = getWorkflShortName();
        if (s != null && s.length() > 255)
            throw new LengthLimitException(this, "workflShortName", BoErrorType.TOO_LONG, 255);
        s = getWorkflDescription();
        if (s != null && s.length() > 255)
            throw new LengthLimitException(this, "workflDescription", BoErrorType.TOO_LONG, 255);
        s = getWorkflDepartment();
        if (s != null && s.length() > 255)
            throw new LengthLimitException(this, "workflDepartment", BoErrorType.TOO_LONG, 255);
        s = getWorkflowNote();
        if (s != null && s.length() > 4000)
            throw new LengthLimitException(this, "workflowNote", BoErrorType.TOO_LONG, 4000);
        s = getPortfolioNote();
        if (s != null && s.length() > 4000)
            throw new LengthLimitException(this, "portfolioNote", BoErrorType.TOO_LONG, 4000);
        s = getWorkflowStepNote();
        if (s != null && s.length() > 4000)
            throw new LengthLimitException(this, "workflowStepNote", BoErrorType.TOO_LONG, 4000);
    }

    public void setWorkflowHistoryId(Long workflowHistoryId) {
        this.workflowHistoryId = workflowHistoryId;
    }

    public String getWorkflShortName() {
        return workflShortName;
    }

    public void setWorkflShortName(String workflShortName) {
        this.workflShortName = workflShortName;
    }

    public String getWorkflDescription() {
        return workflDescription;
    }

    public void setWorkflDescription(String workflDescription) {
        this.workflDescription = workflDescription;
    }

    public String getWorkflDepartment() {
        return workflDepartment;
    }

    public String getWorkflowNote() {
        return workflowNote;
    }

    public void setWorkflowNote(String workflowNote) {
        this.workflowNote = workflowNote;
    }

    public String getPortfolioNote() {
        return portfolioNote;
    }

    public void setPortfolioNote(String portfolioNote) {
        this.portfolioNote = portfolioNote;
    }

    public String getWorkflowStepNote() {
        return workflowStepNote;
    }

    public void setWorkflowStepNote(String workflowStepNote) {
        this.workflowStepNote = workflowStepNote;
    }

    /**
     * Recorded by the workflow history recorder; the table has no columns for them.
     */
    private Long notesModifiedBy;
    private String previousNotes;
    private java.util.Date notesModifiedAt;

    public void setNotesModifiedBy(Long notesModifiedBy) {
        this.notesModifiedBy = notesModifiedBy;
    }

    public void setPreviousNotes(String previousNotes) {
        this.previousNotes = previousNotes;
    }

    public void setNotesModifiedAt(java.util.Date notesModifiedAt) {
        this.notesModifiedAt = notesModifiedAt;
    }

    public Long getWorkflowHistoryId() {
        return workflowHistoryId;
    }

    public void setWorkflDepartment(String workflDepartment) {
        this.workflDepartment = workflDepartment;
    }
}
