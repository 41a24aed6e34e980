/*
 * Pairs a nullable enabled flag with a MailBatch detail object; neither field has a default.
 */
package welroren.secsignersigg;

public class ProcessFlagTo extends TransferObject {

    private static final long serialVersionUID = 20241008001L;

    private Boolean enabled;

    /**
     * Held by reference, so later changes to the MailBatch show through getDetail.
     */
    private MailBatch detail;

    public void setEnabled(final Boolean enabled) {
        this.enabled = enabled;
    }

    public MailBatch getDetail() {
        return detail;
    }

    public void setDetail(final MailBatch detail) {
        this.detail = detail;
    }

}
