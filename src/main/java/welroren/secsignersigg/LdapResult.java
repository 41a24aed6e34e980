package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Encapsulates an LDAP <tt>LDAPResult</tt> message, and provides access to
 * the <tt>ResultCode</tt> value.
 */
public abstract class LdapResult extends LdapMessage {
    private int resultCode;
    private String matchedDn;
    private String diagnosticMessage;

    /**
     * Creates an LdapResult from a decoded sequence.
     * This constructor is used to parse a decoded object into a defined LDAP protocolOp.
     * @param messageId Message ID number
     * @param sequence DER representation of an LDAP message
     * @throws LdapException If a component could not be read
     */
    protected LdapResult(int messageId, Sequence sequence) throws LdapException {
        // The first three elements are read positionally: result code, matched DN, then diagnostic
        // message, so a reordered sequence fails with a cast or read error.
        super(messageId);
        try {
            // intValue() keeps only the low 32 bits, so a result code beyond the int range would
            // be silently truncated.
            resultCode = ((AsnInteger) sequence.getElement(0)).toBigInteger().intValue();
            matchedDn = new String(sequence.getElement(1).getContent(), StandardCharsets.UTF_8);
            diagnosticMessage = new String(sequence.getElement(2).getContent(), StandardCharsets.UTF_8);
        }
        catch (IOException ex) {
            // IOException is wrapped, but a wrong element type surfaces as ClassCastException, not
            // LdapException.
            throw new LdapException("Could not parse LDAP result: " + ex);
        }
    }

    /** Returns the result code given by the server. */
    public int getResultCode() { return resultCode; }

    /**
     * Returns the message decoded as UTF-8; it may be empty but is never null after construction.
     */
    public String getDiagnosticMessage() { return diagnosticMessage; }

    public String toString() {
        return "LDAP result " + resultCode + " for DN= " + matchedDn + ": " + diagnosticMessage;
    }
}
