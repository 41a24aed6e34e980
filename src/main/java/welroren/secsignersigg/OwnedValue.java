package welroren.secsignersigg;

/**
 * Pairs a value with the certificate that owns it; both may be null.
 */
public class OwnedValue {
    private Certificate3 owner;
    private Long value;

    public OwnedValue(Certificate3 owner, Long value) {
        this.owner = owner;
        this.value = value;
    }

    public Certificate3 getOwner() {
        return owner;
    }

    public Long getValue() {
        return value;
    }
}
