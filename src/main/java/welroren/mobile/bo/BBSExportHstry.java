/*
 * Audited history row for one BBS export for a user id. It records the person and client
 * concerned, a firstLetter flag, the export status and error text, who exported and confirmed it,
 * a restore code, and the language, email and postal data used. validate requires only the user id
 * and the creation date, so every other value may stay null. The fields are plain accessor-backed
 * values with no logic beyond those two checks.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class BBSExportHstry extends AuditedBusinessObject {
    private static final long serialVersionUID = 20190521001L;

    /**
     * The user id record's id, the only field validate requires.
     */
    private Long userIdId;

    private Long personId;

    private Long clientId;

    /**
     * Nullable Boolean with no default here, so an unset value stays null rather than false.
     */
    private Boolean firstLetter;

    /**
     * Like firstLetter, it can be true, false or null when never set.
     */
    private Boolean bbsExportStatus;

    /**
     * Free text with no length check in validate.
     */
    private String bbsExportError;

    /**
     * exportedBy and confirmedBy hold ids as Long values, not names.
     */
    private Long exportedBy;

    private Long confirmedBy;

    private String restoreCode;

    /**
     * This and the contact and address fields below are Strings with no validation here, and any
     * may be null.
     */
    private String language;

    private String emailAddress;

    private String title;

    private String firstName;

    private String lastName;

    private String address1;

    private String address2;

    private String co;

    private String city;

    private String zipCode;

    private String state;

    private String country;


    /**
     * The order here is what defAttributes returns. "dateCreated" has no field in this class and
     * is read through the inherited getStartDate.
     */
    private static final String[] attributeNames = {"userIdId",
            "personId",
            "clientId",
            "dateCreated",
            "firstLetter",
            "bbsExportStatus",
            "bbsExportError",
            "exportedBy",
            "confirmedBy",
            "restoreCode",
            "language",
            "emailAddress",
            "title",
            "firstName",
            "lastName",
            "address1",
            "address2",
            "co",
            "city",
            "zipCode",
            "state",
            "country"};

    @Override
    public String[] defAttributes() { return BBSExportHstry.attributeNames; }

    @Override
    public void validate() throws LengthLimitException {

        if(this.getUserIdId() == null) {
            throw new LengthLimitException(this, "userIdId", BoErrorType.REQUIRED);
        }
        // The start date is reported as "dateCreated", its attribute name.
        if(this.getStartDate() == null) {
            throw new LengthLimitException(this, "dateCreated", BoErrorType.REQUIRED);
        }
    }


    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getClientId() {
        return clientId;
    }

    public void setClientId(Long clientId) {
        this.clientId = clientId;
    }

    public Boolean getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(Boolean firstLetter) {
        this.firstLetter = firstLetter;
    }

    public Boolean getBbsExportStatus() {
        return bbsExportStatus;
    }

    public void setBbsExportStatus(Boolean bbsExportStatus) {
        this.bbsExportStatus = bbsExportStatus;
    }

    public String getBbsExportError() {
        return bbsExportError;
    }

    public void setBbsExportError(String bbsExportError) {
        this.bbsExportError = bbsExportError;
    }

    public Long getExportedBy() {
        return exportedBy;
    }

    public void setExportedBy(Long exportedBy) {
        this.exportedBy = exportedBy;
    }

    public Long getConfirmedBy() {
        return confirmedBy;
    }

    public void setConfirmedBy(Long confirmedBy) {
        this.confirmedBy = confirmedBy;
    }

    public void setRestoreCode(String restoreCode) {
        this.restoreCode = restoreCode;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public String getFirstName() {
        return firstName;
    }

    /**
     * The parameter is spelled differently, but it sets firstName.
     */
    public void setFirstName(String firSttName) {
        this.firstName = firSttName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCo() {
        return co;
    }

    public void setCo(String co) {
        this.co = co;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRestoreCode() {
        return restoreCode;
    }

    public String getLanguage() {
        return language;
    }

    public String getTitle() {
        return title;
    }
}
