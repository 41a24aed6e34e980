/*
 * Holds one entry of the smartcard list: organisation, smartcard profile, status, serial number,
 * manufacturer, product name and creation and change times. It covers part of what Smartcard
 * holds, but carries productName where Smartcard has model, and CreatedAt and ModifiedAt in place
 * of the registration and renewal data. defAttributes returns the eight names, and getIdName is
 * overridden so the entries carry the card's own ID name.
 */
package welroren.ca.certmanage.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

/**
 * A smartcard as listed with its profile: the view over smartcards and their profiles that the
 * smartcard lists are read from.
 */
public class SmartcardIdProf extends BusinessObject {

    private static final long serialVersionUID = 20231114102L;

    /**
     * Eight names, one per field in declaration order; the ID itself is not among them.
     */
    private static final String[] attributeNames = {
        "OrgId", "SmartcardProfileId", "Status", "SerialNumber", "Manufacturer", "ProductName", "CreatedAt",
        "ModifiedAt"
    };

    private Long orgId;
    private Long smartcardProfileId;
    /**
     * A bare Long, passed through as set with no check of its value.
     */
    private Long status;
    private String serialNumber;
    private String manufacturer;
    private String productName;
    /**
     * Both dates are java.util.Date objects returned by reference, so a caller that calls setTime
     * on a returned Date changes this object.
     */
    private Date createdAt;
    private Date modifiedAt;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /** The view lists each smartcard under the ID of its Smartcard row. */
    @Override
    public String getIdName() {
        return "SmartcardId";
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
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

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }
}
