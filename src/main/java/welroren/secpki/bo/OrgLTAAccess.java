/*
 * Business object pairing an organisation id with a user group name. The two together form its id
 * name, validate requires both, the group name is capped at 255 characters, and isPersistent
 * returns false.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OrgLTAAccess extends BusinessObject {

	private static final long serialVersionUID = 20200709001L;
	private static final String[]attributeNames = {
		"orgId",
		"userGroupName"
	};
	private Long orgId;
	private String userGroupName;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

    @Override
    public String getIdName() {
        return "orgId,userGroupName";
    }
	
	@Override
	public void validate() throws LengthLimitException {
		if (getOrgId() == null) throw new LengthLimitException(this,"OrgId", BoErrorType.REQUIRED);
		String ugName = getUserGroupName();
		// The null check comes before length(), so a missing name is reported as REQUIRED. A
		// 255-character name passes, while 256 characters throws TOO_LONG.
		if (ugName == null) throw new LengthLimitException(this,"UserGroupName", BoErrorType.REQUIRED);
		if (ugName.length() > 255) throw new LengthLimitException(this,"UserGroupName", BoErrorType.TOO_LONG);
	}

    @Override
    public boolean isPersistent() {
        return false;
    }
	
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getUserGroupName() {
		return userGroupName;
	}

	public void setUserGroupName(String userGroupName) {
		this.userGroupName = userGroupName;
	}
	
}
