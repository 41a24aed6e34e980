/*
 * One history entry with a version, comment and timestamp, keeping a reference to its owning
 * HistoryTo.
 */
package welroren.secsignersigg;

import java.util.Date;

public class HistoryEntryTo extends TransferObject {

    private static final long serialVersionUID = 20220614001L;

    /** The history to which the entry belongs. */
    private HistoryTo history;

    private Long version;

    private String comment;

    private Date timestamp;

    /**
     * Only stores the back-reference. The entry is not added to the history's list, so callers
     * also need HistoryTo.addEntry.
     */
    public HistoryEntryTo(final HistoryTo historyTo) {
        super();
        this.history = historyTo;
    }

    public void setVersion(final Long version) {
        this.version = version;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }
}
