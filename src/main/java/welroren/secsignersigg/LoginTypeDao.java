/*
 * Data access object for LoginType rows. createBo supplies empty instances to BaseDao, and save
 * always goes through saveBoFlagged with the flag set to false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.LoginType;

public class LoginTypeDao extends BaseDao<LoginType>
{
	public LoginTypeDao(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see BusinessLogic#createBo()
	 */
	@Override
	protected LoginType createBo()
	{
		return new LoginType();
	}

	/**
	 * Stores LoginType entries in the database.
	 *
	 * @throws LengthLimitException 
	 * @throws SecSignerException 
	 */
	@Override
	public void save(BusinessObject bo, Connection connection) throws SecSignerException, LengthLimitException, SQLException
	{
		// The false flag is fixed here, so callers of save cannot pick another mode.
		saveBoFlagged(bo, connection, false);
	}
}
