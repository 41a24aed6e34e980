/*
 * Holds one named string value for an organization, along with its change data, identified by the
 * composite key orgId plus name.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.AuditedBusinessObject;

public class WorkflowSettings extends AuditedBusinessObject {

	private static final long serialVersionUID = 20210608001L;
	private Long orgId;
	private String name;
	
	private static final String[] attributeNames = new String[] {
		"orgId", "name", "value", "dateChanged", "modifiedBy"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		// Gives the composite id as the two attribute names separated by a comma, which is why
		// isSingleKey returns false; there is no validate override, so name and value lengths go
		// unchecked.
		return "orgId,name";
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Long getOrgId() {
		return orgId;
	}
}
