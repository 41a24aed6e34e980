package welroren.user.bo;

import java.util.HashMap;
import java.util.Map;

import welroren.bo.AccessAssociation;
import welroren.bo.Org;
import welroren.secsignersigg.BusinessObject;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;

/**
 * A group of users of an organisation. Its rights are the data processes (REST and server
 * methods) and data items it is linked to; UserGroupDao fills them together with the names of
 * those that are allowed.
 */
public class UserGroup extends BusinessObject {

    private static final long serialVersionUID = 20190401002L;

    /**
     * Only these three names are declared attributes. The org object and the four maps are not in
     * the list.
     */
    private static final String[] attributeNames = {
        "orgId",
        "name",
        "description",
    };

    protected Long orgId;
    /**
     * setOrg leaves orgId unchanged, so keep the two in step when setting either.
     */
    protected Org org;
    protected Map<DataProcess, ProcessAccess> dataProcesses;
    protected Map<DataItem, AccessAssociation> dataItems;
    protected Map<String, String> dataProcessesAllowed;
    /**
     * dataItemsAllowed starts as an empty map, while dataProcessesAllowed starts as null. Both
     * setters still accept null, and every reader shown here checks for it.
     */
    protected Map<String, String> dataItemsAllowed = new HashMap<>();

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getUserGroupId() {
        return getId();
    }

    public void setUserGroupId(Long userGroupId) {
        setId(userGroupId);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Org getOrg() {
        return org;
    }

    public void setOrg(Org org) {
        this.org = org;
    }

    public Map<DataProcess, ProcessAccess> getDataProcesses() {
        return dataProcesses;
    }

    public void setDataProcesses(Map<DataProcess, ProcessAccess> dataProcesses) {
        this.dataProcesses = dataProcesses;
    }

    public Map<DataItem, AccessAssociation> getDataItems() {
        return dataItems;
    }

    public void setDataItems(Map<DataItem, AccessAssociation> dataItems) {
        this.dataItems = dataItems;
    }

    /**
     * @return the labels of the allowed data processes, with their descendants
     */
    public Map<String, String> getDataProcessesAllowed() {
        return dataProcessesAllowed;
    }

    public void setDataProcessesAllowed(Map<String, String> dataProcessesAllowed) {
        this.dataProcessesAllowed = dataProcessesAllowed;
    }

    /**
     * @return the labels of the allowed data items, with their descendants
     */
    public Map<String, String> getDataItemsAllowed() {
        return dataItemsAllowed;
    }

    public void setDataItemsAllowed(Map<String, String> dataItemsAllowed) {
        this.dataItemsAllowed = dataItemsAllowed;
    }

    /**
     * A null map means no process is allowed, so this returns false rather than throwing while the
     * map is unset. Only an exact key match counts.
     */
    public boolean isDataProcessAllowed(String dataProcess) {
        return dataProcessesAllowed != null && dataProcessesAllowed.containsKey(dataProcess);
    }
}
