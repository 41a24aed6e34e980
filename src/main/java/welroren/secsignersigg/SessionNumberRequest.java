/*
 * Adds one mandatory integer session number after the parent's fields; parse reads it at the
 * parent's returned offset and writeFields appends it last.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * User-Request which contains a session reference number.
 */
public class SessionNumberRequest extends AbstractUserRequest
{
    private long sessionId;

    public SessionNumberRequest(int tag, int version)
    {
        super(tag,version);
    }

    @Override
    public int parse(Sequence sequence) throws ParseException
    {
        int offset = super.parse(sequence);

        // here we read the sessionID
        Asn1Object obj = sequence.getElement(offset++);
        if (obj instanceof AsnInteger) {
            // longValue keeps the low 64 bits, so an encoded 2^64 + 7 would read as 7.
            sessionId = ((AsnInteger)obj).toBigInteger().longValue();
        } else {
            throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);
        }
        return offset;
    }

    @Override
    public void writeFields(Sequence seq) throws ParseException
    {
        super.writeFields(seq);
        // Until parse runs the field is 0, and 0 is what gets written.
        seq.addElement(new AsnInteger(BigInteger.valueOf(sessionId)));
    }

    public long getSessionId()
    {
        return sessionId;
    }
}
