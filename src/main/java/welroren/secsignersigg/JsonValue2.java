package welroren.secsignersigg;

/**
 * Represents a JSON value. The value can be of any type.
 */
public class JsonValue2 extends JsonValue {

    /**
     * The actual value held by this object.
     */
    protected Object value;

    /**
     * Constructs a JSON value.
     * 
     * @param parent The parent of this value. Can be a null if the object does not
     *        have a parent.
     * @param value The value for this object.
     */
    public JsonValue2(JsonValue parent, Object value) {
        super(parent);
        this.value = value;
    }

    @Override
    public String toString() {
        // Only String values are quoted and their content is not escaped; null prints as "null".
        if (value instanceof String) {
            return "\"" + value + "\"";
        }
        else {
            return String.valueOf(value);
        }
    }

    public String getString() {
        return SoapUtils.asString(value);
    }

    public Boolean getBoolean() {
        return SoapUtils.asBoolean(value);
    }

    public Long getLong() {
        return SoapUtils.asLong(value);
    }

    public Float getFloat() {
        return SoapUtils.asFloat(value);
    }

    public Object getValue() {
        return value;
    }
}
