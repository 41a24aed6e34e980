/*
 * Describes one step of a workflow: its position (workflowIndex) within the workflow given by
 * workflowId, the action it performs, its notes, and its creation and change data. validate bounds
 * the short name, description and note, and toString prints the id, workflow id and action id.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WorkflowStep extends BusinessObject {

	private static final long serialVersionUID = 20240829001L;

	private Long workflowId;
	/**
	 * Long with no range check here; this class does not enforce the order or uniqueness of
	 * indexes within a workflow.
	 */
	private Long workflowIndex;
	private String note;
	private Boolean noteEdit;
	private String uploadNote;
	private String welcomeNote;

	private Long workflowActionId;
	
	private static final String[] attributeNames = new String[] {
				"workflowId",
				"workflowIndex",
				"shortName",
				"description",
				"note",
				"noteEdit",
				"welcomeNote",
				"dateCreated",
				"createdBy",
				"dateChanged",
				"modifiedBy",
				"uploadNote",
				"workflowActionId"
			};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		// getShortName and getDescription are inherited; uploadNote and welcomeNote are not
		// checked.
		final String sn = getShortName();
		if(sn != null && sn.length() > 255) {
			throw new LengthLimitException(this, "ShortName", BoErrorType.TOO_LONG, 255);
		}
		final String d = getDescription();
		if(d != null && d.length() > 255) {
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG, 255);
		}
		final String n = getNote();
		if(n != null && n.length() > 4000) {
			throw new LengthLimitException(this, "Note", BoErrorType.TOO_LONG, 4000);
		}
	}

	//
	//setters/ getters
	//
	public Long getWorkflowIndex() {
		return workflowIndex;
	}

	public void setWorkflowIndex(Long workflowIndex) {
		this.workflowIndex = workflowIndex;
	}
	
	public String getUploadNote() {
		return uploadNote;
	}

	public void setUploadNote(String uploadNote) {
		this.uploadNote = uploadNote;
	}
	
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setNoteEdit(Boolean noteEdit) {
		this.noteEdit = noteEdit;
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}
	
	public String getWelcomeNote() {
		return welcomeNote;
	}

	public void setWelcomeNote(String welcomeNote) {
		this.welcomeNote = welcomeNote;
	}

	public Long getWorkflowActionId() {
		return workflowActionId;
	}
	
	public void setWorkflowActionId(Long actionId) {
		this.workflowActionId = actionId;
	}
	
	@Deprecated
	public boolean isLegacy() {
		return true;
	}
	
	@Override
	public String toString() {
		// Example: id 7, workflow 3 and no action give "WorkflowStep [id=7, workflowId=3,
		// actionId=null]".
		return "WorkflowStep [id=" + getId() + ", workflowId=" + getWorkflowId() + ", actionId=" + workflowActionId + "]";
	}


	/** The creation and change data of the attributes dateCreated, createdBy, dateChanged and modifiedBy. */
	private Date dateCreated;
	private Long createdBy;
	private Date dateChanged;
	private Long modifiedBy;

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public Date getDateChanged() {
		return dateChanged;
	}

	public void setDateChanged(Date dateChanged) {
		this.dateChanged = dateChanged;
	}

	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Boolean getNoteEdit() {
		return noteEdit;
	}
}
