package welroren.secsignersigg;

import welroren.bo.SigExtData;

/**
 * Data access for the extended data of signatures.
 */
public class SigExtDataDao extends BaseDao<SigExtData> {

	public SigExtDataDao(RequestContext context, DaoConfig daoConfig) {
		super(context, daoConfig);
	}

	@Override
	protected SigExtData createBo() {
		return new SigExtData();
	}
}
