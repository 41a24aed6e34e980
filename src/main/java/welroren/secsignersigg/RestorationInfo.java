/*
 * Reads and writes two required strings after the ClientInfo fields, the restoration code and then
 * the SecSign id, with an optional password under tag 10026. parse and writeFields keep the same
 * element order. Tags other than 10026 go to ClientInfo.applyTagged.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * This class represents data necessary for a user to restore his user id.
 */
public class RestorationInfo extends ClientInfo {

    // Required fields
    private String restorationCode;
    private String secSignId;

    // Optional fields
    private String password;

    public RestorationInfo(int typeCode, int protocolVersion) {
        super(typeCode, protocolVersion);
    }

    @Override
    public int parse(Sequence sequence) throws ParseException {
        int idx = super.parse(sequence);

        // The second element is only read once the first one has passed its type check; a failure
        // of either throws with offset 0 and leaves idx unreturned.
        Asn1Object o = sequence.getElement(idx++);
        if (o instanceof TeletexString) {
            restorationCode = o.toString();

            o = sequence.getElement(idx++);
            if (o instanceof TeletexString) {
                secSignId = o.toString();
            } else {
                throw new ParseException("Parameter 'secSignId' is not of type " +
                        "ASNUTF8String", 0);
            }
        } else {
            throw new ParseException("Parameter 'restorationCode' is not of type " +
                    "ASNUTF8String", 0);
        }

        return idx;
    }

    @Override
    public void applyTagged(DERTaggedObject tagged) throws ParseException {
        switch (tagged.getTagNumber()) {
            case 10026:
                TeletexString passwordString =
                        (TeletexString) tagged.asImplicit(12);
                // A null result is logged and password stays null, so it is not written back
                // later.
                if (passwordString != null) {
                    password = passwordString.toString();
                } else {
                    Logger.logError("Could not parse parameter tagged as 'password'.");
                }
                break;
            default:
                super.applyTagged(tagged);
        }
    }

    @Override
    public void writeFields(Sequence sequence) throws ParseException {
        super.writeFields(sequence);
        // Order must match parse: restoration code first, then the SecSign id.
        sequence.addElement(new TeletexString(restorationCode));
        sequence.addElement(new TeletexString(secSignId));
    }

    @Override
    public void writeOptionalFields(Sequence asn1Sequence) {
        super.writeOptionalFields(asn1Sequence);
        // Password goes out only when set, under the same tag applyTagged reads.
        if (password != null) {
            asn1Sequence.addElement(new DERTaggedObject(
                    new TeletexString(password),
                    10026, true));
        }
    }

    public String getPassword() {
        return password;
    }

    public String getRestorationCode() {
        return restorationCode;
    }

    public String getSecSignId() {
        return secSignId;
    }

}
