/*
 * Shadow copy of a contact. It extends Contact with the id of the copied contact, an action type,
 * a creator, a creation date, an organisation id and an optional SecSignID object. defAttributes
 * puts five shadow names in front of Contact's names and caches the merged array in a static
 * field. validate runs Contact's checks first and then requires the shadow fields. The action
 * type, creator, date and organisation id each have two accessor pairs, getX and getShadowX, over
 * one field.
 */
package welroren.bo;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;

import welroren.mobile.bo.SecSignID;
import welroren.secsignersigg.LengthLimitException;

/**
 * Schattenkopie von Kontakt-Objekten
 * 
 */
public class ContactShadow extends Contact {

	private static final long serialVersionUID = 20230505001L;

	private static final String[] shadowAttributeNames = {
         "shadowCreatedBy",
         "shadowDateCreated",
         "shadowActionType",
         "shadowOrgId",
         "contactID",
 	};
	
	/**
	 * Built on the first defAttributes call and then reused by every instance.
	 */
	private static String[] allAttributeNames;
	
	private Long shadowContactId;
	private Integer actionType;
	private Long createdBy;
	private Date dateCreated;
	private Long orgId;
	private SecSignID secSignId;
	
    @Override
    public boolean isSingleKey() {
    	return false;
    }

	@Override
	public String getIdName() {
		// Matches "contactID", the last of the shadow attribute names.
		return "contactID";
	}
	

	/**
	 * Pruefen auf die fachliche Richtigkeit der Daten
	 * 
	 * @throws LengthLimitException Validierungsfehler
	 */
    @Override
    public void validate() throws LengthLimitException {
		// Contact's checks (contact type, field limits) come first, so their errors are reported
		// before missing shadow data.
		super.validate();
		
		if (getShadowContactId() == null) {
			throw new LengthLimitException(this, "contactId", BoErrorType.REQUIRED);
		}
		if (getActionType() == null) {
			throw new LengthLimitException(this, "shadowActionType", BoErrorType.REQUIRED);
		}
		if (getCreatedBy() == null) {
			throw new LengthLimitException(this, "shadowCreatedBy", BoErrorType.REQUIRED);
		}
		if (getDateCreated() == null) {
			throw new LengthLimitException(this, "shadowDateCreated", BoErrorType.REQUIRED);
		}
		if (getOrgId() == null) {
			throw new LengthLimitException(this, "shadowOrgId", BoErrorType.REQUIRED);
		}
	}

	@Override
	public String[] defAttributes() {
		if (allAttributeNames == null) {
			// The shadow names come first, from shadowCreatedBy to contactID, followed by
			// Contact's personID to state: 5 + 11 = 16 names.
			allAttributeNames = Stream.concat(Arrays.stream(shadowAttributeNames), Arrays.stream(super.defAttributes())).toArray(String[]::new);
		}
		return allAttributeNames;
	}
	
	public SecSignID getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(SecSignID secSignId) {
		this.secSignId = secSignId;
	}

	public Long getShadowContactId() {
		return shadowContactId;
	}

	public void setShadowContactId(Long shadowContactId) {
		this.shadowContactId = shadowContactId;
	}
	 
	public Integer getActionType() {
		return actionType;
	}

	public void setActionType(Integer actionType) {
		this.actionType = actionType;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
	
	/**
	 * This org id is its own field and is separate from Contact's orgID/getOrgID, which differ
	 * only in case.
	 */
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	private Long shadowOrgId;

	public Long getShadowCreatedBy() {
		return createdBy;
	}

	public void setShadowCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public Date getShadowDateCreated() {
		return dateCreated;
	}

	public void setShadowDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Integer getShadowActionType() {
		return actionType;
	}

	public void setShadowActionType(Integer actionType) {
		this.actionType = actionType;
	}

	public Long getShadowOrgId() {
		return orgId;
	}

	public void setShadowOrgId(Long shadowOrgId) {
		// Writes orgId, the same field that setOrgId writes.
		this.orgId = shadowOrgId;
	}
}
