/*
 * Holds a workflow portfolio: ids for org, workflow, current step, context, preset and e-mail
 * group; who created, started, locked and changed it, and when; status values and messages; limits
 * on document count; sealing and reminder settings; and many later options. validate requires a
 * transaction id and keeps the transaction id, name, description, note and preset name within
 * their limits, throwing LengthLimitException at the first failure. Helper methods take the
 * effective user from the starter or the creator, decide terminal state through WorkflPfStatusDao,
 * and build a small ordered info map. Some values, such as the current step and the owner info,
 * are kept on the object only.
 */
package welroren.workflow.bo;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;
import welroren.secsignersigg.WorkflPfStatusDao;

public class WorkflPortfolio extends BusinessObject {
  private static final long serialVersionUID = 20240606001L;
  /**
   * This order is the order defAttributes reports. Some names are spelled differently from their
   * fields, such as "workflowContxtName" and "resubmissionID".
   */
  private static final String[] attributeNames = new String[] {
      "orgId",
      "workflowId",
      "workflPfStepId",
      "transactionId",
      "workflowContextId",
      "workflowContxtName",
      "eMailGroupId",
      "name",
      "description",
      "note",
      "noteEdit",
      "department",
      "departmentEdit",
      "signerAreOrdered",
      "sigPosBySigner",
      "minNumOfDocs",
      "maxNumOfDocs",
      "pdfOnly",
      "resubmissionID",
      "createdBy",
      "dateCreated",
      "dateChanged",
      "modifiedBy",
      "workflPfStatusId",
      "portfolioState",
      "startedBy",
      "startedByName",
      "dateStarted",
      "lockedBy",
      "dateLocked",
      "portfolioStatusMsg",
      "portfolioErrorMsg",
      "workflowPresetId",
      "wflPresetDirectSig",
      "workflowPresetName",
      "sealDocsAtEnd",
      "sealProtclAtEnd",
      "informWlfStrtAtEnd",
      "bulkSignProcessId",
      "signDocumentSelection",
      "skipInactivityReminder", "allowClosures", "formValuesFlag", "presetSettings", "tenantId", "displayName", "sendStarterMail", "autoSeal", "autoSealTimestamp", "expiryDays", "starterUserId", "comment", "archivedAt", "language", "deadline", "reminderEnabled", "notificationText", "reminderDays", "priority", "reminderInterval", "signatureLevel", "categoryId", "sequential", "sourcePortfolioId"};
  private Long orgId;
  private Long workflowId;
  private Long workflPfStepId;
  private String transactionId;
  private Long workflowContextId;
  private String workflowContextName;
  private Long eMailGroupId;
  private Long workflowPresetId;
  private Long createdBy;
  private Boolean signerAreOrdered;
  private String workflowPresetName;
  private Boolean sigPosBySigner;
  private Boolean pdfOnly;
  private Boolean sealDocsAtEnd;
  private Boolean sealProtclAtEnd;
  private Boolean informWlfStrtAtEnd;
  private String note;
  private Boolean noteEdit;
  private String department;
  private Boolean departmentEdit;
  /**
   * deleted has no entry in attributeNames, unlike the flags declared around it.
   */
  private Boolean deleted;
  /**
   * minNumOfDocs and maxNumOfDocs are not compared with each other or checked for negative values
   * here, so validate passes them whatever they hold.
   */
  private Integer minNumOfDocs;
  private Integer maxNumOfDocs;
  /**
   * startedBy and startedByName are independent fields, so setting one leaves the other unchanged.
   */
  private Long startedBy;
  private String startedByName;
  /**
   * dateStarted, dateLocked and the other Date fields are stored and returned as the same mutable
   * object, so a caller that changes a returned Date changes this portfolio's value.
   */
  private Date dateStarted;
  /**
   * lockedBy and dateLocked are set separately, and nothing here checks or clears them together,
   * so one can be set while the other is null.
   */
  private Long lockedBy;
  private Date dateLocked;
  /**
   * portfolioState and workflPfStatusId are separate Integers, and isPortfolioStateTerminal reads
   * only workflPfStatusId.
   */
  private Integer portfolioState;
  private Integer workflPfStatusId;
  private String portfolioStatusMsg;
  private String portfolioErrorMsg;
  private Long bulkSignProcessId;
  private Integer signDocumentSelection;
  private Boolean skipInactivityReminder;
  private Long modifiedBy;
  private Long resubmissionId;
  private Date dateCreated;
  private Date dateChanged;
  /**
   * The type, pending, untimed deletion and upload signing flags of a new portfolio are kept on
   * the object only and are not attributes.
   */
  private Integer workflPfTypeId;
  private Boolean pending;
  private Boolean deletionUntimed;
  private Boolean signUploadedDocs;
  /**
   * currentStep and ownerInfo have no entry in attributeNames and change only when their setters
   * are called.
   */
  private WorkflPfStep currentStep;
  private String ownerInfo;

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public void validate() throws LengthLimitException {
    // The transaction id is the only required value. A null id throws REQUIRED before any length
    // check, so it never reaches the length comparison below.
    String string = getTransactionId();
    if (string == null) {
      throw new LengthLimitException(this, TRANSACTION_ID_LEGACY_NAME, BoErrorType.REQUIRED);
    }
    // The limits are inclusive: 255 characters pass and 256 throw TOO_LONG with the limit 255. The
    // same holds for name, description and preset name, while the note allows up to 4000.
    if (string.length() > TRANSACTION_ID_LENGTH) {
      throw new LengthLimitException(this, TRANSACTION_ID_LEGACY_NAME, BoErrorType.TOO_LONG, TRANSACTION_ID_LENGTH);
    }
    // Name and description come from getName and getDescription, which this class does not
    // declare. A null value skips the check.
    string = getName();
    if (string != null && string.length() > NAME_LENGTH) {
      throw new LengthLimitException(this, NAME_LEGACY_NAME, BoErrorType.TOO_LONG, NAME_LENGTH);
    }
    string = getDescription();
    if (string != null && string.length() > DESCRIPTION_LENGTH) {
      throw new LengthLimitException(this, DESCRIPTION_LEGACY_NAME, BoErrorType.TOO_LONG, DESCRIPTION_LENGTH);
    }
    string = getNote();
    if (string != null && string.length() > NOTE_LENGTH) {
      throw new LengthLimitException(this, NOTE_LEGACY_NAME, BoErrorType.TOO_LONG, NOTE_LENGTH);
    }
    
    
    // Only these five strings are checked, so department, the status and error messages and the
    // other text fields are accepted at any length.
    string = getWorkflowPresetName();
    if (string != null && string.length() > WORKFLOW_PRESET_NAME_LENGTH) {
      throw new LengthLimitException(this, WORKFLOW_PRESET_NAME_LEGACY_NAME, BoErrorType.TOO_LONG, WORKFLOW_PRESET_NAME_LENGTH);
    }

    
  }

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Long getWorkflowId() {
    return workflowId;
  }

  public void setWorkflowId(Long workflowId) {
    this.workflowId = workflowId;
  }

  public Long getWorkflPfStepId() {
    return workflPfStepId;
  }

  public void setWorkflPfStepId(Long workflPfStepId) {
    this.workflPfStepId = workflPfStepId;
  }

  public String getTransactionId() {
    return transactionId;
  }

  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }

  public Long getWorkflowContextId() {
    return workflowContextId;
  }

  public void setWorkflowContextId(Long workflowContextId) {
    this.workflowContextId = workflowContextId;
  }

  public String getWorkflowContextName() {
    return workflowContextName;
  }

  public void setWorkflowContextName(String workflowContextName) {
    this.workflowContextName = workflowContextName;
  }

  public Long getWorkflowPresetId() {
    return workflowPresetId;
  }

  public void setWorkflowPresetId(Long workflowPresetId) {
    this.workflowPresetId = workflowPresetId;
  }

  public Long getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(Long createdBy) {
    this.createdBy = createdBy;
  }

  public Boolean getSignerAreOrdered() {
    return signerAreOrdered;
  }

  public void setSignerAreOrdered(Boolean signerAreOrdered) {
    this.signerAreOrdered = signerAreOrdered;
  }

  public String getWorkflowPresetName() {
    return workflowPresetName;
  }

  public void setWorkflowPresetName(String workflowPresetName) {
    this.workflowPresetName = workflowPresetName;
  }

  public Boolean getSigPosBySigner() {
    return sigPosBySigner;
  }

  public void setSigPosBySigner(Boolean sigPosBySigner) {
    this.sigPosBySigner = sigPosBySigner;
  }

  public Boolean getPdfOnly() {
    return pdfOnly;
  }

  public void setPdfOnly(Boolean pdfOnly) {
    this.pdfOnly = pdfOnly;
  }

  public Boolean getSealDocsAtEnd() {
    return sealDocsAtEnd;
  }

  public void setSealDocsAtEnd(Boolean sealDocsAtEnd) {
    this.sealDocsAtEnd = sealDocsAtEnd;
  }

  public Boolean getSealProtclAtEnd() {
    return sealProtclAtEnd;
  }

  public void setSealProtclAtEnd(Boolean sealProtclAtEnd) {
    this.sealProtclAtEnd = sealProtclAtEnd;
  }

  public Boolean getInformWlfStrtAtEnd() {
    return informWlfStrtAtEnd;
  }

  public void setInformWlfStrtAtEnd(Boolean informWlfStrtAtEnd) {
    this.informWlfStrtAtEnd = informWlfStrtAtEnd;
  }

  public Long getStartedBy() {
    return startedBy;
  }

  public void setStartedBy(Long startedBy) {
    this.startedBy = startedBy;
  }

  public String getStartedByName() {
    return startedByName;
  }

  public void setStartedByName(String startedByName) {
    this.startedByName = startedByName;
  }

  public Date getDateStarted() {
    return dateStarted;
  }

  public void setDateStarted(Date dateStarted) {
    this.dateStarted = dateStarted;
  }

  public Long getLockedBy() {
    return lockedBy;
  }

  public void setLockedBy(Long lockedBy) {
    this.lockedBy = lockedBy;
  }

  public Date getDateLocked() {
    return dateLocked;
  }

  public void setDateLocked(Date dateLocked) {
    this.dateLocked = dateLocked;
  }

  public Integer getPortfolioState() {
    return portfolioState;
  }

  public void setPortfolioState(Integer portfolioState) {
    this.portfolioState = portfolioState;
  }

  public Integer getWorkflPfStatusId() {
    return workflPfStatusId;
  }

  public void setWorkflPfStatusId(Integer workflPfStatusId) {
    this.workflPfStatusId = workflPfStatusId;
  }

  public String getPortfolioStatusMsg() {
    return portfolioStatusMsg;
  }

  public void setPortfolioStatusMsg(String portfolioStatusMsg) {
    this.portfolioStatusMsg = portfolioStatusMsg;
  }

  public String getPortfolioErrorMsg() {
    return portfolioErrorMsg;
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

  public void setDepartment(String department) {
    this.department = department;
  }

  public void setDepartmentEdit(Boolean departmentEdit) {
    this.departmentEdit = departmentEdit;
  }

  /**
   * Returns the raw Boolean, so a portfolio on which setDeleted was never called reports null
   * rather than FALSE.
   */
  public Boolean getDeleted() {
    return deleted;
  }

  public void setDeleted(Boolean deleted) {
    this.deleted = deleted;
  }

  /** The attribute wflPresetDirectSig: the portfolio is signed directly, without a workflow. */
  private Boolean wflPresetDirectSig;

  public Boolean getWflPresetDirectSig() {
    return wflPresetDirectSig;
  }

  public void setWflPresetDirectSig(Boolean wflPresetDirectSig) {
    this.wflPresetDirectSig = wflPresetDirectSig;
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

  public Long getModifiedBy() {
    return modifiedBy;
  }

  public void setModifiedBy(Long modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  public Long getResubmissionId() {
    return resubmissionId;
  }

  public void setResubmissionId(Long resubmissionId) {
    this.resubmissionId = resubmissionId;
  }

  /**
   * currentStep holds a WorkflPfStep object, while workflPfStepId is a separate Long.
   * setCurrentStep does not update the id, and setWorkflPfStepId does not update the step.
   */
  public WorkflPfStep getCurrentStep() {
    return currentStep;
  }

  public void setCurrentStep(WorkflPfStep currentStep) {
    this.currentStep = currentStep;
  }

  public String getOwnerInfo() {
    return ownerInfo;
  }

  public void setOwnerInfo(String ownerInfo) {
    this.ownerInfo = ownerInfo;
  }

  /**
   * Returns the starter when one is set and falls back to the creator otherwise. For example, with
   * startedBy 42 the result is 42, and with startedBy null it is whatever getCreatedBy returns.
   */
  public Long getEffectiveUserId() {
    Long ret;
    if (getStartedBy() != null) {
      ret = getStartedBy();
    } else {
      ret = getCreatedBy();
    }
    return ret;
  }

  /**
   * A null uid always gives false, even when getEffectiveUserId is also null. For example, with
   * startedBy null and createdBy 7, uid 7 gives true; with startedBy 9 the same uid gives false,
   * because the starter takes precedence.
   */
  public boolean isEffectiveUser(Long uid) {
    boolean ret;
    if (uid == null) {
      ret = false;
    } else {
      // Long.equals compares values, not references, so ids outside the range of cached Long
      // instances still match.
      ret = uid.equals(getEffectiveUserId());
    }
    return ret;
  }

  /**
   * Reads workflPfStatusId, not portfolioState. When it is null the result is false and
   * WorkflPfStatusDao is not called; otherwise the Integer is unboxed and the closed check is
   * delegated to it.
   */
  public boolean isPortfolioStateTerminal() {
    boolean ret;
    if (workflPfStatusId != null) {
      ret = WorkflPfStatusDao.isClosed(workflPfStatusId.intValue());
    } else {
      ret = false;
    }
    return ret;
  }

  /**
   * Always returns true for every portfolio, regardless of its status or dates.
   */
  @Override
  public boolean isTemporary() {
    return true;
  }

  /**
   * The accessors spell the name with a capital E after get and set, while the field and the
   * attribute are named eMailGroupId.
   */
  public Long getEMailGroupId() {
    return eMailGroupId;
  }

  public void setEMailGroupId(Long eMailGroupId) {
    this.eMailGroupId = eMailGroupId;
  }

  public Long getBulkSignProcessId() {
    return bulkSignProcessId;
  }

  public void setBulkSignProcessId(Long bulkSignProcessId) {
    this.bulkSignProcessId = bulkSignProcessId;
  }

  @Override
  public String[] getOptionalAttributes() {
    return mapMethodNames;
  }

  /**
   * LinkedHashMap keeps insertion order, so the keys always come out in the order added.
   * "createdby" is taken from the createdBy field.
   */
  public Map<String, Object> toInfoMap() {
    // Builds a new map on each call, so a caller may change the returned map without affecting the
    // portfolio or later calls.
    Map<String, Object> ret = new LinkedHashMap<>();
    // "portfolioid" comes from the inherited getId. LinkedHashMap accepts null values, so a
    // missing value is stored as a null entry and all five keys are always present.
    ret.put("portfolioid", getId());
    ret.put("transactionid", getTransactionId());
    ret.put("orgid", getOrgId());
    ret.put("createdby", getCreatedBy());
    ret.put("startedby", getStartedBy());
    return ret;
  }

  @Override
  public String toString() {
    // With no name set, a portfolio with id 5 prints as "null (Id=5)", because string
    // concatenation renders null as the text null.
    return getName() + " (Id=" + getId() + ")";
  }

  private static final String[] mapMethodNames = new String[] { "getPortfolioInfoMap" };
  /**
   * These names identify the offending field in the LengthLimitException that validate throws.
   * They can differ in case from the attribute names, for example "TransActionId" against
   * "transactionId".
   */
  private static final String TRANSACTION_ID_LEGACY_NAME = "TransActionId";
  private static final String NAME_LEGACY_NAME = "Name";
  private static final String DESCRIPTION_LEGACY_NAME = "Description";
  private static final String NOTE_LEGACY_NAME = "Note";
  private static final String WORKFLOW_PRESET_NAME_LEGACY_NAME = "workflowPresetName";
  /**
   * The limits count characters as String.length does, in UTF-16 code units, so a character
   * outside the Basic Multilingual Plane counts twice.
   */
  private static final int TRANSACTION_ID_LENGTH = 255;
  private static final int NAME_LENGTH = 255;
  private static final int DESCRIPTION_LENGTH = 255;
  private static final int NOTE_LENGTH = 4000;
  private static final int WORKFLOW_PRESET_NAME_LENGTH = 255;

  public Date getDateCreated() {
    return dateCreated;
  }

  public void setDateCreated(Date dateCreated) {
    this.dateCreated = dateCreated;
  }

  public Date getDateChanged() {
    return dateChanged;
  }

  public void setDateChanged(Date dateChanged) {
    this.dateChanged = dateChanged;
  }

  public void setWorkflPfTypeId(Integer workflPfTypeId) {
    this.workflPfTypeId = workflPfTypeId;
  }

  public void setPending(Boolean pending) {
    this.pending = pending;
  }

  public void setDeletionUntimed(Boolean deletionUntimed) {
    this.deletionUntimed = deletionUntimed;
  }

  public void setSignUploadedDocs(Boolean signUploadedDocs) {
    this.signUploadedDocs = signUploadedDocs;
  }

  /**
   * @return how the documents each signer signs were selected, or null if every signer signs all documents
   */
  public Integer getSignDocumentSelection() {
    return signDocumentSelection;
  }

  public void setSignDocumentSelection(Integer signDocumentSelection) {
    this.signDocumentSelection = signDocumentSelection;
  }

  /**
   * @return whether no inactivity reminders are sent for this portfolio
   */
  public Boolean getSkipInactivityReminder() {
    return skipInactivityReminder;
  }

  public void setSkipInactivityReminder(Boolean skipInactivityReminder) {
    this.skipInactivityReminder = skipInactivityReminder;
  }

  /**
   * managerId has no entry in attributeNames, unlike the fields declared after it.
   */
  private Long managerId;

  public Long getManagerId() {
    return managerId;
  }

  public void setManagerId(Long managerId) {
    this.managerId = managerId;
  }


  private Long tenantId;

  public Long getTenantId() {
    return tenantId;
  }

  public void setTenantId(Long tenantId) {
    this.tenantId = tenantId;
  }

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

  private Boolean autoSealTimestamp;

  public Boolean getAutoSealTimestamp() {
    return autoSealTimestamp;
  }

  public void setAutoSealTimestamp(Boolean autoSealTimestamp) {
    this.autoSealTimestamp = autoSealTimestamp;
  }

  /**
   * expiryDays, priority, reminderDays, reminderInterval and signatureLevel are plain Integers
   * with no range check here, so validate accepts zero, negative or null values.
   */
  private Integer expiryDays;

  public Integer getExpiryDays() {
    return expiryDays;
  }

  public void setExpiryDays(Integer expiryDays) {
    this.expiryDays = expiryDays;
  }

  /**
   * starterUserId is a separate field from startedBy. getEffectiveUserId and isEffectiveUser read
   * only startedBy and createdBy, so setting starterUserId alone does not change the effective
   * user.
   */
  private Long starterUserId;

  public Long getStarterUserId() {
    return starterUserId;
  }

  public void setStarterUserId(Long starterUserId) {
    this.starterUserId = starterUserId;
  }

  private String presetSettings;

  public String getPresetSettings() {
    return presetSettings;
  }

  public void setPresetSettings(String presetSettings) {
    this.presetSettings = presetSettings;
  }

  private String comment;

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  private Date archivedAt;

  public Date getArchivedAt() {
    return archivedAt;
  }

  public void setArchivedAt(Date archivedAt) {
    this.archivedAt = archivedAt;
  }

  private String language;

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  private Date deadline;

  public Date getDeadline() {
    return deadline;
  }

  public void setDeadline(Date deadline) {
    this.deadline = deadline;
  }

  private Boolean reminderEnabled;

  public Boolean getReminderEnabled() {
    return reminderEnabled;
  }

  public void setReminderEnabled(Boolean reminderEnabled) {
    this.reminderEnabled = reminderEnabled;
  }

  private String notificationText;

  public String getNotificationText() {
    return notificationText;
  }

  public void setNotificationText(String notificationText) {
    this.notificationText = notificationText;
  }

  private Integer reminderDays;

  public Integer getReminderDays() {
    return reminderDays;
  }

  public void setReminderDays(Integer reminderDays) {
    this.reminderDays = reminderDays;
  }

  private Integer priority;

  public Integer getPriority() {
    return priority;
  }

  public void setPriority(Integer priority) {
    this.priority = priority;
  }

  private Integer reminderInterval;

  public Integer getReminderInterval() {
    return reminderInterval;
  }

  public void setReminderInterval(Integer reminderInterval) {
    this.reminderInterval = reminderInterval;
  }

  private Integer signatureLevel;

  public Integer getSignatureLevel() {
    return signatureLevel;
  }

  public void setSignatureLevel(Integer signatureLevel) {
    this.signatureLevel = signatureLevel;
  }

  private Long categoryId;

  public Long getCategoryId() {
    return categoryId;
  }

  public void setCategoryId(Long categoryId) {
    this.categoryId = categoryId;
  }

  private Boolean sequential;

  public Boolean getSequential() {
    return sequential;
  }

  public void setSequential(Boolean sequential) {
    this.sequential = sequential;
  }

  private Long sourcePortfolioId;

  public Long getSourcePortfolioId() {
    return sourcePortfolioId;
  }

  public void setSourcePortfolioId(Long sourcePortfolioId) {
    this.sourcePortfolioId = sourcePortfolioId;
  }
	/**
	 * Like the other Boolean values here, these can be null, so callers must test for null before
	 * unboxing them to avoid a NullPointerException.
	 */
	private Boolean allowClosures;
	private Boolean formValuesFlag;

	public Boolean getAllowClosures() {
		return allowClosures;
	}

	public void setAllowClosures(Boolean allowClosures) {
		this.allowClosures = allowClosures;
	}

	public Boolean getFormValuesFlag() {
		return formValuesFlag;
	}

	public void setFormValuesFlag(Boolean formValuesFlag) {
		this.formValuesFlag = formValuesFlag;
	}

	/**
	 * The Contxt accessors read and write workflowContextName, the same field that
	 * getWorkflowContextName and setWorkflowContextName use, so both spellings always agree.
	 */
	public String getWorkflowContxtName() {
		return workflowContextName;
	}

	public void setWorkflowContxtName(String workflowContextName) {
		this.workflowContextName = workflowContextName;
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

	public void setPortfolioErrorMsg(String portfolioErrorMsg) {
		this.portfolioErrorMsg = portfolioErrorMsg;
	}
}
