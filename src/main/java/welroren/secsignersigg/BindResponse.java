/*
 * Holds an LDAP bind response. The constructor reads the result code, matched DN and diagnostic
 * message from the first three elements of the decoded protocol sequence. encodeProtocolOp writes
 * a response back under LDAP application tag 1, with the result code as an enumerated value.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class BindResponse extends LdapMessage {

    private int resultCode = -1;
    private String matchedDn;
    private String diagnosticMessage;
    /**
     * Encoding appends SASL credentials only when this is non-null.
     */
    private String serverSaslCreds;

    public BindResponse(int messageId, Sequence sequence) throws LdapException {
        super(messageId);
        try {
            // The element is cast to AsnInteger, so any other element type fails with
            // ClassCastException rather than the LdapException below.
            this.resultCode = ((AsnInteger)sequence.getElement(0)).toBigInteger().intValue();
            this.matchedDn = new String(sequence.getElement(1).getContent(), StandardCharsets.UTF_8);
            this.diagnosticMessage = new String(sequence.getElement(2).getContent(), StandardCharsets.UTF_8);
        }
        catch (IOException ex) {
            throw new LdapException("Could not parse LDAP bind response: " + ex);
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    @Override
    protected DERTaggedObject encodeProtocolOp() {
        Sequence sequence = new Sequence(true);
        AsnEnumerated resultCodeElement =  new AsnEnumerated(BigInteger.valueOf(getResultCode()));
        // Encoding always writes empty matched DN and diagnostic strings, whatever values the
        // constructor parsed.
        OctetString matchedDnElement = new OctetString(new byte[0]);
        OctetString diagnosticElement = new OctetString(new byte[0]);

        sequence.addElement(resultCodeElement);
        sequence.addElement(matchedDnElement);
        sequence.addElement(diagnosticElement);
        if (serverSaslCreds != null) {
            OctetString saslElement = new OctetString(serverSaslCreds.getBytes(StandardCharsets.UTF_8));
            DERTaggedObject taggedSasl = new DERTaggedObject(saslElement, 7, true, false, true);
            sequence.addElement(saslElement);
            sequence.addElement(taggedSasl);
        }
        return new DERTaggedObject(sequence, 1, true, false, true);
    }

    public String toString() {
        return "LDAP bind response " + ResultCodeFormatter.describeResultCode(resultCode) + " for matched DN= '" + matchedDn + "': " + diagnosticMessage;
    }
}
