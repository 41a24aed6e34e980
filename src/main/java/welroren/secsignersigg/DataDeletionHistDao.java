/*
 * Records and lists data-deletion events per organization. logDeletion builds one history row
 * stamped with the current time and saves it. getDeletionHistory reads an organization's rows and
 * turns them into an ordered map of display fields, naming each deletion type through
 * DataDeletionTypeDao.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.mobile.bo.DataDeletionHist;

public class DataDeletionHistDao extends BaseDao<DataDeletionHist> {

    public DataDeletionHistDao(RequestContext context, DaoConfig session) {
        super(context,session);
    }

    @Override
    protected DataDeletionHist createBo() {
        return new DataDeletionHist();
    }

    /**
     * The int type id is widened to Long to fit the business object; rowsDeleted and deletedBy are
     * stored unchanged.
     */
    public void logDeletion(int dataDeletionTypeId, long rowsDeleted, String deletedBy, Long orgID, Connection con) throws LengthLimitException, BoException, SecSignerException, SQLException {
        final DataDeletionHist bo = new DataDeletionHist();
        bo.setDataDeletionTypeId((long) dataDeletionTypeId);
        bo.setNumberOfDeletedEnt(rowsDeleted);
        bo.setDeletedBy(deletedBy);
        bo.setOrgId(orgID);
        bo.setStartDate(new Date());
        save(bo, con);
    }

    public Map<String, Object> getDeletionHistory(Long orgID, Connection con) throws SQLException {
        // A null orgID fails with NullPointerException before any query runs.
        Objects.requireNonNull(orgID, "Can't get data deletion history because the org id is null");

        final DataDeletionHist dataDeletionHistCriteria = new DataDeletionHist();
        dataDeletionHistCriteria.setOrgId(orgID);
        // The code field carries the string "dateCreated DESC" into findByExample, and the
        // LinkedHashMap below keeps rows in whatever order the query returns.
        dataDeletionHistCriteria.setCode("dateCreated DESC");

        final List<DataDeletionHist> deletionHistList = findByExample(dataDeletionHistCriteria, con);
        final Map<String, Object> deletionHistTable = new LinkedHashMap<>(); // Keep the order
        if (null != deletionHistList) {
            for (final DataDeletionHist deletionHistItem : deletionHistList) {
                final Map<String, Object> deletionData = new HashMap<>();
                deletionData.put("dateCreated", deletionHistItem.getStartDate());
                deletionData.put("dataDeletionType", DataDeletionTypeDao.getDataDeletionTypeName(deletionHistItem.getDataDeletionTypeId().intValue()));
                deletionData.put("numberOfDeletedEnt", deletionHistItem.getNumberOfDeletedEnt());
                deletionData.put("deletedBy", deletionHistItem.getDeletedBy());
                // Entries are keyed by the row id as a string.
                deletionHistTable.put(deletionHistItem.getId().toString(), deletionData);
            }
        }

        return deletionHistTable;
    }
}
