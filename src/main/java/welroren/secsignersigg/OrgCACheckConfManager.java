/*
 * Data-access manager for OrgCACheckConf rows. Its save goes through saveBoFlagged with the
 * ignoreError flag false, in place of the BaseDao save, while creating new instances is its only
 * other addition.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.OrgCACheckConf;

public class OrgCACheckConfManager extends BaseDao<OrgCACheckConf> {

	public OrgCACheckConfManager(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected OrgCACheckConf createBo() {
		return new OrgCACheckConf();
	}

	@Override
	public void save(BusinessObject bo, Connection conn) throws SecSignerException, SQLException, LengthLimitException {

		saveBoFlagged(bo, conn, /* ignoreError */ false);
	}

}
