/*
 * Transfer object for a card request, built either for an organisation id alone or for a card
 * profile with a label. Reference and revoked state can be set after construction.
 */
package welroren.secsignersigg;

public class CardRequest extends TransferObject {
    private static final long serialVersionUID = 202404022001L;

    private Long orgId;
    private ProfileData smartcard;
    private String label;
    private String reference;
    /**
     * Defaults to true, so a request built from a profile and label is pending; the orgId
     * constructor overrides it to false.
     */
    private boolean pending = true;
    private boolean revoked;

    public CardRequest(Long orgId) {
        this.orgId = orgId;
        this.pending   = false;
    }
    
    public CardRequest(ProfileData smartcard, String label) {
        this.smartcard = smartcard;
        this.label = label;
    }
    public Long getOrgId() {
        return orgId;
    }

    public boolean isPending() {
        return pending;
    }
    
    public String getLabel() {
        return label;
    }
    public String getReference() {
        return reference;
    }
    
    public void setReference(String reference) {
        this.reference = reference;
    }
    
    public boolean isRevoked() {
        return revoked;
    }
    public void setRevoked(boolean revoked) {
        this.revoked = revoked;
    }
    public ProfileData getSmartcard() {
        return this.smartcard;
    }
}
