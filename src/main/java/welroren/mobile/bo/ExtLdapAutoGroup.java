/*
 * Three-way link between an external LDAP directory, a generic user group and an organisation. It
 * is keyed by all three ids, marked non-persistent, and has no validate override.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BusinessObject;

public class ExtLdapAutoGroup extends BusinessObject {
    private static final long serialVersionUID = 20230714001L;

    private static final String[] attributeNames = {"extLdapDirID","genericUserGroupID","orgID"};

    @Override
    public String[] defAttributes() {
        return ExtLdapAutoGroup.attributeNames;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public  String getIdName() {
        return "extLdapDirID,genericUserGroupID,orgID";
    }

    private Long extLdapDirId;

    private Long genericUserGroupId;

    private Long orgId;


    public void setExtLdapDirId(Long extLdapDirId) {
        this.extLdapDirId = extLdapDirId;
    }

    public Long getGenericUserGroupId() {
        return genericUserGroupId;
    }

    public void setGenericUserGroupId(Long genericUserGroupId) {
        this.genericUserGroupId = genericUserGroupId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * These getters spell "ID" as the attribute names and getIdName do, while the setters use
     * "Id".
     */
    public Long getExtLdapDirID() {
        return extLdapDirId;
    }

    public Long getOrgID() {
        return orgId;
    }
}
