/*
 * Holds the settings of one smartcard profile for an organisation: a name, an active flag, a token
 * label, a default security officer PIN, a user PIN length, whether a random user PIN is generated
 * and a letter id. defAttributes hands the fixed list of attribute names to the BusinessObject
 * base, and validate checks required values and length limits. The user PIN length can be read and
 * written under two accessor names that share one field.
 */
package welroren.ca.certmanage.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SmartcardProfile extends BusinessObject{

	private static final long serialVersionUID = 20231114001L;
	
	/**
	 * Eight names, one per field; UserPinLen is spelled like the getUserPinLen/setUserPinLen pair
	 * below, not like getUserPinLength.
	 */
	private static final String[] attributeNames = { "OrgId", "ProfileName", "Active",
			 	 "TokenLabel", "DefaultSecOficrPIN",
				"UserPinLen", "genRandomUserPin" ,"regAuthPinLetterId"};

	private Long orgId;
	private String profileName;
	private Boolean active;
	private String tokenLabel;
	private String defaultSecOficrPin; //SecOfficer PIN 
	private Long userPinLength;
	private Boolean genRandomUserPin;
	private Long regAuthPinLetterId;
		
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * Stops at the first failing check, so one call reports only one error; OrgId, UserPinLen and
	 * regAuthPinLetterId are not checked and may be null.
	 */
	@Override
	public void validate() throws LengthLimitException {
		
		String val;
		
		//ProfileName
		val=getProfileName();
		// The null check must come first because the length test dereferences the value; an empty
		// name passes, while a 256-character name fails as TOO_LONG.
		if (val==null) throw new LengthLimitException (this, "ProfileName", BoErrorType.REQUIRED);
        if (val.length()>255) throw new LengthLimitException (this, "ProfileName",BoErrorType.TOO_LONG);
		//TODO: Anderer Maxlength ok?
		
		//Active
		if (getActive()==null) throw new LengthLimitException (this, "Active", BoErrorType.REQUIRED);
        
		//genRandomUserPin
        if (getGenRandomUserPin()==null) throw new LengthLimitException (this, "genRandomUserPin", BoErrorType.REQUIRED);
		
		//TokenLabel
        val=getTokenLabel();
        // TokenLabel and DefaultSecOficrPIN are optional: null passes, and only values longer than
        // 255 characters are rejected.
        if ((val!=null) && (val.length()>255)) throw new LengthLimitException (this, "TokenLabel",BoErrorType.TOO_LONG);
		
		//DefaultSecOficrPIN
        val=getDefaultSecOficrPin();
        if ((val!=null) && (val.length()>255)) throw new LengthLimitException (this, "DefaultSecOficrPIN",BoErrorType.TOO_LONG);
	}

	public Long getOrgId() {
		return orgId;
	}


	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}


	public String getProfileName() {
		return profileName;
	}


	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}


	public Boolean getActive() {
		return active;
	}


	public void setActive(Boolean active) {
		this.active = active;
	}
	
	public Boolean getGenRandomUserPin() {
		return genRandomUserPin;
	}

	public void setGenRandomUserPin(Boolean genRandomUserPin) {
		this.genRandomUserPin = genRandomUserPin;
	}
	
	public String getTokenLabel() {
		return tokenLabel;
	}


	public void setTokenLabel(String tokenLabel) {
		this.tokenLabel = tokenLabel;
	}


	public String getDefaultSecOficrPin() {
		return defaultSecOficrPin;
	}


	public void setDefaultSecOficrPin(String defaultSecOficrPin) {
		this.defaultSecOficrPin = defaultSecOficrPin;
	}


	public Long getUserPinLength() {
		return userPinLength;
	}


	public void setUserPinLength(Long userPinLength) {
		this.userPinLength = userPinLength;
	}
	
	public Long getRegAuthPinLetterId() {
		return regAuthPinLetterId;
	}


	public void setRegAuthPinLetterId(Long regAuthPinLetterId) {
		this.regAuthPinLetterId = regAuthPinLetterId;
	}
	

	/**
	 * Alias of getUserPinLength; both read the single userPinLength field, so a value set through
	 * either setter is seen by both getters.
	 */
	public Long getUserPinLen() {
		return userPinLength;
	}

	public void setUserPinLen(Long userPinLength) {
		this.userPinLength = userPinLength;
	}
}
