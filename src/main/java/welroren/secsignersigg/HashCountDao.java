/*
 * createBo supplies empty HashCount objects, and save always goes through saveBoFlagged with the
 * flag false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.HashCount;

public class HashCountDao extends BaseDao<HashCount> {

    @Override
    protected HashCount createBo() {
        return new HashCount();
    }

    @Override
    public void save(BusinessObject bo, Connection connection) throws SecSignerException, SQLException, LengthLimitException {
        saveBoFlagged(bo, connection, false);
    }
}
