/*
 * Holds the settings of one e-mail group. These are a required organisation id and group type id,
 * a short name and name, sender details, and a long run of optional Long ids, Boolean flags and
 * colour strings. The class adds plain fields with getters and setters on top of
 * AuditedBusinessObject, while shortName, name and description are read through inherited getters.
 * defAttributes gives the superclass the attribute names in a fixed order. validate reads every
 * field through its getter, so it sees whatever the setters last stored. No setter checks or links
 * one field to another, so the setters can be called in any order.
 */
package welroren.bo;

import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class EMailGroup extends AuditedBusinessObject {
	private static final long serialVersionUID = 20241105001L;
	/**
	 * Attribute names in the order defAttributes returns them. shortName, name and description
	 * have no field in this class, and validate reads them through inherited getters.
	 */
	private static final String[] attributeNames = { "orgId", "eMailGroupTypeId", "shortName", "name", "description", "defaultEMailGroup", "dateChanged",  "modifiedBy","themeChanged", "senderAddress", "senderSms",
			"salutationId","closingId", "dwnldLinkPhraseId","dwnldLinkLabelId","mailAttchPhraseId", "prevSgnrPhraseId", "nextSgnrPhraseId", "supportPhraseId", 
		    "supportLinkId", "supportLinkLablId", "supportEmailId", "supportEmailLablId", "supportPhoneNrId","showSummary","emailLogoId","emailLogoAlignm","emailLogoPosition","emailFontId", 
			"fontColor","bgColor","summaryBgColor","addReceiverName"};
	
	private Long orgId;
	private Long eMailGroupTypeId;
	/**
	 * These flags are Boolean wrappers, so each can be null as well as true or false. validate
	 * requires neither of them.
	 */
	private Boolean defaultEMailGroup;
	private Boolean themeChanged;
	private String senderAddress;
	private String senderSms;
	/**
	 * The Long ids from here through supportPhoneNrId are nullable and validate checks none of
	 * them, so a group may leave any of them unset.
	 */
	private Long salutationId;
	private Long closingId;
	private Long dwnldLinkPhraseId;
	private Long dwnldLinkLabelId;
	private Long mailAttchPhraseId;
	private Long prevSgnrPhraseId;
	private Long nextSgnrPhraseId;
	private Long supportPhraseId;
	private Long supportLinkId;
	private Long supportLinkLablId;
	private Long supportEmailId;
	private Long supportEmailLablId;
	private Long supportPhoneNrId;
	/**
	 * showSummary and addReceiverName are also nullable Booleans that validate leaves unchecked.
	 */
	private Boolean showSummary;
	private Boolean addReceiverName;
	private Long emailLogoId;
	private Long emailLogoAlignm;
	private Long emailLogoPosition;
	private Long emailFontId;
	/**
	 * Colour values are kept as free strings. validate sets no length limit or format on
	 * fontColor, bgColor or summaryBgColor.
	 */
	private String fontColor;
	private String bgColor;
	private String summaryBgColor;
	
	/**
	 * Returns the one static array itself, so every call and every instance share it.
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		// Checks run in a fixed order and stop at the first failure, so only one
		// LengthLimitException is ever reported per call.
		if (getOrgId() == null) 
			throw new LengthLimitException(this, "orgId", BoErrorType.REQUIRED);
		
		// Both ids are only tested for null, so any value passes, including zero or a negative
		// number.
		if (getEMailGroupTypeId() == null) 
			throw new LengthLimitException(this, "eMailGroupTypeId", BoErrorType.REQUIRED);
		
		// shortName is required and may hold at most 100 characters: 100 characters pass, while
		// 101 throw TOO_LONG. The null test comes first, so the length is never read on null.
		String shortName = getShortName();
		if (shortName == null) 
			throw new LengthLimitException(this, "shortName", BoErrorType.REQUIRED);
		if (shortName.length() > 100) 
			throw new LengthLimitException(this, "shortName", BoErrorType.TOO_LONG);
		
		// name follows the same pattern with a limit of 255, so a 256-character name fails. An
		// empty string passes both tests.
		String _name = getName();
		if (_name == null) 
			throw new LengthLimitException(this, "name", BoErrorType.REQUIRED);
		if (_name.length() > 255) 
			throw new LengthLimitException(this, "name", BoErrorType.TOO_LONG);
		
		// description is optional: null skips the length test, and only text longer than 255
		// characters is rejected.
		String description = getDescription();
		if ((description != null) && (description.length() > 255)) 
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);
		
		// These locals hide the fields of the same name and hold the getter results. Like
		// description, both sender values are optional and capped at 255 characters.
		String senderAddress = getSenderAddress();
		if ((senderAddress != null) && (senderAddress.length() > 255)) 
			throw new LengthLimitException(this, "SenderAddress", BoErrorType.TOO_LONG);
		
		String senderSms = getSenderSms();
		if ((senderSms != null) && (senderSms.length() > 255)) 
			throw new LengthLimitException(this, "senderSms", BoErrorType.TOO_LONG);
		
	}

	/**
	 * Passes the id straight to the inherited setId; this class stores no id of its own.
	 */
	public void setId2(Long id) {
		setId(id);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	
	public Long getEMailGroupTypeId() {
		return eMailGroupTypeId;
	}

	public void setEMailGroupTypeId(Long eMailGroupTypeId) {
		this.eMailGroupTypeId = eMailGroupTypeId;
	}

	public Boolean getDefaultEMailGroup() {
		return defaultEMailGroup;
	}

	public void setDefaultEMailGroup(Boolean defaultEMailGroup) {
		this.defaultEMailGroup = defaultEMailGroup;
	}

	public Boolean getThemeChanged() {
		return themeChanged;
	}

	public void setThemeChanged(Boolean themeChanged) {
		this.themeChanged = themeChanged;
	}

	public String getSenderAddress() {
		return senderAddress;
	}

	public void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
	}
	
	public String getSenderSms() {
		return senderSms;
	}

	public void setSenderSms(String senderSms) {
		this.senderSms = senderSms;
	}

	public Long getSalutationId() {
		return salutationId;
	}

	public void setSalutationId(Long salutationId) {
		this.salutationId = salutationId;
	}

	public Long getClosingId() {
		return closingId;
	}

	public void setClosingId(Long closingId) {
		this.closingId = closingId;
	}

	public Long getDwnldLinkPhraseId() {
		return dwnldLinkPhraseId;
	}

	public void setDwnldLinkPhraseId(Long dwnldLinkPhraseId) {
		this.dwnldLinkPhraseId = dwnldLinkPhraseId;
	}

	public Long getDwnldLinkLabelId() {
		return dwnldLinkLabelId;
	}

	public void setDwnldLinkLabelId(Long dwnldLinkLabelId) {
		this.dwnldLinkLabelId = dwnldLinkLabelId;
	}

	public Long getMailAttchPhraseId() {
		return mailAttchPhraseId;
	}

	public void setMailAttchPhraseId(Long mailAttchPhraseId) {
		this.mailAttchPhraseId = mailAttchPhraseId;
	}

	public Long getPrevSgnrPhraseId() {
		return prevSgnrPhraseId;
	}

	public void setPrevSgnrPhraseId(Long prevSgnrPhraseId) {
		this.prevSgnrPhraseId = prevSgnrPhraseId;
	}

	public Long getNextSgnrPhraseId() {
		return nextSgnrPhraseId;
	}

	public void setNextSgnrPhraseId(Long nextSgnrPhraseId) {
		this.nextSgnrPhraseId = nextSgnrPhraseId;
	}

	public Long getSupportPhraseId() {
		return supportPhraseId;
	}

	public void setSupportPhraseId(Long supportPhraseId) {
		this.supportPhraseId = supportPhraseId;
	}

	public Long getSupportLinkId() {
		return supportLinkId;
	}

	public void setSupportLinkId(Long supportLinkId) {
		this.supportLinkId = supportLinkId;
	}

	public Long getSupportLinkLablId() {
		return supportLinkLablId;
	}

	public void setSupportLinkLablId(Long supportLinkLablId) {
		this.supportLinkLablId = supportLinkLablId;
	}

	public Long getSupportEmailId() {
		return supportEmailId;
	}

	public void setSupportEmailId(Long supportEmailId) {
		this.supportEmailId = supportEmailId;
	}

	public Long getSupportEmailLablId() {
		return supportEmailLablId;
	}

	public void setSupportEmailLablId(Long supportEmailLablId) {
		this.supportEmailLablId = supportEmailLablId;
	}

	public Long getSupportPhoneNrId() {
		return supportPhoneNrId;
	}

	public void setSupportPhoneNrId(Long supportPhoneNrId) {
		this.supportPhoneNrId = supportPhoneNrId;
	}

	public Boolean getShowSummary() {
		return showSummary;
	}

	public void setShowSummary(Boolean showSummary) {
		this.showSummary = showSummary;
	}

	public Boolean getAddReceiverName() {
		return addReceiverName;
	}

	public void setAddReceiverName(Boolean addReceiverName) {
		this.addReceiverName = addReceiverName;
	}

	public Long getEmailLogoId() {
		return emailLogoId;
	}

	public void setEmailLogoId(Long emailLogoId) {
		this.emailLogoId = emailLogoId;
	}

	public Long getEmailLogoAlignm() {
		return emailLogoAlignm;
	}

	public void setEmailLogoAlignm(Long emailLogoAlignm) {
		this.emailLogoAlignm = emailLogoAlignm;
	}

	public Long getEmailLogoPosition() {
		return emailLogoPosition;
	}

	public void setEmailLogoPosition(Long emailLogoPosition) {
		this.emailLogoPosition = emailLogoPosition;
	}

	public Long getEmailFontId() {
		return emailFontId;
	}

	public void setEmailFontId(Long emailFontId) {
		this.emailFontId = emailFontId;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public String getSummaryBgColor() {
		return summaryBgColor;
	}

	public void setSummaryBgColor(String summaryBgColor) {
		this.summaryBgColor = summaryBgColor;
	}

}
