/*
 * Holds a user's ID profile as a bean of nullable fields, each read and written through its own
 * getter and setter with no check, default or conversion. Strings, Long ids, Boolean flags and
 * Date values are kept exactly as handed in, so null stays null and each Boolean flag has three
 * states: true, false and unset. Date values are shared with the caller rather than copied, and
 * the fixed serialVersionUID governs how serialized copies match between builds.
 */
package welroren.secsignersigg;

import java.util.Date;

/**
 * The ID profile of a user as it is handed between services: TransferObject.copyFromBo fills it
 * from an IdProfile and TransferObject.toMap gives the IdProfile's attributes back, by the
 * attribute names.
 */
public class ProfileData extends TransferObject {

    /**
     * Fixed rather than derived from the class shape: under Java serialization, a stream with an
     * added or removed field still reads, the missing field left null, while changing a field's
     * type makes reading older streams fail.
     */
    private static final long serialVersionUID = 20210301002L;

    /**
     * Every field uses a wrapper type, not a primitive, so any attribute can stay unset as null
     * and an unset number is never mistaken for zero.
     */
    private Long userIdId;
    private String emailAddress;
    private String firstName;
    private String lastName;
    private String title;
    private String address1;
    private String mobilPhoneNr;
    private String language;
    private String department;
    private String country;
    private String city;
    private String zipCode;
    private String companyName;
    private String state;
    private String address2;
    /**
     * Flags like this one are Boolean objects, so null, TRUE and FALSE are distinct; code testing
     * a flag must check for null before unboxing it.
     */
    private Boolean emailAddressVerifd;
    private String userPrincipalName;
    private String salutation;
    private String adObjectGUID;
    private String adObjectSid;
    private Boolean mobilPhoneNrVerifd;
    private String middleName;
    /**
     * Dates here and in the last two fields are stored as the very object passed in; nothing
     * copies or checks them.
     */
    private Date birthDate;
    private String birthPlace;
    private String position;
    /**
     * A Long held as set, like userIdId; nothing in this class checks that the number refers to
     * anything.
     */
    private Long extLdapDirId;
    private String birthCountry;
    private String nationality;
    private String co;
    private String nobilityTitle;
    private String landlineNr;
    private String mailSalutation;
    private String attrAddition1;
    private String attrAddition2;
    private String commonName;
    private Boolean landlineNrVerifd;
    private Boolean identityVerified;
    private String iban;
    private Date bbsExportDate1;
    private Date bbsExportDate2;

    public Long getUserIdId() {
        return userIdId;
    }

    /**
     * Stores the value as given, with no trimming or validation; every setter in the class works
     * the same way, so any null is accepted.
     */
    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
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

    /**
     * Returns null when the flag was never set; an if-test or boolean assignment on this result
     * then throws NullPointerException.
     */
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

    /**
     * Returns the stored Date itself: a caller that changes it, for example with setTime, changes
     * the profile's birth date too.
     */
    public Date getBirthDate() {
        return birthDate;
    }

    /**
     * Keeps a reference to the caller's Date, so later changes to that object show through
     * getBirthDate.
     */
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

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public Boolean getLandlineNrVerifd() {
        return landlineNrVerifd;
    }

    /**
     * Accepts null, which puts the flag back to unset; passing FALSE gives a different state.
     */
    public void setLandlineNrVerifd(Boolean landlineNrVerifd) {
        this.landlineNrVerifd = landlineNrVerifd;
    }

    /**
     * Same three states as the other flags: null means the value was never set, which differs from
     * FALSE.
     */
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

    /**
     * Returns the shared Date or null, with the same reference rule as getBirthDate.
     */
    public Date getBbsExportDate1() {
        return bbsExportDate1;
    }

    /**
     * Stores the caller's Date object itself, as setBirthDate does; the second export date behaves
     * the same.
     */
    public void setBbsExportDate1(Date bbsExportDate1) {
        this.bbsExportDate1 = bbsExportDate1;
    }

    /**
     * Last date getter; like the others it hands out the stored object, not a copy.
     */
    public Date getBbsExportDate2() {
        return bbsExportDate2;
    }

    public void setBbsExportDate2(Date bbsExportDate2) {
        this.bbsExportDate2 = bbsExportDate2;
    }
}
