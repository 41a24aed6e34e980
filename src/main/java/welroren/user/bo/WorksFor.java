/*
 * Links an organisation id to a person id. defAttributes returns both names, which match the two
 * fields, and the accessors read and write them directly.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class WorksFor extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "orgId",
        "personId",
    };

    protected Long orgId;
    protected Long personId;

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

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }
}
