/*
 * Registration request carrying a public key, its signed form, a new key id and a device id hash
 * as required fields, plus five optional tagged fields. Both constructors set publicKeyType to 1
 * and savedInTee to FALSE, the same values writeOptionalFields treats as unset and leaves out, so
 * an omitted tag reads back as its default. parse reads the required fields right after
 * AbstractUserRequest's, applyTagged fills optional fields by tag number and hands other tags
 * upward, and writeFields and writeOptionalFields write the same fields back.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * This class represents a message for the registration of public keys for a user id.
 */
public class KeyRegistrationInfo extends AbstractUserRequest {

    // Required fields
    private byte[] publicKey;
    private byte[] signedPublicKey;
    private int newKeyId;
    private byte[] deviceIdHash;

    // Optional fields
    private byte[] deviceToken;
    /**
     * Default 1 is never written; only other values go out under tag 10002.
     */
    private long publicKeyType;
    /**
     * writeOptionalFields calls equals on this object, so it relies on the constructor's FALSE
     * keeping it non-null.
     */
    private Boolean savedInTee;
    private String deviceModel;
    private String osVersion;

    public KeyRegistrationInfo() {
        // Fixed type code 22 and protocol version 1 for callers that supply neither.
        this(22,
                1);
    }

    public KeyRegistrationInfo(int typeCode, int protocolVersion) {
        super(typeCode, protocolVersion);
        publicKeyType = 1;
        savedInTee = Boolean.FALSE;
    }

    @Override
    public int parse(Sequence sequence) throws ParseException {
        Asn1Object o;
        // Reading starts at the index returned by AbstractUserRequest.parse.
        int idx = super.parse(sequence);
        try {

            o = sequence.getElement(idx++);
            if (o instanceof OctetString) {
                publicKey = ((OctetString)o).getValue();
            } else {
                throw new ParseException("Parameter 'publicKey' is not of type ASNOctetString", 0);
            }

            o = sequence.getElement(idx++);
            if (o instanceof OctetString) {
                signedPublicKey = ((OctetString)o).getValue();
            } else {
                throw new ParseException("Parameter 'signedPublicKey' is not of type " +
                        "ASNOctetString", 0);
            }

            o = sequence.getElement(idx++);
            if (o instanceof AsnInteger) {
                // intValue keeps only the low 32 bits of the encoded number.
                newKeyId = ((AsnInteger)o).toBigInteger().intValue();
            } else {
                throw new ParseException("Parameter 'newKeyID' is not of type ASNInteger", 0);
            }

            o = sequence.getElement(idx++);
            if (o instanceof OctetString) {
                deviceIdHash = ((OctetString)o).getValue();
            } else {
                throw new ParseException("Parameter 'deviceIdHash' is not of type " +
                        "ASNOctetString", 0);
            }
        } catch (Exception e) {
            // Every failure, including the ParseExceptions thrown above, is replaced by a new
            // ParseException with offset 0 and the message prefixed; e.g. a mistyped publicKey
            // yields "Could not decode required parameter: Parameter 'publicKey' is not of type
            // ASNOctetString".
            throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
        }
        return idx;
    }

    @Override
    public void applyTagged(DERTaggedObject tagged) throws ParseException {
        AsnBoolean bool;
        OctetString octetString;
        // Five tags are handled here; all others go to the superclass chain, which reaches the
        // ClientInfo-style handling above it.
        switch (tagged.getTagNumber()) {
            case 106:
                bool = (AsnBoolean) tagged.asImplicit(1);
                // A null result is logged and savedInTee keeps its FALSE default.
                if (bool != null) {
                    savedInTee = bool.getValue();
                } else {
                    Logger.logError("Could parameter tagged as 'savedInTee' is null.");
                }
                break;
            case 107:
                TeletexString deviceModelString = (TeletexString) tagged.asImplicit(12);
                if (deviceModelString != null) {
                    deviceModel = deviceModelString.toString();
                } else {
                    Logger.logError("Could parameter tagged as 'asnDeviceModel' is null.");
                }
                break;
            case 108:
                TeletexString osVersionString = (TeletexString) tagged.asImplicit(12);
                if (osVersionString != null) {
                    osVersion = osVersionString.toString();
                } else {
                    Logger.logError("Could parameter tagged as 'asnOsVersion' is null.");
                }
                break;
            case 10001:
                octetString = (OctetString) tagged.asImplicit(4);
                if (octetString != null) {
                    try {
                        // getValue can throw IOException, which is turned into a ParseException
                        // with offset 0.
                        deviceToken = octetString.getValue();
                    } catch (IOException e) {
                        throw new ParseException("Could not decode the deviceToken: "
                                + e.getMessage(), 0);
                    }
                } else {
                    Logger.logError("Could parameter tagged as 'deviceToken' is null.");
                }
                break;
            case 10002:
                AsnInteger integer = (AsnInteger) tagged.asImplicit(2);
                if (integer != null) {
                    // A null result leaves publicKeyType at 1, as if the tag were absent.
                    publicKeyType = integer.toBigInteger().intValue();
                } else {
                    Logger.logError("Could parameter tagged as 'publicKeyType' is null.");
                }
                break;
            default:
                super.applyTagged(tagged);
        }
    }

    /**
     * newKeyId is written between signedPublicKey and deviceIdHash, in the order parse reads it.
     */
    @Override
    public void writeFields(Sequence sequence) throws ParseException {
        // Superclass fields are written first so that parse finds these four starting at the index
        // the superclass returns.
        super.writeFields(sequence);
        sequence.addElement(new OctetString(publicKey));
        sequence.addElement(new OctetString(signedPublicKey));
        sequence.addElement(new AsnInteger(BigInteger.valueOf(newKeyId)));
        sequence.addElement(new OctetString(deviceIdHash));
    }

    @Override
    public void writeOptionalFields(Sequence asn1Sequence) {
        super.writeOptionalFields(asn1Sequence);
        // deviceToken starts as null and is written only after applyTagged or a caller has set it.
        if (deviceToken != null) {
            asn1Sequence.addElement(new DERTaggedObject(
                    new OctetString(deviceToken),
                    10001, true));
        }
        // Only non-default types are written; e.g. a type of 2 goes out under tag 10002, while 1
        // is left out and restored by the constructor on reading.
        if (publicKeyType != 1) {
            asn1Sequence.addElement(new DERTaggedObject(
                    new AsnInteger(BigInteger.valueOf(publicKeyType)),
                    10002, true));
        }
        // FALSE is the constructor default, so only TRUE is worth encoding under tag 106.
        if (savedInTee.equals(Boolean.TRUE)) {
            asn1Sequence.addElement(new DERTaggedObject(
                    AsnBoolean.valueOf(savedInTee.booleanValue()),
                    106, true));
        }
        // Each string is written only when set, so a null model or OS version produces no tag.
        if (deviceModel != null) {
            asn1Sequence.addElement(new DERTaggedObject(
                    new TeletexString(deviceModel),
                    107, true));
        }
        if (osVersion != null) {
            asn1Sequence.addElement(new DERTaggedObject(
                    new TeletexString(osVersion),
                    108, true));
        }
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getSignedPublicKey() {
        return signedPublicKey;
    }

    public int getNewKeyId() {
        return newKeyId;
    }

    public byte[] getDeviceIdHash() {
        return deviceIdHash;
    }

    public byte[] getDeviceToken() {
        return deviceToken;
    }

    public long getPublicKeyType() {
        return publicKeyType;
    }

    public Boolean getSavedInTee() {
        return savedInTee;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

}
