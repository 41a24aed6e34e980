/*
 * Data-access manager for OcspResp rows; it only adds, to BaseDao, a factory for new OcspResp
 * instances.
 */
package welroren.secsignersigg;

import welroren.bo.OcspResp;

public class OcspRespManager extends BaseDao<OcspResp> {

	public OcspRespManager(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected OcspResp createBo() {
		return new OcspResp();
	}
}
