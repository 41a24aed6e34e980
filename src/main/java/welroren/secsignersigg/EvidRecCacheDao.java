/*
 * Reads cached evidence records through BaseDao and returns their stored bytes by ID.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.EvidRecCache;

public class EvidRecCacheDao extends BaseDao<EvidRecCache> {

    public EvidRecCacheDao(RequestContext requestContext, DaoConfig applicationServerThread) {

        super(requestContext, applicationServerThread);
    }

    @Override
    protected EvidRecCache createBo() {

        return new EvidRecCache();
    }

    /**
     * A null id and an id with no matching row both raise SQLException instead of giving null, so
     * callers need no null check on the record itself.
     */
    public byte[] getCachedBytes(Long id, Connection connection) throws SQLException, SecSignerException {

        if (null == id) {
            throw new SQLException("ID for cached evidence record " + id + " could not be found.");
        }
        EvidRecCache cached = getById(id, connection);
        if (null == cached) {
            throw new SQLException("Cached evidence record " + id + " could not be found.");
        }
        return cached.getEvidenceRecord();
    }
}
