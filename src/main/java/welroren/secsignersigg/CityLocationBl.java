package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.CityLocation;

/**
 * Business Logic for class CityLocation.
 *
 */
public class CityLocationBl extends BaseDao<CityLocation> {

    public CityLocationBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected CityLocation createBo() {
        return new CityLocation();
    }

    /**
     * Holds at most 1000 entries; it is not read in the code shown.
     */
    private LruCache<Long, String> cache2 = new LruCache<>(1000);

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
        // Same soft-delete behaviour as AbstractEntityBl, repeated because this class extends
        // BusinessLogic directly.
        delete(obj, con);
    }    
    
}
