/*
 * Records, for an organisation and a named data process, whether a switch is active, along with
 * when it last changed and by which user id. defAttributes lists all five fields. The accessors
 * neither validate values nor stamp dateChanged or modifiedBy, so callers set those themselves.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class FourEyesPrncplConf extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "orgId",
        "dataProcessName",
        "active",
        "dateChanged",
        "modifiedBy",
    };

    protected Long orgId;
    protected String dataProcessName;
    /**
     * A Boolean wrapper, so it is null until set; unboxing a null value throws
     * NullPointerException.
     */
    protected Boolean active;
    protected Date dateChanged;
    protected Long modifiedBy;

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

    public String getDataProcessName() {
        return dataProcessName;
    }

    public void setDataProcessName(String dataProcessName) {
        this.dataProcessName = dataProcessName;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Date getDateChanged() {
        return dateChanged;
    }

    public void setDateChanged(Date dateChanged) {
        this.dateChanged = dateChanged;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }
}
