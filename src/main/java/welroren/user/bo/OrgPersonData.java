/*
 * Ties a person data type to an organisation, with a sort position and a status saying whether
 * that type is mandatory, optional or hidden. Fields are nullable holders with getters and
 * setters; the status constants are the only values defined for personDataStatusId, but the setter
 * accepts any Long.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class OrgPersonData extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /** Values of personDataStatusId: how a person data type shows in the organisation's forms. */
    public static final Long STATUS_MANDATORY = 1L;
    /**
     * The constants are Long objects, so compare them with equals, not ==, when testing a stored
     * status.
     */
    public static final Long STATUS_OPTIONAL = 2L;
    public static final Long STATUS_HIDE = 3L;

    private static final String[] attributeNames = {
        "personDataTypeId",
        "orgId",
        "sort",
        "personDataStatusId",
    };

    protected Long personDataTypeId;
    protected Long orgId;
    protected Long sort;
    protected Long personDataStatusId;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getPersonDataTypeId() {
        return personDataTypeId;
    }

    public void setPersonDataTypeId(Long personDataTypeId) {
        this.personDataTypeId = personDataTypeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getSort() {
        return sort;
    }

    public void setSort(Long sort) {
        this.sort = sort;
    }

    public Long getPersonDataStatusId() {
        return personDataStatusId;
    }

    public void setPersonDataStatusId(Long personDataStatusId) {
        this.personDataStatusId = personDataStatusId;
    }
}
