package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class IdProfileConf extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "orgId",
        "dateChanged",
    };

    protected Long orgId;
    protected Date dateChanged;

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

    public Date getDateChanged() {
        return dateChanged;
    }

    public void setDateChanged(Date dateChanged) {
        this.dateChanged = dateChanged;
    }
}
