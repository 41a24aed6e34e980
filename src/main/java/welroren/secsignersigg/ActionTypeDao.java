/*
 * Data access for ActionType rows, where every save on this DAO goes through saveBoFlagged with
 * the flag set to false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.ActionType;

public class ActionTypeDao extends BaseDao<ActionType> {
	public ActionTypeDao(RequestContext context, DaoConfig session) {
		super(context,session);
	}

	@Override
	protected ActionType createBo() {
		return new ActionType();
	}

	@Override
	public void save(BusinessObject bo, Connection con) throws SecSignerException, LengthLimitException, SQLException {
		saveBoFlagged(bo, con, false);
	}
}
