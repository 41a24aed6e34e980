/*
 * Business object for a directory profile. defAttributes names the three string fields cn,
 * userAccount and userPrincipalName, while the linked IdProfile is held with plain accessors but
 * left out of that list.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class ActiveDirectoryUserProfile extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * Entries match the field names; a field not listed here is not reported by defAttributes.
     */
    private static final String[] attributeNames = {
        "cn",
        "userAccount",
        "userPrincipalName",
    };

    /**
     * Not in attributeNames, so defAttributes never reports it.
     */
    protected IdProfile idProfile;
    protected String cn;
    protected String userAccount;
    protected String userPrincipalName;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public IdProfile getIdProfile() {
        return idProfile;
    }

    public void setIdProfile(IdProfile idProfile) {
        this.idProfile = idProfile;
    }

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public void setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
    }
}
