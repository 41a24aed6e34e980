/*
 * Holds an org's certificate expiry warning settings. It has two Integer values, warnDaysAhead and
 * warnMaxTimes, three Boolean flags for admin, user and group agents, and the org id. Every field
 * is named in attributeNames, which defAttributes returns. The accessors pass values through with
 * no range checks.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class UserCertExpWrn extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "warnDaysAhead",
        "warnMaxTimes",
        "warnAdmin",
        "warnUser",
        "warnGroupAgents",
        "orgId",
    };

    /**
     * These are Integers, so they can be null, and setWarnDaysAhead(0) or a negative number is
     * stored unchanged.
     */
    protected Integer warnDaysAhead;
    protected Integer warnMaxTimes;
    /**
     * Each flag can be null besides true or false, and unboxing a null flag throws
     * NullPointerException.
     */
    protected Boolean warnAdmin;
    protected Boolean warnUser;
    protected Boolean warnGroupAgents;
    protected Long orgId;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Integer getWarnDaysAhead() {
        return warnDaysAhead;
    }

    public void setWarnDaysAhead(Integer warnDaysAhead) {
        this.warnDaysAhead = warnDaysAhead;
    }

    public Integer getWarnMaxTimes() {
        return warnMaxTimes;
    }

    public void setWarnMaxTimes(Integer warnMaxTimes) {
        this.warnMaxTimes = warnMaxTimes;
    }

    public Boolean getWarnAdmin() {
        return warnAdmin;
    }

    public void setWarnAdmin(Boolean warnAdmin) {
        this.warnAdmin = warnAdmin;
    }

    public Boolean getWarnUser() {
        return warnUser;
    }

    public void setWarnUser(Boolean warnUser) {
        this.warnUser = warnUser;
    }

    public Boolean getWarnGroupAgents() {
        return warnGroupAgents;
    }

    public void setWarnGroupAgents(Boolean warnGroupAgents) {
        this.warnGroupAgents = warnGroupAgents;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
