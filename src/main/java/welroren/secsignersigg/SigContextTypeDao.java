/*
 * Provides data access for signature context types by tying the shared BaseDao behaviour to
 * SigContextType business objects.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.SigContextType;

/**
 * Data access for the signature context types.
 */
public class SigContextTypeDao extends BaseDao<SigContextType> {

	public SigContextTypeDao(RequestContext context, DaoConfig daoConfig) {
		super(context, daoConfig);
	}

	@Override
	protected SigContextType createBo() {
		return new SigContextType();
	}
}
