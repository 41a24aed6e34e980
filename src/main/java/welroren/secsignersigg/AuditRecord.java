package welroren.secsignersigg;

/**
 * Audit record; only sequence has a setter, count and token stay null unless filled elsewhere.
 */
public class AuditRecord extends TransferObject {
    private static final long serialVersionUID = 6864072303609940992L;
    private Long sequence;
    private Integer count;
    private String token;

    public Long getSequence() {
        return sequence;
    }

    public void setSequence(Long sequence) {
        this.sequence=sequence;
    }

    public Integer getCount() {
        return count;
    }

    public String getToken() {
        return token;
    }

}
