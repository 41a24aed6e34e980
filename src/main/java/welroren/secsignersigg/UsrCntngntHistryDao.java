package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.UsrCntngntHistry;

/**
 * Data access object for the UsrCntngntHistry business object.
 *
 */
public class UsrCntngntHistryDao extends BaseDao<UsrCntngntHistry> {

	/**
	 * Creates a new instance of UsrCntngntHistryDao.
	 */
    public UsrCntngntHistryDao(RequestContext context, DaoConfig appServerTh) {
        super(context, appServerTh);
    }

    @Override
    protected UsrCntngntHistry createBo() {
        return new UsrCntngntHistry();
    }

	/**
	 * Retrieves the history of a specific user contingent.
	 * 
	 * @param userContingentId User contingent to search for.
	 * @param userIdId User ID to search for.
	 * @param conn Connection to the database.
	 * @return List of UsrCntngntHistry objects matching the criteria.
	 */
    public List<UsrCntngntHistry> getContingentHistory(Long userContingentId, Long userIdId, Connection conn) throws SQLException {
        if (userContingentId == null) {
            throw new IllegalArgumentException("userContingentId is null");
        }

        UsrCntngntHistry example = new UsrCntngntHistry();
        example.setUserContingentId(userContingentId);
        // The contingent is required but the UserID is optional here; a null UserIdId is passed on
        // to findByExample as it is.
        example.setUserIdID(userIdId);
        return this.findByExample(example, conn);
    }
}
