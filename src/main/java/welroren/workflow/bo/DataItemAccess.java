/*
 * Access association granting a user group rights on a data item, identified by the composite key
 * "DataItemId,UserGroupId" that getIdName returns. getSource returns the userGroup object and
 * getTarget the dataItem object; these are separate from the id fields that setUserGroupId and
 * setDataItemId fill. defAttributes lists three attributes, while getAttributeNames returns only
 * "includeChildren".
 */
package welroren.workflow.bo;

import welroren.bo.AccessAssociation;
import welroren.secsignersigg.BusinessObject;
import welroren.user.bo.UserGroup;

public class DataItemAccess extends AccessAssociation {

	private static final long serialVersionUID = 20191030001L;

	protected Long userGroupId;
	protected Long dataItemId;

	protected UserGroup userGroup;
	protected DataItem dataItem;

	/**
	 * A protected static, not final, so its value is shared by every instance and could be
	 * reassigned by a subclass.
	 */
	protected static String keyColumns = "DataItemId,UserGroupId";
	private static final String[] attributeNames = { "dataItemID", "userGroupID",
		"includeChildren" };

	/**
	 * getAttributeNames returns this array itself, so a caller changing an element changes it for
	 * every instance.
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

	public void setDataItemId(Long dataItemId) {
		this.dataItemId = dataItemId;

	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;

	}

	public Long getDataItemId() {
		return dataItemId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	/**
	 * The association runs from the user group as source to the data item as target.
	 */
	@Override
	public BusinessObject getSource() {

		return getUserGroup();
	}

	@Override
	public BusinessObject getTarget() {

		return getDataItem();
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public DataItem getDataItem() {
		return dataItem;
	}


	private Boolean includeChildren;

	public Boolean getIncludeChildren() {
		return includeChildren;
	}

	public void setIncludeChildren(Boolean includeChildren) {
		this.includeChildren = includeChildren;
	}
}
