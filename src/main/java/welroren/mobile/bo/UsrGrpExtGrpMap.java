/*
 * Links one UserGroup to one ExtUserGroup as an AccessAssociation, storing both ids as its
 * attributes and returning the two group objects as source and target.
 */
package welroren.mobile.bo;

import welroren.bo.AccessAssociation;
import welroren.secsignersigg.BusinessObject;
import welroren.user.bo.UserGroup;

/**
 * Assoziation, ueber die UserGroups und ExtUserGroups miteinander verlinkt werden.
 */
public class UsrGrpExtGrpMap extends AccessAssociation {

	/**
	 * serial version uid
	 */
	private static final long serialVersionUID = 20210917001l;
	
	private Long userGroupId;
	private Long extUserGroupId;
	
	private UserGroup userGroup;
	private ExtUserGroup extUserGroup;
	
	/**
	 * @category attributes
	 */
	private static final String[] attributeNames = {
			"userGroupId", "extUserGroupId"
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * The id is the two group ids, comma separated, so a row is identified by the pair of groups.
	 */
	@Override
	public String getIdName() {
		return "userGroupId,extUserGroupId";
	}

	/**
	 * Returns the held UserGroup object, not one looked up by userGroupId, so it is null until
	 * that field is filled; getTarget behaves the same way for the ExtUserGroup.
	 */
	@Override
	public BusinessObject getSource() {
		return this.getUserGroup();
	}

	@Override
	public BusinessObject getTarget() {
		return this.getExtUserGroup();
	}
	
	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}
	
	public UserGroup getUserGroup() {
		return userGroup;
	}

	public Long getExtUserGroupId() {
		return extUserGroupId;
	}

	public void setExtUserGroupId(Long extUserGroupId) {
		this.extUserGroupId = extUserGroupId;
	}

	public ExtUserGroup getExtUserGroup() {
		return extUserGroup;
	}
}
