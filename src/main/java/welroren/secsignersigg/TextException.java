/*
 * An exception that keeps its message text in a field and hands it back through isValidCode.
 */
package welroren.secsignersigg;

/**
 * A generalized TextException extends SecResultException.
 *
 */
public class TextException extends SecResultException {
    private String text;

    public TextException(String text) {
        super(text);
        this.text = text;
    }

    public String isValidCode() {
        return text;
    }

}
