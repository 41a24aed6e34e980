package welroren.secsignersigg;

import welroren.user.bo.UserCertSource;

/**
 * Business object factory for user certificate sources.
 */
public class UserCertSourceFactory extends BaseDao<UserCertSource> {
	/**
	 * Constructor
	 * @param context Request context to be used for this object
	 * @param thread Current thread
	 */
	public UserCertSourceFactory(RequestContext context, DaoConfig thread) {
		// Context and thread are passed straight to BusinessLogic.
		super(context, thread);
	}

	/* (non-Javadoc)
	 * @see welroren.secsignersigg.BusinessLogic#createBo()
	 */
	@Override
	protected UserCertSource createBo() {
		// A new empty object is returned on every call.
		return(new UserCertSource());
	}
}
