/*
 * Assigns a user group to a soft signing unit, with a flag marking the main assignment. validate
 * requires the unit id, the group id and the flag, in that order, and reports the first one that
 * is null.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SoftSignUserGrp extends BusinessObject {

	private static final long serialVersionUID = 20241024001L;

	private Long softSignUnitId;
	private Long userGroupId;
	private Boolean main;

	/**
	 * The id attributes are spelled with "ID", unlike the getters and setters.
	 */
	private static final String[] attributeNames = { "softSignUnitID",
		"userGroupID", "main" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		if (getSoftSignUnitId() == null)
			throw new LengthLimitException(this, "softSignUnitID",
				BoErrorType.REQUIRED);

		if (getUserGroupId() == null)
			throw new LengthLimitException(this, "userGroupID",
				BoErrorType.REQUIRED);

		// Only null fails; Boolean.FALSE is a valid value.
		if (getMain() == null)
			throw new LengthLimitException(this, "main", BoErrorType.REQUIRED);
	}

	public Long getSoftSignUnitId() {
		return softSignUnitId;
	}

	public void setSoftSignUnitId(Long softSignUnitId) {
		this.softSignUnitId = softSignUnitId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public Boolean getMain() {
		return main;
	}

	public void setMain(Boolean main) {
		this.main = main;
	}

}
