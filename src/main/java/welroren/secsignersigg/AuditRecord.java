package welroren.secsignersigg;

/**
 * A sign condition of the SMTP sign configuration: its id, its condition text (the description)
 * and its signature mode, under the names of the EmailSignCon attributes.
 */
public class AuditRecord extends TransferObject {
    private static final long serialVersionUID = 6864072303609940992L;
    private Long id;
    private Integer signatureMode;
    private String description;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id=id;
    }

    public Integer getSignatureMode() {
        return signatureMode;
    }

    public void setSignatureMode(final Integer signatureMode) {
        this.signatureMode = signatureMode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

}
