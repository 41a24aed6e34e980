/*
 * Provides data access for UserIdLgnType rows on top of BaseDao. Inserts go through saveBoFlagged
 * with the flag false instead of the inherited insert.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserIdLgnType;

public class UserIdLgnTypeDao extends BaseDao<UserIdLgnType>
{

	public UserIdLgnTypeDao(RequestContext ctx, DaoConfig session)
	{
		super(ctx, session);
	}

	@Override
	protected UserIdLgnType createBo()
	{
		return new UserIdLgnType();
	}

	@Override
	public void insert(BusinessObject bo, Connection con) throws LengthLimitException, SecSignerException, SQLException
	{
		this.saveBoFlagged(bo, con, false);
	}

}
