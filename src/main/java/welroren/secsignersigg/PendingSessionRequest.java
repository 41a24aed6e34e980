/*
 * Carries an optional pending-session ID string after the parent's fields, passing 62 and 1 to the
 * parent's three-argument constructor. It reads the ID only when elements remain past the parent's
 * offset and writes it only when it is non-null. As a result, a null ID round-trips as an absent
 * element.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class PendingSessionRequest extends ResultCodeResponse
{
    private String pendingSessionId;

    public PendingSessionRequest(int version, String pendingSessionId)
    {
        super(62,1,version);
        this.pendingSessionId = pendingSessionId;
    }

    @Override
    public int parse(Sequence sequence) throws ParseException
    {
        int offset = super.parse(sequence);
        if (offset < sequence.size()) {
            Asn1Object obj = sequence.getElement(offset++);
            if (obj instanceof TeletexString) {
                pendingSessionId = obj.toString();
            } else {
                throw new ParseException("Parameter 'secSignIDWithPendingSession' is not of type ASNUTF8String", 0);
            }
        }
        return offset;
    }

    @Override
    public void writeFields(Sequence seq) throws ParseException
    {
        super.writeFields(seq);
        if (pendingSessionId != null) {
            seq.addElement(new TeletexString(pendingSessionId));
        }
    }
}
