/*
 * Holds only the id of a user group, which is its single listed attribute. Its own record id is
 * inherited from BusinessObject, and it has a plain getter and setter.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class UserGroupAgent extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "userGroupId",
    };

    protected Long userGroupId;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(Long userGroupId) {
        this.userGroupId = userGroupId;
    }
}
