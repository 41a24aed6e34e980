/*
 * Holds a user's profile: names, contact data, address, birth data, directory identifiers,
 * verification flags, export dates and a byte annotation, tied to a user by userIdId.
 * defAttributes exposes 41 names, and secSignId is the one field outside that list. Besides the
 * plain accessors, three helpers work on the same fields. getNullableAttibutes derives every name
 * except userIdId from the attribute list. setPublicAndVerfiedDefaultValues resets the four
 * verification flags. getDisplayString builds a short label from the names and falls back to the
 * e-mail address.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.mobile.bo.SecSignID;
import welroren.secsignersigg.BusinessObject;

public class IdProfile extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * 41 names, with the two export dates first. getNullableAttibutes filters this array rather
     * than keeping its own list, so any name added here also becomes nullable unless it is
     * userIdId.
     */
    private static final String[] attributeNames = {
        "bbsExportDate2",
        "bbsExportDate1",
        "emailAddress",
        "firstName",
        "lastName",
        "title",
        "address1",
        "mobilPhoneNr",
        "language",
        "department",
        "country",
        "city",
        "zipCode",
        "userIdId",
        "companyName",
        "state",
        "address2",
        "emailAddressVerifd",
        "userPrincipalName",
        "salutation",
        "adObjectGUID",
        "adObjectSid",
        "mobilPhoneNrVerifd",
        "middleName",
        "birthDate",
        "birthPlace",
        "position",
        "extLdapDirId",
        "birthCountry",
        "nationality",
        "co",
        "nobilityTitle",
        "landlineNr",
        "mailSalutation",
        "attrAddition1",
        "attrAddition2",
        "annotation",
        "commonName",
        "landlineNrVerifd",
        "identityVerified",
        "iban",
    };

    protected String emailAddress;
    protected String firstName;
    protected String lastName;
    protected String title;
    protected String address1;
    protected String mobilPhoneNr;
    protected String language;
    protected String department;
    protected String country;
    protected String city;
    protected String zipCode;
    /**
     * This is the one attribute that getNullableAttibutes keeps out. It is a plain Long id, and no
     * user object is held with it.
     */
    protected Long userIdId;
    protected String companyName;
    protected String state;
    protected String address2;
    /**
     * One of four Boolean verification flags, together with mobilPhoneNrVerifd, landlineNrVerifd
     * and identityVerified. All four are null until set, and setPublicAndVerfiedDefaultValues sets
     * them to FALSE.
     */
    protected Boolean emailAddressVerifd;
    protected String userPrincipalName;
    protected String salutation;
    /**
     * adObjectGUID and adObjectSid are stored as strings exactly as given; no format is checked
     * here.
     */
    protected String adObjectGUID;
    protected String adObjectSid;
    /**
     * Not listed in attributeNames, so getNullableAttibutes never returns it.
     */
    protected SecSignID secSignId;
    protected Boolean mobilPhoneNrVerifd;
    protected String middleName;
    /**
     * A java.util.Date, and the setter stores the caller's instance, so mutating that Date
     * afterwards changes this profile's value too.
     */
    protected Date birthDate;
    protected String birthPlace;
    protected String position;
    /**
     * An id held as a Long; nothing here resolves it.
     */
    protected Long extLdapDirId;
    protected String birthCountry;
    protected String nationality;
    protected String co;
    protected String nobilityTitle;
    protected String landlineNr;
    protected String mailSalutation;
    protected String attrAddition1;
    protected String attrAddition2;
    /**
     * Raw bytes. The getter and setter pass the array reference itself, so a change to the array
     * by either side shows in the profile.
     */
    protected byte[] annotation;
    protected String commonName;
    protected Boolean landlineNrVerifd;
    protected Boolean identityVerified;
    /**
     * A plain string, kept as given with no format or checksum test. It is the last name in
     * attributeNames and therefore the last entry returned by getNullableAttibutes.
     */
    protected String iban;

    /**
     * bbsExportDate1 and bbsExportDate2 are both listed in attributeNames, with 2 before 1. Only
     * their setters change them.
     */
    protected Date bbsExportDate1;

    protected Date bbsExportDate2;

    @Override
    public String[] defAttributes() {
        // Returns the static array, the same array that getNullableAttibutes reads.
        return attributeNames;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getMobilPhoneNr() {
        return mobilPhoneNr;
    }

    public void setMobilPhoneNr(String mobilPhoneNr) {
        this.mobilPhoneNr = mobilPhoneNr;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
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

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public Boolean getEmailAddressVerifd() {
        return emailAddressVerifd;
    }

    public void setEmailAddressVerifd(Boolean emailAddressVerifd) {
        this.emailAddressVerifd = emailAddressVerifd;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public String getAdObjectGUID() {
        return adObjectGUID;
    }

    public void setAdObjectGUID(String adObjectGUID) {
        this.adObjectGUID = adObjectGUID;
    }

    public String getAdObjectSid() {
        return adObjectSid;
    }

    public void setAdObjectSid(String adObjectSid) {
        this.adObjectSid = adObjectSid;
    }

    public SecSignID getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(SecSignID secSignId) {
        this.secSignId = secSignId;
    }

    public Boolean getMobilPhoneNrVerifd() {
        return mobilPhoneNrVerifd;
    }

    public void setMobilPhoneNrVerifd(Boolean mobilPhoneNrVerifd) {
        this.mobilPhoneNrVerifd = mobilPhoneNrVerifd;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(String birthPlace) {
        this.birthPlace = birthPlace;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Long getExtLdapDirId() {
        return extLdapDirId;
    }

    public void setExtLdapDirId(Long extLdapDirId) {
        this.extLdapDirId = extLdapDirId;
    }

    public String getBirthCountry() {
        return birthCountry;
    }

    public void setBirthCountry(String birthCountry) {
        this.birthCountry = birthCountry;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getCo() {
        return co;
    }

    public void setCo(String co) {
        this.co = co;
    }

    public String getNobilityTitle() {
        return nobilityTitle;
    }

    public void setNobilityTitle(String nobilityTitle) {
        this.nobilityTitle = nobilityTitle;
    }

    public String getLandlineNr() {
        return landlineNr;
    }

    public void setLandlineNr(String landlineNr) {
        this.landlineNr = landlineNr;
    }

    public String getMailSalutation() {
        return mailSalutation;
    }

    public void setMailSalutation(String mailSalutation) {
        this.mailSalutation = mailSalutation;
    }

    public String getAttrAddition1() {
        return attrAddition1;
    }

    public void setAttrAddition1(String attrAddition1) {
        this.attrAddition1 = attrAddition1;
    }

    public String getAttrAddition2() {
        return attrAddition2;
    }

    public void setAttrAddition2(String attrAddition2) {
        this.attrAddition2 = attrAddition2;
    }

    public byte[] getAnnotation() {
        return annotation;
    }

    public void setAnnotation(byte[] annotation) {
        this.annotation = annotation;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public Boolean getLandlineNrVerifd() {
        return landlineNrVerifd;
    }

    public void setLandlineNrVerifd(Boolean landlineNrVerifd) {
        this.landlineNrVerifd = landlineNrVerifd;
    }

    public Boolean getIdentityVerified() {
        return identityVerified;
    }

    public void setIdentityVerified(Boolean identityVerified) {
        this.identityVerified = identityVerified;
    }

    public String getIban() {
        return iban;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public Date getBbsExportDate1() {
        return bbsExportDate1;
    }

    public void setBbsExportDate1(Date bbsExportDate1) {
        this.bbsExportDate1 = bbsExportDate1;
    }

    public Date getBbsExportDate2() {
        return bbsExportDate2;
    }

    public void setBbsExportDate2(Date bbsExportDate2) {
        this.bbsExportDate2 = bbsExportDate2;
    }

    /**
     * The attributes that an update may set to null: all but the user id.
     */
    public static String[] getNullableAttibutes() {
        // Streams the 41 names, drops the entry equal to "userIdId", and collects the rest into a
        // new 40-element array in the same order. Each call builds a fresh array, so changes a
        // caller makes to it do not touch attributeNames. Putting the constant first in equals
        // avoids a NullPointerException on a null entry.
        return java.util.Arrays.stream(attributeNames).filter(a -> !"userIdId".equals(a)).toArray(String[]::new);
    }

    /**
     * Marks the e-mail address, the phone numbers and the identity as not verified.
     */
    public void setPublicAndVerfiedDefaultValues() {
        // Only these four flags change. The contact values they describe stay as they are, so a
        // profile can keep an e-mail address marked as not verified.
        emailAddressVerifd = Boolean.FALSE;
        mobilPhoneNrVerifd = Boolean.FALSE;
        landlineNrVerifd = Boolean.FALSE;
        // identityVerified is reset along with the contact flags, so calling this after an
        // identity check clears that result in the object.
        identityVerified = Boolean.FALSE;
    }

    /**
     * @return the first and last name, or the e-mail address when there is no name
     */
    public String getDisplayString() {
        // Builds the label from the first and last names. For example, first "X" and last "Y" give
        // "X Y", and a null or empty first name with last "Y" gives "Y".
        StringBuilder sb = new StringBuilder();
        if (firstName != null && !firstName.isEmpty()) {
            sb.append(firstName);
        }
        if (lastName != null && !lastName.isEmpty()) {
            // Adds the space only when a first name was already appended, so no leading space
            // appears.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(lastName);
        }
        // Falls back to emailAddress when both names are null or empty. If that is null too, the
        // result is null rather than an empty string.
        return sb.length() > 0 ? sb.toString() : emailAddress;
    }
}
