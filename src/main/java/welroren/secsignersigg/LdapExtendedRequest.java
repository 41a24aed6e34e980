/*
 * Holds an LDAP extended request as a required request name plus an optional value. Both are
 * parsed from a decoded sequence and encoded again under application tag 23.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class LdapExtendedRequest extends LdapMessage {
    private String requestName;
    private String requestValue;

    public LdapExtendedRequest(int messageId, Sequence sequence) throws LdapException {
        super(messageId);
        parse(sequence);
    }

    public void parse(Sequence sequence) throws LdapException {
        try {
            requestName = new String(sequence.getElement(0).getContent(), StandardCharsets.UTF_8);
            // The value is read only when the sequence has exactly two elements. With any other
            // count it stays null and is left out on encoding.
            if (sequence.size() == 2) {
                requestValue = new String(sequence.getElement(1).getContent(), StandardCharsets.UTF_8);
            }
        }
        catch (IOException ex) {
            throw new LdapException("Fehler beim Empfangen der Anforderung: " + ex);
        }
    }

    @Override
    protected DERTaggedObject encodeProtocolOp() {
        Sequence sequence = new Sequence(true);
        sequence.addElement(new OctetString(requestName.getBytes(StandardCharsets.UTF_8)));
        if (requestValue != null) {
            sequence.addElement(new OctetString(requestValue.getBytes(StandardCharsets.UTF_8)));
        }
        return new DERTaggedObject(sequence, 23, true, false, true);
    }
}
