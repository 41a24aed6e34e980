/*
 * Holds one smartcard: owning organisation and user, smartcard profile, status, hardware data, PIN
 * length bounds, registration and renewal data, and the stored security officer PIN with a flag
 * telling whether that stored form is encrypted. Besides the fields named in attributeNames it
 * keeps the plain security officer PIN in a separate field that no attribute names. The stored PIN
 * and its flag can be set together through the two-argument setter, which keeps them in step, or
 * one at a time through the single setters.
 */
package welroren.ca.certmanage.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

/**
 * A smartcard registered for a user: the card's data, its profile, its status (1 active, 3 retired)
 * and its security officer PIN, stored encrypted or plain.
 */
public class Smartcard extends BusinessObject {

    private static final long serialVersionUID = 20231114101L;

    /**
     * Sixteen names, one per field in declaration order; securityOfficerPin, the last field, has
     * no entry.
     */
    private static final String[] attributeNames = {
        "OrgId", "UserId", "SmartcardProfileId", "Status", "SerialNumber", "Manufacturer", "Model",
        "HardwareVersion", "FirmwareVersion", "MinPinLength", "MaxPinLength", "RegistrationDate",
        "RenewalTicket", "RenewTicketCreated", "StoredSecurityOfficerPin",
        "SecurityOfficerPinEncrypted"
    };

    private Long orgId;
    private Long userId;
    private Long smartcardProfileId;
    /**
     * A bare Long code; the class defines no constants for it and accepts any value, null
     * included.
     */
    private Long status;
    private String serialNumber;
    private String manufacturer;
    private String model;
    private String hardwareVersion;
    private String firmwareVersion;
    /**
     * Both PIN length bounds are stored as given; nothing here checks that the minimum is at most
     * the maximum.
     */
    private Long minPinLength;
    private Long maxPinLength;
    private Date registrationDate;
    /**
     * The renewal ticket and its creation date have separate setters, so keeping the two
     * consistent is up to the caller.
     */
    private String renewalTicket;
    private Date renewTicketCreated;
    /**
     * Holds the PIN exactly as stored, cipher text or plain; only securityOfficerPinEncrypted
     * tells which.
     */
    private String storedSecurityOfficerPin;
    private Boolean securityOfficerPinEncrypted;
    private String securityOfficerPin;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getSmartcardProfileId() {
        return smartcardProfileId;
    }

    public void setSmartcardProfileId(Long smartcardProfileId) {
        this.smartcardProfileId = smartcardProfileId;
    }

    public Long getStatus() {
        return status;
    }

    public void setStatus(Long status) {
        this.status = status;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public Long getMinPinLength() {
        return minPinLength;
    }

    public void setMinPinLength(Long minPinLength) {
        this.minPinLength = minPinLength;
    }

    public Long getMaxPinLength() {
        return maxPinLength;
    }

    public void setMaxPinLength(Long maxPinLength) {
        this.maxPinLength = maxPinLength;
    }

    public Date getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(Date registrationDate) {
        this.registrationDate = registrationDate;
    }

    public String getRenewalTicket() {
        return renewalTicket;
    }

    public void setRenewalTicket(String renewalTicket) {
        this.renewalTicket = renewalTicket;
    }

    public Date getRenewTicketCreated() {
        return renewTicketCreated;
    }

    public void setRenewTicketCreated(Date renewTicketCreated) {
        this.renewTicketCreated = renewTicketCreated;
    }

    public String getStoredSecurityOfficerPin() {
        return storedSecurityOfficerPin;
    }

    public Boolean getSecurityOfficerPinEncrypted() {
        return securityOfficerPinEncrypted;
    }

    /**
     * Null counts as not encrypted: Boolean.TRUE.equals(null) is false, so a card whose flag was
     * never set reads as plain here, while getSecurityOfficerPinEncrypted still returns null.
     */
    public boolean isSecurityOfficerPinEncrypted() {
        return Boolean.TRUE.equals(securityOfficerPinEncrypted);
    }

    /** Sets the stored security officer PIN as the database holds it (the DB layer's setter). */
    public void setStoredSecurityOfficerPin(String storedSecurityOfficerPin) {
        // Leaves securityOfficerPinEncrypted untouched, so after a new PIN is set here the flag
        // keeps describing the earlier value until it is set as well.
        this.storedSecurityOfficerPin = storedSecurityOfficerPin;
    }

    public void setSecurityOfficerPinEncrypted(Boolean securityOfficerPinEncrypted) {
        this.securityOfficerPinEncrypted = securityOfficerPinEncrypted;
    }

    /**
     * @param storedSecurityOfficerPin the security officer PIN as it is stored
     * @param encrypted whether it is stored encrypted with the master password
     */
    public void setStoredSecurityOfficerPin(String storedSecurityOfficerPin, boolean encrypted) {
        // Sets both fields in one call so the flag matches the PIN just stored; a call with true
        // makes isSecurityOfficerPinEncrypted return true, and a call with false makes it return
        // false.
        this.storedSecurityOfficerPin = storedSecurityOfficerPin;
        // Boolean.valueOf boxes the primitive, so the flag is never null right after this setter.
        this.securityOfficerPinEncrypted = Boolean.valueOf(encrypted);
    }

    /**
     * @return the plain security officer PIN given for the card; not persistent
     */
    public String getSecurityOfficerPin() {
        return securityOfficerPin;
    }

    /**
     * Only this field changes; the stored PIN and its flag keep their values.
     */
    public void setSecurityOfficerPin(String securityOfficerPin) {
        this.securityOfficerPin = securityOfficerPin;
    }
}
