/*
 * Pairs a group template id with a generic user group id, one pair per object. defAttributes lists
 * both fields, and the setters store the Long values as given, null included.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class GrpTmpltGenGrp extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "groupTemplateId",
        "genericUserGroupId",
    };

    /**
     * Ids only; neither side is loaded as an object here.
     */
    protected Long groupTemplateId;
    protected Long genericUserGroupId;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getGroupTemplateId() {
        return groupTemplateId;
    }

    public void setGroupTemplateId(Long groupTemplateId) {
        this.groupTemplateId = groupTemplateId;
    }

    public Long getGenericUserGroupId() {
        return genericUserGroupId;
    }

    public void setGenericUserGroupId(Long genericUserGroupId) {
        this.genericUserGroupId = genericUserGroupId;
    }
}
