/*
 * Extends the ClientInfo fields with three mandatory elements in fixed order: user ID, device
 * index and auth token. parse reads them after the parent's elements and returns the offset past
 * the token. writeFields appends them in the same order, so the two methods must change together.
 * The fields are set only by parse, so writing needs a parsed instance.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Request-Class. Implements an Request including the information about a device.
 */
public class DeviceTokenRequest extends ClientInfo
{
    private String userId;
    private long deviceIndex;
    private byte[] authToken;

    public DeviceTokenRequest(int tag, int version)
    {
        super(tag,version);
    }

    @Override
    public int parse(Sequence sequence) throws ParseException
    {
        int offset = super.parse(sequence);
        // Any element of the wrong type stops the parse with a ParseException naming the
        // parameter.
        Asn1Object obj = sequence.getElement(offset++);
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
                // The IOException's own message is dropped, and only a fixed text reaches the
                // caller.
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
     * Returns the stored array itself, not a copy.
     */
    public byte[] getAuthToken()
    {
        return authToken;
    }
}
