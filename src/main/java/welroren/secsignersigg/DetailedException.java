/*
 * Exception that carries, besides its message, a string value that callers read back through
 * getValue.
 */
package welroren.secsignersigg;

/** Exception with message and detailed information.
 *
 */
public class DetailedException extends Exception
{
    private String value;

    public DetailedException(String message, String value)
    {
        super(message);
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
