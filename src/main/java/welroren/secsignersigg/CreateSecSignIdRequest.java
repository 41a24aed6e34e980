package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * Represents a request for creating a SecSignID.
 */
public class CreateSecSignIdRequest extends MobileAuthRequest {

    /**
     * Changing any field needs a new value here, because the request is serialized for transport.
     */
    private static final long serialVersionUID = 20240718001L;

    private String userName;
    private byte[] secret;
    private int keySize;
    private byte[] keyData;
    private int pinSize;
    private int pukSize;
    private byte[] encryptedPin;
    private long lifetime;
    private String mobileNumber;
    private String email;
    private String phone;
    private String language;
    private String description;
    private byte[] certificateData;
    private byte[] publicKeyData;
    /**
     * Defaults apply when no setter is called: version 1, not activated, enabled, not locked and
     * not forced.
     */
    private long version = 1;
    private Boolean activated = Boolean.FALSE;
    private String address;
    private String serviceName;
    private String deviceName;
    private Boolean enabled = Boolean.TRUE;
    private Boolean locked = Boolean.FALSE;
    private Boolean forced = Boolean.FALSE;
    private String comment;
    private Long orgId;
    private Long pinUserId;

    /**
     * Code of the SecSignID.
     *
     * @see #setCode
     */
    private String code;

    private String deviceLabel;

    /**
     * Every field is set through its setter, and unset object fields stay null apart from the
     * defaults above.
     */
    public CreateSecSignIdRequest() {

    }

    /**
     * Sets the name of the request user.
     *
     * @param userName request user name.
     */
    public void setUserName(String userName) {

        this.userName = userName;

    } // setUserName

    /**
     * Sets the variable secret.
     *
     * @param secret the secret to set
     */
    public void setSecret(byte[] secret) {

        this.secret = secret;

    } // setSecret

    /**
     * Setter for the key size.
     *
     * @param keySize the key size.
     */
    public void setKeySize(int keySize) {

        this.keySize = keySize;

    } // setKeySize

    /**
     * Setter for the key data.
     *
     * @param keyData the key data.
     */
    public void setKeyData(byte[] keyData) {

        this.keyData = keyData;

    } // setKeyData

    /**
     * Setter for the size of the pin.
     *
     * @param pinSize size of the PIN of the SecSignID.
     */
    public void setPinSize(int pinSize) {

        this.pinSize = pinSize;

    } // setPinSize

    /**
     * Setter for the PUK size.
     *
     * @param pukSize size of PUK.
     */
    public void setPukSize(int pukSize) {

        this.pukSize = pukSize;

    } // setPukSize

    /**
     * Sets the encrypted PIN.
     *
     * @param encryptedPin the encrypted PIN.
     */
    public void setEncryptedPin(byte[] encryptedPin) {

        this.encryptedPin = encryptedPin;

    } // setEncryptedPin

    /**
     * Setter for the lifetime of the SecSignID.
     *
     * @param lifetime lifetime of the SecSignID.
     */
    public void setLifetime(long lifetime) {

        this.lifetime = lifetime;

    } // setLifetime

    /**
     * Sets the mobile phone number.
     *
     * @param mobileNumber the mobile number to set
     */
    public void setMobileNumber(String mobileNumber) {

        this.mobileNumber = mobileNumber;

    } // setMobileNumber

    /**
     * Sets the user's mail address.
     *
     * @param email mail address of requested SecSignID user.
     */
    public void setEmail(String email) {

        this.email = email;

    } // setEmail

    /**
     * Sets the user's phone number.
     *
     * @param phone phone number of the requested SecSignID user
     */
    public void setPhone(String phone) {

        this.phone = phone;

    } // setPhone

    /**
     * Sets the user's language.
     *
     * @param language the language of the requested SecSignID user
     */
    public void setLanguage(String language) {

        this.language = language;

    } // setLanguage

    /**
     * Sets the description of the SecSignID.
     *
     * @param description description of the SecSignID.
     */
    public void setDescription(String description) {

        this.description = description;

    } // setDescription

    /**
     * Setter for the certificate data.
     *
     * @param certificateData the certificate data
     */
    public void setCertificateData(byte[] certificateData) {

        this.certificateData = certificateData;

    } // setCertificateData

    /**
     * Setter for the public key data.
     *
     * @param publicKeyData the publickey data.
     */
    public void setPublicKeyData(byte[] publicKeyData) {

        this.publicKeyData = publicKeyData;

    } // setPublicKeyData

    /**
     * Setter for the version.
     *
     * @param version version information.
     */
    public void setVersion(long version) {

        this.version = version;

    } // setVersion

    /**
     * Sets this SecSignID as activated.
     *
     * @param activated true, if the SecSignID has to be activated
     */
    public void setActivated(Boolean activated) {

        this.activated = activated;

    } // setActivated

    /**
     * Sets the mobile user's address.
     *
     * @param address address of SecSignID device.
     */
    public void setAddress(String address) {

        this.address = address;

    } // setAddress

    /**
     * Sets the servicename of the devices.
     *
     * @param serviceName the service name of the targetdevices.
     */
    public void setServiceName(String serviceName) {

        this.serviceName = serviceName;

    } // setServiceName

    /**
     * Sets an optional device name.
     *
     * @param deviceName name of the device.
     */
    public void setDeviceName(String deviceName) {

        this.deviceName = deviceName;

    } // setDeviceName

    /**
     * Sets the enabled flag; null values are ignored.
     *
     * @param enabled set the enabled flag for the SecSignID.
     */
    public void setEnabled(Boolean enabled) {

        // A null argument keeps the current value, so the TRUE default cannot be cleared to null.
        if (enabled != null) {
            this.enabled = enabled;
        }

    } // setEnabled

    /**
     * Sets the locked flag; null values are ignored.
     *
     * @param locked the locked flag for the SecSignID.
     */
    public void setLocked(Boolean locked) {

        // A null argument keeps the previous value; the default stays FALSE.
        if (locked != null) {
            this.locked = locked;
        }

    } // setLocked

    /**
     * Setter for the forced flag; null values are ignored.
     *
     * @param forced the forced flag for the SecSignID.
     */
    public void setForced(Boolean forced) {

        // A null argument is ignored, so forced never becomes null.
        if (forced != null) {
            this.forced = forced;
        }

    } // setForced

    /**
     * A comment may be attached to the SecSignID.
     *
     * @param comment comment to attach to SecSignID.
     */
    public void setComment(String comment) {

        this.comment = comment;

    } // setComment

    /**
     * Sets the id of the SecSignID's optional organization id.
     *
     * @param orgId id of the organization
     */
    public void setOrgId(Long orgId) {

        this.orgId = orgId;

    } // setOrgId

    /**
     * Setter for the code of the SecSignID.
     *
     * @param code the code to set.
     */
    public void setCode(String code) {

        this.code = code;

    } // setCode

    /**
     * Sets the id of the SecSignID's PIN user.
     *
     * @param pinUserId id of the PIN user
     */
    public void setPinUserId(Long pinUserId) {

        this.pinUserId = pinUserId;

    } // setPinUserId

    public void setDeviceLabel(String deviceLabel) {
        this.deviceLabel = deviceLabel;
    } // setDeviceLabel

    @Override
    public String getRequestName() {
        // This string names the server method to call and must match it exactly.
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.createSecSignID";
    }

    /**
     * Returns an response object which is inherited from the SecPKIResponse. It
     * is created with the appropriated error code.
     *
     * @param errorCode used to mark the error type within the subclass of the
     * SecPKIResponse.
     * @param errorMsg error message, can be used to attach further information
     * about the error.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMsg) {

        // Errors come back as an AuthStatusResponse, so callers must expect that type for this
        // request.
        return new AuthStatusResponse(errorCode, errorMsg);

    } // getErrorResponse

    public String getUserName() {
        return userName;
    }

    public byte[] getSecret() {
        return secret;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getLanguage() {
        return language;
    }

    public Boolean getActivated() {
        return activated;
    }
} // CreateSecSignIdRequest
