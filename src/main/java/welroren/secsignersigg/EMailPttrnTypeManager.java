/*
 * Data access for email pattern types: it creates empty EMailPttrnType objects and routes the
 * two-argument save to the three-argument save with false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.EMailPttrnType;

public class EMailPttrnTypeManager extends BaseDao<EMailPttrnType> {

	public EMailPttrnTypeManager(RequestContext context, DaoConfig secSignerThread) {
		super(context, secSignerThread);
	}

	@Override
	public void save(BusinessObject bo, Connection connection) throws SecSignerException, LengthLimitException, SQLException {
		save(bo, connection, false);
	}

	@Override
	protected EMailPttrnType createBo() {
		return new EMailPttrnType();
	}
}
