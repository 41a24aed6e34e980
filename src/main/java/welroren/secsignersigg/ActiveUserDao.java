package welroren.secsignersigg;

import welroren.user.bo.ActiveUser;

/**
 * Data access object for ActiveUser objects.
 */
public class ActiveUserDao extends BaseDao<ActiveUser> {

	/**
	 * Constructor
	 * @param context Service context
	 * @param daoConfig DAO configuration
	 */
	public ActiveUserDao(final RequestContext context, final DaoConfig daoConfig) {
		// Connection and configuration handling is inherited from BaseDao.
		super(context, daoConfig);
	}

	@Override
	protected ActiveUser createBo() {
		return new ActiveUser();
	}

}
