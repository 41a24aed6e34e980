/*
 * Builds one SmartcardHistory row from the arguments of saveSmartcardHistory and writes it with
 * the inherited insert on the caller's connection. createBo gives the base class a new, empty
 * SmartcardHistory.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.ca.certmanage.bo.SmartcardHistory;

public class SmartcardHistoryDao extends BaseDao<SmartcardHistory> {

	public SmartcardHistoryDao(RequestContext requestContext, DaoConfig appServer) {
		super(requestContext, appServer);
	}
	
	public void saveSmartcardHistory(
			Long smartcardId, int smartcardActTypeId, Long orgId, 
			Long ownerUserIdId, Long triggerUserIdId, String comment, 
			Connection connection) throws BoException, SecSignerException, SQLException {
		
		SmartcardHistory entry = new SmartcardHistory();
		entry.setSmartcardId(smartcardId);
		// The cast to long lets the int argument match a long or Long setter, since boxing an int
		// alone would give an Integer.
		entry.setSmartcardActTypeId((long)smartcardActTypeId);
		entry.setOrgId(orgId);
		entry.setOwnerUserIdId(ownerUserIdId);
		entry.setTriggerUserIdId(triggerUserIdId);
		entry.setComment(comment);
		
		// The connection is neither committed nor closed here, so the caller's transaction
		// decides.
		insert(entry, connection);
	}

	@Override
	protected SmartcardHistory createBo() {
		return new SmartcardHistory();
	}
}
