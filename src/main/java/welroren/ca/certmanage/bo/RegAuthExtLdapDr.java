/*
 * Links three IDs: a registration authority, an external LDAP directory and the user group given
 * to that directory's users; defAttributes lists them in that order.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * Assigns an external LDAP directory, with the user group of its users, to a registration authority.
 */
public class RegAuthExtLdapDr extends BusinessObject {

    private static final long serialVersionUID = 20231114106L;

    private static final String[] attributeNames = {
        "RegistAuthId", "ExtLdapDirId", "GenericUserGroupId"
    };

    private Long registAuthId;
    /**
     * The three IDs are set independently; no setter touches another field, and any of them may be
     * null.
     */
    private Long extLdapDirId;
    /**
     * The group ID sits on the link, not on the directory alone, so the same directory can carry a
     * different group under another authority.
     */
    private Long genericUserGroupId;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getRegistAuthId() {
        return registAuthId;
    }

    public void setRegistAuthId(Long registAuthId) {
        this.registAuthId = registAuthId;
    }

    public Long getExtLdapDirId() {
        return extLdapDirId;
    }

    public void setExtLdapDirId(Long extLdapDirId) {
        this.extLdapDirId = extLdapDirId;
    }

    public Long getGenericUserGroupId() {
        return genericUserGroupId;
    }

    public void setGenericUserGroupId(Long genericUserGroupId) {
        this.genericUserGroupId = genericUserGroupId;
    }
}
