/*
 * Access association granting a user group rights on a data process, keyed by
 * "DataProcessId,UserGroupId". setDataProcess and setUserGroup store the object and copy its id
 * into the matching id field, so object and id stay in step when set that way. getSource returns
 * the user group and getTarget the data process. The include-children value has no field here.
 */
package welroren.workflow.bo;

import welroren.bo.AccessAssociation;
import welroren.secsignersigg.BusinessObject;
import welroren.user.bo.UserGroup;

public class ProcessAccess extends AccessAssociation {

	private static final long serialVersionUID = 20191030001L;

	protected Long dataProcessId;
	protected Long userGroupId;

	protected DataProcess dataProcess;
	protected UserGroup userGroup;

	/**
	 * Protected and static but not final, so every instance shares this value.
	 */
	protected static String keyColumns = "DataProcessId,UserGroupId";
	private static final String[] attributeNames = { "dataProcessID", "userGroupID",
		"includeChildren" };

	/**
	 * Returned as-is by getAttributeNames, so an element changed by a caller changes it for every
	 * instance.
	 */
	protected static String[] includeChildrenAttributes = new String[] {
		"includeChildren" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String[] getAttributeNames() {

		return includeChildrenAttributes;
	}

	@Override
	public String getIdName() {
		return keyColumns;
	}

	public void setDataProcessId(Long dataProcessId) {
		this.dataProcessId = dataProcessId;

	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;

	}

	public Long getDataProcessId() {
		return dataProcessId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	@Override
	public BusinessObject getSource() {

		return getUserGroup();
	}

	@Override
	public BusinessObject getTarget() {

		return getDataProcess();
	}

	public DataProcess getDataProcess() {
		return dataProcess;
	}

	/**
	 * Passing null clears dataProcessId as well; calling setDataProcessId alone leaves the
	 * dataProcess object unchanged, so the two can then differ.
	 */
	public void setDataProcess(DataProcess dataProcess) {
		this.dataProcess = dataProcess;
		setDataProcessId(dataProcess != null ? dataProcess.getId() : null);
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	/**
	 * Same pattern as setDataProcess: the id follows the object, and null clears both.
	 */
	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
		setUserGroupId(userGroup != null ? userGroup.getId() : null);
	}


	/** Whether the right also covers the data processes below this one (attribute "includeChildren"): the association's active flag. */
	public Boolean getIncludeChildren() {
		return getActive();
	}

	public void setIncludeChildren(Boolean includeChildren) {
		setActive(includeChildren);
	}
}
