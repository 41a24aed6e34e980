/*
 * Holds the settings of a workflow: orgId and tenantId, a note and a department with edit flags,
 * state flags, document count limits, signing and sealing options, links to context, preset, email
 * group, inbox, permalink configuration and email template, and creation and change data.
 * defAttributes gives BusinessObject the attribute name list, in which shortName and description
 * come from inherited getters. validate checks texts for presence and length and throws on the
 * first failure. All other methods are accessors that store and return values as given.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * This DTO class collects all attributes of a Workflow.
 */
public class Workflow extends BusinessObject 
{
	/**
	 * Fixed version for Java serialization; if it changes, deserializing previously serialized
	 * Workflow objects fails with InvalidClassException.
	 */
	private static final long serialVersionUID = 20241002001L;
	
   private Long orgId;
   private String note;
   /**
    * All flags are Boolean wrappers, so each can hold null besides true and false; no getter in
    * this class substitutes a default.
    */
   private Boolean noteEdit;
   private String department;
   private Boolean departmentEdit;
   private Boolean active;
   private Boolean deleted;
   private Boolean deleteWhenProc;
   private Boolean isTemplate;
   private Boolean userCreated;
   private Boolean signerAreOrdered;
   private Boolean pdfOnly;
   private Boolean sigPosBySigner;
   private Boolean sigPosByWorkflUser;
   /**
    * validate does not read these counts; they are stored exactly as set, null included.
    */
   private Integer minNumOfDocs;
   private Integer maxNumOfDocs;
   /**
    * workflowContextId, workflowContextName and wrkflContextIndex are separate values with their
    * own setters; setting the id does not fill in the name or the index.
    */
   private Long workflowContextId;
   private Boolean wflPresetDirectSig;
   private Boolean sealDocsAtEnd;
   private Boolean sealProtclAtEnd;
   private Long eMailGroupId;
   /**
    * Written by both setWorkflowContextName and setWorkflowContxtName, and read by
    * getWorkflowContxtName, whose spelling matches the entry workflowContxtName in attributeNames.
    */
   private String workflowContextName;
   private Long wrkflContextIndex;
   /**
    * workflowPresetId and workflowPresetName are also set independently; only the name is
    * length-checked in validate.
    */
   private Long workflowPresetId;
   private Boolean informWlfStrtAtEnd;
   private String workflowPresetName;
   private Long emailInboxId;
   private Long permalinkConfId;
   
   /**
    * 43 names in a fixed order. Besides the fields above, they cover the inherited shortName and
    * description and the fields declared further down, such as dateCreated and schemeName.
    */
   private static final String[] attributeNames = 
   	{"orgId", "shortName", "description", "note", "noteEdit", "department", "departmentEdit", 
   		"dateCreated", "createdBy", "dateChanged", "modifiedBy", "active", "deleted", "deleteWhenProc", 
   		"isTemplate", "userCreated", "signerAreOrdered", "pdfOnly", "sigPosBySigner", "sigPosByWorkflUser", 
   		"minNumOfDocs", "maxNumOfDocs", "workflowContextId", "workflowContxtName", "wrkflContextIndex", "eMailGroupId",
   		"workflowPresetId", "wflPresetDirectSig", "workflowPresetName", "sealDocsAtEnd", "sealProtclAtEnd", 
   		"informWlfStrtAtEnd", "emailInboxId", "permalinkConfId", "allowInitials", "emailTemplateId", "tenantId", "displayName", "sendStarterMail", "autoSeal", "autoSealTimestamp", "expiryDays", "schemeName"};
   
   @Override
	public String[] defAttributes() { return attributeNames; }
	
	/**
	 * Checks in a fixed order and throws on the first failure, so only one problem is reported per
	 * call: a 300-character description with a null short name yields TOO_LONG for Description,
	 * never REQUIRED for ShortName.
	 */
	@Override
	public void validate() throws LengthLimitException
	{
		String description = getDescription();
		// Description is optional; only a length over 255 fails, so 255 characters pass and 256
		// throw with the limit 255 attached.
		if (description != null && description.length() > 255) 
		{
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG, 255);
		}
		// Read through the inherited getter; this class declares no shortName field of its own.
		String shortName = getShortName();
		// Short name is the only required field here; an empty string passes this check.
		if (shortName == null) {
			throw new LengthLimitException(this, "ShortName", BoErrorType.REQUIRED);
		} else if (shortName.length() > 255) {
			throw new LengthLimitException(this, "ShortName", BoErrorType.TOO_LONG, 255);
		}
		String note = getNote();
		// Note allows up to 4000 characters, more than the 255 used for the other checked texts.
		if (note != null && note.length() > 4000) 
		{
			throw new LengthLimitException(this, "Note", BoErrorType.TOO_LONG, 4000);
		}
		String workflowPresetNameValue = getWorkflowPresetName();
		// The error names the field workflowPresetName in lower camel case, unlike Description,
		// ShortName and Note above.
		if ( workflowPresetNameValue != null && workflowPresetNameValue.length() > 255)
		{
			throw new LengthLimitException(this, "workflowPresetName", BoErrorType.TOO_LONG, 255);
		}
	}
	
	/**
	 * @return the org_id
	 */
	public Long getOrgId() {
		return orgId;
	}
	
	/**
	 * @param orgId the org_id to set
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	
	/**
	 * @return the note
	 */
	public String getNote() {
		return note;
	}
	
	/**
	 * @param note the note to set
	 */
	public void setNote(String note) {
		this.note = note;
	}

	public void setNoteEdit(Boolean noteEdit) {
		this.noteEdit = noteEdit;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public void setDepartmentEdit(Boolean departmentEdit) {
		this.departmentEdit = departmentEdit;
	}

	/**
	 * Active and deleted are stored independently; no method here derives one from the other.
	 */
	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	/**
	 * @return the deleted
	 */
	public Boolean getDeleted() {
		return deleted;
	}

	/**
	 * @param deleted the deleted to set
	 */
	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * @return the deleteWhenProc
	 */
	public Boolean getDeleteWhenProc() {
		return deleteWhenProc;
	}

	/**
	 * @param deleteWhenProc the deleteWhenProc to set
	 */
	public void setDeleteWhenProc(Boolean deleteWhenProc) {
		this.deleteWhenProc = deleteWhenProc;
	}

	/**
	 * @return the userCreated
	 */
	public Boolean getUserCreated() {
		return userCreated;
	}

	/**
	 * @param userCreated the userCreated to set
	 */
	public void setUserCreated(Boolean userCreated) {
		this.userCreated = userCreated;
	}

	/**
	 * getIsTemplate and setIsTemplate keep the Is prefix of the field name, matching the
	 * isTemplate entry in attributeNames.
	 */
	public Boolean getIsTemplate() {
		return isTemplate;
	}

	public void setIsTemplate(Boolean isTemplate) {
		this.isTemplate = isTemplate;
	}

	/**
	 * @return the signerAreOrdered
	 */
	public Boolean getSignerAreOrdered() {
		return signerAreOrdered;
	}

	/**
	 * @param signerAreOrdered the signerAreOrdered to set
	 */
	public void setSignerAreOrdered(Boolean signerAreOrdered) {
		this.signerAreOrdered = signerAreOrdered;
	}

	/**
	 * @return the pdfOnly
	 */
	public Boolean getPdfOnly() {
		return pdfOnly;
	}

	/**
	 * @param pdfOnly the pdfOnly to set
	 */
	public void setPdfOnly(Boolean pdfOnly) {
		this.pdfOnly = pdfOnly;
	}

	/**
	 * @return the sigPosBySigner
	 */
	public Boolean getSigPosBySigner() {
		return sigPosBySigner;
	}

	/**
	 * @param sigPosBySigner the sigPosBySigner to set
	 */
	public void setSigPosBySigner(Boolean sigPosBySigner) {
		this.sigPosBySigner = sigPosBySigner;
	}

	/**
	 * @return the sigPosByWorkflUser
	 */
	public Boolean getSigPosByWorkflUser() {
		return sigPosByWorkflUser;
	}

	/**
	 * @param sigPosByWorkflUser the sigPosByWorkflUser to set
	 */
	public void setSigPosByWorkflUser(Boolean sigPosByWorkflUser) {
		this.sigPosByWorkflUser = sigPosByWorkflUser;
	}

	/**
	 * @return the wflPresetDirectSig
	 */
	public Boolean getWflPresetDirectSig() {
		return wflPresetDirectSig;
	}

	/**
	 * @param wflPresetDirectSig the wflPresetDirectSig to set
	 */
	public void setWflPresetDirectSig(Boolean wflPresetDirectSig) {
		this.wflPresetDirectSig = wflPresetDirectSig;
	}

	/**
	 * @return the sealDocsAtEnd
	 */
	public Boolean getSealDocsAtEnd() {
		return sealDocsAtEnd;
	}

	/**
	 * @param sealDocsAtEnd the sealDocsAtEnd to set
	 */
	public void setSealDocsAtEnd(Boolean sealDocsAtEnd) {
		this.sealDocsAtEnd = sealDocsAtEnd;
	}

	/**
	 * @return the sealProtclAtEnd
	 */
	public Boolean getSealProtclAtEnd() {
		return sealProtclAtEnd;
	}

	/**
	 * @param sealProtclAtEnd the sealProtclAtEnd to set
	 */
	public void setSealProtclAtEnd(Boolean sealProtclAtEnd) {
		this.sealProtclAtEnd = sealProtclAtEnd;
	}

	public Integer getMinNumOfDocs() {
		return minNumOfDocs;
	}

	public void setMinNumOfDocs(Integer minNumOfDocs) {
		this.minNumOfDocs = minNumOfDocs;
	}

	public Integer getMaxNumOfDocs() {
		return maxNumOfDocs;
	}

	public void setMaxNumOfDocs(Integer maxNumOfDocs) {
		this.maxNumOfDocs = maxNumOfDocs;
	}

	public Long getEMailGroupId() {
		return eMailGroupId;
	}

	public void setEMailGroupId(Long eMailGroupId) {
		this.eMailGroupId = eMailGroupId;
	}

	public void setWorkflowContextName(String workflowContextName) {
		this.workflowContextName = workflowContextName;
	}

	public void setWrkflContextIndex(Long wrkflContextIndex) {
		this.wrkflContextIndex = wrkflContextIndex;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}

	/**
	 * @return the workflowPresetId
	 */
	public Long getWorkflowPresetId() {
		return workflowPresetId;
	}

	/**
	 * @param workflowPresetId the workflowPresetId to set
	 */
	public void setWorkflowPresetId(Long workflowPresetId) {
		this.workflowPresetId = workflowPresetId;
	}

	/**
	 * @return the informWlfStrtAtEnd
	 */
	public Boolean getInformWlfStrtAtEnd() {
		return informWlfStrtAtEnd;
	}

	/**
	 * @param informWlfStrtAtEnd the informWlfStrtAtEnd to set
	 */
	public void setInformWlfStrtAtEnd(Boolean informWlfStrtAtEnd) {
		this.informWlfStrtAtEnd = informWlfStrtAtEnd;
	}

	public String getWorkflowPresetName() {
		return workflowPresetName;
	}

	public void setWorkflowPresetName(String workflowPresetName) {
		this.workflowPresetName = workflowPresetName;
	}

	public Long getEmailInboxId() {
		return emailInboxId;
	}

	public void setEmailInboxId(Long emailInboxId) {
		this.emailInboxId = emailInboxId;
	}

	public Long getPermalinkConfId() {
		return permalinkConfId;
	}

	public void setPermalinkConfId(Long permalinkConfId) {
		this.permalinkConfId = permalinkConfId;
	}
	

	/** The creation and change data of the attributes dateCreated, createdBy, dateChanged and modifiedBy. */
	private Date dateCreated;
	private Long createdBy;
	private Date dateChanged;
	private Long modifiedBy;

	/**
	 * The getter and setter pass the same Date object through without copying it, so the caller
	 * and this object share it.
	 */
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

	/**
	 * allowInitials and emailTemplateId are both listed in attributeNames and, like most fields,
	 * have no check in validate.
	 */
	private Boolean allowInitials;
	private Long emailTemplateId;

	public Boolean getAllowInitials() {
		return allowInitials;
	}

	public void setAllowInitials(Boolean allowInitials) {
		this.allowInitials = allowInitials;
	}

	public Long getEmailTemplateId() {
		return emailTemplateId;
	}

	public void setEmailTemplateId(Long emailTemplateId) {
		this.emailTemplateId = emailTemplateId;
	}

   private Long tenantId;

   public Long getTenantId() {
      return tenantId;
   }

   public void setTenantId(Long tenantId) {
      this.tenantId = tenantId;
   }

   /**
    * Not length-checked in validate, unlike shortName and description.
    */
   private String displayName;

   public String getDisplayName() {
      return displayName;
   }

   public void setDisplayName(String displayName) {
      this.displayName = displayName;
   }

   private Boolean sendStarterMail;

   public Boolean getSendStarterMail() {
      return sendStarterMail;
   }

   public void setSendStarterMail(Boolean sendStarterMail) {
      this.sendStarterMail = sendStarterMail;
   }

   private Boolean autoSeal;

   public Boolean getAutoSeal() {
      return autoSeal;
   }

   public void setAutoSeal(Boolean autoSeal) {
      this.autoSeal = autoSeal;
   }

   /**
    * Boolean flag kept apart from autoSeal; setting one of them does not change the other.
    */
   private Boolean autoSealTimestamp;

   public Boolean getAutoSealTimestamp() {
      return autoSealTimestamp;
   }

   public void setAutoSealTimestamp(Boolean autoSealTimestamp) {
      this.autoSealTimestamp = autoSealTimestamp;
   }

   /**
    * Stored as given, null and negative values included, because validate does not read it.
    */
   private Integer expiryDays;

   public Integer getExpiryDays() {
      return expiryDays;
   }

   public void setExpiryDays(Integer expiryDays) {
      this.expiryDays = expiryDays;
   }

   private String schemeName;

   public String getSchemeName() {
      return schemeName;
   }

   public void setSchemeName(String schemeName) {
      this.schemeName = schemeName;
   }

	public Boolean getNoteEdit() {
		return noteEdit;
	}

	public String getDepartment() {
		return department;
	}

	public Boolean getDepartmentEdit() {
		return departmentEdit;
	}

	public String getWorkflowContxtName() {
		return workflowContextName;
	}

	public void setWorkflowContxtName(String workflowContextName) {
		this.workflowContextName = workflowContextName;
	}

	public Long getWrkflContextIndex() {
		return wrkflContextIndex;
	}
}
