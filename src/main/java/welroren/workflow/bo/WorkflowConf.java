/*
 * Holds one organisation's workflow configuration as a business object. It has typed fields with
 * accessors, and many fields are reached by two accessor pairs: a long name, and the short name
 * listed in attrs. It also holds a string map of further settings. The map must be set through
 * setSettings before any setting lookup, because getSetting throws while it is null; keys missing
 * from the map fall back to the defaults from WorkflowSettingsDao, and getBooleanSetting,
 * getIntSetting and the checks built on them all go through getSetting. Permission flags are read
 * one character position at a time from a string taken from a field or from a workflow context,
 * with WorkflowConfService's permission flags as the fallback. getSettingsWithOverrides instead
 * starts from a copy of the defaults and writes some field values over them as text.
 */
package welroren.workflow.bo;

import java.util.HashMap;
import java.util.Map;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;
import welroren.secsignersigg.Logger;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.StringUtil;
import welroren.secsignersigg.WorkflowConfService;
import welroren.secsignersigg.WorkflowSettingsDao;

/**
 * Fills in the BusinessObject hooks defAttributes, getIdName, isSingleKey, isPersistent and
 * validate. Apart from the settings lookups, the methods only read and write fields. No method
 * here synchronizes, so one instance changed from several threads needs outside coordination.
 */
public class WorkflowConf extends BusinessObject {
	
	/**
	 * Fixed serial version, so Java serialization treats instances written and read with this
	 * class body as compatible; change it only when the serialized form is meant to break.
	 */
	private static final long serialVersionUID = 20240808001L;
	
    /**
     * Organisation key; validate rejects an instance whose value is null, and both getIdName and
     * the validation error call it "OrgId". No range check is made, so zero or negative ids pass
     * validate.
     */
    private Long orgId;
    /**
     * Shared by two accessor pairs, getPortfolioCheckInterval/setPortfolioCheckInterval and
     * getPortfolioChckIntvl/setPortfolioChckIntvl; the second pair matches the
     * "portfolioChckIntvl" entry in attrs. Whichever setter runs last decides the value both
     * getters see.
     */
    private Integer portfolioCheckInterval;
    private Integer modifiedBy;
    /**
     * Backs both getPortfolioLockDuration and getPortfolioLockDur and their setters; the short
     * form matches "portfolioLockDur" in attrs.
     */
    private Integer portfolioLockDuration;
    /**
     * Reached as ShowSignByMeButton and as ShowSignByMeBtn; the short pair matches the attrs entry
     * "showSignByMeBtn", and both pairs write this one field.
     */
    private Boolean showSignByMeButton;
    private Boolean showErrorCodes;
    /**
     * This field and the dashboard fields below it each have a long-named and a short-named
     * accessor pair over the same field, e.g. setShowDashbSplitView(true) followed by
     * getShowDashboardSplitView() returns true.
     */
    private Boolean showDashboardSplitView;
    private Boolean showTemplatesInDashboard;
    private Boolean showWorkflowsInDashboard;
    private Boolean showAdhocWorkflowSplit;
    private Boolean showAgreeButton;
    private Boolean showExternalDocAccessMessage;
    private Boolean showPerProcuraSelection;
    /**
     * Plural in the field and the long accessors, singular in the attrs entry "signerAreVisible"
     * and its getSignerAreVisible/setSignerAreVisible pair; both pairs reach this field.
     */
    private Boolean signersAreVisible;
    private Boolean showPdfOnlyButton;
    private Boolean pdfOnly;
    private Boolean showCreateTsp;
    private Boolean createTsp;
    private Boolean showDownloadButton;
    private Boolean showExternalDownloadSignButton;
    private Boolean showExternalDownloadPortfolio;
    private Boolean sendExternalDownloadLink;
    /**
     * Exposed as ExternalDownloadLinkLife and as ExtDwnlLinkLife. Being an Integer it is null
     * until set, and unboxing that null into an int throws NullPointerException.
     */
    private Integer externalDownloadLinkLife;
    private Boolean showExternalRemoveSigRegButton;
    private Boolean showRemoveSigRegButton;
    private Boolean showSignerOrdered;
    private Boolean signerOrdered;
    private Boolean useOptGroups;
    private Boolean allowInitials;
    private Boolean allowFieldCreation;
    private Boolean allowUser;
    private Boolean allowExternalUser;
    private Boolean allowUserGroups;
    private Boolean allowPlaceHolder;
    private Boolean allowSubstitutes;
    private Boolean allowDelegates;
    private Boolean allowClosures;
    private Boolean forbidSameSigner;
    private Boolean verifyStepsInCheck;
    private Boolean useWorkflowNameAsFile;
    /**
     * Marked deprecated only on getMustSetRejectMessage and setMustSetRejectMessage; the short
     * pair getMustSetRejectMsg/setMustSetRejectMsg reaches the same field without the mark, and
     * getSettingsWithOverrides reads it too.
     */
    @Deprecated
    private Boolean mustSetRejectMessage;
    private Boolean mustSetInvalidMessage;
    private Boolean mustSetWorkflowName;
    private Boolean workflowNameUnique;
    private Boolean mustSetPlaceholder;
    private Boolean allowWorkflowLifeSpan;
    private Boolean allowWorkflowAction;
    private Boolean visibleWorkflowAction;
    private Integer workflowActionOrder;
    private String archiveMailAddress;
    private String mailAddressOnError;
	/**
	 * Also reached as MailAddressOnCancl, the spelling used in attrs.
	 */
	private String mailAddressOnCancel;
	private String remoteSigProvId;
    private Boolean archiveDocuments;
    private Boolean archiveSignatures;
    private Boolean archiveProtocol;
    private Boolean archiveVrfyReport;
    private String extMailLanguageId;
    private String mailDefaultLangId;
    /**
     * Kept apart from forbidSameSigner: setting one leaves the other unchanged, so the two may
     * hold different values.
     */
    private Boolean forbidSameSignerSetting;
    private Integer maxSizeMailAttach;
    private Boolean usrNameIsMailAddr;
    private Boolean mailAddressOnFinish;
    private Boolean infrmWflStOnFinish;
    private Integer remindIntervalHrs;
    private Integer maxReminderCount;
    private Integer informIntervalHrs;
    private Integer maxInformCount;
    private Boolean allowSigMismatch;
    private Boolean delInArchiveAfter;
    private Boolean wrkflowEditable;
    private Integer wrkflInvalidatable;
    private Integer remindMaxCountSetting;
    private Integer wrkflInvalidbleExt;
    private Integer formReadOnly;
    private Boolean useAutoSigPos;
    private Boolean autoSigPosDefault;
    private Boolean autoSigPosOnlyDocs;
    private Integer showOthSigAnsOnSig;
    /**
     * Read by getAllowWorkflowMsgsSetting and by getAllowWorkflowMsgs. Only setAllowWorkflowMsgs
     * writes it, and that pair matches the attrs entry "allowWorkflowMsgs".
     */
    private Integer allowWorkflowMsgsSetting;
    private Integer convertDocuments;
    private Integer allowTemplOverride;
    private Boolean allowSignerDelegat;
    private Boolean signerAutoDelegate;
    private Boolean allowAccessSecSign;
    private Boolean allowCustSender;
    private Boolean allowSimNamesEid;
    private Long signatureTimeStamp;
    private Long signatureExpiry;
    private Boolean allowPartialFnEid;
    private Boolean allowPartialLnEid;
    private Boolean enableDocProc;
    /**
     * Kept apart from enableDocProc, which has its own accessors; writing one does not change the
     * other.
     */
    private Boolean docProcEnabledSetting;
    private Integer sigOverlayIndex;
    private Integer sigOverlayCount;
    private Boolean signerCanCancel;
    private Boolean signerCanDecline;
    private Boolean signerCanRemove;
    private Boolean signerCanReassign;
    private Boolean signerCanView;
    private Boolean signerCanEditFields;
    private Boolean signerCanAddFields;
    private Boolean signerCanRemoveFields;
    private Boolean signerCanSign;
    private Integer signerTimeout;
    private Integer signerMaxCount;
    private Integer signerOrderIndex;
    private Integer signerRoleIndex;
    private Integer signerGroupIndex;
    private Integer signerLimitIndex;
    private Boolean showExternalSigner;
    private Boolean showInternalSigner;
    private Boolean showLocalSigner;
    private Boolean allowRemSigRegistration;
    private Boolean allowRemSigAdvanced;
    private Boolean allowRemSigQualified;
    private Boolean allowRemSigSeal;
    private Boolean allowRemSigSecSigner;
    private Boolean allowRemSigDisabled;
    private Boolean allowSecSignerCert;
    private Boolean allowSecSignerSeal;
    private Boolean sigAccountCheckEnabled;
    /**
     * Public, unlike most fields, so code can assign it directly without setRemoteSigEnabled;
     * getRemoteSigEnabled reads the same field either way.
     */
    public Boolean remoteSigEnabled;
    /**
     * Public like remoteSigEnabled; a direct assignment is seen by getAdvSigEnabled.
     */
    public Boolean advSigEnabled;
    private Boolean secSignerAllowed;
    private Boolean signerStartup;
    private String docProcServerURL;
    private Boolean infrmSignrOnFinish;
    private Boolean infrmExtnOnFinish;
    private Integer attachDocsOnFinish;
    private Integer attachSigsOnFinish;
    private Integer attachProtOnFinish;
    private Integer attachVrfyOnFinish;
    private Boolean infrmSignrOnCancel;
    private Boolean infrmExtnOnCancel;
    private Boolean infrmWflStOnCancel;
    private Integer attachDocsOnCancel;
    private Integer attachSigsOnCancel;
    private Integer attachProtOnCancel;
    private Integer attachVrfyOnCancel;
    private Boolean infrmSignrOnError;
    private Boolean infrmExtnOnError;
    private Boolean infrmWflStOnError;
    private Integer attachDocsOnError;
    private Integer attachSigsOnError;
    private Integer attachProtOnError;
    private Integer attachVrfyOnError;
    private Boolean infrmSignrOnUpdate;
    private Boolean infrmExtnOnUpdate;
    /**
     * Attribute names returned by defAttributes, in this order. Most are spelled like a short
     * accessor pair of this class ("portfolioChckIntvl" goes with getPortfolioChckIntvl), not like
     * the field. A few differ from their accessors in letter case only, such as
     * "allowsignerdelegat" beside getAllowSignerDelegat.
     */
    private static final String attrs[] = {
        "orgId",
        "dateChanged",
        "modifiedBy",
        "portfolioChckIntvl",
        "portfolioLockDur",
        "portfVirScanWait",
        "showSignByMeBtn",
        "showErrorCodes",
        "showDashbSplitView",
        "showTemplInDashbrd",
        "showWrkflInDashbrd",
        "showAdhcWrkflSplit",
        "showAgreeBtn",
        "showExtDocAccssMsg",
        "showPerProcuraSel",
        "signerAreVisible",
        "showPdfOnlyBtn",
        "pdfOnly",
        "showCreateTsp",
        "createTsp",
        "showDownloadBtn",
		"showExtDwnlSignBtn",
		"showExtDwnlPortf",
		"sendExtDwnlLink",
		"extDwnlLinkLife",
        "showExtRmSigRegBtn",
        "showRmSigRegBtn",
        "showSignerOrdered",
        "signerOrdered",
        "useOptGroups",
        "allowInitials",
        "allowFieldCreation",
        "allowUser",
        "allowExternalUser",
        "allowUserGroups",
        "allowPlaceHolder",
        "allowSubstitutes",
        "allowDelegates",
        "allowClosures",
        "forbidSameSigner",
        "verifyStepsInCheck",
        "useWflNameAsFile",
        "mustSetRejectMsg",
        "mustSetInvalidMsg",
        "mustSetWrkflowName",
        "wrkflowNameUnique",
        "mustSetPlaceholder",
        "workflowLifeSpan",
        "allowedWrkflAction",
        "visibleWrkflAction",
        "wrkflActionOrder",
        "usrNameIsMailAddr",
        "maxSizeMailAttach",
        "archiveMailAddress",
        "archiveDocuments",
        "archiveSignatures",
        "archiveProtocol",
        "archiveVrfyReport",
        "mailAddressOnError",
        "mailAddressOnCancl",
        "infrmSignrOnFinish",
        "infrmExtnOnFinish",
        "infrmWflStOnFinish",
        "attachDocsOnFinish",
        "attachSigsOnFinish",
        "attachProtOnFinish",
        "attachVrfyOnFinish",
        "infrmSignrOnCancel",
        "infrmExtnOnCancel",
        "infrmWflStOnCancel",
        "attachDocsOnCancel",
        "attachSigsOnCancel",
        "attachProtOnCancel",
        "attachVrfyOnCancel",
        "infrmSignrOnError",
        "infrmExtnOnError",
        "infrmWflStOnError",
        "attachDocsOnError",
        "attachSigsOnError",
        "attachProtOnError",
        "attachVrfyOnError",
        "infrmSignrOnUpdate",
        "infrmExtnOnUpdate",
        "showNextSigner",
        "annotateExternalSigner",
        "showProcessResults",
        "showSignerInfo",
        "showSignerDetails",
        "separateExternalProcesses",
        "infrmWflStOnUpdate",
        "signAllProtocols",
        "signAllDocuments",
        "remoteSigProvId",
        "sigCertUserIdId",
        "saveUnsignedProtcl",
        "externMustOtpSMS",
        "externMustOtpMail",
        "externClrSigAnnot",
        "refallowintern",
        "refallowextern",
        "extMailLanguageId",
        "mailDefaultLangId",
        "allowSigMismatch",
        "allowAccessSmsOtp",
        "allowAccessMailOtp",
        "allowAccessSecSign",
        "allowAccessPasswrd",
        "allowAccessEid",
        "allowAccessEidSgUp",
        "remindIntervalHrs",
        "maxReminderCount",
        "informIntervalHrs",
        "maxInformCount",
        "delInactiveAfter",
        "delInArchiveAfter",
        "wrkflowEditable",
        "wrkflInvalidatable",
        "wrkflInvalidbleExt",
        "formReadOnly",
        "useAutoSigPos",
        "autoSigPosDefault",
        "autoSigPosOnlyDocs",
        "showOthSigAnsOnSig",
        "allowWorkflowMsgs",
        "convertDocuments",
        "allowTemplOverride",
        "allowsignerdelegat",
        "signerautodelegate",
        "allowCustSender",
        "allowSimNamesEid",
        "allowPartialFnEid",
        "allowPartialLnEid",
        "enableDocProc",
        "docProcServerURL"
    };
    /**
     * Setting strings keyed by setting name; null until setSettings is called. While it is null,
     * getSetting and every check built on it throw SecSignerException. The map is kept by
     * reference, so later changes by its owner show up here.
     */
    private Map<String, String> settings;

    /**
     * Returns the static attrs array itself, shared by every instance; a caller that writes into
     * it changes the list for all instances.
     */
    @Override
    public String[] defAttributes()
    {
        return attrs;
    }

	/**
	 * Names the key attribute "OrgId", the same name validate puts in its error.
	 */
	@Override
	public String getIdName() {		
		return "OrgId";
	}
	
    /**
     * Fixed answer, false for every instance whatever its fields hold.
     */
    @Override
    public boolean isSingleKey()
    {
        return false;
    }

    /**
     * Fixed answer, false for every instance whatever its fields hold.
     */
    @Override
    public boolean isPersistent()
    {
        return false;
    }
    
    /**
     * Checks only that orgId is set; every other field may be null. A failure is reported as a
     * LengthLimitException carrying this object, the attribute name "OrgId" and
     * BoErrorType.REQUIRED.
     */
    @Override
    public void validate() throws LengthLimitException {
        if (getOrgId() == null) {
            throw new LengthLimitException(this, "OrgId", BoErrorType.REQUIRED);
        }
    }

    public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}	

	/**
	 * Integer getters such as this one return null when the field was never set; assigning the
	 * result to an int throws NullPointerException.
	 */
	public Integer getPortfolioCheckInterval() {
		return portfolioCheckInterval;
	}

	public void setPortfolioCheckInterval(Integer portfolioCheckInterval) {
		this.portfolioCheckInterval = portfolioCheckInterval;
	}

	public Integer getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Integer modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Integer getPortfolioLockDuration() {
		return portfolioLockDuration;
	}

	public void setPortfolioLockDuration(Integer portfolioLockDuration) {
		this.portfolioLockDuration = portfolioLockDuration;
	}
	
    /**
     * Boolean getters such as this one return null when the field was never set, so a plain if on
     * the result throws NullPointerException; Boolean.TRUE.equals(...) treats null as false.
     */
    public Boolean getShowSignByMeButton() {
		return showSignByMeButton;
	}

	public void setShowSignByMeButton(Boolean showSignByMeButton) {
		this.showSignByMeButton = showSignByMeButton;
	}

	public Boolean getShowErrorCodes() {
		return showErrorCodes;
	}

	public void setShowErrorCodes(Boolean showErrorCodes) {
		this.showErrorCodes = showErrorCodes;
	}	

	public Boolean getShowDashboardSplitView() {
		return showDashboardSplitView;
	}

	public void setShowDashboardSplitView(Boolean showDashboardSplitView) {
		this.showDashboardSplitView = showDashboardSplitView;
	}

	public Boolean getShowTemplatesInDashboard() {
		return showTemplatesInDashboard;
	}

	public void setShowTemplatesInDashboard(Boolean showTemplatesInDashboard) {
		this.showTemplatesInDashboard = showTemplatesInDashboard;
	}	

	public void setShowWorkflowsInDashboard(Boolean showWorkflowsInDashboard) {
		this.showWorkflowsInDashboard = showWorkflowsInDashboard;
	}

	public void setShowAdhocWorkflowSplit(Boolean showAdhocWorkflowSplit) {
		this.showAdhocWorkflowSplit = showAdhocWorkflowSplit;
	}

	public void setShowAgreeButton(Boolean showAgreeButton) {
		this.showAgreeButton = showAgreeButton;
	}

	public void setShowExternalDocAccessMessage(Boolean showExternalDocAccessMessage) {
		this.showExternalDocAccessMessage = showExternalDocAccessMessage;
	}	

	public void setShowPerProcuraSelection(Boolean showPerProcuraSelection) {
		this.showPerProcuraSelection = showPerProcuraSelection;
	}

	public Boolean getSignersAreVisible() {
		return signersAreVisible;
	}

	public void setSignersAreVisible(Boolean signersAreVisible) {
		this.signersAreVisible = signersAreVisible;
	}	

	public void setShowPdfOnlyButton(Boolean showPdfOnlyButton) {
		this.showPdfOnlyButton = showPdfOnlyButton;
	}	

	public Boolean getPdfOnly() {
		return pdfOnly;
	}

	public void setPdfOnly(Boolean pdfOnly) {
		this.pdfOnly = pdfOnly;
	}

	public void setShowCreateTsp(Boolean showCreateTsp) {
		this.showCreateTsp = showCreateTsp;
	}
	
	public Boolean getCreateTsp() {
		return createTsp;
	}

	public void setCreateTsp(Boolean createTsp) {
		this.createTsp = createTsp;
	}	
	
	public void setShowDownloadButton(Boolean showDownloadButton) {
		this.showDownloadButton = showDownloadButton;
	}
	
	public Boolean getShowExternalDownloadSignButton() {
		return showExternalDownloadSignButton;
	}

	public void setShowExternalDownloadSignButton(Boolean showExternalDownloadSignButton) {
		this.showExternalDownloadSignButton = showExternalDownloadSignButton;
	}

	public void setShowExternalDownloadPortfolio(Boolean showExternalDownloadPortfolio) {
		this.showExternalDownloadPortfolio = showExternalDownloadPortfolio;
	}	

	public Boolean getSendExternalDownloadLink() {
		return sendExternalDownloadLink;
	}

	public void setSendExternalDownloadLink(Boolean sendExternalDownloadLink) {
		this.sendExternalDownloadLink = sendExternalDownloadLink;
	}

	public Integer getExternalDownloadLinkLife() {
		return externalDownloadLinkLife;
	}

	public void setExternalDownloadLinkLife(Integer externalDownloadLinkLife) {
		this.externalDownloadLinkLife = externalDownloadLinkLife;
	}

	public Boolean getShowRemoveSigRegButton() {
		return showExternalRemoveSigRegButton;
	}

	public void setShowExternalRemoveSigRegButton(Boolean showExternalRemoveSigRegButton) {
		this.showExternalRemoveSigRegButton = showExternalRemoveSigRegButton;
	}

	public void setShowRemoveSigRegButton(Boolean showRemoveSigRegButton) {
		this.showRemoveSigRegButton = showRemoveSigRegButton;
	}

	public Boolean getShowSignerOrdered() {
		return showSignerOrdered;
	}

	public void setShowSignerOrdered(Boolean showSignerOrdered) {
		this.showSignerOrdered = showSignerOrdered;
	}

	public Boolean getSignerOrdered() {
		return signerOrdered;
	}

	public void setSignerOrdered(Boolean signerOrdered) {
		this.signerOrdered = signerOrdered;
	}

	public void setUseOptGroups(Boolean useOptGroups) {
		this.useOptGroups = useOptGroups;
	}
	
	public Boolean getAllowInitials() {
		return allowInitials;
	}

	public void setAllowInitials(Boolean allowInitials) {
		this.allowInitials = allowInitials;
	}

	public void setAllowFieldCreation(Boolean allowFieldCreation) {
		this.allowFieldCreation = allowFieldCreation;
	}

	public void setAllowUser(Boolean allowUser) {
		this.allowUser = allowUser;
	}	

	public void setAllowExternalUser(Boolean allowExternalUser) {
		this.allowExternalUser = allowExternalUser;
	}

	public void setAllowUserGroups(Boolean allowUserGroups) {
		this.allowUserGroups = allowUserGroups;
	}

	public Boolean getAllowPlaceHolder() {
		return allowPlaceHolder;
	}

	public void setAllowPlaceHolder(Boolean allowPlaceHolder) {
		this.allowPlaceHolder = allowPlaceHolder;
	}		

	public Boolean getAllowSubstitutes() {
		return allowSubstitutes;
	}

	public void setAllowSubstitutes(Boolean allowSubstitutes) {
		this.allowSubstitutes = allowSubstitutes;
	}

	public Boolean getAllowDelegates() {
		return allowDelegates;
	}

	public void setAllowDelegates(Boolean allowDelegates) {
		this.allowDelegates = allowDelegates;
	}

	public Boolean getAllowClosures() {
		return allowClosures;
	}

	public void setAllowClosures(Boolean allowClosures) {
		this.allowClosures = allowClosures;
	}	

	public Boolean getForbidSameSigner() {
		return forbidSameSigner;
	}

	public void setForbidSameSigner(Boolean forbidSameSigner) {
		this.forbidSameSigner = forbidSameSigner;
	}	
	
	public Boolean getVerifyStepsInCheck() {
		return verifyStepsInCheck;
	}	

	public void setVerifyStepsInCheck(Boolean verifyStepsInCheck) {
		this.verifyStepsInCheck = verifyStepsInCheck;
	}

	@Deprecated
	public Boolean getMustSetRejectMessage() {
		return mustSetRejectMessage;
	}

	@Deprecated
	public void setMustSetRejectMessage(Boolean mustSetRejectMessage) {
		this.mustSetRejectMessage = mustSetRejectMessage;
	}

	public Boolean getMustSetInvalidMessage() {
		return mustSetInvalidMessage;
	}

	public void setMustSetInvalidMessage(Boolean mustSetInvalidMessage) {
		this.mustSetInvalidMessage = mustSetInvalidMessage;
	}

	public Boolean getMustSetWorkflowName() {
		return mustSetWorkflowName;
	}

	public void setMustSetWorkflowName(Boolean mustSetWorkflowName) {
		this.mustSetWorkflowName = mustSetWorkflowName;
	}

	public Boolean getWorkflowNameUnique() {
		return workflowNameUnique;
	}

	public void setWorkflowNameUnique(Boolean workflowNameUnique) {
		this.workflowNameUnique = workflowNameUnique;
	}	

	public Boolean getMustSetPlaceholder() {
		return mustSetPlaceholder;
	}

	public void setMustSetPlaceholder(Boolean mustSetPlaceholder) {
		this.mustSetPlaceholder = mustSetPlaceholder;
	}

	public void setAllowWorkflowLifeSpan(Boolean allowWorkflowLifeSpan) {
		this.allowWorkflowLifeSpan = allowWorkflowLifeSpan;
	}

	public Boolean getAllowWorkflowAction() {
		return allowWorkflowAction;
	}

	public void setAllowWorkflowAction(Boolean allowWorkflowAction) {
		this.allowWorkflowAction = allowWorkflowAction;
	}

	public Boolean getVisibleWorkflowAction() {
		return visibleWorkflowAction;
	}

	public void setVisibleWorkflowAction(Boolean visibleWorkflowAction) {
		this.visibleWorkflowAction = visibleWorkflowAction;
	}

	public Integer getWorkflowActionOrder() {
		return workflowActionOrder;
	}

	public void setWorkflowActionOrder(Integer workflowActionOrder) {
		this.workflowActionOrder = workflowActionOrder;
	}

	public String getArchiveMailAddress() {
		return archiveMailAddress;
	}

	/**
	 * Setting this also changes the flag string read by isFlagEnabledInOther, and by
	 * isFlagEnabledFor when it is given no context.
	 */
	public void setArchiveMailAddress(String archiveMailAddress) {
		this.archiveMailAddress = archiveMailAddress;
	}

	public String getMailAddressOnError() {
		return mailAddressOnError;
	}

	/**
	 * Also the flag string read by isFlagEnabled; a null or empty value there makes it use
	 * WorkflowConfService's permission flags.
	 */
	public void setMailAddressOnError(String mailAddressOnError) {
		this.mailAddressOnError = mailAddressOnError;
	}

	public String getMailAddressOnCancel() {
		return mailAddressOnCancel;
	}

	public void setMailAddressOnCancel(String mailAddressOnCancel) {
		this.mailAddressOnCancel = mailAddressOnCancel;
	}	

	public String getRemoteSigProvId() {
		return remoteSigProvId;
	}

	public void setRemoteSigProvId(String remoteSigProvId) {
		this.remoteSigProvId = remoteSigProvId;
	}

	public Boolean getArchiveDocuments() {
		return archiveDocuments;
	}

	public void setArchiveDocuments(Boolean archiveDocuments) {
		this.archiveDocuments = archiveDocuments;
	}	

	public Boolean getArchiveSignatures() {
		return archiveSignatures;
	}

	public void setArchiveSignatures(Boolean archiveSignatures) {
		this.archiveSignatures = archiveSignatures;
	}

	public Boolean getArchiveProtocol() {
		return archiveProtocol;
	}

	public void setArchiveProtocol(Boolean archiveProtocol) {
		this.archiveProtocol = archiveProtocol;
	}

	public Boolean getArchiveVrfyReport() {
		return archiveVrfyReport;
	}

	public void setArchiveVrfyReport(Boolean archiveVrfyReport) {
		this.archiveVrfyReport = archiveVrfyReport;
	}	

	public String getExtMailLanguageId() {
		return extMailLanguageId;
	}

	public void setExtMailLanguageId(String extMailLanguageId) {
		this.extMailLanguageId = extMailLanguageId;
	}		

	public String getMailDefaultLangId() {
		return mailDefaultLangId;
	}

	public void setMailDefaultLangId(String mailDefaultLangId) {
		this.mailDefaultLangId = mailDefaultLangId;
	}	

	public Boolean getForbidSameSignerSetting() {
		return forbidSameSignerSetting;
	}

	public void setForbidSameSignerSetting(Boolean forbidSameSignerSetting) {
		this.forbidSameSignerSetting = forbidSameSignerSetting;
	}	

	public Integer getMaxSizeMailAttach() {
		return maxSizeMailAttach;
	}

	public void setMaxSizeMailAttach(Integer maxSizeMailAttach) {
		this.maxSizeMailAttach = maxSizeMailAttach;
	}

	public Boolean getUsrNameIsMailAddr() {
		return usrNameIsMailAddr;
	}

	public void setUsrNameIsMailAddr(Boolean usrNameIsMailAddr) {
		this.usrNameIsMailAddr = usrNameIsMailAddr;
	}

	public Boolean getMailAddressOnFinish() {
		return mailAddressOnFinish;
	}

	public void setMailAddressOnFinish(Boolean mailAddressOnFinish) {
		this.mailAddressOnFinish = mailAddressOnFinish;
	}

	public Boolean getInfrmWflStOnFinish() {
		return infrmWflStOnFinish;
	}

	/**
	 * Feeds the two onfinish keys in getSettingsWithOverrides, one for the manager and one for the
	 * observer, as the text of this value.
	 */
	public void setInfrmWflStOnFinish(Boolean infrmWflStOnFinish) {
		this.infrmWflStOnFinish = infrmWflStOnFinish;
	}

	public Integer getRemindIntervalHrs() {
		return remindIntervalHrs;
	}

	public void setRemindIntervalHrs(Integer remindIntervalHrs) {
		this.remindIntervalHrs = remindIntervalHrs;
	}

	public Integer getMaxReminderCount() {
		return maxReminderCount;
	}

	public void setMaxReminderCount(Integer maxReminderCount) {
		this.maxReminderCount = maxReminderCount;
	}

	public Integer getInformIntervalHrs() {
		return informIntervalHrs;
	}

	public void setInformIntervalHrs(Integer informIntervalHrs) {
		this.informIntervalHrs = informIntervalHrs;
	}

	public Integer getMaxInformCount() {
		return maxInformCount;
	}

	public void setMaxInformCount(Integer maxInformCount) {
		this.maxInformCount = maxInformCount;
	}

	public Boolean getAllowSigMismatch() {
		return allowSigMismatch;
	}

	public void setAllowSigMismatch(Boolean allowSigMismatch) {
		this.allowSigMismatch = allowSigMismatch;
	}

	public Boolean getDelInArchiveAfter() {
		return delInArchiveAfter;
	}

	public void setDelInArchiveAfter(Boolean delInArchiveAfter) {
		this.delInArchiveAfter = delInArchiveAfter;
	}

	public Boolean getWrkflowEditable() {
		return wrkflowEditable;
	}

	public void setWrkflowEditable(Boolean wrkflowEditable) {
		this.wrkflowEditable = wrkflowEditable;
	}

	public Integer getWrkflInvalidatable() {
		return wrkflInvalidatable;
	}

	public void setWrkflInvalidatable(Integer wrkflInvalidatable) {
		this.wrkflInvalidatable = wrkflInvalidatable;
	}

	public Integer getRemindMaxCountSetting() {
		return remindMaxCountSetting;
	}	

	public Integer getWrkflInvalidbleExt() {
		return wrkflInvalidbleExt;
	}

	public void setWrkflInvalidbleExt(Integer wrkflInvalidbleExt) {
		this.wrkflInvalidbleExt = wrkflInvalidbleExt;
	}

	public Integer getFormReadOnly() {
		return formReadOnly;
	}

	public void setFormReadOnly(Integer formReadOnly) {
		this.formReadOnly = formReadOnly;
	}

	public Boolean getUseAutoSigPos() {
		return useAutoSigPos;
	}

	public void setUseAutoSigPos(Boolean useAutoSigPos) {
		this.useAutoSigPos = useAutoSigPos;
	}

	public Boolean getAutoSigPosDefault() {
		return autoSigPosDefault;
	}

	public void setAutoSigPosDefault(Boolean autoSigPosDefault) {
		this.autoSigPosDefault = autoSigPosDefault;
	}

	public Boolean getAutoSigPosOnlyDocs() {
		return autoSigPosOnlyDocs;
	}

	public void setAutoSigPosOnlyDocs(Boolean autoSigPosOnlyDocs) {
		this.autoSigPosOnlyDocs = autoSigPosOnlyDocs;
	}

	public Integer getShowOthSigAnsOnSig() {
		return showOthSigAnsOnSig;
	}

	public void setShowOthSigAnsOnSig(Integer showOthSigAnsOnSig) {
		this.showOthSigAnsOnSig = showOthSigAnsOnSig;
	}

	public Integer getAllowWorkflowMsgsSetting() {
		return allowWorkflowMsgsSetting;
	}	

	public Integer getConvertDocuments() {
		return convertDocuments;
	}

	public void setConvertDocuments(Integer convertDocuments) {
		this.convertDocuments = convertDocuments;
	}

	public Integer getAllowTemplOverride() {
		return allowTemplOverride;
	}

	public void setAllowTemplOverride(Integer allowTemplOverride) {
		this.allowTemplOverride = allowTemplOverride;
	}

	public Boolean getAllowSignerDelegat() {
		return allowSignerDelegat;
	}

	public void setAllowSignerDelegat(Boolean allowSignerDelegat) {
		this.allowSignerDelegat = allowSignerDelegat;
	}

	public Boolean getSignerAutoDelegate() {
		return signerAutoDelegate;
	}

	public void setSignerAutoDelegate(Boolean signerAutoDelegate) {
		this.signerAutoDelegate = signerAutoDelegate;
	}

	public void setAllowAccessSecSign(Boolean allowAccessSecSign) {
		this.allowAccessSecSign = allowAccessSecSign;
	}

	public Boolean getAllowCustSender() {
		return allowCustSender;
	}

	public void setAllowCustSender(Boolean allowCustSender) {
		this.allowCustSender = allowCustSender;
	}		

	public Boolean getAllowSimNamesEid() {
		return allowSimNamesEid;
	}

	public void setAllowSimNamesEid(Boolean allowSimNamesEid) {
		this.allowSimNamesEid = allowSimNamesEid;
	}	

	public void setSignatureTimeStamp(Long signatureTimeStamp) {
		this.signatureTimeStamp = signatureTimeStamp;
	}

	public Long getSignatureTimeStamp() {
		return signatureTimeStamp;
	}

	public void setSignatureExpiry(Long signatureExpiry) {
		this.signatureExpiry = signatureExpiry;
	}

	public Long getSignatureExpiry() {
		return signatureExpiry;
	}

	public Boolean getAllowPartialFnEid() {
		return allowPartialFnEid;
	}

	public void setAllowPartialFnEid(Boolean allowPartialFnEid) {
		this.allowPartialFnEid = allowPartialFnEid;
	}

	public Boolean getAllowPartialLnEid() {
		return allowPartialLnEid;
	}

	public void setAllowPartialLnEid(Boolean allowPartialLnEid) {
		this.allowPartialLnEid = allowPartialLnEid;
	}	
	
	public Boolean getEnableDocProc() {
		return enableDocProc;
	}

	public void setEnableDocProc(Boolean enableDocProc) {
		this.enableDocProc = enableDocProc;
	}

	public Boolean getDocProcEnabledSetting() {
		return docProcEnabledSetting;
	}

	public void setDocProcEnabledSetting(Boolean docProcEnabledSetting) {
		this.docProcEnabledSetting = docProcEnabledSetting;
	}	

	public Integer getSigOverlayIndex() {
		return sigOverlayIndex;
	}

	public void setSigOverlayIndex(Integer sigOverlayIndex) {
		this.sigOverlayIndex = sigOverlayIndex;
	}

	public Integer getSigOverlayCount() {
		return sigOverlayCount;
	}

	public void setSigOverlayCount(Integer sigOverlayCount) {
		this.sigOverlayCount = sigOverlayCount;
	}

	public void setSignerCanCancel(Boolean signerCanCancel) {
		this.signerCanCancel = signerCanCancel;
	}	

	public void setSignerCanDecline(Boolean signerCanDecline) {
		this.signerCanDecline = signerCanDecline;
	}

	public void setSignerCanRemove(Boolean signerCanRemove) {
		this.signerCanRemove = signerCanRemove;
	}

	public void setSignerCanReassign(Boolean signerCanReassign) {
		this.signerCanReassign = signerCanReassign;
	}

	public void setSignerCanView(Boolean signerCanView) {
		this.signerCanView = signerCanView;
	}

	public void setSignerCanSign(Boolean signerCanSign) {
		this.signerCanSign = signerCanSign;
	}	

	public Boolean getUseWorkflowNameAsFile() {
		return useWorkflowNameAsFile;
	}

	public void setUseWorkflowNameAsFile(Boolean useWorkflowNameAsFile) {
		this.useWorkflowNameAsFile = useWorkflowNameAsFile;
	}	

	public Integer getSignerTimeout() {
		return signerTimeout;
	}

	public void setSignerTimeout(Integer signerTimeout) {
		this.signerTimeout = signerTimeout;
	}

	public Integer getSignerMaxCount() {
		return signerMaxCount;
	}

	public void setSignerMaxCount(Integer signerMaxCount) {
		this.signerMaxCount = signerMaxCount;
	}

	public Integer getSignerOrderIndex() {
		return signerOrderIndex;
	}

	public void setSignerOrderIndex(Integer signerOrderIndex) {
		this.signerOrderIndex = signerOrderIndex;
	}

	public Integer getSignerRoleIndex() {
		return signerRoleIndex;
	}

	public void setSignerRoleIndex(Integer signerRoleIndex) {
		this.signerRoleIndex = signerRoleIndex;
	}

	public Integer getSignerGroupIndex() {
		return signerGroupIndex;
	}

	public void setSignerGroupIndex(Integer signerGroupIndex) {
		this.signerGroupIndex = signerGroupIndex;
	}

	public Integer getSignerLimitIndex() {
		return signerLimitIndex;
	}

	public void setSignerLimitIndex(Integer signerLimitIndex) {
		this.signerLimitIndex = signerLimitIndex;
	}

	public void setShowExternalSigner(Boolean showExternalSigner) {
		this.showExternalSigner = showExternalSigner;
	}

	public Boolean getShowInternalSigner() {
		return showInternalSigner;
	}

	public void setShowInternalSigner(Boolean showInternalSigner) {
		this.showInternalSigner = showInternalSigner;
	}

	public Boolean getShowLocalSigner() {
		return showLocalSigner;
	}

	public void setShowLocalSigner(Boolean showLocalSigner) {
		this.showLocalSigner = showLocalSigner;
	}

	public Boolean getAllowSecSignerCert() {
		return allowSecSignerCert;
	}

	public void setAllowSecSignerCert(Boolean allowSecSignerCert) {
		this.allowSecSignerCert = allowSecSignerCert;
	}	

	public Boolean getAllowRemSigRegistration() {
		return allowRemSigRegistration;
	}

	public void setAllowRemSigRegistration(Boolean allowRemSigRegistration) {
		this.allowRemSigRegistration = allowRemSigRegistration;
	}

	public Boolean getAllowRemSigAdvanced() {
		return allowRemSigAdvanced;
	}

	public void setAllowRemSigAdvanced(Boolean allowRemSigAdvanced) {
		this.allowRemSigAdvanced = allowRemSigAdvanced;
	}

	public Boolean getAllowRemSigQualified() {
		return allowRemSigQualified;
	}

	public void setAllowRemSigQualified(Boolean allowRemSigQualified) {
		this.allowRemSigQualified = allowRemSigQualified;
	}	

	public void setAllowSecSignerSeal(Boolean allowSecSignerSeal) {
		this.allowSecSignerSeal = allowSecSignerSeal;
	}

	public Boolean getAllowRemSigSeal() {
		return allowRemSigSeal;
	}

	public void setAllowRemSigSeal(Boolean allowRemSigSeal) {
		this.allowRemSigSeal = allowRemSigSeal;
	}

	public Boolean getAllowRemSigSecSigner() {
		return allowRemSigSecSigner;
	}

	public void setAllowRemSigSecSigner(Boolean allowRemSigSecSigner) {
		this.allowRemSigSecSigner = allowRemSigSecSigner;
	}

	public void setAllowRemSigDisabled(Boolean allowRemSigDisabled) {
		this.allowRemSigDisabled = allowRemSigDisabled;
	}

	/**
	 * Reads the public field, so a direct assignment to remoteSigEnabled is seen here just like
	 * one made through the setter.
	 */
	public Boolean getRemoteSigEnabled() {
		return remoteSigEnabled;
	}

	public void setRemoteSigEnabled(Boolean remoteSigEnabled) {
		this.remoteSigEnabled = remoteSigEnabled;
	}

	public Boolean getAdvSigEnabled() {
		return advSigEnabled;
	}

	public void setAdvSigEnabled(Boolean advSigEnabled) {
		this.advSigEnabled = advSigEnabled;
	}
	
	/**
	 * Builds a new map: a HashMap copy of WorkflowSettingsDao.getDefaultSettings(), then sixteen
	 * keys overwritten from Boolean getters. The defaults map itself is never changed, and the
	 * settings field is not consulted. Each value is String.valueOf of the getter, so an unset
	 * field gives the text "null" instead of removing the key, while TRUE and FALSE give "true"
	 * and "false". Later field changes show up only in maps built after them.
	 */
	public Map<String, String> getSettingsWithOverrides() {
		// Copying into a new HashMap keeps the puts below out of the shared defaults map; a null
		// return from getDefaultSettings would throw NullPointerException here.
		Map<String, String> s = new HashMap<String, String>(WorkflowSettingsDao.getDefaultSettings());
		// Each manager key is paired with an observer key filled from the same getter, so the two
		// always hold the same text in the result.
		s.put("infrm_wflmanager_onfinish", String.valueOf(this.getInfrmWflStOnFinish()));
		s.put("infrm_wflobserver_onfinish", String.valueOf(this.getInfrmWflStOnFinish()));		
		s.put("infrm_wflmanager_oncancel", String.valueOf(this.getWrkflowEditable()));
		s.put("infrm_wflobserver_oncancel", String.valueOf(this.getWrkflowEditable()));
		s.put("infrm_wflmanager_onerror", String.valueOf(this.getAutoSigPosOnlyDocs()));
		s.put("infrm_wflobserver_onerror", String.valueOf(this.getAutoSigPosOnlyDocs()));
		// Computed once and reused for all ten forbidsamesigner keys, which therefore always hold
		// the same text, e.g. "true" in each when the field is Boolean.TRUE.
		String fs = String.valueOf(this.getMustSetRejectMessage());
		s.put("forbidsamesigner_viewcheck", fs);
		s.put("forbidsamesigner_initials", fs);		
		s.put("forbidsamesigner_simplesig", fs);
		s.put("forbidsamesigner_advsig", fs);
		s.put("forbidsamesigner_qualsig", fs);
		s.put("forbidsamesigner_seal", fs);
		s.put("forbidsamesigner_remote_advsig", fs);
		s.put("forbidsamesigner_remote_qualsig", fs);
		s.put("forbidsamesigner_remote_seal", fs);
		s.put("forbidsamesigner_secsigner", fs);
		return s;
	}

	public void setSigAccountCheckEnabled(Boolean sigAccountCheckEnabled) {
		this.sigAccountCheckEnabled = sigAccountCheckEnabled;
	}
	
	public Boolean getSignerCanEditFields() {
		return signerCanEditFields;
	}

	public void setSignerCanEditFields(Boolean signerCanEditFields) {
		this.signerCanEditFields = signerCanEditFields;
	}

	public Boolean getSignerCanAddFields() {
		return signerCanAddFields;
	}

	public void setSignerCanAddFields(Boolean signerCanAddFields) {
		this.signerCanAddFields = signerCanAddFields;
	}

	public Boolean getSignerCanRemoveFields() {
		return signerCanRemoveFields;
	}

	public void setSignerCanRemoveFields(Boolean signerCanRemoveFields) {
		this.signerCanRemoveFields = signerCanRemoveFields;
	}	
	
	public Boolean getSecSignerAllowed() {
		return secSignerAllowed;
	}	

	public void setSecSignerAllowed(Boolean secSignerAllowed) {
		this.secSignerAllowed = secSignerAllowed;
	}	

	/**
	 * Returned exactly as stored; no format check is made on this text here.
	 */
	public String getDocProcServerURL() {
		return docProcServerURL;
	}

	public void setDocProcServerURL(String docProcServerURL) {
		this.docProcServerURL = docProcServerURL;
	}

	// Each character position of the flag string is one flag; '1' means the flag is set.
	private static boolean isSettingFlagSet(String setting, int flag, String defFlags) {

		// Flag 18 reads as unset whatever the flag string holds, and this check comes before any
		// other.
		if (flag == 18)
			return false;

		// A null or empty setting falls back to defFlags as a whole. A non-empty setting is used
		// on its own even when it is shorter than defFlags, so positions past its end read as
		// unset instead of taking the default's character.
		if (StringUtil.isNullOrEmpty(setting))
			setting = defFlags;

		// Bounds guard: negative flags and positions at or past the end give false instead of an
		// exception, e.g. with "0110" any flag above 3 is false. An empty defFlags in use makes
		// every flag false, since length - 1 is -1; a null defFlags in use with a flag of zero or
		// more throws NullPointerException.
		if (flag < 0 || flag > setting.length() - 1)
			return false;

		// Only the character '1' counts; '0', a space or any other character reads as unset.
		// Example: setting "0110", flag 2 gives charAt(2) = '1', so true; flag 0 gives '0', so
		// false.
		return setting.charAt(flag) == '1';
	}	

	/**
	 * Uses the string held in mailAddressOnError as the flag string, and falls back to
	 * WorkflowConfService.getPermissionFlags() when that string is null or empty. Position, range
	 * and flag-18 rules are those of isSettingFlagSet.
	 */
	public boolean isFlagEnabled(int flag) {
		return isSettingFlagSet(getMailAddressOnError(), flag, WorkflowConfService.getPermissionFlags());
	}

	/**
	 * Same lookup as isFlagEnabled, but over the archiveMailAddress string; isFlagEnabledFor
	 * relies on it when it gets no workflow context.
	 */
	public boolean isFlagEnabledInOther(int flag) {
		return isSettingFlagSet(getArchiveMailAddress(), flag, WorkflowConfService.getPermissionFlags());
	}

	/**
	 * Maps a flag number to the external-user check for that kind of signature. Every check except
	 * the one for flag 18 reads a settings entry, so the settings map must be loaded first or
	 * SecSignerException follows. Flags not listed, e.g. 3, give false without touching the
	 * settings. Flag 18 goes to isExternalUserDisabled, which returns false.
	 */
	public boolean isExternalAllowedForFlag(int flag) throws SecSignerException {
		switch (flag) {
		case 2:
			return this.isExternalSimpleSigAllowed();
		case 24:
			return this.isExternalInitialsAllowed();
		case 8:
			return this.isExternalRemoteAdvSigAllowed();
		case 9:
			return this.isExternalRemoteQualSigAllowed();
		case 17:
			return this.isExternalRemoteSealAllowed();
		case 10000:
			return this.isExternalSecSignerAllowed();
		case 18:
			return this.isExternalUserDisabled();
		}

		return false;
	}
	
	/**
	 * With a context, that context's description string is the flag string; with null, the
	 * organisation's archiveMailAddress string is used through isFlagEnabledInOther. An empty
	 * description falls back to the permission flags, not to the organisation string.
	 */
	public boolean isFlagEnabledFor(WorkflowContext wflContext, int flag) {
		if (wflContext == null)
			return isFlagEnabledInOther(flag);

		String setting = wflContext.getDescription();

		return isSettingFlagSet(setting, flag, WorkflowConfService.getPermissionFlags());
	}

	/**
	 * Returns the stored map itself, or null before setSettings; changes made through it are seen
	 * by getSetting.
	 */
	public Map<String, String> getSettings() {
		return settings;
	}

	/**
	 * Keeps the caller's map by reference. Passing null puts getSetting and every check built on
	 * it back into the throwing state.
	 */
	public void setSettings(Map<String, String> settings) {
		this.settings = settings;
	}

	/**
	 * Looks in the loaded map first, then in the defaults of WorkflowSettingsDao. A key present in
	 * the map with a null value returns null without consulting the defaults, because containsKey
	 * decides the branch. A key missing from both returns null and logs a warning naming the key,
	 * on every such call.
	 */
	public String getSetting(String key) throws SecSignerException {
		if (settings != null) {
			if (settings.containsKey(key)) {
				return settings.get(key);
			} else {
				// The defaults map is fetched again on each miss; a null return from
				// getDefaultSettings would throw NullPointerException here.
				String s = WorkflowSettingsDao.getDefaultSettings().get(key);

				if (s == null)
				{
					Logger.logWarning("No default settings was defined for setting '" + key + "'.");
				}

				return s;
			}
		} else {
			throw new SecSignerException("Cannot get workflow setting. Workflow settings map is null and must be loaded from database first.");
		}
	}

	/**
	 * True when the setting resolves to any non-empty text, including "false" or "0"; it tells
	 * whether a value exists, not what it says. The external-user checks below use it to choose
	 * between parsing the value and their fixed default.
	 */
	public boolean isSettingTrue(String key) throws SecSignerException {
		return StringUtil.isNotEmpty(this.getSetting(key));
	}

	/**
	 * The value passes through StringUtil.trimToNull and then Boolean.parseBoolean, which gives
	 * true only for "true" in any letter case; a missing value, or text such as "1" or "yes",
	 * gives false.
	 */
	public boolean getBooleanSetting(String key) throws SecSignerException {

		String s = StringUtil.trimToNull(getSetting(key));
		return Boolean.parseBoolean(s);

	}

	/**
	 * A missing or blank value gives 0 after StringUtil.trimToNull. Anything else goes to
	 * Integer.parseInt, so "12" gives 12, while "12h" or a number beyond the int range throws
	 * NumberFormatException. That exception is unchecked and is not wrapped in SecSignerException.
	 */
	public int getIntSetting(String key) throws SecSignerException {

		String s = StringUtil.trimToNull(getSetting(key));
		if (s == null) {
			return 0;
		} else {
			return Integer.parseInt(s);
		}
	}

	/**
	 * This boolean check and the next three each read one fixed key through getBooleanSetting, so
	 * a missing key gives false.
	 */
	public boolean isShadowAccountsExternalUser() throws SecSignerException {
		return this.getBooleanSetting("signme_shadowaccounts_externaluser");
	}

	public boolean isShadowAccountsInternalUser() throws SecSignerException {
		return this.getBooleanSetting("signme_shadowaccounts_internaluser");
	}

	public boolean isRemSigAccountExternalUser() throws SecSignerException {
		return this.getBooleanSetting("allow_rem_sig_account_externaluser");
	}

	public boolean isRemSigAccountInternalUser() throws SecSignerException {
		return this.getBooleanSetting("allow_rem_sig_account_internaluser");
	}

	/**
	 * The three phone-number checks read the same key and compare it with a different constant
	 * each, so at most one of them is true for a given value; a missing or unknown value makes all
	 * three false. Calling equals on the constant avoids a NullPointerException for a null
	 * setting.
	 */
	public boolean isLandlinePhoneNrAllowed() throws SecSignerException {
		return "signme_landlinenr".equals(this.getSetting("signme_phonenr_allowed_shadow_accounts"));
	}

	public boolean isMobilePhoneNrAllowed() throws SecSignerException {
		return "signme_mobilephonenr".equals(this.getSetting("signme_phonenr_allowed_shadow_accounts"));
	}

	public boolean isAllPhoneNrAllowed() throws SecSignerException {
		return "signme_allphonenr".equals(this.getSetting("signme_phonenr_allowed_shadow_accounts"));
	}

	/**
	 * Like the other boolean checks, this gives false for a missing key or any value other than
	 * "true".
	 */
	public boolean isStoreRemoteSigProvAccountExternal() throws SecSignerException {
		return this.getBooleanSetting("store_remotesigprov_account_externaluser");
	}

	public boolean isAnonymizeExternalUser() throws SecSignerException {
		return this.getBooleanSetting("anonymize_externaluser");
	}

	public boolean isStoreRemoteSigProvAccountDataInProfile() throws SecSignerException {
		return this.getBooleanSetting("store_remotesigprov_accountdata_in_profile");
	}

	/**
	 * This integer setting and the four after it are read through getIntSetting: a missing value
	 * gives 0, and non-numeric text throws NumberFormatException.
	 */
	public int getDeleteRemoteSigProvInternalInactive() throws SecSignerException {
		return this.getIntSetting("delete_remotesigprov_account_internaluser_inactive");
	}

	public int getDeleteRemoteSigProvExternalInactive() throws SecSignerException {
		return this.getIntSetting("delete_remotesigprov_account_externaluser_inactive");
	}

	public int getRemoteSigProvIdentExpirationWarning() throws SecSignerException {
		return this.getIntSetting("remotesigprov_account_ident_expiration_warning");
	}

	public int getRemoteSigProvIdentExpirationWarningMaxCount() throws SecSignerException {
		return this.getIntSetting("remotesigprov_account_ident_expiration_warning_max_count");
	}

	public int getRemoteSignatureTimeAdjust() throws SecSignerException {
		return this.getIntSetting("remotesignature_timeadjust");
	}

	/**
	 * A value below 1, including the 0 that getIntSetting returns for a missing entry, is replaced
	 * by the default entry for the same key. Example: the map holds "0" or "-5", so the parsed
	 * default is returned; the map holds "20000", so 20000 is returned. If the default entry is
	 * missing too, Integer.parseInt(null) throws NumberFormatException.
	 */
	public int getSignaturePdfEstSigByteLen() throws SecSignerException {
		int byteLen = this.getIntSetting("signature_pdfestsigbytelen");
		if (byteLen < 1) {
			byteLen = Integer.parseInt(WorkflowSettingsDao.getDefaultSettings().get("signature_pdfestsigbytelen"));
		}
		return byteLen;
	}

	/**
	 * Defaults to true when the key has no value. A non-empty value decides through
	 * getBooleanSetting, so any text other than "true" in some letter case, e.g. "no" or "0",
	 * turns it off.
	 */
	public boolean isSecSignerSignedDocsMustBeApproved() throws SecSignerException {
		if (this.isSettingTrue("secsigner_signeddocs_must_be_approved")) {
			return this.getBooleanSetting("secsigner_signeddocs_must_be_approved");
		} else {
			return true;
		}
	}

	/**
	 * Both certificate warning values are read through getIntSetting, so a missing entry gives 0.
	 */
	public int getSecSignerCertExpirationWarning() throws SecSignerException {
		return this.getIntSetting("secsigner_certificate_expiration_warning");
	}

	public int getSecSignerCertExpirationWarningMaxCount() throws SecSignerException {
		return this.getIntSetting("secsigner_certificate_expiration_warning_max_count");
	}

	/**
	 * Defaults to false; only a value that reads as true turns it on. An empty value would also
	 * give false through getBooleanSetting, so the result is the same as a plain getBooleanSetting
	 * call.
	 */
	public boolean isAssignUserSecSignerCertificates() throws SecSignerException {
		if (this.isSettingTrue("assign_user_secsigner_certificates")) {
			return this.getBooleanSetting("assign_user_secsigner_certificates");
		} else {
			return false;
		}
	}

	/**
	 * Like the phone-number checks, the two role checks compare one key with different constants,
	 * so at most one of them is true.
	 */
	public boolean isSignerRoleWorkflowManager() throws SecSignerException {
		return "signer_role_workflow_manager".equals(this.getSetting("signer_role_in_workflow"));
	}

	public boolean isSignerRoleWorkflowObserver() throws SecSignerException {
		return "signer_role_workflow_observer".equals(this.getSetting("signer_role_in_workflow"));
	}

	/**
	 * The seal approval value is parsed by Integer.parseInt as stored, without trimming. A missing
	 * or empty value gives false, while text such as "three" or " 3" throws NumberFormatException.
	 * The four variants differ only in the number they compare; NotOne is true for 0, 2, 3 or any
	 * other number except 1.
	 */
	public boolean isSigApprovalForSealThree() throws SecSignerException {
		String sigApproval = this.getSetting("sig_approval_for_seal");
		return StringUtil.isNotEmpty(sigApproval) && Integer.parseInt(sigApproval) == 3;
	}

	public boolean isSigApprovalForSealTwo() throws SecSignerException {
		String sigApproval = this.getSetting("sig_approval_for_seal");
		return StringUtil.isNotEmpty(sigApproval) && Integer.parseInt(sigApproval) == 2;
	}

	public boolean isSigApprovalForSealFive() throws SecSignerException {
		String sigApproval = this.getSetting("sig_approval_for_seal");
		return StringUtil.isNotEmpty(sigApproval) && Integer.parseInt(sigApproval) == 5;
	}

	public boolean isSigApprovalForSealNotOne() throws SecSignerException {
		String sigApproval = this.getSetting("sig_approval_for_seal");
		return StringUtil.isNotEmpty(sigApproval) && Integer.parseInt(sigApproval) != 1;
	}	
	
    /**
     * Pattern for the external-user checks: a non-empty value decides through getBooleanSetting,
     * and a missing one falls back to the fixed default of each method. Here that default is true,
     * so only a stored value other than "true" makes this false.
     */
    public boolean isExternalSimpleSigAllowed() throws SecSignerException {
        if (this.isSettingTrue("allowedexternaluser_simplesig")) {
            return this.getBooleanSetting("allowedexternaluser_simplesig");
        } else {
            return true;
        }
    }    
    
    /**
     * Missing value defaults to true, as for simple signatures; a stored "false" or any other
     * non-"true" text gives false.
     */
    public boolean isExternalInitialsAllowed() throws SecSignerException {
        if (this.isSettingTrue("allowedexternaluser_initials")) {
            return this.getBooleanSetting("allowedexternaluser_initials");
        } else {
            return true;
        }
    }    
    
    /**
     * Fixed answer: false regardless of the settings, and it never throws despite its declaration.
     * isExternalAllowedForFlag returns it for flag 18.
     */
    public boolean isExternalUserDisabled() throws SecSignerException {
    	return false;
    }  
    
    /**
     * Missing value defaults to false here, so this is true only when the setting reads as true.
     */
    public boolean isExternalRemoteAdvSigAllowed() throws SecSignerException {
        if (this.isSettingTrue("allowedexternaluser_remote_advsig")) {
            return this.getBooleanSetting("allowedexternaluser_remote_advsig");
        } else {
            return false;
        }
    }   
    
    /**
     * Missing value defaults to true, unlike the remote advanced and seal checks beside it.
     */
    public boolean isExternalRemoteQualSigAllowed() throws SecSignerException {
        if (this.isSettingTrue("allowedexternaluser_remote_qualsig")) {
            return this.getBooleanSetting("allowedexternaluser_remote_qualsig");
        } else {
            return true;
        }
    }    
    
    /**
     * Missing value defaults to false; only a value reading as true enables it.
     */
    public boolean isExternalRemoteSimpleSigAllowed() throws SecSignerException {
        if (this.isSettingTrue("allowedexternaluser_remote_simplesig")) {
            return this.getBooleanSetting("allowedexternaluser_remote_simplesig");
        } else {
            return false;
        }
    }

    /**
     * Missing value defaults to false; only a value reading as true enables it.
     */
    public boolean isExternalRemoteSealAllowed() throws SecSignerException {
        if (this.isSettingTrue("allowedexternaluser_remote_seal")) {
            return this.getBooleanSetting("allowedexternaluser_remote_seal");
        } else {
            return false;
        }
    }        
    
    /**
     * Missing value defaults to false; isExternalAllowedForFlag reaches it through flag 10000.
     */
    public boolean isExternalSecSignerAllowed() throws SecSignerException {
        if (this.isSettingTrue("allowedexternaluser_secsigner")) {
            return this.getBooleanSetting("allowedexternaluser_secsigner");
        } else {
            return false;
        }
    }

	public Boolean getInfrmSignrOnFinish() {
		return infrmSignrOnFinish;
	}

	public void setInfrmSignrOnFinish(Boolean infrmSignrOnFinish) {
		this.infrmSignrOnFinish = infrmSignrOnFinish;
	}

	public Boolean getInfrmExtnOnFinish() {
		return infrmExtnOnFinish;
	}

	public void setInfrmExtnOnFinish(Boolean infrmExtnOnFinish) {
		this.infrmExtnOnFinish = infrmExtnOnFinish;
	}

	public Integer getAttachDocsOnFinish() {
		return attachDocsOnFinish;
	}

	public void setAttachDocsOnFinish(Integer attachDocsOnFinish) {
		this.attachDocsOnFinish = attachDocsOnFinish;
	}

	public Integer getAttachSigsOnFinish() {
		return attachSigsOnFinish;
	}

	public void setAttachSigsOnFinish(Integer attachSigsOnFinish) {
		this.attachSigsOnFinish = attachSigsOnFinish;
	}

	public Integer getAttachProtOnFinish() {
		return attachProtOnFinish;
	}

	public void setAttachProtOnFinish(Integer attachProtOnFinish) {
		this.attachProtOnFinish = attachProtOnFinish;
	}

	public Integer getAttachVrfyOnFinish() {
		return attachVrfyOnFinish;
	}

	public void setAttachVrfyOnFinish(Integer attachVrfyOnFinish) {
		this.attachVrfyOnFinish = attachVrfyOnFinish;
	}

	public Boolean getInfrmSignrOnCancel() {
		return infrmSignrOnCancel;
	}

	public void setInfrmSignrOnCancel(Boolean infrmSignrOnCancel) {
		this.infrmSignrOnCancel = infrmSignrOnCancel;
	}

	public Boolean getInfrmExtnOnCancel() {
		return infrmExtnOnCancel;
	}

	public void setInfrmExtnOnCancel(Boolean infrmExtnOnCancel) {
		this.infrmExtnOnCancel = infrmExtnOnCancel;
	}

	public Boolean getInfrmWflStOnCancel() {
		return infrmWflStOnCancel;
	}

	public void setInfrmWflStOnCancel(Boolean infrmWflStOnCancel) {
		this.infrmWflStOnCancel = infrmWflStOnCancel;
	}

	public Integer getAttachDocsOnCancel() {
		return attachDocsOnCancel;
	}

	public void setAttachDocsOnCancel(Integer attachDocsOnCancel) {
		this.attachDocsOnCancel = attachDocsOnCancel;
	}

	public Integer getAttachSigsOnCancel() {
		return attachSigsOnCancel;
	}

	public void setAttachSigsOnCancel(Integer attachSigsOnCancel) {
		this.attachSigsOnCancel = attachSigsOnCancel;
	}

	public Integer getAttachProtOnCancel() {
		return attachProtOnCancel;
	}

	public void setAttachProtOnCancel(Integer attachProtOnCancel) {
		this.attachProtOnCancel = attachProtOnCancel;
	}

	public Integer getAttachVrfyOnCancel() {
		return attachVrfyOnCancel;
	}

	public void setAttachVrfyOnCancel(Integer attachVrfyOnCancel) {
		this.attachVrfyOnCancel = attachVrfyOnCancel;
	}

	public Boolean getInfrmSignrOnError() {
		return infrmSignrOnError;
	}

	public void setInfrmSignrOnError(Boolean infrmSignrOnError) {
		this.infrmSignrOnError = infrmSignrOnError;
	}

	public Boolean getInfrmExtnOnError() {
		return infrmExtnOnError;
	}

	public void setInfrmExtnOnError(Boolean infrmExtnOnError) {
		this.infrmExtnOnError = infrmExtnOnError;
	}

	public Boolean getInfrmWflStOnError() {
		return infrmWflStOnError;
	}

	public void setInfrmWflStOnError(Boolean infrmWflStOnError) {
		this.infrmWflStOnError = infrmWflStOnError;
	}

	public Integer getAttachDocsOnError() {
		return attachDocsOnError;
	}

	public void setAttachDocsOnError(Integer attachDocsOnError) {
		this.attachDocsOnError = attachDocsOnError;
	}

	public Integer getAttachSigsOnError() {
		return attachSigsOnError;
	}

	public void setAttachSigsOnError(Integer attachSigsOnError) {
		this.attachSigsOnError = attachSigsOnError;
	}

	public Integer getAttachProtOnError() {
		return attachProtOnError;
	}

	public void setAttachProtOnError(Integer attachProtOnError) {
		this.attachProtOnError = attachProtOnError;
	}

	public Integer getAttachVrfyOnError() {
		return attachVrfyOnError;
	}

	public void setAttachVrfyOnError(Integer attachVrfyOnError) {
		this.attachVrfyOnError = attachVrfyOnError;
	}

	public Boolean getInfrmSignrOnUpdate() {
		return infrmSignrOnUpdate;
	}

	public void setInfrmSignrOnUpdate(Boolean infrmSignrOnUpdate) {
		this.infrmSignrOnUpdate = infrmSignrOnUpdate;
	}

	public Boolean getInfrmExtnOnUpdate() {
		return infrmExtnOnUpdate;
	}

	public void setInfrmExtnOnUpdate(Boolean infrmExtnOnUpdate) {
		this.infrmExtnOnUpdate = infrmExtnOnUpdate;
	}

	/**
	 * No attrs entry names this field, so it is reached only through this getter and setter pair.
	 */
	private Integer downloadLinkReminderDays;

	public Integer getDownloadLinkReminderDays() {
		return downloadLinkReminderDays;
	}

	public void setDownloadLinkReminderDays(Integer downloadLinkReminderDays) {
		this.downloadLinkReminderDays = downloadLinkReminderDays;
	}

	public Boolean getShowWorkflowsInDashboard() {
		return showWorkflowsInDashboard;
	}

	public Boolean getShowAdhocWorkflowSplit() {
		return showAdhocWorkflowSplit;
	}

	/** Whether users start on the signer dashboard. */
	public Boolean getSignerStartup() {
		return signerStartup;
	}

	public void setSignerStartup(Boolean signerStartup) {
		this.signerStartup = signerStartup;
	}

	/** Whether the emails to a signer name the signers of the steps before and after. */
	public boolean isNeighbourSignerInfoEnabled() throws SecSignerException {
		// A missing key gives false through getBooleanSetting, so this stays off unless the
		// settings map or the defaults hold "true".
		return this.getBooleanSetting("neighbour_signer_info");
	}

	/** Whether the dashboard links of the emails lead straight to the creator or signer dashboard. */
	public boolean isDirectDashboardLinks() throws SecSignerException {
		// Same reading rule as isNeighbourSignerInfoEnabled: only "true", in any letter case,
		// after trimming switches it on.
		return this.getBooleanSetting("direct_dashboard_links");
	}

	/**
	 * Field and accessors use the same name as the attrs entry "showNextSigner", so there is only
	 * one pair here, unlike the dashboard fields declared at the top. The five fields below follow
	 * the same scheme.
	 */
	private Boolean showNextSigner;

	public Boolean getShowNextSigner() {
		return showNextSigner;
	}

	public void setShowNextSigner(Boolean showNextSigner) {
		this.showNextSigner = showNextSigner;
	}

	private Boolean annotateExternalSigner;

	public Boolean getAnnotateExternalSigner() {
		return annotateExternalSigner;
	}

	public void setAnnotateExternalSigner(Boolean annotateExternalSigner) {
		this.annotateExternalSigner = annotateExternalSigner;
	}

	private Boolean showProcessResults;

	public Boolean getShowProcessResults() {
		return showProcessResults;
	}

	public void setShowProcessResults(Boolean showProcessResults) {
		this.showProcessResults = showProcessResults;
	}

	private Boolean showSignerInfo;

	public Boolean getShowSignerInfo() {
		return showSignerInfo;
	}

	public void setShowSignerInfo(Boolean showSignerInfo) {
		this.showSignerInfo = showSignerInfo;
	}

	private Boolean showSignerDetails;

	public Boolean getShowSignerDetails() {
		return showSignerDetails;
	}

	public void setShowSignerDetails(Boolean showSignerDetails) {
		this.showSignerDetails = showSignerDetails;
	}

	private Boolean separateExternalProcesses;

	public Boolean getSeparateExternalProcesses() {
		return separateExternalProcesses;
	}

	public void setSeparateExternalProcesses(Boolean separateExternalProcesses) {
		this.separateExternalProcesses = separateExternalProcesses;
	}

	/** Set when no notifications are to be sent to the signers of the organisation's workflows. */
	public boolean notificationsDisabled;

	// the attribute "dateChanged": when the settings were saved last
	private java.util.Date dateChanged;

	/**
	 * Returns the stored Date object itself; a caller that changes it changes this configuration's
	 * value too.
	 */
	public java.util.Date getDateChanged() {
		return dateChanged;
	}

	/**
	 * Keeps the caller's Date object, not a copy, so later changes to that object show up here.
	 */
	public void setDateChanged(java.util.Date dateChanged) {
		this.dateChanged = dateChanged;
	}

	/**
	 * How an eID's names are compared with a signer's: non-Latin names as variants or as the
	 * primary names, umlauts spelled out; the table has no columns for them, so they stay off.
	 */
	private boolean addNonLatinNamesAsVariants;
	private boolean addNonLatinNamesAsPrimaryNames;
	private boolean useUmlaute;

	public boolean getAddNonLatinNamesAsVariants() {
		return addNonLatinNamesAsVariants;
	}

	public boolean getAddNonLatinNamesAsPrimaryNames() {
		return addNonLatinNamesAsPrimaryNames;
	}

	public boolean getUseUmlaute() {
		return useUmlaute;
	}

	/**
	 * Fields named exactly like their attrs entries, each with a single accessor pair further
	 * down. Unlike the fields at the top, no second name leads to them.
	 */
	private Integer portfVirScanWait;
	/**
	 * Separate from the Boolean allowWorkflowLifeSpan: this one holds an Integer, and writing
	 * either leaves the other unchanged.
	 */
	private Integer workflowLifeSpan;
	private Boolean allowedWrkflAction;
	private Boolean infrmWflStOnUpdate;
	private Boolean signAllProtocols;
	private Boolean signAllDocuments;
	private Long sigCertUserIdId;
	private Boolean saveUnsignedProtcl;
	private Boolean externMustOtpSMS;
	private Boolean externMustOtpMail;
	private Boolean externClrSigAnnot;
	private Boolean refallowintern;
	private Boolean refallowextern;
	private Boolean allowAccessSmsOtp;
	private Boolean allowAccessMailOtp;
	private Boolean allowAccessPasswrd;
	private Boolean allowAccessEid;
	private Boolean allowAccessEidSgUp;
	/**
	 * Separate from the Boolean delInArchiveAfter; this Integer field has its own accessors and
	 * attrs entry.
	 */
	private Integer delInactiveAfter;

	/**
	 * Short-named pair over portfolioCheckInterval, matching attrs; a write here is seen by
	 * getPortfolioCheckInterval, and the reverse.
	 */
	public Integer getPortfolioChckIntvl() {
		return portfolioCheckInterval;
	}

	public void setPortfolioChckIntvl(Integer portfolioCheckInterval) {
		this.portfolioCheckInterval = portfolioCheckInterval;
	}

	public Integer getPortfolioLockDur() {
		return portfolioLockDuration;
	}

	public void setPortfolioLockDur(Integer portfolioLockDuration) {
		this.portfolioLockDuration = portfolioLockDuration;
	}

	public Integer getPortfVirScanWait() {
		return portfVirScanWait;
	}

	public void setPortfVirScanWait(Integer portfVirScanWait) {
		this.portfVirScanWait = portfVirScanWait;
	}

	/**
	 * From here on, accessor pairs spelled like attrs entries are backed by the long-named fields
	 * declared at the top. For example, setShowAgreeBtn and setShowAgreeButton write the same
	 * field.
	 */
	public Boolean getShowSignByMeBtn() {
		return showSignByMeButton;
	}

	public void setShowSignByMeBtn(Boolean showSignByMeButton) {
		this.showSignByMeButton = showSignByMeButton;
	}

	public Boolean getShowDashbSplitView() {
		return showDashboardSplitView;
	}

	public void setShowDashbSplitView(Boolean showDashboardSplitView) {
		this.showDashboardSplitView = showDashboardSplitView;
	}

	public Boolean getShowTemplInDashbrd() {
		return showTemplatesInDashboard;
	}

	public void setShowTemplInDashbrd(Boolean showTemplatesInDashboard) {
		this.showTemplatesInDashboard = showTemplatesInDashboard;
	}

	public Boolean getShowWrkflInDashbrd() {
		return showWorkflowsInDashboard;
	}

	public void setShowWrkflInDashbrd(Boolean showWorkflowsInDashboard) {
		this.showWorkflowsInDashboard = showWorkflowsInDashboard;
	}

	public Boolean getShowAdhcWrkflSplit() {
		return showAdhocWorkflowSplit;
	}

	public void setShowAdhcWrkflSplit(Boolean showAdhocWorkflowSplit) {
		this.showAdhocWorkflowSplit = showAdhocWorkflowSplit;
	}

	public Boolean getShowAgreeBtn() {
		return showAgreeButton;
	}

	public void setShowAgreeBtn(Boolean showAgreeButton) {
		this.showAgreeButton = showAgreeButton;
	}

	public Boolean getShowExtDocAccssMsg() {
		return showExternalDocAccessMessage;
	}

	public void setShowExtDocAccssMsg(Boolean showExternalDocAccessMessage) {
		this.showExternalDocAccessMessage = showExternalDocAccessMessage;
	}

	public Boolean getShowPerProcuraSel() {
		return showPerProcuraSelection;
	}

	public void setShowPerProcuraSel(Boolean showPerProcuraSelection) {
		this.showPerProcuraSelection = showPerProcuraSelection;
	}

	/**
	 * Singular spelling as in attrs; it reads the same signersAreVisible field as
	 * getSignersAreVisible.
	 */
	public Boolean getSignerAreVisible() {
		return signersAreVisible;
	}

	public void setSignerAreVisible(Boolean signersAreVisible) {
		this.signersAreVisible = signersAreVisible;
	}

	public Boolean getShowPdfOnlyBtn() {
		return showPdfOnlyButton;
	}

	public void setShowPdfOnlyBtn(Boolean showPdfOnlyButton) {
		this.showPdfOnlyButton = showPdfOnlyButton;
	}

	/**
	 * The only getter for showCreateTsp. Its setter, setShowCreateTsp, is found with the
	 * long-named accessors, because the name is the same in both spellings.
	 */
	public Boolean getShowCreateTsp() {
		return showCreateTsp;
	}

	public Boolean getShowDownloadBtn() {
		return showDownloadButton;
	}

	public void setShowDownloadBtn(Boolean showDownloadButton) {
		this.showDownloadButton = showDownloadButton;
	}

	public Boolean getShowExtDwnlSignBtn() {
		return showExternalDownloadSignButton;
	}

	public void setShowExtDwnlSignBtn(Boolean showExternalDownloadSignButton) {
		this.showExternalDownloadSignButton = showExternalDownloadSignButton;
	}

	public Boolean getShowExtDwnlPortf() {
		return showExternalDownloadPortfolio;
	}

	public void setShowExtDwnlPortf(Boolean showExternalDownloadPortfolio) {
		this.showExternalDownloadPortfolio = showExternalDownloadPortfolio;
	}

	public Boolean getSendExtDwnlLink() {
		return sendExternalDownloadLink;
	}

	public void setSendExtDwnlLink(Boolean sendExternalDownloadLink) {
		this.sendExternalDownloadLink = sendExternalDownloadLink;
	}

	public Integer getExtDwnlLinkLife() {
		return externalDownloadLinkLife;
	}

	public void setExtDwnlLinkLife(Integer externalDownloadLinkLife) {
		this.externalDownloadLinkLife = externalDownloadLinkLife;
	}

	public Boolean getShowExtRmSigRegBtn() {
		return showExternalRemoveSigRegButton;
	}

	public void setShowExtRmSigRegBtn(Boolean showExternalRemoveSigRegButton) {
		this.showExternalRemoveSigRegButton = showExternalRemoveSigRegButton;
	}

	public Boolean getShowRmSigRegBtn() {
		return showRemoveSigRegButton;
	}

	public void setShowRmSigRegBtn(Boolean showRemoveSigRegButton) {
		this.showRemoveSigRegButton = showRemoveSigRegButton;
	}

	/**
	 * The only getter for useOptGroups; its setter is with the long-named accessors, and the attrs
	 * entry has the same spelling.
	 */
	public Boolean getUseOptGroups() {
		return useOptGroups;
	}

	public Boolean getAllowFieldCreation() {
		return allowFieldCreation;
	}

	public Boolean getAllowUser() {
		return allowUser;
	}

	public Boolean getAllowExternalUser() {
		return allowExternalUser;
	}

	public Boolean getAllowUserGroups() {
		return allowUserGroups;
	}

	public Boolean getUseWflNameAsFile() {
		return useWorkflowNameAsFile;
	}

	public void setUseWflNameAsFile(Boolean useWorkflowNameAsFile) {
		this.useWorkflowNameAsFile = useWorkflowNameAsFile;
	}

	/**
	 * Unlike getMustSetRejectMessage, this pair carries no deprecation mark, though both reach the
	 * same field.
	 */
	public Boolean getMustSetRejectMsg() {
		return mustSetRejectMessage;
	}

	public void setMustSetRejectMsg(Boolean mustSetRejectMessage) {
		this.mustSetRejectMessage = mustSetRejectMessage;
	}

	public Boolean getMustSetInvalidMsg() {
		return mustSetInvalidMessage;
	}

	public void setMustSetInvalidMsg(Boolean mustSetInvalidMessage) {
		this.mustSetInvalidMessage = mustSetInvalidMessage;
	}

	public Boolean getMustSetWrkflowName() {
		return mustSetWorkflowName;
	}

	public void setMustSetWrkflowName(Boolean mustSetWorkflowName) {
		this.mustSetWorkflowName = mustSetWorkflowName;
	}

	public Boolean getWrkflowNameUnique() {
		return workflowNameUnique;
	}

	public void setWrkflowNameUnique(Boolean workflowNameUnique) {
		this.workflowNameUnique = workflowNameUnique;
	}

	public Integer getWorkflowLifeSpan() {
		return workflowLifeSpan;
	}

	public void setWorkflowLifeSpan(Integer workflowLifeSpan) {
		this.workflowLifeSpan = workflowLifeSpan;
	}

	/**
	 * Its own field, distinct from allowWorkflowAction: setAllowedWrkflAction does not change
	 * getAllowWorkflowAction, so the two may disagree.
	 */
	public Boolean getAllowedWrkflAction() {
		return allowedWrkflAction;
	}

	public void setAllowedWrkflAction(Boolean allowedWrkflAction) {
		this.allowedWrkflAction = allowedWrkflAction;
	}

	/**
	 * Short pair over visibleWorkflowAction, matching the attrs entry "visibleWrkflAction"; it
	 * shares the field with getVisibleWorkflowAction.
	 */
	public Boolean getVisibleWrkflAction() {
		return visibleWorkflowAction;
	}

	public void setVisibleWrkflAction(Boolean visibleWorkflowAction) {
		this.visibleWorkflowAction = visibleWorkflowAction;
	}

	/**
	 * Short pair over workflowActionOrder; either setter changes what both getters return.
	 */
	public Integer getWrkflActionOrder() {
		return workflowActionOrder;
	}

	public void setWrkflActionOrder(Integer workflowActionOrder) {
		this.workflowActionOrder = workflowActionOrder;
	}

	/**
	 * Short pair over mailAddressOnCancel, spelled like the attrs entry "mailAddressOnCancl".
	 */
	public String getMailAddressOnCancl() {
		return mailAddressOnCancel;
	}

	public void setMailAddressOnCancl(String mailAddressOnCancel) {
		this.mailAddressOnCancel = mailAddressOnCancel;
	}

	public Boolean getInfrmWflStOnUpdate() {
		return infrmWflStOnUpdate;
	}

	public void setInfrmWflStOnUpdate(Boolean infrmWflStOnUpdate) {
		this.infrmWflStOnUpdate = infrmWflStOnUpdate;
	}

	public Boolean getSignAllProtocols() {
		return signAllProtocols;
	}

	public void setSignAllProtocols(Boolean signAllProtocols) {
		this.signAllProtocols = signAllProtocols;
	}

	public Boolean getSignAllDocuments() {
		return signAllDocuments;
	}

	public void setSignAllDocuments(Boolean signAllDocuments) {
		this.signAllDocuments = signAllDocuments;
	}

	public Long getSigCertUserIdId() {
		return sigCertUserIdId;
	}

	public void setSigCertUserIdId(Long sigCertUserIdId) {
		this.sigCertUserIdId = sigCertUserIdId;
	}

	public Boolean getSaveUnsignedProtcl() {
		return saveUnsignedProtcl;
	}

	public void setSaveUnsignedProtcl(Boolean saveUnsignedProtcl) {
		this.saveUnsignedProtcl = saveUnsignedProtcl;
	}

	public Boolean getExternMustOtpSMS() {
		return externMustOtpSMS;
	}

	public void setExternMustOtpSMS(Boolean externMustOtpSMS) {
		this.externMustOtpSMS = externMustOtpSMS;
	}

	public Boolean getExternMustOtpMail() {
		return externMustOtpMail;
	}

	public void setExternMustOtpMail(Boolean externMustOtpMail) {
		this.externMustOtpMail = externMustOtpMail;
	}

	public Boolean getExternClrSigAnnot() {
		return externClrSigAnnot;
	}

	public void setExternClrSigAnnot(Boolean externClrSigAnnot) {
		this.externClrSigAnnot = externClrSigAnnot;
	}

	public Boolean getRefallowintern() {
		return refallowintern;
	}

	public void setRefallowintern(Boolean refallowintern) {
		this.refallowintern = refallowintern;
	}

	public Boolean getRefallowextern() {
		return refallowextern;
	}

	public void setRefallowextern(Boolean refallowextern) {
		this.refallowextern = refallowextern;
	}

	public Boolean getAllowAccessSmsOtp() {
		return allowAccessSmsOtp;
	}

	public void setAllowAccessSmsOtp(Boolean allowAccessSmsOtp) {
		this.allowAccessSmsOtp = allowAccessSmsOtp;
	}

	public Boolean getAllowAccessMailOtp() {
		return allowAccessMailOtp;
	}

	public void setAllowAccessMailOtp(Boolean allowAccessMailOtp) {
		this.allowAccessMailOtp = allowAccessMailOtp;
	}

	/**
	 * The only getter for allowAccessSecSign; its setter, setAllowAccessSecSign, is with the
	 * long-named accessors.
	 */
	public Boolean getAllowAccessSecSign() {
		return allowAccessSecSign;
	}

	public Boolean getAllowAccessPasswrd() {
		return allowAccessPasswrd;
	}

	public void setAllowAccessPasswrd(Boolean allowAccessPasswrd) {
		this.allowAccessPasswrd = allowAccessPasswrd;
	}

	public Boolean getAllowAccessEid() {
		return allowAccessEid;
	}

	public void setAllowAccessEid(Boolean allowAccessEid) {
		this.allowAccessEid = allowAccessEid;
	}

	public Boolean getAllowAccessEidSgUp() {
		return allowAccessEidSgUp;
	}

	public void setAllowAccessEidSgUp(Boolean allowAccessEidSgUp) {
		this.allowAccessEidSgUp = allowAccessEidSgUp;
	}

	/**
	 * Integer counterpart in name only to delInArchiveAfter, which is a Boolean in a separate
	 * field.
	 */
	public Integer getDelInactiveAfter() {
		return delInactiveAfter;
	}

	public void setDelInactiveAfter(Integer delInactiveAfter) {
		this.delInactiveAfter = delInactiveAfter;
	}

	/**
	 * Short-named pair over allowWorkflowMsgsSetting, since the attrs entry is
	 * "allowWorkflowMsgs"; getAllowWorkflowMsgsSetting reads the same field, and
	 * setAllowWorkflowMsgs is the only way to write it.
	 */
	public Integer getAllowWorkflowMsgs() {
		return allowWorkflowMsgsSetting;
	}

	public void setAllowWorkflowMsgs(Integer allowWorkflowMsgsSetting) {
		this.allowWorkflowMsgsSetting = allowWorkflowMsgsSetting;
	}
}
