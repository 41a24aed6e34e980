package welroren.secsignersigg;

import welroren.secpki.bo.SecSigExtData;

/**
 * Data access for the extended data stored with signatures.
 */
public class SecSigExtDataDao extends BaseDao<SecSigExtData> {

	public SecSigExtDataDao(RequestContext context, DaoConfig daoConfig) {
		super(context, daoConfig);
	}

	/**
	 * Returns a new, empty SecSigExtData on every call, so no instance is shared between calls.
	 */
	@Override
	protected SecSigExtData createBo() {
		return new SecSigExtData();
	}
}
