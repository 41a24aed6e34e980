package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.EmailInboxAccess;

/**
 * Business logic for e-mail access entries.
 *
 */
public class InboxAccessService extends BaseDao<EmailInboxAccess> {

	/**
	 * Constructor.
	 */
	public InboxAccessService(RequestContext context, DaoConfig session) {
		super(context, session);
	}


	/**
	 * Return an e-mail access entry.
	 * @return e-mail access entry.
	 */
	@Override
	protected EmailInboxAccess createBo() {
		return new EmailInboxAccess();
	}


	/**
	 * Store the given bo using the given DB connection.
	 * @param bo Business object to store.
	 * @param con An open DB connection.
	 */
	@Override
	public void save(BusinessObject bo, Connection con) throws SecSignerException, LengthLimitException, SQLException {
		// Every save through this service passes false to saveBoFlagged, whereas inserting a
		// condition passes true.
		saveBoFlagged(bo, con, false);
	}
}
