/*
 * Represents a user account. defAttributes names three attributes (orgId, userIdTypeId, personId);
 * the person, status, type, groups, certificates, login certificate and PIN are attached objects
 * outside that list. validate requires orgId and userIdTypeId, and setPerson keeps personId in
 * step with the attached person. addUserCertificate replaces the first entry of a matching
 * certificate type rather than adding a second one. The rights checks ask each attached UserGroup
 * in array order.
 */
package welroren.user.bo;

import welroren.bo.BoErrorType;
import welroren.pintan.bo.Pin;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * A user account of an organisation: its type, the person it belongs to, its status, its
 * certificates and the user groups it is a member of.
 */
public class UserId extends BusinessObject {

    private static final long serialVersionUID = 20190401001L;

    private static final String[] attributeNames = {
        "orgId",
        "userIdTypeId",
        "personId",
    };

    protected Long orgId;
    protected Long userIdTypeId;
    protected Long personId;
    protected Person person;
    protected UserStatus userStatus;
    protected UserIdType userIdType;
    /**
     * When addUserCertificate grows the array it builds a new one, so a caller still holding the
     * old array from getUserCertificates does not see the addition. An in-place replacement,
     * however, is seen through the old array.
     */
    protected UserGroup[] userGroups;
    protected UserCertificate[] userCertificates;
    protected UserCertificate loginUserCert;
    protected Pin pin;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Checks orgId before userIdTypeId, so when both are missing only the orgId error is thrown.
     * personId may stay null.
     */
    @Override
    public void validate() throws LengthLimitException {
        if (orgId == null) {
            throw new LengthLimitException(this, "OrgId", BoErrorType.REQUIRED);
        }
        if (userIdTypeId == null) {
            throw new LengthLimitException(this, "UserIdTypeId", BoErrorType.REQUIRED);
        }
    }

    public Long getUserIdId() {
        return getId();
    }

    public void setUserIdId(Long userIdId) {
        setId(userIdId);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getUserIdTypeId() {
        return userIdTypeId;
    }

    public void setUserIdTypeId(Long userIdTypeId) {
        this.userIdTypeId = userIdTypeId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Person getPerson() {
        return person;
    }

    /**
     * Keeps personId in line with the person, as Contact.setPerson does.
     */
    public void setPerson(Person person) {
        this.person = person;
        // Example: a person with id 42 sets personId to 42, and passing null clears both fields.
        personId = person != null ? person.getId() : null;
    }

    public UserStatus getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(UserStatus userStatus) {
        this.userStatus = userStatus;
    }

    public UserIdType getUserIdType() {
        return userIdType;
    }

    public void setUserIdType(UserIdType userIdType) {
        this.userIdType = userIdType;
    }

    public UserGroup[] getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(UserGroup[] userGroups) {
        this.userGroups = userGroups;
    }

    public UserCertificate[] getUserCertificates() {
        return userCertificates;
    }

    public void setUserCertificates(UserCertificate[] userCertificates) {
        this.userCertificates = userCertificates;
    }

    /**
     * Adds the certificate, replacing one of the same certificate type.
     */
    public void addUserCertificate(UserCertificate cert) {
        // With no array yet, the new certificate becomes the only entry, without any type check.
        if (userCertificates == null) {
            userCertificates = new UserCertificate[] { cert };
            return;
        }
        for (int i = 0; i < userCertificates.length; i++) {
            // A certificate whose type id is null never matches, so it is always appended. Null
            // slots in the array are skipped.
            if (userCertificates[i] != null && cert.getCertificateTypeId() != null
                    && cert.getCertificateTypeId().equals(userCertificates[i].getCertificateTypeId())) {
                userCertificates[i] = cert;
                return;
            }
        }
        // Grows the array by one and puts the certificate last. Example: with types 1 and 2 held,
        // adding type 3 gives length 3, while adding another type 2 instead replaces index 1.
        UserCertificate[] certs = new UserCertificate[userCertificates.length + 1];
        System.arraycopy(userCertificates, 0, certs, 0, userCertificates.length);
        certs[userCertificates.length] = cert;
        userCertificates = certs;
    }

    /**
     * @return the certificate of the given certificate type, or null.
     */
    public UserCertificate getUserCertificate(int certificateTypeId) {
        if (userCertificates != null) {
            for (UserCertificate cert : userCertificates) {
                // Compares the Long type id by its intValue with the argument. The first matching
                // entry in array order wins, and null entries are skipped.
                if (cert != null && cert.getCertificateTypeId() != null
                        && cert.getCertificateTypeId().intValue() == certificateTypeId) {
                    return cert;
                }
            }
        }
        return null;
    }

    public UserCertificate getLoginUserCert() {
        return loginUserCert;
    }

    public void setLoginUserCert(UserCertificate loginUserCert) {
        this.loginUserCert = loginUserCert;
    }

    /**
     * @return the text a group grants for the data item ("" when it is just allowed), or null
     *         when no group of the user allows it
     */
    public String allowDataItem(String dataItem) {
        if (userGroups != null) {
            for (UserGroup group : userGroups) {
                // The first group in array order that has the key decides. Its mapped text is
                // returned even if a later group maps the same key to other text.
                if (group != null && group.getDataItemsAllowed() != null && group.getDataItemsAllowed().containsKey(dataItem)) {
                    return group.getDataItemsAllowed().get(dataItem);
                }
            }
        }
        return null;
    }

    /**
     * @return true when one of the user's groups allows the data process
     */
    public boolean isDataProcessAllowed(String dataProcess) {
        if (userGroups != null) {
            for (UserGroup group : userGroups) {
                // Null groups and groups with no allowed-process map are passed over, and one
                // match is enough.
                if (group != null && group.isDataProcessAllowed(dataProcess)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the PIN account of the user, or null
     */
    public Pin getPin() {
        return pin;
    }

    public void setPin(Pin pin) {
        this.pin = pin;
    }
}
