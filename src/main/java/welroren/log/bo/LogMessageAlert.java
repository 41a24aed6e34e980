/*
 * Links an alert admin to an action code type, a data process and an organisation through four
 * nullable Long ids. Each id has a getter and setter, and all four are listed as the object's
 * attributes.
 */
package welroren.log.bo;

import welroren.secsignersigg.BusinessObject;

public class LogMessageAlert extends BusinessObject {
    private static final long serialVersionUID = 100004L;

    
    protected Long alertAdminId;
    
    public void setAlertAdminId(Long alertAdminId) {
        this.alertAdminId = alertAdminId;
    }
           
    protected Long actionCodeTypeId;

    public Long getActionCodeTypeId() {
        return actionCodeTypeId;
    }
    
    protected Long dataProcessId;
	
	public void setDataProcessId(Long id) {
		dataProcessId = id;
	}
	
	protected Long orgId;
	
	public void setOrgId(Long id) {
		orgId = id;
	}

    /**
     * Follows the field order: alertAdminId, actionCodeTypeId, dataProcessId, orgId, each spelled
     * with a leading capital.
     */
    private static final String[] attributeNames = {"AlertAdminId","ActionCodeTypeId","DataProcessId","OrgId"};
    
    @Override
    public String[] defAttributes() {
        return LogMessageAlert.attributeNames;
    }

	public Long getAlertAdminId() {
		return alertAdminId;
	}

	public void setActionCodeTypeId(Long actionCodeTypeId) {
		this.actionCodeTypeId = actionCodeTypeId;
	}

	public Long getDataProcessId() {
		return dataProcessId;
	}

	public Long getOrgId() {
		return orgId;
	}
}
