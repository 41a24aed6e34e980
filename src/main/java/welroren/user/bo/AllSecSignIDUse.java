/*
 * Business object with eleven fields: ids for organisation, user, status and LDAP directory, name
 * and contact strings, and two dates. attributeNames lists every field once, in field order, and
 * each field has a plain getter and setter.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class AllSecSignIDUse extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * A new field needs a matching entry here to be reported by defAttributes.
     */
    private static final String[] attributeNames = {
        "orgId",
        "emailAddress",
        "userName",
        "userStatusTypeId",
        "userIdId",
        "lastLoginDate",
        "firstName",
        "lastName",
        "mobilPhoneNr",
        "dateCreated",
        "extLdapDirId",
    };

    /**
     * Ids are boxed Long, so a missing value is null rather than 0.
     */
    protected Long orgId;
    protected String emailAddress;
    protected String userName;
    protected Long userStatusTypeId;
    protected Long userIdId;
    /**
     * java.util.Date is mutable; the getters and setters pass the same instance without copying,
     * so changes by a caller alter this object.
     */
    protected Date lastLoginDate;
    protected String firstName;
    protected String lastName;
    protected String mobilPhoneNr;
    protected Date dateCreated;
    /** The LDAP directory of the SecSign ID, by which a registration authority's admin finds it. */
    protected Long extLdapDirId;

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

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getUserStatusTypeId() {
        return userStatusTypeId;
    }

    public void setUserStatusTypeId(Long userStatusTypeId) {
        this.userStatusTypeId = userStatusTypeId;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    /**
     * Returns the stored Date instance itself, so changing it changes this object.
     */
    public Date getLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(Date lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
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

    public String getMobilPhoneNr() {
        return mobilPhoneNr;
    }

    public void setMobilPhoneNr(String mobilPhoneNr) {
        this.mobilPhoneNr = mobilPhoneNr;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Keeps the caller's Date instance; later changes to it show up here.
     */
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Long getExtLdapDirId() {
        return extLdapDirId;
    }

    public void setExtLdapDirId(Long extLdapDirId) {
        this.extLdapDirId = extLdapDirId;
    }
}
