/*
 * Holds one organization's settings for which personal and activity details to add and which
 * actions to log. They include the add flags, two Integer mask values, a language id, the log
 * flags, and who last changed the settings and when. The org id is both the name getIdName returns
 * and the only value validate requires. Several accessors come in two spellings, Telefon and
 * Telephone or UsrAgnt and UserAgent, that work on the same fields.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WorkflProtConf extends BusinessObject {
  private static final long serialVersionUID = 20231229001L;
  /**
   * This order is the order defAttributes returns. Three names use short spellings,
   * "addBrowserUsrAgnt", "addTelefonNumber" and "maskTelefonNumber", and dateChanged and
   * modifiedBy follow directly after orgId. None of the log flags declared further down is listed.
   */
  private static final String[] attributeNames = new String[] {
      "orgId",
      "dateChanged",
      "modifiedBy",
      "languageId",
      "addIpAddress",
      "addBrowserUsrAgnt",
      "addTelefonNumber",
      "maskTelefonNumber",
      "addEmailAddress",
      "maskEmailAddress",
      "addFullName",
      "addLtaInfo",
      "addLoginInfo",
      "addAuthInfo",
      "addSigApprvInfo",
      "addWflActionInfo",
      "addPrtfMetaData",
      "addEmailHistory",
      "addDownloadHistory",
      "addAcademicTitle",
      "addDateOfBirth",
      "addPlaceOfBirth"};
  private Long orgId;
  private Integer languageId;
  private Boolean addIpAddress;
  private Boolean addBrowserUserAgent;
  private Boolean addTelephoneNumber;
  /**
   * The two mask values are Integers while the add flags are Booleans, and nothing here restricts
   * the range of a mask value.
   */
  private Integer maskTelephoneNumber;
  private Boolean addEmailAddress;
  private Integer maskEmailAddress;
  private Boolean addFullName;
  private Boolean addLtaInfo;
  private Boolean addLoginInfo;
  private Boolean addAuthInfo;
  private Boolean addSigApprvInfo;
  private Boolean addWflActionInfo;
  private Boolean addPrtfMetaData;
  private Boolean addEmailHistory;
  private Boolean addDownloadHistory;
  private Boolean addAcademicTitle;
  private Boolean addDateOfBirth;
  private Boolean addPlaceOfBirth;
  
  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public String getIdName() {
    // Returns "OrgId", the same text as ORG_ID_LEGACY_NAME, while the attribute itself is listed
    // as "orgId".
    return "OrgId";
  }

  @Override
  public boolean isSingleKey() {
    // Like WorkflPfMetaData and WorkflPfObserver, this object reports false from both isSingleKey
    // and isPersistent.
    return false;
  }

  @Override
  public boolean isPersistent() {
    return false;
  }

  @Override
  public void validate() throws LengthLimitException {
    // Only orgId is required. Every flag, mask value and the language id may be null and still
    // pass, so code that reads them must handle null.
    if (getOrgId() == null) {
      throw new LengthLimitException(this, ORG_ID_LEGACY_NAME, BoErrorType.REQUIRED);
    }
  }

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Integer getLanguageId() {
    return languageId;
  }

  public void setLanguageId(Integer languageId) {
    this.languageId = languageId;
  }

  /**
   * Each add getter returns the raw Boolean, so a setting that was never assigned reads as null,
   * and unboxing it in a condition throws NullPointerException.
   */
  public Boolean getAddIpAddress() {
    return addIpAddress;
  }

  public void setAddIpAddress(Boolean addIpAddress) {
    this.addIpAddress = addIpAddress;
  }

  public Boolean getAddBrowserUserAgent() {
    return addBrowserUserAgent;
  }

  public void setAddBrowserUserAgent(Boolean addBrowserUserAgent) {
    this.addBrowserUserAgent = addBrowserUserAgent;
  }

  public Boolean getAddTelephoneNumber() {
    return addTelephoneNumber;
  }

  public void setAddTelephoneNumber(Boolean addTelephoneNumber) {
    this.addTelephoneNumber = addTelephoneNumber;
  }

  public Integer getMaskTelephoneNumber() {
    return maskTelephoneNumber;
  }

  public void setMaskTelephoneNumber(Integer maskTelephoneNumber) {
    this.maskTelephoneNumber = maskTelephoneNumber;
  }

  /**
   * addEmailAddress and maskEmailAddress are set independently, and nothing here requires the add
   * flag to be TRUE when a mask value is set.
   */
  public Boolean getAddEmailAddress() {
    return addEmailAddress;
  }

  public void setAddEmailAddress(Boolean addEmailAddress) {
    this.addEmailAddress = addEmailAddress;
  }

  public Integer getMaskEmailAddress() {
    return maskEmailAddress;
  }

  public void setMaskEmailAddress(Integer maskEmailAddress) {
    this.maskEmailAddress = maskEmailAddress;
  }

  public Boolean getAddFullName() {
    return addFullName;
  }

  public void setAddFullName(Boolean addFullName) {
    this.addFullName = addFullName;
  }

  public Boolean getAddLtaInfo() {
    return addLtaInfo;
  }

  public void setAddLtaInfo(Boolean addLtaInfo) {
    this.addLtaInfo = addLtaInfo;
  }

  public Boolean getAddLoginInfo() {
    return addLoginInfo;
  }

  public void setAddLoginInfo(Boolean addLoginInfo) {
    this.addLoginInfo = addLoginInfo;
  }

  public Boolean getAddAuthInfo() {
    return addAuthInfo;
  }

  public void setAddAuthInfo(Boolean addAuthInfo) {
    this.addAuthInfo = addAuthInfo;
  }

  public Boolean getAddSigApprvInfo() {
    return addSigApprvInfo;
  }

  public void setAddSigApprvInfo(Boolean addSigApprvInfo) {
    this.addSigApprvInfo = addSigApprvInfo;
  }

  public Boolean getAddWflActionInfo() {
    return addWflActionInfo;
  }

  public void setAddWflActionInfo(Boolean addWflActionInfo) {
    this.addWflActionInfo = addWflActionInfo;
  }

  public Boolean getAddPrtfMetaData() {
    return addPrtfMetaData;
  }

  public void setAddPrtfMetaData(Boolean addPrtfMetaData) {
    this.addPrtfMetaData = addPrtfMetaData;
  }

  public Boolean getAddEmailHistory() {
    return addEmailHistory;
  }

  public void setAddEmailHistory(Boolean addEmailHistory) {
    this.addEmailHistory = addEmailHistory;
  }

  public Boolean getAddDownloadHistory() {
    return addDownloadHistory;
  }

  public void setAddDownloadHistory(Boolean addDownloadHistory) {
    this.addDownloadHistory = addDownloadHistory;
  }

  public Boolean getAddAcademicTitle() {
    return addAcademicTitle;
  }

  public void setAddAcademicTitle(Boolean addAcademicTitle) {
    this.addAcademicTitle = addAcademicTitle;
  }

  public Boolean getAddDateOfBirth() {
    return addDateOfBirth;
  }

  public void setAddDateOfBirth(Boolean addDateOfBirth) {
    this.addDateOfBirth = addDateOfBirth;
  }

  public Boolean getAddPlaceOfBirth() {
    return addPlaceOfBirth;
  }

  public void setAddPlaceOfBirth(Boolean addPlaceOfBirth) {
    this.addPlaceOfBirth = addPlaceOfBirth;
  }

  /**
   * Names the org id in the REQUIRED error that validate raises.
   */
  private static final String ORG_ID_LEGACY_NAME = "OrgId";

    /**
     * This log flag and the ones after it have no entry in attributeNames, unlike the add flags
     * above.
     */
    private Boolean logPortfolioView;

    public Boolean getLogPortfolioView() {
        return logPortfolioView;
    }

    public void setLogPortfolioView(Boolean logPortfolioView) {
        this.logPortfolioView = logPortfolioView;
    }
    private Boolean logDocumentView;

    public Boolean getLogDocumentView() {
        return logDocumentView;
    }

    public void setLogDocumentView(Boolean logDocumentView) {
        this.logDocumentView = logDocumentView;
    }
    private Boolean logDocumentDownload;

    public Boolean getLogDocumentDownload() {
        return logDocumentDownload;
    }

    public void setLogDocumentDownload(Boolean logDocumentDownload) {
        this.logDocumentDownload = logDocumentDownload;
    }
    private Boolean logProtocolView;

    public Boolean getLogProtocolView() {
        return logProtocolView;
    }

    public void setLogProtocolView(Boolean logProtocolView) {
        this.logProtocolView = logProtocolView;
    }
    private Boolean logSignatureView;

    public Boolean getLogSignatureView() {
        return logSignatureView;
    }

    public void setLogSignatureView(Boolean logSignatureView) {
        this.logSignatureView = logSignatureView;
    }
    /**
     * Annotations and metadata each have separate view and change flags, such as logAnnotationView
     * and logAnnotationChange, and each one is set on its own.
     */
    private Boolean logAnnotationView;

    public Boolean getLogAnnotationView() {
        return logAnnotationView;
    }

    public void setLogAnnotationView(Boolean logAnnotationView) {
        this.logAnnotationView = logAnnotationView;
    }
    private Boolean logMetaDataView;

    public Boolean getLogMetaDataView() {
        return logMetaDataView;
    }

    public void setLogMetaDataView(Boolean logMetaDataView) {
        this.logMetaDataView = logMetaDataView;
    }
    private Boolean logHistoryView;

    public Boolean getLogHistoryView() {
        return logHistoryView;
    }

    public void setLogHistoryView(Boolean logHistoryView) {
        this.logHistoryView = logHistoryView;
    }
    /**
     * Logging of document upload, signing and deletion each has its own flag, separate from
     * logDocumentView and logDocumentDownload above, so setting one leaves the others unchanged.
     */
    private Boolean logDocumentUpload;

    public Boolean getLogDocumentUpload() {
        return logDocumentUpload;
    }

    public void setLogDocumentUpload(Boolean logDocumentUpload) {
        this.logDocumentUpload = logDocumentUpload;
    }
    private Boolean logDocumentSign;

    public Boolean getLogDocumentSign() {
        return logDocumentSign;
    }

    public void setLogDocumentSign(Boolean logDocumentSign) {
        this.logDocumentSign = logDocumentSign;
    }
    private Boolean logDocumentDelete;

    public Boolean getLogDocumentDelete() {
        return logDocumentDelete;
    }

    public void setLogDocumentDelete(Boolean logDocumentDelete) {
        this.logDocumentDelete = logDocumentDelete;
    }
    /**
     * Renames and changes to signers, workflow, metadata and annotations are logged by separate
     * flags, and each stays null until it is set.
     */
    private Boolean logPortfolioRename;

    public Boolean getLogPortfolioRename() {
        return logPortfolioRename;
    }

    public void setLogPortfolioRename(Boolean logPortfolioRename) {
        this.logPortfolioRename = logPortfolioRename;
    }
    private Boolean logSignerChange;

    public Boolean getLogSignerChange() {
        return logSignerChange;
    }

    public void setLogSignerChange(Boolean logSignerChange) {
        this.logSignerChange = logSignerChange;
    }
    private Boolean logWorkflowChange;

    public Boolean getLogWorkflowChange() {
        return logWorkflowChange;
    }

    public void setLogWorkflowChange(Boolean logWorkflowChange) {
        this.logWorkflowChange = logWorkflowChange;
    }
    private Boolean logMetaDataChange;

    public Boolean getLogMetaDataChange() {
        return logMetaDataChange;
    }

    public void setLogMetaDataChange(Boolean logMetaDataChange) {
        this.logMetaDataChange = logMetaDataChange;
    }
    private Boolean logAnnotationChange;

    public Boolean getLogAnnotationChange() {
        return logAnnotationChange;
    }

    public void setLogAnnotationChange(Boolean logAnnotationChange) {
        this.logAnnotationChange = logAnnotationChange;
    }

  // the attributes "dateChanged" and "modifiedBy": when and by which user the settings were saved
  private java.util.Date dateChanged;
  private Long modifiedBy;

  /**
   * The Date is stored and returned as the same object, so changing a returned Date changes the
   * value held here.
   */
  public java.util.Date getDateChanged() {
    return dateChanged;
  }

  public void setDateChanged(java.util.Date dateChanged) {
    this.dateChanged = dateChanged;
  }

  public Long getModifiedBy() {
    return modifiedBy;
  }

  public void setModifiedBy(Long modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  private Boolean addTelefonNumber;
  private Boolean maskTelefonNumber;

  /**
   * getAddBrowserUsrAgnt and setAddBrowserUsrAgnt work on addBrowserUserAgent, the field behind
   * getAddBrowserUserAgent, so a value set under either spelling is read under both.
   */
  public Boolean getAddBrowserUsrAgnt() {
    return addBrowserUserAgent;
  }

  public void setAddBrowserUsrAgnt(Boolean addBrowserUserAgent) {
    this.addBrowserUserAgent = addBrowserUserAgent;
  }

  public Boolean getAddTelefonNumber() {
    return addTelephoneNumber;
  }

  /**
   * Writes addTelephoneNumber, the field getAddTelephoneNumber reads, so both spellings always
   * agree.
   */
  public void setAddTelefonNumber(Boolean addTelefonNumber) {
    this.addTelephoneNumber = addTelefonNumber;
  }

  /**
   * Returns maskTelephoneNumber as an Integer, the same value getMaskTelephoneNumber returns, and
   * setMaskTelefonNumber below writes that same field.
   */
  public Integer getMaskTelefonNumber() {
    return maskTelephoneNumber;
  }

  public void setMaskTelefonNumber(Integer maskTelefonNumber) {
    this.maskTelephoneNumber = maskTelefonNumber;
  }
}
