/*
 * Holds an organisation id and two lists about generic user groups: one of their ids and one of
 * the group objects. defAttributes names orgId, name and description, and neither list appears in
 * it.
 */
package welroren.user.bo;

import java.util.List;

import welroren.mobile.bo.GenericUserGroup;
import welroren.secsignersigg.BusinessObject;

public class GroupTemplate extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "orgId",
        "name",
        "description",
    };

    /**
     * This list and genericUserGroups are not kept in step, so setting one leaves the other as it
     * was. The setter stores the caller's list reference, so later changes made through that
     * reference show here.
     */
    protected List<Long> genericUserGroupIdsList;
    protected Long orgId;
    protected List<GenericUserGroup> genericUserGroups;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public List<Long> getGenericUserGroupIdsList() {
        return genericUserGroupIdsList;
    }

    public void setGenericUserGroupIdsList(List<Long> genericUserGroupIdsList) {
        this.genericUserGroupIdsList = genericUserGroupIdsList;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<GenericUserGroup> getGenericUserGroups() {
        return genericUserGroups;
    }

    public void setGenericUserGroups(List<GenericUserGroup> genericUserGroups) {
        this.genericUserGroups = genericUserGroups;
    }
}
