package welroren.secsignersigg;

import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;

/**
 * Data access for the extended key usages of certificate profiles.
 */
public class CrtProfExtKeyUsgDao extends BaseDao<CrtProfExtKeyUsg> {

	public CrtProfExtKeyUsgDao(RequestContext context, DaoConfig daoConfig) {
		super(context, daoConfig);
	}

	/**
	 * Returns a new, empty business object on each call.
	 */
	@Override
	protected CrtProfExtKeyUsg createBo() {
		return new CrtProfExtKeyUsg();
	}
}
