/*
 * Recipient data tagged with one event kind, where each enum constant carries a fixed integer
 * code.
 */
package welroren.secsignersigg;

public class EventTo extends RecipientData {

    private static final long serialVersionUID = -1351536045708105082L;

    public enum EventKind {
        WORKFLOW_START(1),
        WORKFLOW_END(2),
        WORKFLOW(3),
        USER_RELATED(4)
        ;
        
        private final int code;

        private EventKind(int code) {
            this.code = code;
        }
    }

    private EventKind kind;

    public EventKind getKind() {
        return kind;
    }

    /**
     * Stores the kind that getKind returns; null clears it.
     */
    public void setRole(EventKind role) {
        this.kind = role;
    }

}
