/*
 * Gives data access to UserGroupIpRange rows through BaseDao and changes only how objects are
 * saved.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.UserGroupIpRange;

public class UserGroupIpRangeDao
        extends BaseDao<UserGroupIpRange> {

    /**
     * Constructor
     */
    public UserGroupIpRangeDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    // creation
    @Override
    protected UserGroupIpRange createBo() {
        return new UserGroupIpRange();
    }

    // overwriting default implementations

    @Override
    public void save(BusinessObject bo, Connection connection) throws SecSignerException, LengthLimitException, SQLException {
        // Every two-argument save goes to the three-argument save with false, so callers of the
        // short form always get that setting.
        save(bo, connection, false);
    }

}
