/*
 * Gives BaseDao the EmailSignUserId type: it creates empty instances for the base class to fill,
 * and it sends saves and chunked batch inserts through base helpers with a false flag.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.EmailSignUserId;

public class EmailSignUserIdDao extends BaseDao<EmailSignUserId> {

    public EmailSignUserIdDao(RequestContext requestContext, DaoConfig applicationServerThread) {
        super(requestContext, applicationServerThread);
    }

    @Override
    protected EmailSignUserId createBo() {
        return new EmailSignUserId();
    }

    @Override
    public void save(BusinessObject bo, Connection connection) throws SecSignerException, SQLException, LengthLimitException {
        // Loads only the default attributes of the object, from the table named by getQualifiedTableName,
        // with the flag set to false.
        saveBoWith(bo, getQualifiedTableName(bo), bo.defAttributes(), bo.defAttributes(), false, connection);
    }

    /**
     * Does no chunking itself: the list, the full-objects flag, the batch size and the connection
     * pass unchanged to insertBatchChecked, with false added as the last argument.
     */
    @Override
    protected void insertBatchChunked(List<? extends BusinessObject> bos, boolean fullObjects, int batchSize, Connection connection) throws BoException, SecSignerException, SQLException {
        insertBatchChecked(bos, fullObjects, batchSize, connection, false);
    }
}
