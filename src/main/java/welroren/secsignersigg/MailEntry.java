/*
 * Transfer object for one named entry with a timestamp, a note and an enabled flag. Name and
 * enabled can be read back here; timestamp and note are only set.
 */
package welroren.secsignersigg;

public class MailEntry extends TransferObject {
    private static final long serialVersionUID = 20241008001L;
    private String name;
    private Long timestamp;
    private String note;
    private Boolean enabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
