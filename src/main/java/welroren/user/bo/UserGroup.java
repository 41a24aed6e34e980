package welroren.user.bo;

import java.util.Map;

import welroren.bo.Org;
import welroren.secsignersigg.BusinessObject;

public class UserGroup extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "orgId",
    };

    protected Long orgId;
    protected Map dataItemsAllowed;
    protected Map dataItems;
    protected Map dataProcesses;
    protected Org org;
    protected Map dataProcessesAllowed;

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

    public Map getDataItemsAllowed() {
        return dataItemsAllowed;
    }

    public void setDataItemsAllowed(Map dataItemsAllowed) {
        this.dataItemsAllowed = dataItemsAllowed;
    }

    public Map getDataItems() {
        return dataItems;
    }

    public void setDataItems(Map dataItems) {
        this.dataItems = dataItems;
    }

    public Map getDataProcesses() {
        return dataProcesses;
    }

    public void setDataProcesses(Map dataProcesses) {
        this.dataProcesses = dataProcesses;
    }

    public Org getOrg() {
        return org;
    }

    public void setOrg(Org org) {
        this.org = org;
    }

    public Map getDataProcessesAllowed() {
        return dataProcessesAllowed;
    }

    public void setDataProcessesAllowed(Map dataProcessesAllowed) {
        this.dataProcessesAllowed = dataProcessesAllowed;
    }
}
