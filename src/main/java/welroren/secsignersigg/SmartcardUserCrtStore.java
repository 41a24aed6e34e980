/*
 * Business logic for SmartcardUserCrt entities. createBo supplies the empty object the base class
 * works on, and save always passes false as the flag to saveBoFlagged.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.ca.certmanage.bo.SmartcardUserCrt;

public class SmartcardUserCrtStore extends AbstractEntityBl<SmartcardUserCrt>  {

    /**
     * @param requestContext {@link RequestContext} of this request.
     * @param response The server thread.
     */
    public SmartcardUserCrtStore(RequestContext requestContext, DaoConfig response) {
        super(requestContext, response);
    }

    @Override
    protected SmartcardUserCrt createBo() {
       return new SmartcardUserCrt();
    }

    @Override
    public void save(BusinessObject bo, Connection conn) throws SecSignerException, SQLException, LengthLimitException {
        // The flag is fixed to false for every save made through this class.
        saveBoFlagged(bo, conn, false);
    }
    
}
