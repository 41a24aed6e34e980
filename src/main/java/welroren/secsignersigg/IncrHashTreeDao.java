/*
 * BaseDao for IncrHashTree objects, whose save signs each object before storing it.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.IncrHashTree;

public class IncrHashTreeDao extends BaseDao<IncrHashTree> {
    public IncrHashTreeDao(RequestContext requestContext, DaoConfig applicationServerThread) {
        super(requestContext, applicationServerThread);
    }

    @Override
    protected IncrHashTree createBo() {
        return new IncrHashTree();
    }

    @Override
    public void save(BusinessObject incrHashTree, Connection connection) throws SQLException, SecSignerException, LengthLimitException {
        // Signing comes first, with the limit passed as a string, so the object is already signed
        // when saveBoFlagged stores it with the flag false.
        incrHashTree.sign(String.valueOf(IncrHashTree.defaultLimit));
        saveBoFlagged(incrHashTree, connection, false);
    }
}
