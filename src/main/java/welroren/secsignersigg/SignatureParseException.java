/*
 * Carries a parse failure with its error offset, exposed through errorPosition as a plain getter.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class SignatureParseException extends ParseException {

    public SignatureParseException(String s, int errorOffset) {
        super(s, errorOffset);
    }

    public int errorPosition() {
        return getErrorOffset();
    }
}
