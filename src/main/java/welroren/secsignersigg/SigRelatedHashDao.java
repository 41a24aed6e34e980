/*
 * Reads SigRelatedHash rows for one signed-document hash id, or for a range of those ids grouped
 * per id and sorted within each group. assignMissingIds gives rows without an ID consecutive
 * numbers above the current maximum, commits after each batch and logs the next free value.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SigRelatedHash;

public class SigRelatedHashDao extends BaseDao<SigRelatedHash> {

    public SigRelatedHashDao(RequestContext requestContext, DaoConfig applicationServerThread) {
        super(requestContext, applicationServerThread);
    }

    @Override
    protected SigRelatedHash createBo() {
        return new SigRelatedHash();
    }

    public List<SigRelatedHash> findByHashId(Long signedDocHashId, Connection connection) throws SQLException {
        SigRelatedHash example = new SigRelatedHash();
        example.setSignedDocHashId(signedDocHashId);
        example.setCode("SigRelatedHashID ASC");
        return findByExample(example, connection);
    }

    /**
     * The result is never null: with no rows in the range it is an empty map, and each key maps to
     * all rows that have that SignedDocHashId.
     */
    @NotNull
    public Map<Long, LinkedList<SigRelatedHash>> groupBySignedDocHashId(long minHashId, long maxHashId, Connection connection) throws SQLException, DisallowedAttributeException, AttributeNotFoundException, BoException {
        Logger.logTrace("Getting SigRelatedHashes with SignedDocHashId between " + minHashId + " and " + maxHashId);
        SigRelatedHash selector = new SigRelatedHash();
        selector.addRange("SignedDocHashId", 10, minHashId, maxHashId);
        List<SigRelatedHash> allInRange = findByExample(selector, connection);
        HashMap<Long, LinkedList<SigRelatedHash>> result = new HashMap<>();
        for (SigRelatedHash srh : allInRange) {
            // computeIfAbsent creates the list the first time an id appears, so rows with the same
            // id collect in one list.
            LinkedList<SigRelatedHash> list = result.computeIfAbsent(srh.getSignedDocHashId(), key -> new LinkedList<>());
            list.add(srh);
        }
        for (LinkedList<SigRelatedHash> queue : result.values()) {
            Collections.sort(queue);
        }
        return result;
    }

    public void assignMissingIds(Connection connection) throws SQLException, SecSignerException, BoException {
        Long maxId = maxColumn(new SigRelatedHash(), "SigRelatedHashID", connection);
        Logger.logInfo("Maximum ID in SigRelatedHash is " + maxId);
        // With no maximum there is no value to count up from, so no IDs are assigned.
        if (null == maxId) {
            return;
        }
        // For example, a maximum of 41 gives the first row without an ID the value 42, and the
        // next row 43.
        int nextValue = maxId.intValue() + 1;
        Logger.logTrace("Looking for SigRelatedHash entries without ID.");
        SigRelatedHash example = new SigRelatedHash();
        example.setUpdateNullAttributes(new String[]{"SigRelatedHashID"});
        example.setModifiedTime(1000L);
        boolean allDone = false;
        while (!allDone) {
            List<SigRelatedHash> missing = findByExample(example, connection);
            if (missing.isEmpty()) {
                allDone = true;
            } else {
                for (SigRelatedHash srh : missing) {
                    // A row that already has an ID means the query returned more than unassigned
                    // rows; stopping here keeps that ID from being overwritten.
                    if (srh.getId() != null) {
                        throw new SecSignerException("Found SigRelatedHash with ID " + srh.getId() + " in the list of hashes which shall get an ID.");
                    }
                    SigRelatedHash assigner = new SigRelatedHash();
                    assigner.setId(Long.valueOf(nextValue));

                    // These rows have no ID to match on yet, so the update finds them by hash
                    // value and signed-document hash id.
                    SigRelatedHash finder = new SigRelatedHash();
                    finder.setSigRelatedHash(srh.getSigRelatedHash());
                    finder.setSignedDocHashId(srh.getSignedDocHashId());

                    update(assigner, finder, connection);
                    nextValue++;
                }
                Logger.logTrace("Assigned IDs to " + missing.size() + " SigRelatedHashes.");
                // The connection must not be in auto-commit mode, because JDBC commit throws
                // SQLException in that mode.
                connection.commit();
            }
        }
        Logger.logTrace("Finished ID assignment to SigRelatedHash. Next free ID and thus start value of data base sequence SigRelatedHashID shall be " + nextValue);
    }

}
