/*
 * Stores a preset configuration tied to an organization: an optional allowed action type, naming
 * and menu placement, a long row of Boolean switches for tabs, signer editing, templates, bulk
 * signing and similar options, and a free-form settings string. It extends AuditedBusinessObject
 * and is keyed by a single id. validate enforces the required organization, type id and short name
 * and the length limits on three text fields. toString summarizes the default flag, the action
 * type name looked up through WorkflActionTypeDao and the direct-signature flag.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;
import welroren.secsignersigg.WorkflActionTypeDao;

public class WorkflowPreset extends AuditedBusinessObject {

	private static final long serialVersionUID = 20240722001L;

	private Long orgId;
	/**
	 * All switches are Boolean wrappers, so each can be null as well as true or false. This class
	 * supplies no default, and getters pass null through unchanged.
	 */
	private Boolean active;
	/**
	 * When set, toString converts it with intValue() and passes it to
	 * WorkflActionTypeDao.getActionTypeName. Null means no action type and is printed as such.
	 */
	private Long allowedActTypeId;
	private String infoText;
	private String localizedName;
	private String menuItemName;
	private Long menuItemIndex;
	private Boolean showMenuItem;
	private Boolean serverDefault;
	private Boolean directSignature;
	
	private Boolean allowTypeSelect;
	private Boolean allowName;
	
	private Boolean showTabAdvanced;
	private Boolean showTabAuth;
	private Boolean showTabRestriction;
	private Boolean showTabSignerEmail;
	private Boolean showTabSigPage;
	private Boolean showTabFormRequest;
	private Boolean showTabUpload;
	private Boolean showTabProfile;
		
	private Boolean showMntOrderSigner;
	private Boolean showPosEditSigner;
	private Boolean showName;
	
	private Boolean showEmailTemplates;
	private Boolean showSealSettings;
	private Boolean showInformSettings;
	
	private Boolean showManager;
	private Boolean showNote;
	private Boolean showActTermination;
	private Boolean showTabProcuration;
	private Boolean showBulkSignOnly;
	/**
	 * allowBulkSign and showBulkSignOnly are independent fields; nothing in this class ties one to
	 * the other.
	 */
	private Boolean allowBulkSign;

	/**
	 * defAttributes returns this array as is, and all instances share it. Besides the preset's own
	 * fields, it lists audit attributes such as DateCreated, CreatedBy and ModifiedBy, and
	 * ShortName, which validate reads through getShortName. "settings" comes last and matches the
	 * field declared at the end.
	 */
	private static final String[] attributeNames = new String[] {	"OrgId", "AllowedActTypeId", 
				"DateCreated", "DateChanged", "CreatedBy", "ModifiedBy", "Active",
				"ShortName", "localizedName", "InfoText",
				"MenuItemName", "MenuItemIndex", "ShowMenuItem",
				"ServerDefault", "DirectSignature",
				"AllowTypeSelect", "AllowName",
				"ShowTabAdvanced", "ShowTabAuth", "ShowTabRestriction", "ShowTabSignerEmail",
				"ShowTabSigPage", "ShowTabFormRequest",
				"ShowTabUpload", "ShowTabProfile",
				"ShowMntOrderSigner", "ShowPosEditSigner", "ShowName",
				"ShowEmailTemplates", "showSealSettings", "showInformSettings",
				"ShowManager", "ShowNote", "ShowActTermination", "showTabProcuration", "showBulkSignOnly", "allowBulkSign", "settings"};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isSingleKey() {
		return true;
	}

	@Override
	public void validate() throws LengthLimitException {
		if(getOrgId() == null) {
			throw new LengthLimitException(this, "OrgId", BoErrorType.REQUIRED);
		}
		// getTypeId and getShortName are not declared in this class but inherited.
		if(getTypeId() == null) {
			throw new LengthLimitException(this, "CreatedBy", BoErrorType.REQUIRED);
		}
		final String sn = getShortName();
		if(sn == null) {
			throw new LengthLimitException(this, "ShortName", BoErrorType.REQUIRED);
		}
		// Example: a 256-character short name fails with TOO_LONG while 255 passes; a null short
		// name never reaches this test.
		if(sn.length() > 255) {
			throw new LengthLimitException(this, "ShortName", BoErrorType.TOO_LONG);
		}
		// InfoText and MenuItemName are optional: null skips their checks.
		final String it = getInfoText();
		if(it != null && it.length() > 255) {
			throw new LengthLimitException(this, "InfoText", BoErrorType.TOO_LONG);
		}
		final String mi = getMenuItemName();
		if(mi != null && mi.length() > 255) {
			throw new LengthLimitException(this, "MenuItemName", BoErrorType.TOO_LONG);
		}
	}
	
	//
	//getters/ setters
	//
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Long getAllowedActTypeId() {
		return allowedActTypeId;
	}

	/**
	 * null clears the action type, which toString then prints as "action: null".
	 */
	public void setAllowedActTypeId(Long actType) {
		this.allowedActTypeId = actType;
	}

	public String getInfoText() {
		return infoText;
	}

	public void setInfoText(String infoText) {
		this.infoText = infoText;
	}

	public String getLocalizedName() {
		return localizedName;
	}

	public void setLocalizedName(String localizedName) {
		this.localizedName = localizedName;
	}

	public String getMenuItemName() {
		return menuItemName;
	}

	public void setMenuItemName(String menuItemName) {
		this.menuItemName = menuItemName;
	}

	public Long getMenuItemIndex() {
		return menuItemIndex;
	}

	public void setMenuItemIndex(Long menuItemIndex) {
		this.menuItemIndex = menuItemIndex;
	}

	public Boolean getShowMenuItem() {
		return showMenuItem;
	}

	public void setShowMenuItem(Boolean showMenuItem) {
		this.showMenuItem = showMenuItem;
	}

	public Boolean getServerDefault() {
		return serverDefault;
	}

	public void setServerDefault(Boolean serverDefault) {
		this.serverDefault = serverDefault;
	}

	public Boolean getDirectSignature() {
		return directSignature;
	}

	public void setDirectSignature(Boolean direkt) {
		this.directSignature = direkt;
	}

	public Boolean getAllowTypeSelect() {
		return allowTypeSelect;
	}

	public void setAllowTypeSelect(Boolean allowTypeSelect) {
		this.allowTypeSelect = allowTypeSelect;
	}

	public Boolean getAllowName() {
		return allowName;
	}

	public void setAllowName(Boolean allowName) {
		this.allowName = allowName;
	}

	public Boolean getShowTabAdvanced() {
		return showTabAdvanced;
	}
	
	public void setShowTabAdvanced(Boolean showTabAdvanced) {
		this.showTabAdvanced = showTabAdvanced;
	}

	public Boolean getShowTabAuth() {
		return showTabAuth;
	}
	
	public void setShowTabAuth(Boolean showTabAuth) {
		this.showTabAuth = showTabAuth;
	}
	
	public Boolean getShowTabRestriction() {
		return showTabRestriction;
	}
	
	public void setShowTabRestriction(Boolean showTabRestriction) {
		this.showTabRestriction = showTabRestriction;
	}
	
	public Boolean getShowTabSignerEmail() {
		return showTabSignerEmail;
	}
	
	public void setShowTabSignerEmail(Boolean showTabSignerEmail) {
		this.showTabSignerEmail = showTabSignerEmail;
	}
	
	public Boolean getShowTabSigPage() {
		return showTabSigPage;
	}
	
	public void setShowTabSigPage(Boolean showTabSigPage) {
		this.showTabSigPage = showTabSigPage;
	}
	
	public Boolean getShowTabFormRequest() {
		return showTabFormRequest;
	}

	public void setShowTabFormRequest(Boolean showTabFormRequest) {
		this.showTabFormRequest = showTabFormRequest;
	}

	public Boolean getShowTabUpload() {
		return showTabUpload;
	}

	public void setShowTabUpload(Boolean showTabUpload) {
		this.showTabUpload = showTabUpload;
	}
	
	public Boolean getShowTabProfile() {
		return showTabProfile;
	}

	public void setShowTabProfile(Boolean showTabProfile) {
		this.showTabProfile = showTabProfile;
	}
	
	public Boolean getShowMntOrderSigner() {
		return showMntOrderSigner;
	}
	
	public void setShowMntOrderSigner(Boolean showMntOrderSigner) {
		this.showMntOrderSigner = showMntOrderSigner;
	}
	
	public Boolean getShowPosEditSigner() {
		return showPosEditSigner;
	}
	
	public void setShowPosEditSigner(Boolean showPosEditSigner) {
		this.showPosEditSigner = showPosEditSigner;
	}

	public Boolean getShowName() {
		return showName;
	}

	public void setShowName(Boolean showName) {
		this.showName = showName;
	}

	public Boolean getShowEmailTemplates() {
		return showEmailTemplates;
	}

	public void setShowEmailTemplates(Boolean showEmailTemplates) {
		this.showEmailTemplates = showEmailTemplates;
	}

	public Boolean getShowSealSettings() {
		return showSealSettings;
	}

	public void setShowSealSettings(Boolean showSealSettings) {
		this.showSealSettings = showSealSettings;
	}

	public Boolean getShowInformSettings() {
		return showInformSettings;
	}

	public void setShowInformSettings(Boolean showInformSettings) {
		this.showInformSettings = showInformSettings;
	}

	public Boolean getShowManager() {
		return showManager;
	}

	public void setShowManager(Boolean showManager) {
		this.showManager = showManager;
	}

	public Boolean getShowNote() {
		return showNote;
	}

	public void setShowNote(Boolean showNote) {
		this.showNote = showNote;
	}

	public Boolean getShowActTermination() {
		return showActTermination;
	}
	
	public void setShowActTermination(Boolean showActTermination) {
		this.showActTermination = showActTermination;
	}
	
	public Boolean getShowTabProcuration() {
		return showTabProcuration;
	}
	
	public void setShowTabProcuration(Boolean showTabProcuration) {
		this.showTabProcuration = showTabProcuration;
	}

	public Boolean getShowBulkSignOnly() {
		return showBulkSignOnly;
	}
	
	public void setShowBulkSignOnly(Boolean showBulkSignOnly) {
		this.showBulkSignOnly = showBulkSignOnly;
	}
	
	public Boolean getAllowBulkSign() {
		return allowBulkSign;
	}
	
	public void setAllowBulkSign(Boolean allowBulkSign) {
		this.allowBulkSign = allowBulkSign;
	}

	@Override
	public String toString() {
		// This branch keeps intValue() from being called on a null allowedActTypeId. Example:
		// serverDefault true, no action type and directSignature false give "WorkflowPreset
		// (default: true, action: null, directsignature: false)".
		if(allowedActTypeId == null) {
			return "WorkflowPreset (default: " + serverDefault +
				", action: null, directsignature: " + directSignature +
				")";
		}
		// Otherwise the action part shows the name that WorkflActionTypeDao.getActionTypeName
		// returns for the id's int value; null Boolean flags still print as "null".
		return "WorkflowPreset (default: " + serverDefault +
			", action: " + WorkflActionTypeDao.getActionTypeName(allowedActTypeId.intValue()) +
			", directsignature: " + directSignature +
			")";
	}

	/**
	 * Free-form string listed as the "settings" attribute; validate applies no length check to it.
	 */
	private String settings;

	public String getSettings() {
		return settings;
	}

	public void setSettings(String settings) {
		this.settings = settings;
	}
}
