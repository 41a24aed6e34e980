/*
 * Maps each attestation conveyance preference to its lowercase wire string. fromValue matches
 * case-insensitively and returns null when nothing matches, including for a null argument.
 */
package welroren.secsignersigg;

public enum AttestationConveyancePreference
{
    NONE("none"),
    INDIRECT("indirect"),
    DIRECT("direct"),
    ENTERPRISE("enterprise");

    private final String value;

    private AttestationConveyancePreference(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear scan over the four entries; for example "Direct" yields DIRECT.
     */
    public static AttestationConveyancePreference fromValue(final String value) {
        for(final AttestationConveyancePreference enumEntry : AttestationConveyancePreference.values()) {
            if(enumEntry.value.equalsIgnoreCase(value)) {
                return enumEntry;
            }
        }

        return null;
    }
}
