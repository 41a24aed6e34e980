/*
 * Reads, deletes and inserts the name-value entries of a workflow approval, all matched by
 * approval ID through query-by-example. Reads return the entries as a name-to-value map, and
 * insert and delete failures surface as SecSignerException.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WPfApprEntries;

/**
 * Data access for workflow approval entries
 */
public class WPfApprEntriesDao
        extends BaseDao<WPfApprEntries> {

    public WPfApprEntriesDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected WPfApprEntries createBo() {
        return new WPfApprEntries();
    }

    @NotNull
    public Map<String, String> findMapByApprovalId(@NotNull Long approvalId, Connection connection)
            throws SecSignerException, SQLException {
        Objects.requireNonNull(approvalId, "Given approval ID must not be null.");

        WPfApprEntries wPfApprEntries = new WPfApprEntries();
        wPfApprEntries.setApprovalID(approvalId);

        List<WPfApprEntries> entries = this.findByExample(wPfApprEntries, connection);

        // The count is logged from one query; the map below is built from a second findByExample
        // call with the same example.
        Logger.info("Found " + entries.size() + " entries for approval ID " + approvalId);

        // Collectors.toMap throws IllegalStateException if two entries share a name, and
        // NullPointerException on a null value, so names must be unique within an approval.
        return this.findByExample(wPfApprEntries, connection)
                .stream()
                .collect(Collectors.toMap(WPfApprEntries::getName, WPfApprEntries::getValue));
    }

    public void deleteByApprovalId(@NotNull Long approvalId, Connection connection) throws SecSignerException {
        Objects.requireNonNull(approvalId, "Given approval ID must not be null.");

        WPfApprEntries wPfApprEntries = new WPfApprEntries();
        wPfApprEntries.setApprovalID(approvalId);
        try {
            // Both SQLException and SecSignerException from delete are wrapped in a
            // SecSignerException that names the approval ID; the removed row count is logged at
            // trace.
            long result = this.delete(wPfApprEntries, connection);
            Logger.trace("Deleted " + result + " entries from WPfApprEntries");
        } catch (SQLException | SecSignerException e) {
            throw new SecSignerException("Cannot delete all entries for approval ID " + approvalId, e);
        }
    }

    public void insertEntries(@NotNull List<WPfApprEntries> entries, @NotNull Long approvalId, Connection connection)
            throws SecSignerException {
        Objects.requireNonNull(entries, "Given workflow approval entry list must not be null.");
        Objects.requireNonNull(approvalId, "Given approval ID must not be null.");

        for (WPfApprEntries entry : entries) {
            try {
                // Each entry gets the approval ID before saving, replacing any ID it held. The
                // loop stops at the first failing entry, and entries saved before it are not
                // removed by this method.
                entry.setApprovalID(approvalId);
                this.save(entry, connection);
            } catch (BoException | SQLException | SecSignerException e) {
                throw new SecSignerException("Cannot insert workflow approval entries with approval ID "
                        + entry.getApprovalID() + " and Key-Value-Pair {" + entry.getName2() + " - " + entry.getValue() + "}.", e);
            }
        }
    }

}
