/*
 * Business object holding an organisation's settings for one remote signature provider. These
 * cover the provider type, an active flag, four Boolean flags for signature kinds, service URLs,
 * an identity verification preference, credentials for basic auth, partner and client access, and
 * a signing unit. toString names the type through RemSigProvTypeBo and adds the id and type id.
 * The signing unit is held both as the signUnitId attribute and as a SoftSignUnit object that is
 * not in attributeNames.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.RemSigProvTypeBo;

public class RemoteSigProv extends BusinessObject {

    private static final long serialVersionUID = 20241203001L;

	/**
	 * Every instance field except softSignUnit has an entry here. The attribute active is backed
	 * by the field active16, and "name" has no field in this class.
	 */
	private static final String[]attributeNames = { 
		"orgId", 
		"remSigProvTypeId",
		"name", 
		"active", 
		"simpleSigAllowed", 
		"advancedSigAllowed",
		"qualSigAllowed", 
		"digSealSigAllowed",
		"signmeApiUrl",
		"signmeWebUrl",
		"signUrl",
		"pendingUrl",
		"verifyEvidenceUrl",
		"mabRedirectUri",
		"mabWellKnownUrl",
		"mabEidas",
		"prefIdentVerType",
		"httpBasicAuthUser",
		"httpBasicAuthPwd",
		"partnerRole",
		"partnerAccount",
		"partnerAccountPwd",
		"mabClientId",
		"mabClientSecret",
		"claimedIdentity",
		"signUnitId"
	};

	private Long orgId;
	private Long remSigProvTypeId;
	/**
	 * This field backs getActive and setActive; the attribute list calls it active.
	 */
	private Boolean active16;
	/**
	 * The allowance flags are nullable Booleans, and null is kept as it is rather than turned into
	 * false.
	 */
	private Boolean simpleSigAllowed;
	private Boolean advancedSigAllowed;
	private Boolean qualSigAllowed;
	private Boolean digSealSigAllowed;
	private String signmeApiUrl;
	private String signmeWebUrl;
	private String signUrl;
	private String pendingUrl;
	private String verifyEvidenceUrl;
	private String prefIdentVerType;
	private String httpBasicAuthUser;
	/**
	 * The passwords and the client secret are plain String fields with plain getters, listed in
	 * attributeNames like the other values.
	 */
	private String httpBasicAuthPwd;
	private String partnerRole;
	private String partnerAccount;
	private String partnerAccountPwd;
	private String mabClientId;
	private String mabClientSecret;
	private String claimedIdentity;
	private Long signUnitId;
	private String mabRedirectUri;
	private String mabWellKnownUrl;
	private Boolean mabEidas;

	/**
	 * setSignUnitId and setSoftSignUnit work independently, so the id and the held object can
	 * differ until the caller sets both.
	 */
	private SoftSignUnit softSignUnit;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

    @Override
    public String toString() {
        // The raw type id, which may be null, goes to getTypeName. The output has the form
        // typeName(Id=4, Type=2) and never includes URLs or credential fields.
        return RemSigProvTypeBo.getTypeName(getRemSigProvTypeId()) + "(Id=" + getId() + ", Type=" + getRemSigProvTypeId() + ")";
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getRemSigProvTypeId() {
        return remSigProvTypeId;
    }

    public void setRemSigProvTypeId(Long remSigProvTypeId) {
        this.remSigProvTypeId = remSigProvTypeId;
    }

    public Boolean getActive() {
        return active16;
    }

    public void setActive(Boolean active16) {
        this.active16 = active16;
    }

    public Boolean getSimpleSigAllowed() {
        return simpleSigAllowed;
    }

    public void setSimpleSigAllowed(Boolean simpleSigAllowed) {
        this.simpleSigAllowed = simpleSigAllowed;
    }

    public Boolean getAdvancedSigAllowed() {
        return advancedSigAllowed;
    }

    public void setAdvancedSigAllowed(Boolean advancedSigAllowed) {
        this.advancedSigAllowed = advancedSigAllowed;
    }

    public Boolean getQualSigAllowed() {
        return qualSigAllowed;
    }

    public void setQualSigAllowed(Boolean qualSigAllowed) {
        this.qualSigAllowed = qualSigAllowed;
    }

    public Boolean getDigSealSigAllowed() {
        return digSealSigAllowed;
    }

    public void setDigSealSigAllowed(Boolean digSealSigAllowed) {
        this.digSealSigAllowed = digSealSigAllowed;
    }

    public String getSignmeApiUrl() {
        return signmeApiUrl;
    }

    public void setSignmeApiUrl(String signmeApiUrl) {
        this.signmeApiUrl = signmeApiUrl;
    }

    /**
     * The matching getter, getSignmeWebUrl, is at the end of the class.
     */
    public void setSignmeWebUrl(String signmeWebUrl) {
    	this.signmeWebUrl = signmeWebUrl;    	

	}

	public String getSignUrl() {
        return signUrl;
    }

    public void setSignUrl(String signUrl) {
        this.signUrl = signUrl;
    }
    
	public String getPendingUrl() {
		return pendingUrl;
	}

	public void setPendingUrl(String pendingUrl) {
		this.pendingUrl = pendingUrl;
	}

	public String getVerifyEvidenceUrl() {
		return verifyEvidenceUrl;
	}

	public void setVerifyEvidenceUrl(String verifyEvidenceUrl) {
		this.verifyEvidenceUrl = verifyEvidenceUrl;
	}

	public String getMabRedirectUri() {
		return mabRedirectUri;
	}

	public void setMabRedirectUri(String mabRedirectUri) {
		this.mabRedirectUri = mabRedirectUri;
	}

	public String getMabWellKnownUrl() {
		return mabWellKnownUrl;
	}

	public void setMabWellKnownUrl(String mabWellKnownUrl) {
		this.mabWellKnownUrl = mabWellKnownUrl;
	}

	public Boolean getMabEidas() {
		return mabEidas;
	}

	public void setMabEidas(Boolean mabEidas) {
		this.mabEidas = mabEidas;
	}

	public String getPrefIdentVerType() {
		return prefIdentVerType;
	}

	public void setPrefIdentVerType(String prefIdentVerType) {
		this.prefIdentVerType = prefIdentVerType;
	}

	public String getHttpBasicAuthUser() {
		return httpBasicAuthUser;
	}

	public void setHttpBasicAuthUser(String httpBasicAuthUser) {
		this.httpBasicAuthUser = httpBasicAuthUser;
	}

	public String getHttpBasicAuthPwd() {
		return httpBasicAuthPwd;
	}

	public void setHttpBasicAuthPwd(String httpBasicAuthPwd) {
		this.httpBasicAuthPwd = httpBasicAuthPwd;
	}

	public String getPartnerRole() {
		return partnerRole;
	}

	public void setPartnerRole(String partnerRole) {
		this.partnerRole = partnerRole;
	}

	public String getPartnerAccount() {
		return partnerAccount;
	}

	public void setPartnerAccount(String partnerAccount) {
		this.partnerAccount = partnerAccount;
	}

	public String getPartnerAccountPwd() {
		return partnerAccountPwd;
	}

	public void setPartnerAccountPwd(String partnerAccountPwd) {
		this.partnerAccountPwd = partnerAccountPwd;
	}

	public String getMabClientId() {
		return mabClientId;
	}

	public void setMabClientId(String mabClientId) {
		this.mabClientId = mabClientId;
	}

	public String getMabClientSecret() {
		return mabClientSecret;
	}

	public void setMabClientSecret(String mabClientSecret) {
		this.mabClientSecret = mabClientSecret;
	}

	public String getClaimedIdentity() {
		return claimedIdentity;
	}

	public void setClaimedIdentity(String claimedIdentity) {
		this.claimedIdentity = claimedIdentity;
	}

	public Long getSignUnitId() {
		return signUnitId;
	}

	public void setSignUnitId(Long signUnitId) {
		this.signUnitId = signUnitId;
	}

	public void setSoftSignUnit(SoftSignUnit softSignUnit) {
		this.softSignUnit = softSignUnit;
	}
	
	public SoftSignUnit getSoftSignUnit() {
		return softSignUnit;
	}

	public String getSignmeWebUrl() {
		return signmeWebUrl;
	}
}
