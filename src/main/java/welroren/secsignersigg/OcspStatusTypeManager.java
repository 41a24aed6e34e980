/*
 * Data-access manager for OcspStatusType rows; it only supplies, to BaseDao, the factory for new
 * OcspStatusType instances.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.OcspStatusType;

public class OcspStatusTypeManager extends BaseDao<OcspStatusType> {

	public OcspStatusTypeManager(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected OcspStatusType createBo() {
		return new OcspStatusType();
	}

}
