/*
 * Holds the settings of one SAML identity provider within an organization: a display name, the
 * logout, post-login, single sign-on and metadata addresses, the NameID policy, flags for forced,
 * passive and signed requests, and the names of response attributes to read for each user
 * property. The base class works with the fields through the names in attributeNames, and validate
 * checks the few fields that are required or bounded in length. Most accessors are plain nullable
 * holders; isForceAuthn is the only one that turns a missing value into a default.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SamlIdentityProv extends BusinessObject {    
    
    /**
     * defAttributes returns this same array to every instance.
     */
    private static final String [] attributeNames =
            new String [] {"Name", "LogoutUri", "PostLoginUri", "SsoServiceUrl", "NameIdPolicy", "AttrForUsername",
                "AssertConsAttr", "ForceAuthn", "Active", "IsPassive", "attrForLastName", "attrForFirstName", "attrForEmail",
                "attrForCountry", "attrForState", "attrForLocation", "attrForDepartmnt", "attrForCompany", "attrForUpn", 
                "attrForAdGuid", "attrForAdSid", "attrForPosition", "orgId", "metaDataUrl"};
    private static final long serialVersionUID = 20230918001L;
    private String name;
    private String logoutUri;
    private String postLoginUri;
    private String ssoServiceUrl;
    private String assertConsAttr;
    private String nameIdPolicy;
    private String attrForUsername;
    /**
     * Boxed so an unset value stays null; read through isForceAuthn, which turns null into false.
     */
    private Boolean forceAuthn;
    private Boolean isPassive;
    private Boolean signAuthnRequest;
    private Boolean active;
    private String attrForLastName;
    private String attrForFirstName;
    private String attrForEmail;
    private String attrForCountry;
    private String attrForState;
    private String attrForLocation;
    private String attrForDepartmnt;
    private String attrForCompany;
    private String attrForPosition;
    private String attrForUpn;
    private String attrForAdGuid;
    private String attrForAdSid;
    private Long orgId;
    private String metaDataUrl;

    /**
     * Checks run in a fixed order and the first failure throws, so only one problem is reported
     * per call. Name and NameIdPolicy must be non-null and at most 255 characters. Example: a
     * 300-character name combined with a null active flag fails with TOO_LONG on Name, and the
     * active check is never reached. Fields not named in this method, such as the addresses and
     * most attribute mappings, are not checked.
     */
    @Override
    public void validate () throws LengthLimitException {
        String str = getName ();
        if (str == null)
            throw new LengthLimitException (this, "Name", BoErrorType.REQUIRED);
        if (str.length () > 255)
            throw new LengthLimitException (this, "Name", BoErrorType.TOO_LONG);
        
        // Only presence is checked, so false is as valid as true.
        if (getActive() == null)
            throw new LengthLimitException (this, "active", BoErrorType.REQUIRED);
        
        // The same local variable is reused for each string check, so each block reloads it from
        // its own getter first.
        str = getNameIdPolicy ();
        if (str == null)
            throw new LengthLimitException (this, "NameIdPolicy", BoErrorType.REQUIRED);
        if (str.length () > 255)
            throw new LengthLimitException (this, "NameIdPolicy", BoErrorType.TOO_LONG);
        
        // The UPN and directory id mappings are optional: null passes, and only a value over 255
        // characters is rejected.
        str = getAttrForUpn();
        if (str != null && str.length () > 255)
            throw new LengthLimitException (this, "attrForUpn", BoErrorType.TOO_LONG);
        
        str = getAttrForAdGuid();
        if (str != null && str.length () > 255)
            throw new LengthLimitException (this, "attrForAdGuid", BoErrorType.TOO_LONG);
        
        str = getAttrForAdSid();
        if (str != null && str.length () > 255)
            throw new LengthLimitException (this, "attrForAdSid", BoErrorType.TOO_LONG);
    }
    
    /**
     * Overrides the base accessors so the name is kept in this class's own field, which is the one
     * validate checks.
     */
    @Override
    public String getName () {
        return this.name;
    }
    
    @Override
    public void setName (String name) {
        this.name = name;
    }
    
    /**
     * May be null on a fresh object; validate rejects that case with REQUIRED.
     */
    public Boolean getActive () {
        return this.active;
    }
    
    public void setActive (Boolean active) {
        this.active = active;
    }
    
    /**
     * Returns the raw flag, which stays null until it is set, so callers must handle null, unlike
     * with isForceAuthn.
     */
    public Boolean getIsPassive () {
        return this.isPassive;
    }
    
    public void setIsPassive (Boolean isPassive) {
        this.isPassive = isPassive;
    }
    
    /**
     * Also null until set; no accessor in this class applies a default for this flag.
     */
    public Boolean getSignAuthnRequest () {
        return this.signAuthnRequest;
    }
    
    public void setSignAuthnRequest (Boolean signAuthnRequest) {
        this.signAuthnRequest = signAuthnRequest;
    }
    
    public void setForceAuthn (Boolean forceAuthn) {
        this.forceAuthn = forceAuthn;
    }
    
    /**
     * Final, so subclasses keep this defaulting. Example: a flag that was never set or was set to
     * null gives false, and Boolean.TRUE gives true.
     */
    public final boolean isForceAuthn () {
        if (this.forceAuthn == null)
            return false;
        return this.forceAuthn;
    }
    
    public String getNameIdPolicy () {
        return this.nameIdPolicy;
    }
    
    public void setNameIdPolicy (String nameIdPolicy) {
        this.nameIdPolicy = nameIdPolicy;
    }
    
    /**
     * Not checked by validate, so this value may stay null or exceed 255 characters.
     */
    public String getAttrForUsername () {
        return this.attrForUsername;
    }
    
    public void setAttrForUsername (String attrForUsername) {
        this.attrForUsername = attrForUsername;
    }
    
    public String getAssertConsAttr () {
        return this.assertConsAttr;
    }
    
    public void setAssertConsAttr (String assertConsAttr) {
        this.assertConsAttr = assertConsAttr;
    }
    
    @Override
    public String [] defAttributes () {
        return SamlIdentityProv.attributeNames;
    }

    public String getPostLoginUri () {
        return postLoginUri;
    }

    public void setPostLoginUri (String postLoginUri) {
        this.postLoginUri = postLoginUri;
    }

    public String getSsoServiceUrl () {
        return ssoServiceUrl;
    }

    public void setSsoServiceUrl (String ssoServiceUrl) {
        this.ssoServiceUrl = ssoServiceUrl;
    }

    /**
     * The attrFor accessors from here on are plain holders; only attrForUpn, attrForAdGuid and
     * attrForAdSid get a length check in validate.
     */
    public String getAttrForLastName () {
        return attrForLastName;
    }

    public void setAttrForLastName (String attrForLastName) {
        this.attrForLastName = attrForLastName;
    }

    public String getAttrForFirstName () {
        return attrForFirstName;
    }

    public void setAttrForFirstName (String attrForFirstName) {
        this.attrForFirstName = attrForFirstName;
    }

    public String getAttrForEmail () {
        return attrForEmail;
    }

    public void setAttrForEmail (String attrForEmail) {
        this.attrForEmail = attrForEmail;
    }

    public String getAttrForCountry () {
        return attrForCountry;
    }

    public void setAttrForCountry (String attrForCountry) {
        this.attrForCountry = attrForCountry;
    }

    public String getAttrForState () {
        return attrForState;
    }

    public void setAttrForState (String attrForState) {
        this.attrForState = attrForState;
    }

    public String getAttrForLocation () {
        return attrForLocation;
    }

    public void setAttrForLocation (String attrForLocation) {
        this.attrForLocation = attrForLocation;
    }

    public String getAttrForDepartmnt () {
        return attrForDepartmnt;
    }

    public void setAttrForDepartmnt (String attrForDepartmnt) {
        this.attrForDepartmnt = attrForDepartmnt;
    }

    public String getAttrForCompany () {
        return attrForCompany;
    }

    public void setAttrForCompany (String attrForCompany) {
        this.attrForCompany = attrForCompany;
    }

    public String getAttrForPosition () {
        return attrForPosition;
    }

    public void setAttrForPosition (String attrForPosition) {
        this.attrForPosition = attrForPosition;
    }

    public String getAttrForUpn () {
        return attrForUpn;
    }

    public void setAttrForUpn (String attrForUpn) {
        this.attrForUpn = attrForUpn;
    }

    public String getAttrForAdGuid () {
        return attrForAdGuid;
    }

    public void setAttrForAdGuid (String attrForAdGuid) {
        this.attrForAdGuid = attrForAdGuid;
    }

    public String getAttrForAdSid () {
        return attrForAdSid;
    }

    public void setAttrForAdSid (String attrForAdSid) {
        this.attrForAdSid = attrForAdSid;
    }
    
    /**
     * The owning organization's id; validate does not require it.
     */
    public Long getOrgId () {
        return this.orgId;
    }
    
    public void setOrgId (Long orgId) {
        this.orgId = orgId;
    }
    
    public String getLogoutUri () {
        return this.logoutUri;
    }
    
    public void setLogoutUri (String logoutUri) {
        this.logoutUri = logoutUri;
    }
    
    public String getMetadataUrl () {
        return this.metaDataUrl;
    }
    
    public void setMetadataUrl (String metaDataUrl) {
        this.metaDataUrl = metaDataUrl;
    }
}
