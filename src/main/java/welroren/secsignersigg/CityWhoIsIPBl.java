package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.CityWhoIsIP;

/**
 * Business Logic for class CityWhoIsIP.
 *
 */
public class CityWhoIsIPBl extends BaseDao<CityWhoIsIP> {
    private static String startIpNumColumn = "startIpNum";
    private static String endIpNumColumn = "endIpNum";
    /**
     * An LRU cache limited to 1000 entries; it is not read in the code shown.
     */
    private LruCache<Long, Long> cache3 = new LruCache<>(1000);
    
    public CityWhoIsIPBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected CityWhoIsIP createBo() {        
        return new CityWhoIsIP();
    }
    
    /**
     * Deletes the given object with the delete flag set to false.
     * <p/>
     * See {@link AbstractEntityBl#deleteByBo(BusinessObject, Connection)}.
     * @param obj the object to be deleted.
     * @param con the database connection to use.
     * @throws SecSignerException if an error has occurred.
     * @throws SQLException if an error has occurred.
     */
    @Override
    public void deleteByBo(BusinessObject obj, Connection con) throws SecSignerException, LengthLimitException, SQLException {
        // Passes false to deleteBo, matching AbstractEntityBl.
        delete(obj, con);
    }     
}
