package welroren.secsignersigg;

import java.util.Objects;

/**
 * This simple class stores the name and the value of one HTTP header parameter.
 * 
 */
public class HttpHeader
{
    /**
     * A constant for an empty header.
     */
    public static final HttpHeader EMPTY = new HttpHeader();

    /**
     * Creates an instance of the given class with the given name and value.
     * 
     * @param name
     *            Field name(the first token, for e.g. given "User-Agent:
     *            Mozilla 4.0" the name is "User-Agent")
     * @param value
     *            Field value(the third token, for e.g. given "User-Agent:
     *            Mozilla 4.0" the value is "Mozilla 4.0")
     */
    public static HttpHeader of(String name, String value)
    {
        // Name must be non-null; the value may be null.
        return new HttpHeader(name, value);
    }

    /**
     * Initializes an empty name and a null value. This constructor is
     * private because it's only used to create the EMPTY constant.
     */
    private HttpHeader()
    {
        // The empty name lets EMPTY hash and print safely without breaking the non-null name rule.
        name = "";
        value = null;
    }

    /**
     * Creates an instance of the given class with the given name and value.
     * 
     * @param name
     *            Field name(the first token, for e.g. given "User-Agent:
     *            Mozilla 4.0" the name is "User-Agent")
     * @param value
     *            Field value(the third token, for e.g. given "User-Agent:
     *            Mozilla 4.0" the value is "Mozilla 4.0")
     */
    public HttpHeader(String name, String value)
    {
        this.name = Objects.requireNonNull(name,
            "Cannot create HTTP response header field. Name is null."
        );
        this.value = value;
    }

    /**
     * Gets the name of this header field.
     * 
     * @return
     *         the name of this header field
     */
    public String getName()
    {
        return name;
    }

    /**
     * Gets the value of this header field.
     * 
     * @return
     *         the value of this header field
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Gets the hash code which is the hash code of the header name.
     * 
     * @return
     *         the same hash code as from the header name
     */
    @Override
    public int hashCode()
    {
        // Only the name is hashed, and equals is not overridden, so two headers with equal content
        // are still different objects.
        return name.hashCode();
    }

    /**
     * Creates the HTTP header field string representation
     * ({@linkplain #name}: {@linkplain #value}) but strips line breaks
     * from the value using {@link StringUtil#stripLineBreaks(String)}.
     * 
     * @return
     *         the HTTP header representation with line breaks stripped
     */
    @Override
    public String toString()
    {
        // Line breaks are stripped so a value cannot break into extra header lines.
        return name + ": " + StringUtil.stripLineBreaks(value);
    }

    /**
     * Name of the HTTP header parameter.
     * For e.g. given "User-Agent: Mozilla 4.0" the name is "User-Agent"
     */
    private final String name;

    /**
     * Parameter value.
     * For e.g. given "User-Agent: Mozilla 4.0" the value is "Mozilla 4.0".
     */
    private final String value;

}
