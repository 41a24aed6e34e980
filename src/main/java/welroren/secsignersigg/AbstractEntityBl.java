package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Abstract base class for BLs that manage entity objects.
 */
public abstract class AbstractEntityBl<T extends BusinessObject> extends BaseDao<T> {

    /**
     * Subclasses pass the same context and server thread that BlFactory supplies through
     * reflection.
     */
    protected AbstractEntityBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }
    
    /**
     * Deletes the given object with the delete flag set to false.
     * 
     * @param obj the object to be deleted.
     * @param con the database connection to use.
     * @throws SecSignerException if an error has occurred.
     * @throws SQLException if an error has occurred.
     */
    @Override
    public void deleteByBo(BusinessObject obj, Connection con) throws SQLException, SecSignerException, LengthLimitException {
        // The false flag is passed on to deleteBo for every entity BL that inherits this method.
        delete(obj, con);
    }    
    
}
