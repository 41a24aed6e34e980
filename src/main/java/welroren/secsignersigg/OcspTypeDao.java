/*
 * Binds the generic BaseDao to OcspType, adding only a pass-through constructor and a factory for
 * new objects.
 */
package welroren.secsignersigg;

import welroren.bo.OcspType;

public class OcspTypeDao extends BaseDao<OcspType> {

	/**
	 * Constructor
	 * @param requestContext
	 */
	public OcspTypeDao(RequestContext requestContext, DaoConfig requestThread) {
		super (requestContext, requestThread);
	}

	@Override
	protected OcspType createBo() {
		return new OcspType();
	}
}
