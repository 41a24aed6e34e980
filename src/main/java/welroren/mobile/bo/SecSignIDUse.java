/*
 * Each record ties to a SecSignID through secSignIdId and to a use type through
 * secSignIDUseTypeId; besides the details listed in the class comment, it carries an
 * authentication session id, a use count and a creation date. The base class reaches the fields
 * through attributeNames, and validate requires the two ids and caps the address and user agent
 * strings. The other fields are optional holders with no checks.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * A single use of a SecSignID. Multiple entries can be linked to one SecSignID record
 * and hold the following info:
 * 
 * service IP address
 * service stated address
 * service type
 * plugin name
 * mobile IP address
 * browser IP address
 * browser user agent
 * pin/user ID
 * device index
 * ASN.1 message type
 */

public class SecSignIDUse extends BusinessObject {
    private static final long serialVersionUID = 20190517001L;
    
    /**
     * Must be set before validate passes, as must secSignIDUseTypeId.
     */
    private Long secSignIdId;
    private Long secSignIDUseTypeId;
    /**
     * Limited to 100 characters by validate, as are the mobile and browser IP addresses.
     */
    private String serviceIpAddr;
    private String serviceStatedAddr;
    private String serviceType;
    private String pluginName;
    private String mobileIpAddr;
    private String browserIpAddr;
    private Long pinUserIdId;
    private Long deviceIndex;
    /**
     * Limited to 255 characters, the same as serviceType.
     */
    private String browserUserAgent;
    /**
     * Read back through getASN1MessageTypeId, whose capitals follow the attribute name in
     * attributeNames.
     */
    private Long asn1MessageTypeId;
    /**
     * Optional; validate does not check it.
     */
    private Long authSessionId;
    /**
     * Boxed, so a use count stays null until set; nothing in this class increments it.
     */
    private Long useCount;
    /**
     * Fully qualified java.util.Date, since the class imports no Date type.
     */
    private java.util.Date dateCreated;
    
    /**
     * Attribute names for SecSignIDUse BOs
     */
    private static final String [] attributeNames = new String [] {"SecSignIdId", "DateCreated", "SecSignIDUseTypeId", "ServiceIpAddr",
                                                                   "serviceStatedAddr", "serviceType", "pluginName", "MobileIpAddr",
                                                                   "BrowserIpAddr", "BrowserUserAgent", "AuthSessionId",
                                                                   "PinUserIdId", "DeviceIndex", "ASN1MessageTypeId", "UseCount"};
    
    @Override
    public String [] defAttributes () {
        return attributeNames;
    }
    
    /**
     * The two ids are checked first, then the lengths, and the first failure throws. The IP
     * address fields are capped at 100 characters, and the service type and user agent at 255.
     * Example: an otherwise valid record whose browser IP is 120 characters fails with TOO_LONG on
     * BrowserIpAddr, and the user agent is never checked. serviceStatedAddr and pluginName have no
     * limit here.
     */
    @Override
    public void validate () throws LengthLimitException {
        if  (getSecSignIdId() == null)
            throw new LengthLimitException (this, "SecSignIdId", BoErrorType.REQUIRED);
        if  (getSecSignIDUseTypeId() == null)
            throw new LengthLimitException (this, "SecSignIDUseTypeId", BoErrorType.REQUIRED);
        // Null passes each of these length checks; only a set value longer than its limit is
        // rejected.
        String str = getServiceIpAddr ();
        if (str != null && str.length () > 100)
            throw new LengthLimitException (this, "ServiceIpAddr", BoErrorType.TOO_LONG);
        str = getServiceType ();
        if (str != null && str.length () > 255)
            throw new LengthLimitException (this, "ServiceType", BoErrorType.TOO_LONG);
        str = getMobileIpAddr ();
        if (str != null && str.length () > 100)
            throw new LengthLimitException (this, "MobileIpAddr", BoErrorType.TOO_LONG);
        str = getBrowserIpAddr ();
        if (str != null && str.length () > 100)
            throw new LengthLimitException (this, "BrowserIpAddr", BoErrorType.TOO_LONG);
        str = getBrowserUserAgent ();
        if (str != null && str.length () > 255)
            throw new LengthLimitException (this, "BrowserUserAgent", BoErrorType.TOO_LONG);
    }
    
    public Long getSecSignIdId () {
        return secSignIdId;
    }
    
    public void setSecSignIdId (Long secSignIdId) {
        this.secSignIdId = secSignIdId;
    }
    
    public Long getSecSignIDUseTypeId () {
        return secSignIDUseTypeId;
    }
    
    public void setSecSignIDUseTypeId (Long secSignIDUseTypeId) {
        this.secSignIDUseTypeId = secSignIDUseTypeId;
    }
    
    public String getServiceIpAddr () {
        return serviceIpAddr;
    }
    
    public void setServiceIpAddr (String serviceIpAddr) {
        this.serviceIpAddr = serviceIpAddr;
    }
    
    public String getServiceStatedAddr () {
        return serviceStatedAddr;
    }
    
    public void setServiceStatedAddr (String serviceStatedAddr) {
        this.serviceStatedAddr = serviceStatedAddr;
    }
    
    public String getServiceType () {
        return serviceType;
    }
    
    public void setServiceType (String serviceType) {
        this.serviceType = serviceType;
    }
    
    public String getPluginName () {
        return pluginName;
    }
    
    public void setPluginName (String pluginName) {
        this.pluginName = pluginName;
    }
    
    public String getMobileIpAddr () {
        return mobileIpAddr;
    }
    
    public void setMobileIpAddr (String mobileIpAddr) {
        this.mobileIpAddr = mobileIpAddr;
    }
    
    public String getBrowserIpAddr () {
        return browserIpAddr;
    }
    
    public void setBrowserIpAddr (String browserIpAddr) {
        this.browserIpAddr = browserIpAddr;
    }
    
    public String getBrowserUserAgent () {
        return browserUserAgent;
    }
    
    public void setBrowserUserAgent (String browserUserAgent) {
        this.browserUserAgent = browserUserAgent;
    }
    
    public Long getPinUserIdId() {
        return this.pinUserIdId;
    }
    
    public void setPinUserIdId(Long pinUserIdId) {
        this.pinUserIdId = pinUserIdId;
    }
    
    /**
     * The asn1MessageTypeId field has a setter but no getter in this class.
     */
    public void setDeviceIndex(Long deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    public Long getDeviceIndex() {
        return deviceIndex;
    }
    
    public void setAsn1MessageTypeId(Long typeId) {
        this.asn1MessageTypeId = typeId;
    }

    public Long getAuthSessionId() {
        return authSessionId;
    }

    public void setAuthSessionId(Long authSessionId) {
        this.authSessionId = authSessionId;
    }

    public Long getUseCount() {
        return useCount;
    }

    public void setUseCount(Long useCount) {
        this.useCount = useCount;
    }

    public java.util.Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Stores the given Date object itself, so later changes the caller makes to it show here.
     */
    public void setDateCreated(java.util.Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * Pairs with setAsn1MessageTypeId despite the different capitalisation; both use the
     * asn1MessageTypeId field.
     */
    public Long getASN1MessageTypeId() {
        return asn1MessageTypeId;
    }
}
