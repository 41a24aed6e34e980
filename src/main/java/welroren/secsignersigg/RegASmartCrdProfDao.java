/*
 * Data access object for RegASmartCrdProf business objects, creating empty instances through
 * createBo and saving through the base class helper.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.ca.certmanage.bo.RegASmartCrdProf;

public class RegASmartCrdProfDao extends BaseDao<RegASmartCrdProf>
{
	/** Constructor. */
	public RegASmartCrdProfDao(RequestContext requestContext, DaoConfig serverThread)
	{
		super(requestContext, serverThread);
	}

	@Override
	/** Get a new instance of RegASmartCrdProf. */
	protected RegASmartCrdProf createBo()
	{
		return new RegASmartCrdProf();
	}

	@Override
	/** Store the business object. */
	public void save(BusinessObject businessObject, Connection conn) throws SecSignerException, LengthLimitException, SQLException
	{
		// Delegates to saveBoFlagged with the flag set to false.
		saveBoFlagged(businessObject, conn, false);
	}
}
