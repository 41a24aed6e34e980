/*
 * Audited log entry of a data deletion for an organisation: which deletion type ran, how many
 * entries it removed and who did it. The class adds no validate override, so any field may stay
 * null here. "dateCreated" in the attribute list has no field of its own in this class.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.BusinessObject;

public class DataDeletionHist extends AuditedBusinessObject {

    private static final long serialVersionUID = 20240321001L;

    private Long orgId;

    private Long dataDeletionTypeId;

    private Long numberOfDeletedEnt;

    /**
     * Whoever deleted is stored as text, not as an id.
     */
    private String deletedBy;

    private static final String[] attributeNames = {"orgId",
            "dateCreated",
            "dataDeletionTypeId",
            "numberOfDeletedEnt",
            "deletedBy"};

    @Override
    public String[] defAttributes() { return DataDeletionHist.attributeNames; }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getDataDeletionTypeId() {
        return dataDeletionTypeId;
    }

    public void setDataDeletionTypeId(Long dataDeletionTypeId) {
        this.dataDeletionTypeId = dataDeletionTypeId;
    }

    public Long getNumberOfDeletedEnt() {
        return numberOfDeletedEnt;
    }

    public void setNumberOfDeletedEnt(Long numberOfDeletedEnt) {
        this.numberOfDeletedEnt = numberOfDeletedEnt;
    }

    public String getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedBy(String deletedBy) {
        this.deletedBy = deletedBy;
    }

    public Long getOrgId() {
        return orgId;
    }
}
