/*
 * Links a user group to an IP range string, keyed by the pair userGroupId and ipRange. validate
 * requires both and limits the range to 255 characters; the text's format is not checked.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class UserGroupIpRange extends BusinessObject {

	private static final long serialVersionUID = 20220421001L;

	private static final String[] attributeNames = { "UserGroupId", "IpRange" };

	private Long userGroupId;
	private String ipRange;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		// The key columns start with lower case, unlike the attribute names "UserGroupId" and
		// "IpRange".
		return "userGroupId,ipRange";
	}

	public UserGroupIpRange() {
	}

	@Override
	public void validate() throws LengthLimitException {
		if (getUserGroupId() == null)
			throw new LengthLimitException(this, "UserGroupId",
				BoErrorType.REQUIRED);

		// Any non-null text up to 255 characters passes, including an empty string; the TOO_LONG
		// error is raised without the limit value.
		String value = getIpRange();

		if (value == null)
			throw new LengthLimitException(this, "IpRange", BoErrorType.REQUIRED);
		else if (value.length() > 255)
			throw new LengthLimitException(this, "IpRange", BoErrorType.TOO_LONG);
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public String getIpRange() {
		return ipRange;
	}

	public void setIpRange(String ipRange) {
		this.ipRange = ipRange;
	}
}
