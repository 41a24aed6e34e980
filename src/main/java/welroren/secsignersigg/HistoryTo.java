/*
 * Collects history entries under a batch id. Entries keep insertion order, duplicates and nulls
 * are accepted, and the list itself is never null.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

public class HistoryTo extends TransferObject {

    private static final long serialVersionUID = 20220614001L;

    private List<HistoryEntryTo> entries = new ArrayList<>();

    private Long batchId;

    /**
     * Returns the live list, not a copy.
     */
    public List<HistoryEntryTo> getEntries() {
        return entries;
    }

    public void addEntry(final HistoryEntryTo entry) {
        entries.add(entry);
    }

    public Long getBatchId() {
        return batchId;
    }

    public void setBatchId(final Long batchId) {
        this.batchId = batchId;
    }
}
