/*
 * Reads and writes a user ID, a device index and an auth token after the fields of ClientInfo.
 * parse expects exactly that order and those types, throws ParseException on any mismatch, and
 * returns the offset after the token. writeFields appends the same three elements in the same
 * order. Nothing but parse assigns the three fields, so they are null or 0 until a parse succeeds.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Request-Class. Implements an Request including the information about a device.
 */
public class PendingSessionCheckRequest extends ClientInfo
{
    private String userId;
    private long deviceIndex;
    private byte[] authToken;

    public PendingSessionCheckRequest(int tag, int version)
    {
        super(tag,version);
    }

    @Override
    public int parse(Sequence sequence) throws ParseException
    {
        int offset = super.parse(sequence);
        Asn1Object obj = sequence.getElement(offset++);
        if (obj instanceof TeletexString) {
            userId = obj.toString();
        } else {
            throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
        }

        obj = sequence.getElement(offset++);
        if (obj instanceof AsnInteger) {
            // longValue keeps the low 64 bits, so any index in long range reads back unchanged.
            deviceIndex = ((AsnInteger)obj).toBigInteger().longValue();
        } else {
            throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
        }

        obj = sequence.getElement(offset++);
        if (obj instanceof OctetString) {
            try {
                authToken = ((OctetString)obj).getValue();
            } catch (IOException e) {
                // Decoding errors are reported without the underlying message.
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
        seq.addElement(new TeletexString(userId));
        seq.addElement(new AsnInteger(BigInteger.valueOf(deviceIndex)));
        seq.addElement(new OctetString(authToken));
    }

    public String getUserId()
    {
        return userId;
    }

    public long getDeviceIndex()
    {
        return deviceIndex;
    }

    /**
     * Hands out the stored array without copying.
     */
    public byte[] getAuthToken()
    {
        return authToken;
    }
}
