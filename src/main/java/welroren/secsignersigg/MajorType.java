package welroren.secsignersigg;

/**
 * The eight major types of CBOR data items (RFC 8949), by the value of their top three bits.
 */
public enum MajorType {
    /**
     * A major type is the top three bits of the initial byte, e.g. 0x83 >>> 5 = 4 is ARRAY.
     */
    UNSIGNED_INTEGER(0),
    NEGATIVE_INTEGER(1),
    BYTE_STRING(2),
    TEXT_STRING(3),
    ARRAY(4),
    MAP(5),
    TAG(6),
    SIMPLE_OR_FLOAT(7);

    private final int value;

    MajorType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @throws IllegalArgumentException if the value is not between 0 and 7
     */
    public static MajorType fromValue(int value) {
        // Scans all constants; any value outside 0 to 7 falls through to the exception.
        for (MajorType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("No CBOR major type " + value + ".");
    }
}
