/*
 * Adds one required integer, the version number, and four optional tagged fields to the fields the
 * superclass already reads and writes. parse and writeFields both call the superclass first, so
 * the superclass's required elements come first and this class's version number follows, in the
 * same order on both sides. Optional fields arrive one tagged object at a time through
 * applyTagged, which picks a field by tag number and passes unknown tags up the chain.
 * writeOptionalFields emits each optional field only when it differs from its unset value (0 or
 * null). Subclasses read their own required fields from the index that parse returns.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * This class represents the general structure of a message from SecSigner which contains a field
 * for a version number.
 */
public abstract class ClientInfo extends AsnMessage {

    /**
     * Default used when no parse has run; a successful parse overwrites it.
     */
    protected int versionNumber = 65536;
    protected long osVersionType;
    protected long appBuildNumber;
    protected String language;
    protected long osType;

    protected ClientInfo(int typeCode, int protocolVersion) {
        super(typeCode, protocolVersion);
    }

    @Override
    public int parse(Sequence sequence) throws ParseException {
        // super.parse returns the index of the first element it did not consume; e.g. if it
        // returns 2, element 2 is the version number and 3 is returned to the subclass.
        int idx = super.parse(sequence);
        Asn1Object o = sequence.getElement(idx++);
        if (o instanceof AsnInteger) {
            // BigInteger.intValue keeps only the low 32 bits, so a larger encoded value does not
            // raise an error here.
            versionNumber = ((AsnInteger)o).toBigInteger().intValue();
        } else {
            throw new ParseException("Parameter 'versionNumber' is not of type ASNInteger", 0);
        }
        return idx;
    }

    @Override
    public void writeFields(Sequence sequence) throws ParseException {
        super.writeFields(sequence);
        // Appended after the superclass fields so the element order matches the reads in parse.
        sequence.addElement(new AsnInteger(BigInteger.valueOf(versionNumber)));
    }

    @Override
    public void applyTagged(DERTaggedObject tagged) throws ParseException {
        AsnInteger integer;
        // Tags 115 to 118 are handled here and every other tag goes to the superclass, so a
        // subclass that delegates its unknown tags reaches these cases too.
        switch (tagged.getTagNumber()) {
            case 115:
                integer = (AsnInteger) tagged.asImplicit(2);
                // A null result is only logged, so the parse goes on and the field keeps its
                // previous value (0 for the numbers, null for language).
                if (integer != null) {
                    appBuildNumber = integer.toBigInteger().longValue();
                } else {
                    Logger.logError("Could parameter tagged as 'AppBuildNumber' is null.");
                }
                break;
            case 116:
                integer = (AsnInteger) tagged.asImplicit(2);
                if (integer != null) {
                    osVersionType = integer.toBigInteger().longValue();
                } else {
                    Logger.logError("Could parameter tagged as 'OSVersionType' is null.");
                }
                break;
            case 117:
                TeletexString languageStr = (TeletexString) tagged.asImplicit(12);
                if (languageStr != null) {
                    language = languageStr.toString();
                } else {
                    Logger.logError("Could parameter tagged as 'asnLanguage' is null.");
                }
                break;
            case 118:
                integer = (AsnInteger) tagged.asImplicit(2);
                if (integer != null) {
                    osType = integer.toBigInteger().longValue();
                } else {
                    Logger.logError("Could parameter tagged as 'OSType' is null.");
                }
                break;
            default:
                super.applyTagged(tagged);
        }
    }

    @Override
    public void writeOptionalFields(Sequence asn1Sequence) {
        // Zero and null count as absent and are not written, so a field set to 0 reads back as 0
        // only because 0 is also the unset value; write order does not matter to applyTagged,
        // which matches by tag number.
        super.writeOptionalFields(asn1Sequence);
        if (language != null) {
            asn1Sequence.addElement(new DERTaggedObject(
                    new TeletexString(language),
                    117, true));
        }
        if (appBuildNumber != 0) {
            asn1Sequence.addElement(new DERTaggedObject(
                    new AsnInteger(BigInteger.valueOf(appBuildNumber)),
                    115, true));
        }
        if (osVersionType != 0) {
            asn1Sequence.addElement(new DERTaggedObject(
                    new AsnInteger(BigInteger.valueOf(osVersionType)),
                    116, true));
        }
        if (osType != 0) {
            asn1Sequence.addElement(new DERTaggedObject(
                    new AsnInteger(BigInteger.valueOf(osType)),
                    118,
                    true));
        }
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public long getOsVersionType() {
        return osVersionType;
    }

    public long getAppBuildNumber() {
        return appBuildNumber;
    }

    public String getLanguage() {
        return language;
    }

    public long getOsType() {
        return osType;
    }

}
