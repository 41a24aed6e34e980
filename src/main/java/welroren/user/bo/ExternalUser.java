/*
 * Describes a user by organisation id, e-mail address and its hash, names, title, phone number,
 * language, company, a user id, and the dates it was created and used. defAttributes returns
 * twelve names, one for each field. The rest are getters and setters with no checks.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class ExternalUser extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * Twelve names, in the same order as the field declarations below.
     */
    private static final String[] attributeNames = {
        "orgId",
        "emailAddress",
        "emailAddressSha256",
        "dateUsed",
        "firstName",
        "lastName",
        "userIdId",
        "dateCreated",
        "title",
        "mobilePhoneNr",
        "userLanguage",
        "companyName",
    };

    protected Long orgId;
    protected String emailAddress;
    /**
     * This is set independently of emailAddress, and no hashing happens in this class, so the two
     * values agree only if the caller sets both.
     */
    protected String emailAddressSha256;
    /**
     * dateUsed and dateCreated are separate values. Neither setter stamps the current time, so
     * both stay null until they are set.
     */
    protected Date dateUsed;
    protected String firstName;
    protected String lastName;
    /**
     * A plain id value; no user object is resolved or held here.
     */
    protected Long userIdId;
    protected Date dateCreated;
    protected String title;
    protected String mobilePhoneNr;
    protected String userLanguage;
    protected String companyName;

    @Override
    public String[] defAttributes() {
        // Returns the static array itself, the same instance on each call.
        return attributeNames;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailAddressSha256() {
        return emailAddressSha256;
    }

    public void setEmailAddressSha256(String emailAddressSha256) {
        this.emailAddressSha256 = emailAddressSha256;
    }

    public Date getDateUsed() {
        return dateUsed;
    }

    public void setDateUsed(Date dateUsed) {
        this.dateUsed = dateUsed;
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

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMobilePhoneNr() {
        return mobilePhoneNr;
    }

    public void setMobilePhoneNr(String mobilePhoneNr) {
        this.mobilePhoneNr = mobilePhoneNr;
    }

    public String getUserLanguage() {
        return userLanguage;
    }

    public void setUserLanguage(String userLanguage) {
        this.userLanguage = userLanguage;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }
}
