package welroren.secsignersigg;

import welroren.secpki.bo.SecPKIAdmin;

/**
 * Data access for the administrators of SecPKI organisations.
 */
public class SecPKIAdminDao extends BaseDao<SecPKIAdmin> {

	public SecPKIAdminDao(RequestContext context, DaoConfig daoConfig) {
		super(context, daoConfig);
	}

	/**
	 * Returns a new, empty SecPKIAdmin on every call, never a shared instance.
	 */
	@Override
	protected SecPKIAdmin createBo() {
		return new SecPKIAdmin();
	}
}
