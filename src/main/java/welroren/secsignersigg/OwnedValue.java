/*
 * Holds a Long value together with the X509Cert it belongs to; both are set only by the
 * constructor.
 */
package welroren.secsignersigg;

public class OwnedValue {
    private X509Cert owner;
    private Long value;

    public OwnedValue(X509Cert owner, Long value) {
        this.owner = owner;
        this.value = value;
    }

    public X509Cert getOwner() {
        return owner;
    }

    public Long getValue() {
        return value;
    }
}
