/*
 * Links a user id number to a user group id, and can also carry the group object itself.
 * defAttributes lists only the two id names, so the attached UserGroup is not one of the
 * attributes.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class UserRole extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "userGroupId",
        "userIdId",
    };

    protected Long userGroupId;
    protected Long userIdId;
    /**
     * The group object and userGroupId are set independently; setting one does not update the
     * other, so a caller that changes one has to keep the two in step itself.
     */
    protected UserGroup userGroup;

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

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public UserGroup getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }
}
