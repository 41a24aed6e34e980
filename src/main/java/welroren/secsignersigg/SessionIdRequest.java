/*
 * Adds one mandatory string, the session ID, after the parent's fields. parse reads it at the
 * offset the parent returns, rejects any non-string element with a ParseException, and returns the
 * next offset. writeFields appends it after the parent's fields, matching that position.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * User-Request which contains the id of a session.
 */
public class SessionIdRequest extends AbstractUserRequest
{
    private String sessionId;

    public SessionIdRequest(int tag, int version)
    {
        super(tag,version);
    }

    @Override
    public int parse(Sequence sequence) throws ParseException
    {
        int offset = super.parse(sequence);

        // here we read the sessionID
        Asn1Object obj = sequence.getElement(offset++);
        if (obj instanceof TeletexString) {
            sessionId = obj.toString();
        } else {
            throw new ParseException("Parameter 'sessionID' is not of type ASNUTF8String", 0);
        }

        return offset;
    }

    @Override
    public void writeFields(Sequence seq) throws ParseException
    {
        super.writeFields(seq);
        seq.addElement(new TeletexString(sessionId));
    }

    public String getSessionId()
    {
        return sessionId;
    }
}
