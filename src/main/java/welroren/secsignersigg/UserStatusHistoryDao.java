package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;

/**
 * Data access for the user status history; rows here are earlier states of a UserID.
 */
public class UserStatusHistoryDao extends BaseDao<UserStatusHistory> {
	
	public UserStatusHistoryDao(RequestContext context,
				DaoConfig appServerTh) {
		super(context, appServerTh);
	}
	
	@Override
	protected UserStatusHistory createBo() {
		return new UserStatusHistory();
	}

	/**
	 * Retrieves the most recent active user status as UserStatus object from the user status history.
	 * 
	 * @return the representation of the most recent user status, or null if no user status is found.
	 */
	public UserStatus getLastActiveUserStatus(Connection db, Long userIdId) throws SQLException {
		Objects.requireNonNull(userIdId,"UserID is null in getLastActiveUserStatus");
		// Status type 1 is looked for here.
		return getLastUserStatusOfType(1, db, userIdId);
	}

	/**
	 * Retrieves the most recent user status of the requested type from the user status history.
	 * 
	 * @param usrStatTypeId specifies the desired type of user status
	 * @return the representation of the most recent user status in the requested type, or null if no user status
	 * 			of this type and for this UserID is found.
	 */
	public UserStatus getLastUserStatusOfType(int usrStatTypeId, Connection db, Long userIdId) throws SQLException {
		Objects.requireNonNull(userIdId,"UserID is null in getLastUserStatusOfType");
		UserStatus result = null;
		UserStatusHistory usrSt = new UserStatusHistory();
		usrSt.setUserIdId(userIdId);
		usrSt.setUserStatusTypeId((long) usrStatTypeId);
		// Newest first, and at most one row, so the list holds only the latest entry of that type.
		usrSt.setOrderBy("statusChangeDate DESC");
		usrSt.setMaxBoNr(1L);
		
		List<UserStatusHistory> usrStList = findByExample(usrSt, db);
		if (!usrStList.isEmpty()) {
			// Returned as a UserStatus, not as a history object, so callers can use it like a
			// current status.
			result = copyValues(usrStList.get(0), new UserStatus());
		}
		return result;
	}


	/**
	 * Retrieves the first user status of the requested type which was set
	 * after the given date.
	 * 
	 * @param statusTypeId the user status that is searched for
	 * @param changeAfter the date after which the requested user status was set.
	 * @param userIdId the user ID whose user status is searched for.
	 * @return the representation of the first user status of the requested type that was set after the given date.
	 * 			The result is null if there is no such user status.
	 * @throws SQLException in case of data base problems
	 */
	public UserStatus getFirstUserStatusOfTypeAfter(int statusTypeId, Date changeAfter, Connection db, Long userIdId)
			throws SQLException, BoException, AttributeNotFoundException, DisallowedAttributeException {
		Objects.requireNonNull(userIdId,"UserID is null in getFirstUserStatusOfTypeAfter");
		
		UserStatusHistory usrStHist = new UserStatusHistory();
		usrStHist.setUserIdId(userIdId);
		usrStHist.setUserStatusTypeId((long) statusTypeId);
		// Oldest first, so the first row is the earliest one matching the date condition.
		usrStHist.setOrderBy("statusChangeDate ASC");
		// Unlike getLastUserStatusOfType, no row limit is set, so all matching rows are loaded and
		// only the first is used.
		usrStHist.addCondition("statusChangeDate", 6, changeAfter);
		
		List<UserStatusHistory> usrStHistList = findByExample(usrStHist, db);
		if (!usrStHistList.isEmpty()) {
			UserStatusHistory nativeBo = usrStHistList.get(0);
			UserStatus result = new UserStatus();
			// Only these fields are copied into the result; other fields of the history row are
			// left out.
			result.setUserIdId(nativeBo.getUserIdId());
			result.setUserStatusTypeId(nativeBo.getUserStatusTypeId());
			result.setStatusChangeDate(nativeBo.getStatusChangeDate());
			result.setStatusDescription(nativeBo.getStatusDescription());
			result.setPinErrorCount(nativeBo.getPinErrorCount());
			result.setModifiedBy(nativeBo.getModifiedBy());
			result.setConfirmedBy(nativeBo.getConfirmedBy());
			return result;
		}
		return null;
	}

}
