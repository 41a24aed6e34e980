package welroren.pintan.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.user.bo.UserId;

/**
 * A PIN account: an account name of an organisation with its PIN, kept as salted hash (password
 * and salt) or, in older accounts, as HMAC (pin), and the user ID it logs in.
 */
public class Pin extends BusinessObject {

    private static final long serialVersionUID = 100101L;

    private static final String[] attributeNames = {
        "OrgId", "UserIdId", "ExtAccountName", "Pin", "Password", "Salt"
    };

    private Long orgId;
    private Long userIdId;
    private String extAccountName;
    private String pin;
    /**
     * The password and salt make up the salted hash together, so set both whenever the PIN
     * changes.
     */
    private String password;
    private String salt;
    /**
     * This is not among the attributes. setUserId and setUserIdId are independent, so keep the two
     * in step.
     */
    private UserId userId;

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

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public String getExtAccountName() {
        return extAccountName;
    }

    public void setExtAccountName(String extAccountName) {
        this.extAccountName = extAccountName;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    /**
     * @return the user ID of the account, if it was loaded or created with it; not persistent
     */
    public UserId getUserId() {
        return userId;
    }

    public void setUserId(UserId userId) {
        this.userId = userId;
    }
}
