package welroren.mobile.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * One login method inside a group login setting: a login type with a priority. The key is the pair
 * of setting id and login type id, so a setting holds each login type once. The priority is a
 * plain attribute outside the key.
 */
public class GrpLoginMethod extends BusinessObject {
	private static final long serialVersionUID = 20201118001L;

	private Long grpLoginSettingId;
	private Long loginTypeId;
	/**
	 * Not part of the key, so changing it updates the row instead of adding one.
	 */
	private Integer priority;

	public GrpLoginMethod() {
		super();
	}

	public void setGrpLoginSettingId(Long grpLoginSettingId) {
		this.grpLoginSettingId = grpLoginSettingId;
	}

	public Long getLoginTypeId() {
		return loginTypeId;
	}

	public void setLoginTypeId(Long loginTypeId) {
		this.loginTypeId = loginTypeId;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	@Override
	public String[] defAttributes() {
		return new String[] { "grpLoginSettingId", "loginTypeId", "priority" };
	}

	@Override
	public String getIdName() {
		// Comma-joined composite key; priority is left out on purpose of the key shape.
		return "grpLoginSettingId,loginTypeId";
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public String toString() {
		return "GrpLoginMethod [grpLoginSettingId=" + grpLoginSettingId + ", loginTypeId=" + loginTypeId + ", priority="
				+ priority + "]";
	}


	public Long getGrpLoginSettingId() {
		return grpLoginSettingId;
	}

	public Integer getPriority() {
		return priority;
	}
}
