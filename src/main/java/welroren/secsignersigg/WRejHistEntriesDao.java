/*
 * Reads and inserts the name-value entries of a workflow rejection history record, matched by
 * workflow history ID through query-by-example.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WRejHistEntries;

/**
 * Data access for workflow reject history entries
 */
public class WRejHistEntriesDao
		extends BaseDao<WRejHistEntries> {

	/**
	 * Constructor
	 */
	public WRejHistEntriesDao(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	// creation
	@Override
	protected WRejHistEntries createBo() {
		return new WRejHistEntries();
	}

	@NotNull
	public Map<String, Object> findMapByWorkflowHistoryId(@NotNull Long workflowHistoryId, Connection connection)
			throws SQLException {
		// A null ID throws NullPointerException; a SQLException from the query passes to the
		// caller.
		Objects.requireNonNull(workflowHistoryId, "Given workflow history ID must not be null.");

		WRejHistEntries wRejHistEntries = new WRejHistEntries();
		wRejHistEntries.setWorkflowHistoryID(workflowHistoryId);

		List<WRejHistEntries> entries = this.findByExample(wRejHistEntries, connection);

		Logger.info("Found " + entries.size() + " entries for workflow history ID " + workflowHistoryId);

		// HashMap.put lets a later entry with the same name replace an earlier one and accepts
		// null values, so duplicate names never throw here and the last one wins.
		Map<String, Object> entryMap = new HashMap<>();

		for (WRejHistEntries entry : entries) {
			String value;
			value = entry.getValue();

			entryMap.put(entry.getName(), value);
		}

		return entryMap;
	}

	public void insertEntries(@NotNull List<WRejHistEntries> entries, @NotNull Long workflowHistoryId, Connection connection)
			throws SecSignerException {
		Objects.requireNonNull(entries, "Given workflow rejection history entry list must not be null.");
		Objects.requireNonNull(workflowHistoryId, "Given workflow history ID must not be null.");

		for (WRejHistEntries entry : entries) {
			try {
				// Each entry gets the history ID before saving. The first failure ends the loop
				// with a SecSignerException that names the entry's ID, name and value; entries
				// already saved are not removed by this method.
				entry.setWorkflowHistoryID(workflowHistoryId);
				this.save(entry, connection);
			} catch (BoException | SQLException | SecSignerException e) {
				throw new SecSignerException("Cannot insert workflow rejection history entry with workflow history ID "
						+ entry.getWorkflowHistoryID() + " and Key-Value-Pair {" + entry.getName2() + ": " + entry.getValue() + "}.", e);
			}
		}
	}

}
