/*
 * Result-code message with type code 73 that appends an authorization code and a redirect URL
 * after the inherited fields. Parsing reads each string only while elements remain, so either may
 * stay null, and writing appends both in the order parsing reads them.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class AuthorizationRedirectRequest extends ResultCodeResponse {
    private String authorizationCode;
    private String redirectUrl;

    public AuthorizationRedirectRequest(int resultCode) {
        super(resultCode);
        this.setTypeCode(73);
    }

    @Override
    public int parse(Sequence bytecode) throws ParseException {
        // The superclass consumes its fields first and returns the position of the first element
        // that belongs to this class.
        int index = super.parse(bytecode);

        Asn1Object obj;

        // Elements past the inherited ones are optional on read; a shorter sequence leaves the
        // field unset instead of failing.
        if (index < bytecode.size()) {
            obj = bytecode.getElement(index++);
            // Only a TeletexString is accepted here; any other element type stops the parse with a
            // ParseException.
            if (obj instanceof TeletexString) {
                authorizationCode = ((TeletexString) obj).toString();
            } else
                throw new ParseException("Parameter 'authorizationCode' is not of type ASNUTF8String", 0);
        }

        if (index < bytecode.size()) {
            obj = bytecode.getElement(index++);
            if (obj instanceof TeletexString) {
                redirectUrl = ((TeletexString) obj).toString();
            } else
                throw new ParseException("Parameter 'redirectUrl' is not of type ASNUTF8String", 0);
        }

        // The returned index points past everything consumed, so a subclass can continue reading
        // from there.
        return index;
    }

    @Override
    public void writeFields(Sequence bytecode) throws ParseException {
        super.writeFields(bytecode);

        /* Mandatory fields */
        bytecode.addElement(new TeletexString(this.authorizationCode));
        bytecode.addElement(new TeletexString(this.redirectUrl));
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
