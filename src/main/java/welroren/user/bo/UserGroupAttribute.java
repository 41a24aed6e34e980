/*
 * Holds one name and value pair for a user group, keyed by userGroupID. The three names in the
 * attribute array match the field spellings, including the capital ID, which differs from the
 * userGroupId used by UserGroupAgent. The getters and setters do no checks.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class UserGroupAttribute extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "userGroupID",
        "attributeValue",
        "attributeName",
    };

    protected Long userGroupID;
    protected String attributeValue;
    protected String attributeName;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getUserGroupID() {
        return userGroupID;
    }

    public void setUserGroupID(Long userGroupID) {
        this.userGroupID = userGroupID;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }
}
