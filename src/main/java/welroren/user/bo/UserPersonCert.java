/*
 * Plain data holder that joins a user id number with the person's last and first name, a status
 * type id and an account name. defAttributes returns the five attribute names, which match the
 * protected fields one for one and in the order they are declared. Each getter and setter reads or
 * writes its field directly, with no checks and no conversion.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class UserPersonCert extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "userIdId",
        "lastName",
        "firstname",
        "userStatusTypeId",
        "accountName",
    };

    protected Long userIdId;
    protected String lastName;
    /**
     * The field, its attribute name and its accessors all spell firstname with a lowercase n,
     * unlike lastName; a rename has to change all of them together so that they keep matching.
     */
    protected String firstname;
    protected Long userStatusTypeId;
    protected String accountName;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public Long getUserStatusTypeId() {
        return userStatusTypeId;
    }

    public void setUserStatusTypeId(Long userStatusTypeId) {
        this.userStatusTypeId = userStatusTypeId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
