/*
 * Links a user account, by userIdId, to a login type id. Both ids are its listed attributes and
 * are set and read through unchecked accessors, so either may be null.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class UserIdLgnType extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "userIdId",
        "loginTypeId",
    };

    protected Long userIdId;
    protected Long loginTypeId;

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

    public Long getLoginTypeId() {
        return loginTypeId;
    }

    public void setLoginTypeId(Long loginTypeId) {
        this.loginTypeId = loginTypeId;
    }
}
