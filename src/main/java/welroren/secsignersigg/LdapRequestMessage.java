/*
 * Encodes a message as a sequence of the message ID, written as an enumerated value, followed by
 * the request's ASN.1 form.
 */
package welroren.secsignersigg;

import java.math.BigInteger;

public class LdapRequestMessage {
    private int messageId;
    private NamedValues request;

    public Sequence encode() {
        Sequence sequence = new Sequence(true);
        sequence.addElement(new AsnEnumerated(BigInteger.valueOf(messageId)));
        sequence.addElement(request.toAsn1());
        return sequence;
    }

}
