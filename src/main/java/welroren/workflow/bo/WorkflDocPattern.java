/*
 * Describes a document pattern used in workflows. It holds a short name, a note, a creation value
 * and creator, an organisation, an active flag, a workflow context id and index, an upload colour,
 * and flags for separate upload and external signing or access. validate only caps lengths, so
 * every field, the short name included, may be null. Setters store values as given and neither
 * check nor convert them.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WorkflDocPattern extends BusinessObject {
	private static final long serialVersionUID = 20211025001L;

	private String note;
	/**
	 * Held as a Long rather than a Date; this class does not fix its unit.
	 */
	private Long dateCreated;
	private Long createdBy;
	private Long orgId;
	private Boolean active;
	private Boolean separateUpload;
	private String uploadBgColor;
	private Boolean externDocSign;
	private Boolean externDocAccess;
	

	
	/**
	 * shortName comes from the superclass; workflowContextId and wrkflContextIndex are declared
	 * further down the class.
	 */
	private static final String[] attributeNames = {
			"shortName",
			"dateCreated",
			"createdBy",
			"orgId",
			"active",
			"workflowContextId",
			"wrkflContextIndex",
			"note",
			"separateUpload",
			"uploadBgColor",
			"externDocSign",
			"externDocAccess"
		};
		
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	
	@Override
	public void validate() throws LengthLimitException {
		String shortName = getShortName();
		if (shortName != null && shortName.length() > 255) {
			throw new LengthLimitException(this, "ShortName", BoErrorType.TOO_LONG, 255);
		}
		String note = getNote();
		if (note != null && note.length() > 4000) {
			throw new LengthLimitException(this, "Note", BoErrorType.TOO_LONG, 4000);
		}
		String uploadBgColor = getUploadBgColor();
		// Only the length is limited; the value is not checked against any colour format.
		if (uploadBgColor != null && uploadBgColor.length() > 25) {
			throw new LengthLimitException(this, "UploadBgColor", BoErrorType.TOO_LONG, 25);
		}
	}
	

	
	/***  Data-handling *********************************************************/
	
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public Long getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(Long dateCreated) {
		this.dateCreated = dateCreated;
	}
	public Long getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}
	public void setSeparateUpload(Boolean separateUpload) {
		this.separateUpload = separateUpload;
	}
	public String getUploadBgColor() {
		return uploadBgColor;
	}
	public Boolean getExternDocSign() {
		return externDocSign;
	}
	public void setExternDocSign(Boolean externDocSign) {
		this.externDocSign = externDocSign;
	}
	public Boolean getExternDocAccess() {
		return externDocAccess;
	}
	public void setExternDocAccess(Boolean externDocAccess) {
		this.externDocAccess = externDocAccess;
	}
	

	/**
	 * This field is declared mid-class next to its accessors and appears in the attribute list
	 * under the same name.
	 */
	private Long workflowContextId;

	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}

	/**
	 * The attribute list names this wrkflContextIndex; its getter and setter follow.
	 */
	private Long wrkflContextIndex;

	public Long getOrgId() {
		return orgId;
	}

	public Long getWrkflContextIndex() {
		return wrkflContextIndex;
	}

	public void setWrkflContextIndex(Long wrkflContextIndex) {
		this.wrkflContextIndex = wrkflContextIndex;
	}

	public Boolean getSeparateUpload() {
		return separateUpload;
	}

	public void setUploadBgColor(String uploadBgColor) {
		this.uploadBgColor = uploadBgColor;
	}
}
