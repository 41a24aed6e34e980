/*
 * Holds the configuration of one SAML service provider in an organization: its issuer, assertion
 * consumer URL, relay state for logins started by the identity provider, NameID format and source
 * attribute, audience and authentication context values, a signing unit id, and login text and
 * logo. The base class accesses these through attributeNames, and Name comes from the inherited
 * getName. validate decides which text fields are required and applies their 255-character limit.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SamlServiceProv extends BusinessObject {    
    
    private static final long serialVersionUID = 20210503001L;
    private Long orgId;
    private String issuer;
    private String assertConsumerUrl;
    private String relayStateIdpInit;
    /**
     * validate does not check this id, signUnitId or orgId, so each may stay null.
     */
    private Long nameIdFormatId;
    private String nameIdSrcAttrName;
    private String audienceRestrict;
    private String authnContextClsRef;
    private Long signUnitId;
    private String loginDescription;
    /**
     * Raw image bytes; validate applies no size check to them.
     */
    private byte[] loginLogo;
    
    /**
     * Attribute names for SamlServiceProv BOs
     */
    private static final String [] attributeNames = new String [] {"OrgID", "Name", "Issuer", "AssertConsumerUrl", "RelayStateIdpInit", "NameIdFormatId",
                                                                   "NameIdSrcAttrName", "AudienceRestrict", "AuthnContextClsRef", "SignUnitId",
                                                                   "LoginDescription", "LoginLogo"};
    @Override
    public String [] defAttributes () {
        return attributeNames;
    }
    
    /**
     * Checks run top to bottom and the first failure throws. Name, Issuer, AssertConsumerUrl and
     * NameIdSrcAttrName are required, each non-null and at most 255 characters. RelayStateIdpInit,
     * AudienceRestrict and AuthnContextClsRef are optional and are limited only when set. Example:
     * a valid name and issuer with a null consumer URL fail with REQUIRED on AssertConsumerUrl,
     * even if a later field is also too long.
     */
    @Override
    public void validate () throws LengthLimitException {
        String str = getName();
        if (str == null)
            throw new LengthLimitException (this, "Name", BoErrorType.REQUIRED);
        if(str.length() > 255)
            throw new LengthLimitException (this, "Name", BoErrorType.TOO_LONG);
        str = getIssuer();
        if (str == null)
            throw new LengthLimitException (this, "Issuer", BoErrorType.REQUIRED);
        if(str.length() > 255)
            throw new LengthLimitException (this, "Issuer", BoErrorType.TOO_LONG);
        str = getAssertConsumerUrl();
        if (str == null)
            throw new LengthLimitException (this, "AssertConsumerUrl", BoErrorType.REQUIRED);
        if(str.length() > 255)
            throw new LengthLimitException (this, "AssertConsumerUrl", BoErrorType.TOO_LONG);
        str = getRelayStateIdpInit();
        if(str != null && str.length() > 255)
            throw new LengthLimitException (this, "RelayStateIdpInit", BoErrorType.TOO_LONG);
        // This field is required but is checked after the optional relay state, so an over-long
        // relay state is reported before a missing source attribute name.
        str = getNameIdSrcAttrName();
        if(str == null)
            throw new LengthLimitException (this, "NameIdSrcAttrName", BoErrorType.REQUIRED);
        if(str.length() > 255)
            throw new LengthLimitException (this, "NameIdSrcAttrName", BoErrorType.TOO_LONG);
        str = getAudienceRestrict();
        if(str != null && str.length() > 255)
            throw new LengthLimitException (this, "AudienceRestrict", BoErrorType.TOO_LONG);
        str = getAuthnContextClsRef();
        if(str != null && str.length() > 255)
            throw new LengthLimitException (this, "AuthnContextClsRef", BoErrorType.TOO_LONG);
        
    }

    
    public Long getOrgId () {
        return orgId;
    }
    public void setOrgId (Long orgId) {
        this.orgId = orgId;
    }
    public String getIssuer () {
        return issuer;
    }
    public void setIssuer (String issuer) {
        this.issuer = issuer;
    }
    public String getAssertConsumerUrl () {
        return assertConsumerUrl;
    }
    public void setAssertConsumerUrl (String assertConsumerUrl) {
        this.assertConsumerUrl = assertConsumerUrl;
    }
    public String getRelayStateIdpInit () {
        return relayStateIdpInit;
    }
    public void setRelayStateIdpInit (String relayStateIdpInit) {
        this.relayStateIdpInit = relayStateIdpInit;
    }
    public Long getNameIdFormatId () {
        return nameIdFormatId;
    }
    public void setNameIdFormatId (Long nameIdFormatId) {
        this.nameIdFormatId = nameIdFormatId;
    }
    public String getNameIdSrcAttrName () {
        return nameIdSrcAttrName;
    }
    public void setNameIdSrcAttrName (String nameIdSrcAttrName) {
        this.nameIdSrcAttrName = nameIdSrcAttrName;
    }
    public String getAudienceRestrict () {
        return audienceRestrict;
    }
    public void setAudienceRestrict (String audienceRestrict) {
        this.audienceRestrict = audienceRestrict;
    }
    public String getAuthnContextClsRef() {
        return authnContextClsRef;
    }    
    public void setAuthnContextClsRef(String authnContextClsRef) {
        this.authnContextClsRef = authnContextClsRef;
    }
    public Long getSignUnitId () {
        return signUnitId;
    }
    public void setSignUnitId (Long signUnitId) {
        this.signUnitId = signUnitId;
    }
    /**
     * Unlike the other text fields, this one has no length limit in validate.
     */
    public String getLoginDescription () {
        return loginDescription;
    }
    public void setLoginDescription (String loginDescription) {
        this.loginDescription = loginDescription;
    }
    /**
     * Returns the stored array itself, not a copy.
     */
    public byte [] getLoginLogo () {
        return loginLogo;
    }
    /**
     * Stores the caller's array itself, so later changes to that array show through getLoginLogo.
     */
    public void setLoginLogo (byte [] loginLogo) {
        this.loginLogo = loginLogo;
    }
}
