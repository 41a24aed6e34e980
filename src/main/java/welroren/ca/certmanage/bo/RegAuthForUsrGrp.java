/*
 * Assigns a user group to a registration authority by two IDs, one assignment per object, both
 * named in defAttributes.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * Assigns a user group to a registration authority.
 */
public class RegAuthForUsrGrp extends BusinessObject {

    private static final long serialVersionUID = 20231114108L;

    private static final String[] attributeNames = {
        "RegistAuthId", "GenericUserGroupId"
    };

    /**
     * Both fields are boxed Longs, null until set; the getters return them unchanged, so callers
     * must handle null before unboxing.
     */
    private Long registAuthId;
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

    public Long getGenericUserGroupId() {
        return genericUserGroupId;
    }

    public void setGenericUserGroupId(Long genericUserGroupId) {
        this.genericUserGroupId = genericUserGroupId;
    }
}
