/*
 * Reads and writes four required fields after the ClientInfo ones: two byte arrays, a device name
 * string and an integer index, in the same order in parse and writeFields. It defines no tagged
 * fields of its own, so optional data is handled by ClientInfo.applyTagged.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * This class represents information about an old device and the new device replacing it.
 */
public class DeviceChangeInfo extends ClientInfo {

    // Required fields
    private byte[] oldDeviceHash;
    private byte[] newDeviceHash;
    private String newDeviceName;
    private long deviceIndex;

    public DeviceChangeInfo(int typeCode, int protocolVersion) {
        super(typeCode, protocolVersion);
    }

    @Override
    public void writeFields(Sequence sequence) throws ParseException {
        super.writeFields(sequence);
        // These four additions must keep the order parse reads them in; a swap would make parse
        // reject an element as mistyped or put bytes into the wrong field.
        sequence.addElement(new OctetString(oldDeviceHash));
        sequence.addElement(new OctetString(newDeviceHash));
        sequence.addElement(new TeletexString(newDeviceName));
        sequence.addElement(new AsnInteger(BigInteger.valueOf(deviceIndex)));
    }

    @Override
    public int parse(Sequence sequence) throws ParseException {
        // Reading starts at the index just past ClientInfo's version number.
        int idx = super.parse(sequence);
        Asn1Object o;
        // Every error in this block is logged and then thrown as a ParseException, so parse fails
        // when fields are missing or mistyped.
        try {
            o = sequence.getElement(idx++);
            if (o instanceof OctetString) {
                oldDeviceHash = ((OctetString)o).getValue();
            } else {
                Logger.logError("getRequiredParameters: The parameter oldDeviceHash is not an " +
                        "ASNOctetString");
                // idx has already been incremented by getElement(idx++), so idx - 1 is the
                // rejected element; e.g. reading element 4 leaves idx at 5 and reports offset 4.
                throw new ParseException("The parameter oldDeviceHash is not an ASNOctetString", idx - 1);
            }
            o = sequence.getElement(idx++);
            if (o instanceof OctetString) {
                newDeviceHash = ((OctetString)o).getValue();
            } else {
                Logger.logError("getRequiredParameters: The parameter newDeviceHash is not an " +
                        "ASNOctetString");
                throw new ParseException("The parameter newDeviceHash is not an ASNOctetString", idx - 1);
            }
            o = sequence.getElement(idx++);
            if (o instanceof TeletexString) {
                newDeviceName = o.toString();
            } else {
                Logger.logError("getRequiredParameters: The parameter newDeviceHash is not an " +
                        "ASNOctetString");
                throw new ParseException("The parameter newDeviceName is not a TeletexString", idx - 1);
            }
            o = sequence.getElement(idx++);
            if (o instanceof AsnInteger) {
                // BigInteger.longValue keeps only the low 64 bits of a larger value.
                deviceIndex = ((AsnInteger)o).toBigInteger().longValue();
            } else {
                Logger.logError("getRequiredParameters: The parameter deviceIndex is not an " +
                        "ASNInteger");
                throw new ParseException("The parameter deviceIndex is not an ASNInteger", idx - 1);
            }
        } catch (Exception e) {
            // ParseExceptions from the checks above are rethrown unchanged; any other exception is
            // wrapped with its cause attached and an offset of idx, which already points one past
            // the element being read.
            Logger.logError("exception while parsing parameters: " + e);
            if (e instanceof ParseException) {
                throw (ParseException) e;
            }
            ParseException pe = new ParseException("exception while parsing parameters: " + e, idx);
            pe.initCause(e);
            throw pe;
        }
        // An exception ends the parse before idx is returned.
        return idx;
    }

    public byte[] getOldDeviceHash() {
        return oldDeviceHash;
    }

    public byte[] getNewDeviceHash() {
        return newDeviceHash;
    }

    public String getNewDeviceName() {
        return newDeviceName;
    }

    public long getDeviceIndex() {
        return deviceIndex;
    }

}
