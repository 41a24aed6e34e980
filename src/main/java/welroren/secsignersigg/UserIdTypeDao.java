/*
 * Provides data access for UserIdType rows on top of BaseDao. findTypeById simply passes the given
 * ID on to getById.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserIdType;

public class UserIdTypeDao extends BaseDao<UserIdType>
{

	public UserIdTypeDao(RequestContext ctx, DaoConfig session)
	{
		super(ctx, session);
	}

	@Override
	protected UserIdType createBo()
	{
		return new UserIdType();
	}

	public UserIdType findTypeById(Long uidAuthTypId, Connection con) throws SQLException, SecSignerException
	{
		return getById(uidAuthTypId, con);
	}
}
