/*
 * Holds a workflow context: orgId and tenantId, an index, a note and a description, permission and
 * visibility flags, menu and select labels, an email group, and support contact data with start
 * and end day and hour values. It extends AuditedBusinessObject and gives it the attribute name
 * list through defAttributes. validate checks a required short name and maximum text lengths in a
 * fixed order and throws on the first failure. setDescription keeps the local description field
 * and the inherited one in step.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WorkflowContext extends AuditedBusinessObject 
{
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 20220223001L;
	
   private Long orgId;
   private String note;
   private Long wrkflContextIndex;
   /**
    * Local copy of the description; setDescription writes it together with the superclass value,
    * and getDescription returns this copy.
    */
   private String description;
   /**
    * The permission flags are Boolean wrappers whose getters return the stored value, null
    * included; no default is applied here.
    */
   private Boolean allowedWrkflAction;
   private Boolean visibleWrkflAction;
   private Boolean allowUser;
   private Boolean allowExternalUser;
   private Boolean allowUserGroups;
   private String menuItemLabel;
   private String selectItemLabel;
   private Long eMailGroupId;
   private String supportMsg;
   private String supportPhoneNumber;
   private String supportEmailAddres;
   private String supportWebsite;
   private String supportManual;
   /**
    * The four support day and hour values are stored as Long; validate checks none of them, so any
    * Long or null is kept.
    */
   private Long supportStartDay;
   private Long supportStartHour;
   private Long supportEndDay;
   private Long supportEndHour;
   
   /**
    * 29 names; dateCreated, createdBy, dateChanged and modifiedBy have no field in this class, and
    * allowPlaceHolder, addMenuItem and tenantId are declared further down.
    */
   private static final String[] attributeNames = {"orgId", "shortName", "description", "note", 
   		"dateCreated", "createdBy", "dateChanged", "modifiedBy", 
   		"wrkflContextIndex", "allowedWrkflAction", "visibleWrkflAction", "allowUser",
   		"allowExternalUser", "allowUserGroups", "allowPlaceHolder", "addMenuItem", 
   		"menuItemLabel", "selectItemLabel", "eMailGroupId", "supportMsg", 
   		"supportManual", "supportPhoneNumber", "supportEmailAddres", "supportWebsite",
   		"supportStartDay", "supportStartHour","supportEndDay","supportEndHour", "tenantId"
   		};
   
   @Override
	public String[] defAttributes() { return attributeNames; }
		
	/**
	 * Checks in this order: description, short name, note, the two labels, support message, phone,
	 * email, website, manual. The first failure throws, so a null short name hides a too-long
	 * support website.
	 */
	@Override
	public void validate() throws LengthLimitException
	{
		// Reads the superclass value, not the local description field; setDescription passes the
		// same value to both.
		String descriptionValue = super.getDescription();
		if (descriptionValue != null && descriptionValue.length() > 255) 
		{
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG, 255);
		}
		String shortName = getShortName();
		// Only the short name is required; every other checked field may be null.
		if (shortName == null) {
			throw new LengthLimitException(this, "ShortName", BoErrorType.REQUIRED);
		} else if (shortName.length() > 255) {
			throw new LengthLimitException(this, "ShortName", BoErrorType.TOO_LONG, 255);
		}
		String note = getNote();
		// Note, and the support message below, allow up to 4000 characters.
		if (note != null && note.length() > 4000) 
		{
			throw new LengthLimitException(this, "Note", BoErrorType.TOO_LONG, 4000);
		}
		// From here on the error field names are lower camel case, e.g. menuItemLabel, unlike
		// Description, ShortName and Note above.
		String menuItemLabelValue = getMenuItemLabel();
		if ( menuItemLabelValue != null && menuItemLabelValue.length() > 255)
		{
			throw new LengthLimitException(this, "menuItemLabel", BoErrorType.TOO_LONG, 255);
		}
		String selectItemLabelValue = getSelectItemLabel();
		if ( selectItemLabelValue != null && selectItemLabelValue.length() > 255)
		{
			throw new LengthLimitException(this, "selectItemLabel", BoErrorType.TOO_LONG, 255);
		}
		String supportMsg = getSupportMsg();
		if ( supportMsg != null && supportMsg.length() > 4000)
		{
			throw new LengthLimitException(this, "supportMsg", BoErrorType.TOO_LONG, 4000);
		}
		String supportPhoneNumber = getSupportPhoneNumber();
		if ( supportPhoneNumber != null && supportPhoneNumber.length() > 255)
		{
			throw new LengthLimitException(this, "supportPhoneNumber", BoErrorType.TOO_LONG, 255);
		}
		String supportEmailAddres = getSupportEmailAddres();
		if ( supportEmailAddres != null && supportEmailAddres.length() > 255)
		{
			throw new LengthLimitException(this, "supportEmailAddres", BoErrorType.TOO_LONG, 255);
		}
		String supportWebsite = getSupportWebsite();
		// Website and manual allow 512 characters, twice the 255 of the other short texts: 512
		// passes and 513 throws.
		if ( supportWebsite != null && supportWebsite.length() > 512)
		{
			throw new LengthLimitException(this, "supportWebsite", BoErrorType.TOO_LONG, 512);
		}
		String supportManual = getSupportManual();
		if ( supportManual != null && supportManual.length() > 512)
		{
			throw new LengthLimitException(this, "supportManual", BoErrorType.TOO_LONG, 512);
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

	/**
	 * @return the wrkflContextIndex
	 */
	public Long getWrkflContextIndex() {
		return wrkflContextIndex;
	}

	/**
	 * @param wrkflContextIndex the wrkflContextIndex to set
	 */
	public void setWrkflContextIndex(Long wrkflContextIndex) {
		this.wrkflContextIndex = wrkflContextIndex;
	}

	/**
	 * Returns the local field rather than the inherited value that validate reads.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Writes the local field first and then hands the same value to the superclass, so both copies
	 * receive it.
	 */
	@Override
	public void setDescription(String description)
	{
		this.description = description;
		super.setDescription(description);
	}

	public void setAllowedWrkflAction(Boolean allowedWrkflAction) {
		this.allowedWrkflAction = allowedWrkflAction;
	}

	public void setVisibleWrkflAction(Boolean visibleWrkflAction) {
		this.visibleWrkflAction = visibleWrkflAction;
	}

	public void setAllowUser(Boolean allowUser) {
		this.allowUser = allowUser;
	}

	public void setAllowExternalUser(Boolean allowExternalUser) {
		this.allowExternalUser = allowExternalUser;
	}

	public Boolean getAllowUserGroups() {
		return allowUserGroups;
	}

	public void setAllowUserGroups(Boolean allowUserGroups) {
		this.allowUserGroups = allowUserGroups;
	}

	public String getMenuItemLabel() {
		return menuItemLabel;
	}

	public void setMenuItemLabel(String menuItemLabel) {
		this.menuItemLabel = menuItemLabel;
	}

	public String getSelectItemLabel() {
		return selectItemLabel;
	}

	public void setSelectItemLabel(String selectItemLabel) {
		this.selectItemLabel = selectItemLabel;
	}

	public Long getEMailGroupId() {
		return eMailGroupId;
	}

	public void setEMailGroupId(Long eMailGroupId) {
		this.eMailGroupId = eMailGroupId;
	}

	public String getSupportMsg() {
		return supportMsg;
	}

	public void setSupportMsg(String supportMsg) {
		this.supportMsg = supportMsg;
	}

	public String getSupportPhoneNumber() {
		return supportPhoneNumber;
	}

	public void setSupportPhoneNumber(String supportPhoneNumber) {
		this.supportPhoneNumber = supportPhoneNumber;
	}

	public String getSupportEmailAddres() {
		return supportEmailAddres;
	}

	public void setSupportEmailAddres(String supportEmailAddres) {
		this.supportEmailAddres = supportEmailAddres;
	}

	public String getSupportWebsite() {
		return supportWebsite;
	}

	public void setSupportWebsite(String supportWebsite) {
		this.supportWebsite = supportWebsite;
	}

	public String getSupportManual() {
		return supportManual;
	}

	public void setSupportManual(String supportManual) {
		this.supportManual = supportManual;
	}

	public Long getSupportStartDay() {
		return supportStartDay;
	}

	public void setSupportStartDay(Long supportStartDay) {
		this.supportStartDay = supportStartDay;
	}

	public Long getSupportStartHour() {
		return supportStartHour;
	}

	public void setSupportStartHour(Long supportStartHour) {
		this.supportStartHour = supportStartHour;
	}

	public Long getSupportEndDay() {
		return supportEndDay;
	}

	public void setSupportEndDay(Long supportEndDay) {
		this.supportEndDay = supportEndDay;
	}

	public Long getSupportEndHour() {
		return supportEndHour;
	}

	public void setSupportEndHour(Long supportEndHour) {
		this.supportEndHour = supportEndHour;
	}

	/**
	 * Returns the inherited short name, the same value as getShortName, under a second name.
	 */
	public String getShortNameValue()
	{
		return getShortName();
	}
	

   /**
    * Stored as given; validate does not check it.
    */
   private Long tenantId;

   public Long getTenantId() {
      return tenantId;
   }

   public void setTenantId(Long tenantId) {
      this.tenantId = tenantId;
   }

	/**
	 * Declared after the other fields but listed among the attribute names; both are Boolean and
	 * may be null.
	 */
	private Boolean allowPlaceHolder;
	private Boolean addMenuItem;

	public Boolean getAllowedWrkflAction() {
		return allowedWrkflAction;
	}

	public Boolean getVisibleWrkflAction() {
		return visibleWrkflAction;
	}

	public Boolean getAllowUser() {
		return allowUser;
	}

	public Boolean getAllowExternalUser() {
		return allowExternalUser;
	}

	public Boolean getAllowPlaceHolder() {
		return allowPlaceHolder;
	}

	public void setAllowPlaceHolder(Boolean allowPlaceHolder) {
		this.allowPlaceHolder = allowPlaceHolder;
	}

	public Boolean getAddMenuItem() {
		return addMenuItem;
	}

	public void setAddMenuItem(Boolean addMenuItem) {
		this.addMenuItem = addMenuItem;
	}
}
