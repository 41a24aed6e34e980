package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UsrCntngntAssign;

/**
 * Data access object for the UsrCntngntAssign business object.
 *
 */
public class UsrCntngntAssignDao extends BaseDao<UsrCntngntAssign> {

	/**
	 * Creates a new instance of UsrCntngntAssignDao.
	 */
    public UsrCntngntAssignDao(RequestContext context, DaoConfig appServerTh) {
        super(context, appServerTh);
    }

    @Override
    protected UsrCntngntAssign createBo() {
        return new UsrCntngntAssign();
    }

	/**
	 * Retrieves the UsrCntngntAssign row in the database that is associated with
	 * the given user ID.
	 * 
	 * @param userIdId The user ID for which to search for an assignment.
	 * @param conn Connection to the database.
	 * @return UsrCntngntAssign if the assignment exists, null otherwise.
	 */
    public UsrCntngntAssign getAssignByUserId(Long userIdId, Connection conn) throws SQLException {
        if (userIdId == null) {
            throw new IllegalArgumentException("UserIdId is null");
        }

        UsrCntngntAssign example = new UsrCntngntAssign();
        example.setUserIdID(userIdId);
        List<UsrCntngntAssign> assigns = this.findByExample(example, conn);

        if (!assigns.isEmpty()) {
            // At most one assignment per UserID is expected; duplicates throw instead of picking
            // one.
            if (assigns.size() > 1) {
                throw new IllegalStateException("There should only be one UsrCntngntAssign object for UserIdId " + userIdId + " but there are " + assigns.size());
            }
            else {
            	return assigns.get(0);
            }
        }

        return null;
    }

	/**
	 * Counts the number of assignments associated with a given user contingent 
	 * that have a given confirmation status.
	 * 
	 * @param userContingentId User contingent ID to search for.
	 * @param confirmed Confirmation status of assignments to search for.
	 * @param conn Connection to the database.
	 * @return The number of elements found.
	 */
    public long countByContingentAndConfirmed(Long userContingentId, Boolean confirmed, Connection conn) throws SQLException {
        if (userContingentId == null) {
            throw new IllegalArgumentException("userContingentId is null");
        }

        // Null is rejected so the count never runs without the confirmed condition.
        if (confirmed == null) {
            throw new IllegalArgumentException("confirmed is null");
        }

        UsrCntngntAssign example = new UsrCntngntAssign();
        example.setUserContingentId(userContingentId);
        example.setConfirmed(confirmed);
        return this.countBo(example, conn);
    }

	/**
	 * Retrieves all the assignments associated to a given user contingent and
	 * put them in a Map.
	 * 
	 * @param userContingentId User contingent from which to get all the assignments.
	 * @param conn Connection to the database.
	 * @return Map containing all the assignments found in the table or empty 
	 *         if there are none.
	 */
    public Map<String, Object> getAssignmentsByContingent(Long userContingentId, Connection conn) throws SQLException {
        if (userContingentId == null) {
            throw new IllegalArgumentException("userContingentId is null");
        }

        UsrCntngntAssign example = new UsrCntngntAssign();
        example.setUserContingentId(userContingentId);
        List<UsrCntngntAssign> assignments = this.findByExample(example, conn);

        return this.buildAssignmentMap(conn, assignments);
    }

	/**
	 * Builds a Map with assignment from a list containing UsrCntngntAssign
	 * objects. The format is: {userIdId: {"secSignId": secSignId, "confirmed": isConfirmed}}
	 * 
	 * @param conn Connection from where to get the data associated to the 
	 *             userIdId to retrieve.
	 * @param assignments List of UsrCntngntAssign to process.
	 * @return Map containing all the assignments found in the table or empty 
	 *         if there are none.
	 */
	private final Map<String, Object> buildAssignmentMap(Connection conn,
			List<UsrCntngntAssign> assignments) throws SQLException {
		// Keys are UserIdIds as strings; each value is an inner map with "secSignId" and
		// "confirmed" as strings.
		Map<String, Object> assignMap = new HashMap<>();
        SecSignIdBL signIdBL = new SecSignIdBL(this.context, this.session);
		
		for (UsrCntngntAssign assign : assignments) {
		    // A UserID without a SecSign ID or a null confirmed flag makes this loop throw.
		    SecSignID signId = signIdBL.getSecSignIdForUserIdId(assign.getUserIdID(), conn);
		    Map<String, String> assignInfo = new HashMap<>();

		    assignInfo.put("secSignId", signId.getUserName());
		    assignInfo.put("confirmed", assign.getConfirmed().toString());
		    assignMap.put(assign.getUserIdID().toString(), assignInfo);
		}
		
		return assignMap;
	}

	/**
	 * Retrieves the UserIdIds of all users assigned to the same user contingent
	 * as the given user.
	 * 
	 * @return the UserIdIds, or null if the user has no assignment.
	 */
	public List<Long> getUserIdsByContingent(Long userIdId, Connection conn) throws SQLException {
		UsrCntngntAssign assign = this.getAssignByUserId(userIdId, conn);
		
		if (assign != null) {
			UsrCntngntAssign example = new UsrCntngntAssign();
			example.setUserContingentId(assign.getUserContingentId());
			List<UsrCntngntAssign> assigns = this.findByExample(example, conn);
			
			// The list includes the given user's own UserIdId; null means the user has no
			// assignment.
			if (!assigns.isEmpty()) {
				List<Long> userIdIds;
				userIdIds = assigns.stream()
						.map(UsrCntngntAssign::getUserIdID)
						.collect(Collectors.toList());
				return userIdIds;
			}
		}
		return null;
	}
}
