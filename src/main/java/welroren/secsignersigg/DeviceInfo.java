/*
 * Reads three required fields after the ClientInfo ones: a device token, a device id hash and a
 * device type, the last one checked as AsnEnumerated. writeFields writes them in the same order,
 * the type again as AsnEnumerated. It has no tagged fields of its own.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * This class represents detailed information about a user's device.
 */
public class DeviceInfo extends ClientInfo {

    // Required fields
    private byte[] deviceToken;
    private byte[] deviceIdHash;
    private int deviceType;

    public DeviceInfo(int typeCode, int protocolVersion) {
        super(typeCode, protocolVersion);
    }

    @Override
    public int parse(Sequence sequence) throws ParseException {
        Asn1Object o;
        // Reading starts at the index returned by ClientInfo.parse.
        int idx = super.parse(sequence);
        try {
            o = sequence.getElement(idx++);
            if (o instanceof OctetString) {
                deviceToken = ((OctetString)o).getValue();
            } else {
                throw new ParseException("Parameter 'deviceToken' is not of type ASNOctetString", 0);
            }

            o = sequence.getElement(idx++);
            if (o instanceof OctetString) {
                deviceIdHash = ((OctetString)o).getValue();
            } else {
                throw new ParseException("Parameter 'deviceIDHash' is not of type " +
                        "ASNOctetString", 0);
            }

            o = sequence.getElement(idx++);
            if (o instanceof AsnEnumerated) {
                // intValue keeps only the low 32 bits of the encoded number.
                deviceType = ((AsnInteger)o).toBigInteger().intValue();
            } else {
                throw new ParseException("Parameter 'deviceType' is not of type ASNEnumerated", 0);
            }
        } catch (IOException e) {
            // Only IOException is caught, so the ParseExceptions thrown above pass through
            // untouched; an IOException becomes a ParseException with offset 0 and the original
            // message, without its cause attached.
            throw new ParseException("Could not decode parameters: " + e.getMessage(), 0);
        }
        return idx;
    }

    @Override
    public void writeFields(Sequence sequence) throws ParseException {
        super.writeFields(sequence);
        sequence.addElement(new OctetString(deviceToken));
        sequence.addElement(new OctetString(deviceIdHash));
        sequence.addElement(new AsnEnumerated(BigInteger.valueOf(deviceType)));
    }

    public byte[] getDeviceToken() {
        return deviceToken;
    }

    public byte[] getDeviceIdHash() {
        return deviceIdHash;
    }

    public int getDeviceType() {
        return deviceType;
    }

}
