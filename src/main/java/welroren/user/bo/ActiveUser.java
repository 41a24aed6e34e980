/*
 * Business object holding orgId and userIdId as boxed Long values, both named by defAttributes and
 * each with a plain getter and setter.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class ActiveUser extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "orgId",
        "userIdId",
    };

    /**
     * Boxed Long, so an unset id is null rather than 0.
     */
    protected Long orgId;
    protected Long userIdId;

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
}
