package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.CnfgImpExpTables;

/**
 * Business Logic for class CnfgImpExpTables.
 *
 */
public class CnfgImpExpTablesBl extends BaseDao<CnfgImpExpTables> {

    /**
     * Signature required by BlFactory's reflective lookup.
     */
    public CnfgImpExpTablesBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected CnfgImpExpTables createBo() {
        return new CnfgImpExpTables();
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
    public void deleteByBo(BusinessObject obj, Connection con) throws SecSignerException, SQLException, LengthLimitException {
        // Passes false to deleteBo, matching AbstractEntityBl.
        delete(obj, con);
    }    
}
