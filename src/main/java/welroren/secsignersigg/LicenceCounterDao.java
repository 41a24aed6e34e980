/*
 * Gives BaseDao the LicenceCounter type: it creates empty instances and sends saves and chunked
 * batch inserts through base helpers with a false flag.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.LicenceCounter;

public class LicenceCounterDao extends BaseDao<LicenceCounter> {

    public LicenceCounterDao(RequestContext requestContext, DaoConfig applicationServerThread) {
        super(requestContext, applicationServerThread);
    }

    @Override
    protected LicenceCounter createBo() {

        return new LicenceCounter();
    }

    /**
     * Both attribute arguments below receive the same defAttributes result.
     */
    @Override
    public void save(BusinessObject bo, Connection connection) throws SecSignerException, SQLException, LengthLimitException {
        // Saves only the default attributes of the object, into the table named by getQualifiedTableName,
        // with the flag set to false.
        saveBoWith(bo, getQualifiedTableName(bo), bo.defAttributes(), bo.defAttributes(), false, connection);
    }

    /**
     * Does no chunking itself: the list, the full-objects flag, the batch size and the connection
     * pass unchanged to insertBatchChecked, with false as the last argument.
     */
    @Override
    protected void insertBatchChunked(List<? extends BusinessObject> bos, boolean fullObjects, int batchSize, Connection connection) throws BoException, SecSignerException, SQLException {
        insertBatchChecked(bos, fullObjects, batchSize, connection, false);
    }

}
