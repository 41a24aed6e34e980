/*
 * Transfer object that groups MailEntry items under a batch id and a label. The setter stores the
 * list reference as given, without copying, and the list starts null.
 */
package welroren.secsignersigg;

import java.util.List;

public class MailBatch extends TransferObject {
    private static final long serialVersionUID = 20241009001L;
    private Long batchId;
    private String label;
    private List<MailEntry> entries;

    public Long getBatchId() {
        return batchId;
    }

    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<MailEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<MailEntry> entries) {
        this.entries = entries;
    }
}
