package welroren.secsignersigg;

import welroren.mobile.bo.GrpLoginSetting;

/**
 * Data access for GrpLoginSetting rows; it only supplies the business object type.
 */
public class GrpLoginSettingDao extends BaseDao<GrpLoginSetting> {

	public GrpLoginSettingDao(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected GrpLoginSetting createBo() {
		return new GrpLoginSetting();
	}

}
