/*
 * Reads and writes three mandatory elements after the ClientInfo fields: user ID as a string,
 * device index as an integer and auth token as octets. parse checks each element's type in that
 * order, throws ParseException at the first mismatch and returns the offset just past the token.
 * writeFields appends the same three elements in the same order. Only parse assigns the fields, so
 * they stay null or 0 until it succeeds.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Request-Class. Implements an Request including the information about a device.
 */
public class UserDeviceAuthRequest extends ClientInfo
{
    private String userId;
    private long deviceIndex;
    private byte[] authToken;

    public UserDeviceAuthRequest(int tag, int version)
    {
        super(tag,version);
    }

    /**
     *       SEQUENCE {
     *               ... fields of the base class ...
     *               userID    ASNUTF8String,          --user name
     *               deviceIndex  ASNInteger,                --index number within the user's device list
     *               authToken  ASNOctetString -- authentication info
     *           }
     */
    @Override
    public int parse(Sequence sequence) throws ParseException
    {
        // Reading starts at the offset returned by ClientInfo's parse, right after its own
        // elements.
        int offset = super.parse(sequence);

        Asn1Object obj = sequence.getElement(offset++);
        if (obj instanceof TeletexString) {
            userId = obj.toString();
        } else {
            throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
        }

        obj = sequence.getElement(offset++);
        if (obj instanceof AsnInteger) {
            // longValue keeps the low 64 bits, so every long-range index round-trips unchanged.
            deviceIndex = ((AsnInteger)obj).toBigInteger().longValue();
        } else {
            throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
        }

        obj = sequence.getElement(offset++);
        if (obj instanceof OctetString) {
            try {
                authToken = ((OctetString)obj).getValue();
            } catch (IOException e) {
                // Only a fixed message survives, and the IOException's details are discarded.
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

    public byte[] getAuthToken()
    {
        return authToken;
    }
}
