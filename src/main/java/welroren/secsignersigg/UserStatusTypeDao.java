/*
 * Binds the generic BaseDao to UserStatusType by supplying fresh instances through createBo,
 * adding no queries.
 */
package welroren.secsignersigg;

import welroren.user.bo.UserStatusType;

public class UserStatusTypeDao extends BaseDao<UserStatusType> {

	public UserStatusTypeDao(RequestContext context,
				DaoConfig appServerTh) {
		super(context, appServerTh);
	}
	
	@Override
	protected UserStatusType createBo() {
		return new UserStatusType();
	}

}
