/*
 * A plain record linking a data process and a user group with an include-children flag, an
 * organisation id and a name, keyed by "DataProcessId,UserGroupId". The id setters are spelled
 * setDataProcessID and setUserGroupID, matching the attribute names, while the getters use "Id".
 * No validate is defined here, so every field may be null.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

public class OrgProcessAccess extends BusinessObject {

	private static final long serialVersionUID = 20220715001L;

	private static final String[] attributeNames = { "dataProcessID", "userGroupID",
		"includeChildren", "orgId", "name" };

	protected Long dataProcessId;
	protected Long userGroupId;
	protected Boolean includeChildren;
	protected Long orgId;
	/**
	 * Backs the overridden getName and setName.
	 */
	protected String name9;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * The key columns are written with capitals, unlike the attribute names "dataProcessID" and
	 * "userGroupID".
	 */
	@Override
	public String getIdName() {
		return "DataProcessId,UserGroupId";
	}

	public Long getDataProcessId() {
		return dataProcessId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public Boolean getIncludeChildren() {
		return includeChildren;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	@Override
	public String getName() {
		return name9;
	}

	@Override
	public void setName(String name) {
		this.name9 = name;
	}


	public void setDataProcessID(Long dataProcessId) {
		this.dataProcessId = dataProcessId;
	}

	public void setUserGroupID(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public void setIncludeChildren(Boolean includeChildren) {
		this.includeChildren = includeChildren;
	}

	public Long getOrgId() {
		return orgId;
	}
}
