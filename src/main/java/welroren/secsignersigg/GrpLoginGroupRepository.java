/*
 * Stores GrpLoginGroup rows, which link a group login setting to a generic user group. save always
 * uses the three-argument BaseDao save with false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.GrpLoginGroup;

public class GrpLoginGroupRepository extends BaseDao<GrpLoginGroup>
{
	public GrpLoginGroupRepository(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	@Override
	protected GrpLoginGroup createBo()
	{
		return new GrpLoginGroup();
	}

	@Override
	public void save(BusinessObject bo, Connection conn) throws SecSignerException, SQLException, LengthLimitException
	{
		super.save(bo, conn, false);
	}
}
