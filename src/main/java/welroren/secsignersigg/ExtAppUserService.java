/*
 * Data access for ExtAppUser rows; besides creating new instances, it only changes insert so that
 * it goes through save with flag false.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.ExtAppUser;

public class ExtAppUserService extends BaseDao<ExtAppUser> {
    
    public ExtAppUserService(RequestContext c, DaoConfig session) {
        super(c, session);
    }
    
    @Override
    protected ExtAppUser createBo() {
        return new ExtAppUser();
    }
    
    @Override
    public void insert(BusinessObject b, Connection myConn) throws SecSignerException, SQLException, LengthLimitException {
        super.save(b, myConn, false);
    }
}
