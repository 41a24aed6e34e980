/*
 * Binds the generic BaseDao to CrtProfExpiryWrn records: createBo gives the base class fresh
 * instances to fill, and save hands each object to saveBoFlagged with the flag set to false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.ca.certmanage.bo.CrtProfExpiryWrn;

/**
 * DAO for certificate profile expiry warnings.
 */
public class ExpiryWarningDao extends BaseDao<CrtProfExpiryWrn> {

	public ExpiryWarningDao(RequestContext reqContext, DaoConfig secAppServerThread) {
		super(reqContext, secAppServerThread);
	}
	
	@Override
	protected CrtProfExpiryWrn createBo() {
		return new CrtProfExpiryWrn();
	}

	@Override
	public void save(BusinessObject obj, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
		saveBoFlagged(obj, conn, false);
	}
}
