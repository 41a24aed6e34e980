/*
 * Association that assigns a group login setting to a generic user group. The two ids form the
 * composite key reported by getIdName, with isSingleKey false. getSource returns the group object
 * and getTarget the login setting object, while toString prints only the ids.
 */
package welroren.mobile.bo;

import welroren.bo.AccessAssociation;
import welroren.secsignersigg.BusinessObject;

public class GrpLoginGroup extends AccessAssociation {

	private static final long serialVersionUID = 20201118001L;

	private Long genericUserGroupId;
	private Long grpLoginSettingId;

	/**
	 * Loaded objects behind the two ids; they are what getSource and getTarget return, not the
	 * ids.
	 */
	private GrpLoginSetting grpLoginSetting;
	private GenericUserGroup genericUserGroup;

	public GrpLoginGroup() {
		super();
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long id1) {
		this.genericUserGroupId = id1;
	}

	public void setGrpLoginSettingId(Long grpLoginSettingId) {
		this.grpLoginSettingId = grpLoginSettingId;
	}

	@Override
	public String[] defAttributes() {
		return new String[] { "genericUserGroupId", "grpLoginSettingId" };
	}

	@Override
	public String getIdName() {
		// Composite key in the same order as defAttributes: group id, then setting id.
		return "genericUserGroupId,grpLoginSettingId";
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public String toString() {
		return "GrpLoginGroup [_genericUserGroupId=" + genericUserGroupId + ", _grpLoginSettingId=" + grpLoginSettingId
				+ "]";
	}

	@Override
	public BusinessObject getSource() {
		return genericUserGroup;
	}

	@Override
	public BusinessObject getTarget() {
		return grpLoginSetting;
	}


	public Long getGrpLoginSettingId() {
		return grpLoginSettingId;
	}
}
