/*
 * Reads and writes, after the ClientInfo fields, a numeric session ID followed by a user ID, a
 * device index and an auth token. parse checks each element's type in that order, throws
 * ParseException on the first mismatch and returns the offset past the token. writeFields appends
 * the same four elements in the same order. The four fields are assigned only by parse, so an
 * instance must be parsed before it is written or read through its getters.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Request-Class. Includes the id of a session and the information about a device.
 */
public class SessionDeviceAuthRequest extends ClientInfo
{
    private long sessionId;

    // device info
    private String userId;
    private long deviceIndex;
    private byte[] authToken;

    public SessionDeviceAuthRequest(int tag, int version)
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
            // longValue keeps the low 64 bits of the number, so session IDs in long range survive
            // unchanged.
            sessionId = ((AsnInteger)obj).toBigInteger().longValue();
        } else {
            throw new ParseException("Parameter 'sessionId' is not of type ASNInteger", 0);
        }

        obj = sequence.getElement(offset++);
        if (obj instanceof TeletexString) {
            userId = obj.toString();
        } else {
            throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
        }

        obj = sequence.getElement(offset++);
        if (obj instanceof AsnInteger) {
            deviceIndex = ((AsnInteger)obj).toBigInteger().longValue();
        } else {
            throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
        }

        obj = sequence.getElement(offset++);
        if (obj instanceof OctetString) {
            try {
                authToken = ((OctetString)obj).getValue();
            } catch (IOException e) {
                // The IOException's message is not carried into the ParseException.
                throw new ParseException("Cant parse parameter 'authToken'", 0);
            }
        } else {
            throw new ParseException("Parameter 'authToken' is not of type ASNOctetString", 0);
        }

        return offset;
    }

    @Override
    public void writeFields(Sequence seq) throws ParseException
    {
        super.writeFields(seq);

        // The session ID must stay ahead of the device info, since parse reads them by position.
        seq.addElement(new AsnInteger(BigInteger.valueOf(sessionId)));
        // device info
        seq.addElement(new TeletexString(userId));
        seq.addElement(new AsnInteger(BigInteger.valueOf(deviceIndex)));
        seq.addElement(new OctetString(authToken));
    }

    public long getSessionId()
    {
        return sessionId;
    }

    public String getUserId()
    {
        return userId;
    }

    public long getDeviceIndex()
    {
        return deviceIndex;
    }

    public byte[] getAuthToken()
    {
        return authToken;
    }
}
