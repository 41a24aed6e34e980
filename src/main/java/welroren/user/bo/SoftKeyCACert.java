/*
 * Business object holding only a Long user id id, which is its single listed attribute and is null
 * until set.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class SoftKeyCACert extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "userIdId",
    };

    protected Long userIdId;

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
}
