/*
 * Builds a result-code response with type code 41 that names a device index and can carry a
 * restore code (tag 110) and an auth token (tag 109). The index is a mandatory element after the
 * parent's fields, read by parse and written by writeFields. The two optional values come from
 * applyTagged when reading and from the setters before writing. writeOptionalFields adds each of
 * them only when it is non-null.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Server-Request for restore a mobile device.
 */
public class DeviceRestoreRequest extends ResultCodeResponse
{
    private long deviceIndex;
    private String restoreCode;
    private byte[] authToken;

    public DeviceRestoreRequest(int version, long deviceIndex)
    {
        super(version);
        setTypeCode(41);
        this.deviceIndex = deviceIndex;
    }

    @Override
    public int parse(Sequence sequence) throws ParseException
    {
        int offset = super.parse(sequence);
        Asn1Object obj = sequence.getElement(offset++);
        if (obj instanceof AsnInteger) {
            // longValue keeps the low 64 bits of the decoded number, so any device index in long
            // range survives a round trip.
            deviceIndex = ((AsnInteger)obj).toBigInteger().longValue();
        } else {
            throw new ParseException("Parameter 'deviceIndex' is not of type ASNInteger", 0);
        }
        return offset;
    }

    @Override
    public void applyTagged(DERTaggedObject tagged) throws ParseException
    {
        switch (tagged.getTagNumber()) {
            case 110:
                TeletexString restoreCodeString = (TeletexString)tagged.asImplicit(12);
                if (restoreCodeString != null) {
                    // A null inner object is logged and restoreCode keeps its previous value.
                    this.restoreCode = restoreCodeString.toString();
                } else {
                    Logger.logError("Could parameter tagged as 'restoreCode' is null.");
                }
                break;

            case 109:
                OctetString octet =  (OctetString)tagged.asImplicit(4);
                try {
                    authToken = octet.getValue();
                } catch (IOException e) {
                    throw new ParseException("Could not decode the authToken: " + e.getMessage(), 0);
                }
                break;

            default:
                super.applyTagged(tagged);
        }
    }

    /**
     * Must be set before writing for tag 110 to be sent; null leaves it out.
     */
    public void setRestoreCode(String restoreCode)
    {
        this.restoreCode = restoreCode;
    }

    public void setAuthToken(byte[] authToken)
    {
        this.authToken = authToken;
    }

    @Override
    public void writeFields(Sequence seq) throws ParseException
    {
        super.writeFields(seq);
        seq.addElement(new AsnInteger(BigInteger.valueOf(deviceIndex)));
    }

    @Override
    public void writeOptionalFields(Sequence seq)
    {
        super.writeOptionalFields(seq);
        if (restoreCode != null) {
            seq.addElement(new DERTaggedObject(new TeletexString(restoreCode), 110, true));
        }
        if (authToken != null) {
            seq.addElement(new DERTaggedObject(new OctetString(authToken), 109, true));
        }
    }
}
