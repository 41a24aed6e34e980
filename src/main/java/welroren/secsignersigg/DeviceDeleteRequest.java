package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * User-Request, with the requested device index wich should be deleted.
 */
public class DeviceDeleteRequest extends AbstractUserRequest
{
    /**
     * Held as long and parsed through longValue, so the full 64-bit encoded index is kept.
     */
    private long deviceIndexToDelete;

    public DeviceDeleteRequest(int tag, int version)
    {
        super(tag,version);
    }

    @Override
    public int parse(Sequence sequence) throws ParseException
    {
        int offset = super.parse(sequence);

        Asn1Object obj = sequence.getElement(offset++);
        if (obj instanceof AsnInteger) {
            // The index is read as a full long value.
            deviceIndexToDelete = ((AsnInteger)obj).toBigInteger().longValue();
        } else {
            throw new ParseException("Parameter 'deviceIndexToDelete' is not of type ASNInteger", 0);
        }

        return offset;
    }

    @Override
    public void writeFields(Sequence seq) throws ParseException
    {
        super.writeFields(seq);
        // Written as the full long, so write then parse round-trips for long-range values.
        seq.addElement(new AsnInteger(BigInteger.valueOf(deviceIndexToDelete)));
    }

    public long getDeviceIndexToDelete()
    {
        return deviceIndexToDelete;
    }
}
