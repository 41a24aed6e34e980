/*
 * Holds a device-registration request: five mandatory elements that follow the parent's fields,
 * plus many optional tagged elements. parse reads the mandatory ones in fixed order and returns
 * the next offset, and applyTagged fills one optional field per tag. writeFields and
 * writeOptionalFields emit the same data back. Optional fields without a value stay at their
 * defaults and the writer skips them, so defaults and omissions match in both directions. The
 * mandatory fields are set only by parse, so an instance needs a successful parse before it is
 * written.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * User-Request for registration of a device.
 */
public class DeviceRegistrationRequest extends AbstractUserRequest
{
    private String activationCode;
    private String deviceAlias;
    private String deviceDescription;
    private int deviceType;
    private String uniqueDeviceName;
    private PersonalUserData userData;
    private byte[] publicKey;
    private byte[] signedPublicKey;
    private byte[] deviceIdHash;
    private byte[] deviceToken;
    /**
     * Defaults to 1, and writeOptionalFields omits tag 10002 while the value is 1, so a missing
     * tag and the value 1 read back the same.
     */
    private long publicKeyType = 1;
    /**
     * Starts FALSE and is written under tag 106 only when TRUE, so FALSE and an absent tag look
     * the same on the wire.
     */
    private Boolean savedInTee = Boolean.FALSE;
    private String deviceModel;
    private String osVersion;
    private String createdByApp;
    private String emailAddress;
    /**
     * Left null unless tag 121 arrives. Unlike savedInTee it is written whenever it is non-null,
     * so FALSE is sent explicitly and the three states null, FALSE and TRUE all survive a round
     * trip.
     */
    private Boolean activateRestore;
    private String deviceLabel;
    /** The kind of the device token (tag 10003), 0 if not sent. */
    private int tokenType;
    /** Registration details of the app (tag 122), or null. */
    private String registrationInfo;
    /** The TC token URL of the eID identification that the app made for the registration (tag 123), or null. */
    private String tcTokenUrl;

    /**
     * Delegates with 11 and 1 as the tag and version arguments.
     */
    public DeviceRegistrationRequest()
    {
        this(11,1);
    }
    
    public DeviceRegistrationRequest(int tag, int version)
    {
        super(tag, version);
    }

    @Override
    public int parse(Sequence sequence) throws ParseException
    {
        // The parent consumes its own leading elements and returns the index where this class's
        // elements start.
        int offset = super.parse(sequence);

        // The five mandatory elements must appear in exactly this order: device type, user data,
        // public key, signed public key, device ID hash. Any element of the wrong type aborts the
        // whole parse with a ParseException.
        Asn1Object obj = sequence.getElement(offset++);
        if (obj instanceof AsnEnumerated) {
            // intValue keeps only the low 32 bits of the decoded number, so an encoded 4294967298
            // (2^32 + 2) reads as 2.
            deviceType = ((AsnInteger)obj).toBigInteger().intValue();
        } else {
            throw new ParseException("Parameter 'deviceType' is not of type ASNEnumerated", 0);
        }

        obj = sequence.getElement(offset++);
        if (obj instanceof Sequence) {
            // The nested sequence is passed whole to the PersonalUserData constructor, and
            // writeFields emits it again through userData.toAsn().
            userData = new PersonalUserData((Sequence)obj);
        } else {
            throw new ParseException("Parameter 'userData' is not of type ASNSequenceOrSet", 0);
        }

        obj = sequence.getElement(offset++);
        if (obj instanceof OctetString) {
            try {
                publicKey = ((OctetString)obj).getValue();
            } catch (IOException e) {
                // The IOException is rewrapped as a ParseException naming the field, so the
                // method's only checked exception stays ParseException.
                throw new ParseException("Could not decode the parameter 'publicKey': " + e.getMessage(), 0);
            }
        } else {
            throw new ParseException("Parameter 'publicKey' is not of type ASNOctetString", 0);
        }

        obj = sequence.getElement(offset++);
        if (obj instanceof OctetString) {
            try {
                signedPublicKey = ((OctetString)obj).getValue();
            } catch (IOException e) {
                throw new ParseException("Could not decode the parameter 'signedPublicKey': " + e.getMessage(), 0);
            }
        } else {
            throw new ParseException("Parameter 'signedPublicKey' is not of type ASNOctetString", 0);
        }

        obj = sequence.getElement(offset++);
        if (obj instanceof OctetString) {
            try {
                deviceIdHash = ((OctetString)obj).getValue();
            } catch (IOException e) {
                throw new ParseException("Could not decode the parameter 'deviceIdHash': " + e.getMessage(), 0);
            }
        } else {
            throw new ParseException("Parameter 'deviceIdHash' is not of type ASNOctetString", 0);
        }

        // Returns the index just past the device ID hash, where any following elements begin.
        return offset;
    }

    @Override
    public void applyTagged(DERTaggedObject tagged) throws ParseException
    {
        // Handles one tagged optional element per call, chosen by tag number. The number passed to
        // asImplicit follows the inner value's kind: 12 for text, 2 for integers, 4 for octets, 1
        // for booleans. A tag not listed here goes to the parent's applyTagged.
        switch (tagged.getTagNumber()) {
            case 10026:
                activationCode = ((TeletexString)tagged.asImplicit(12)).toString();
                break;

            case 10022:
                deviceAlias = ((TeletexString)tagged.asImplicit(12)).toString();
                break;

            case 10023:
                deviceDescription = ((TeletexString)tagged.asImplicit(12)).toString();
                break;

            case 125:
                deviceLabel = ((TeletexString)tagged.asImplicit(12)).toString();
                break;
                
            case 10025:
                uniqueDeviceName = ((TeletexString)tagged.asImplicit(12)).toString();
                break;

            case 10002:
                AsnInteger keyType = ((AsnInteger)tagged.asImplicit(2));
                // A null inner value is logged and publicKeyType keeps its default of 1.
                if (keyType != null) {
                    publicKeyType = keyType.toBigInteger().intValue();
                } else {
                    Logger.logError("Could parameter tagged as 'publicKeyType' is null.");
                }
                break;

            case 10003:
                AsnInteger tokenTypeValue = ((AsnInteger)tagged.asImplicit(2));
                // A null inner value is logged and tokenType stays 0, which the writer treats as
                // absent.
                if (tokenTypeValue != null) {
                    tokenType = tokenTypeValue.toBigInteger().intValue();
                } else {
                    Logger.logError("Parameter tagged as 'tokenType' is null.");
                }
                break;

            case 122:
                registrationInfo = ((TeletexString)tagged.asImplicit(12)).toString();
                break;

            case 123:
                tcTokenUrl = ((TeletexString)tagged.asImplicit(12)).toString();
                break;

            case 10001:
                // A decoding failure of the token becomes a ParseException naming deviceToken. If
                // tag 10001 never arrives, the field stays null and is not written.
                OctetString octet =  (OctetString)tagged.asImplicit(4);
                try {
                    deviceToken = octet.getValue();
                } catch (IOException e) {
                    throw new ParseException("Could not decode the deviceToken: " + e.getMessage(), 0);
                }
                break;

            case 106:
                AsnBoolean savedInTeeBool = (AsnBoolean)tagged.asImplicit(1);
                // A null inner value is logged and savedInTee keeps its current value, FALSE
                // unless it was set earlier.
                if (savedInTeeBool != null) {
                    savedInTee = savedInTeeBool.getValue();
                } else {
                    Logger.logError("Could parameter tagged as 'savedInTee' is null.");
                }
                break;

            case 107:
                // Like the other string tags from 107 to 120, a null inner object is logged and
                // the field keeps its current value instead of being overwritten with null.
                TeletexString deviceModelString = (TeletexString)tagged.asImplicit(12);
                if (deviceModelString != null) {
                    deviceModel = deviceModelString.toString();
                } else {
                    Logger.logError("Could parameter tagged as 'asnDeviceModel' is null.");
                }
                break;

            case 108:
                TeletexString osVersionString = (TeletexString)tagged.asImplicit(12);
                if (osVersionString != null) {
                    osVersion = osVersionString.toString();
                } else {
                    Logger.logError("Could parameter tagged as 'asnOsVersion' is null.");
                }
                break;

            case 111:
                TeletexString createdByAppString = (TeletexString)tagged.asImplicit(12);
                if (createdByAppString != null) {
                    createdByApp = createdByAppString.toString();
                } else {
                    Logger.logError("Could parameter tagged as 'asnCreatedByApp' is null.");
                }
                break;

            case 120:
                TeletexString emailAddressString = (TeletexString)tagged.asImplicit(12);
                if (emailAddressString != null) {
                    emailAddress = emailAddressString.toString();
                } else {
                    Logger.logError("Could parameter tagged as 'asnEmailAddress' is null.");
                }
                break;

            case 121:
                // Only a present tag makes activateRestore non-null; a null inner object is logged
                // and leaves it as it was.
                AsnBoolean asnActivateRestore = (AsnBoolean)tagged.asImplicit(1);
                if (asnActivateRestore != null) {
                    activateRestore = asnActivateRestore.getValue();
                } else {
                    Logger.logError("Could parameter tagged as 'asnActivateRestore' is null.");
                }
                break;

            default:
                super.applyTagged(tagged);
                break;
        }
    }

    @Override
    public void writeFields(Sequence seq) throws ParseException
    {
        // Parent fields come first so that parse, which starts after them, finds this class's
        // elements at the returned offset.
        super.writeFields(seq);
        // The order below must mirror parse exactly, because parse reads by position. userData
        // must be non-null here, since toAsn() is called on it.
        seq.addElement(new AsnEnumerated(BigInteger.valueOf(deviceType)));
        seq.addElement(userData.toAsn());
        seq.addElement(new OctetString(publicKey));
        seq.addElement(new OctetString(signedPublicKey));
        seq.addElement(new OctetString(deviceIdHash));
    }

    @Override
    public void writeOptionalFields(Sequence seq)
    {
        // Each optional field is emitted as a tagged element only when it differs from its default
        // (null, 1, FALSE or 0). The emit order need not match any parse order, because
        // applyTagged dispatches on the tag number.
        super.writeOptionalFields(seq);
        if (deviceToken != null) {
            seq.addElement(new DERTaggedObject(new OctetString(deviceToken),10001, true));
        }

        if (deviceAlias!=null) {
            seq.addElement(new DERTaggedObject(new TeletexString(deviceAlias), 10022, true));
        }

        if (deviceDescription!=null) {
            seq.addElement(new DERTaggedObject(new TeletexString(deviceDescription), 10023, true));
        }

        if (uniqueDeviceName!=null) {
            seq.addElement(new DERTaggedObject(new TeletexString(uniqueDeviceName), 10025, true));
        }

        if (activationCode!=null) {
            seq.addElement(new DERTaggedObject(new TeletexString(activationCode), 10026, true));
        }

        // Example: a publicKeyType of 2 is written under tag 10002, while 1 is skipped and reads
        // back as 1 from the field default.
        if (publicKeyType!=1) {
            seq.addElement(new DERTaggedObject(new AsnInteger(BigInteger.valueOf(publicKeyType)), 10002, true));
        }

        if (savedInTee.equals(Boolean.TRUE)) {
            seq.addElement(new DERTaggedObject(AsnBoolean.valueOf(savedInTee.booleanValue()), 106, true));
        }

        if (deviceModel != null) {
            seq.addElement(new DERTaggedObject(new TeletexString(deviceModel), 107, true));
        }

        if (osVersion != null) {
            seq.addElement(new DERTaggedObject(new TeletexString(osVersion), 108, true));
        }

        if (createdByApp != null) {
            seq.addElement(new DERTaggedObject(new TeletexString(createdByApp), 111, true));
        }

        if (emailAddress != null) {
            seq.addElement(new DERTaggedObject(new TeletexString(emailAddress), 120, true));
        }

        if (activateRestore != null) {
            seq.addElement(new DERTaggedObject(AsnBoolean.valueOf(activateRestore.booleanValue()), 121, true));
        }

        if (deviceLabel != null) {
            seq.addElement(new DERTaggedObject(new TeletexString(deviceLabel),125,true));
        }

        // Zero doubles as not sent, so a token type of 0 is never transmitted.
        if (tokenType != 0) {
            seq.addElement(new DERTaggedObject(new AsnInteger(BigInteger.valueOf(tokenType)), 10003, true));
        }

        if (registrationInfo != null) {
            seq.addElement(new DERTaggedObject(new TeletexString(registrationInfo), 122, true));
        }

        if (tcTokenUrl != null) {
            seq.addElement(new DERTaggedObject(new TeletexString(tcTokenUrl), 123, true));
        }
    }

    public String getActivationCode()
    {
        return activationCode;
    }

    public int getDeviceType()
    {
        return deviceType;
    }

    public String getUniqueDeviceName()
    {
        return uniqueDeviceName;
    }

    /**
     * Returns the stored array without copying, so changes made by the caller alter this request.
     */
    public byte[] getPublicKey()
    {
        return publicKey;
    }

    public byte[] getSignedPublicKey()
    {
        return signedPublicKey;
    }

    public byte[] getDeviceIdHash()
    {
        return deviceIdHash;
    }

    public byte[] getDeviceToken()
    {
        return deviceToken;
    }

    public PersonalUserData getUserData()
    {
        return userData;
    }

    public String getDeviceAlias()
    {
        return deviceAlias;
    }

    public String getDeviceDescription()
    {
        return deviceDescription;
    }

    public long getPublicKeyType()
    {
        return publicKeyType;
    }

    public Boolean getSavedInTee()
    {
        return savedInTee;
    }

    public String getDeviceModel() 
    {
        return deviceModel;
    }    
    
    public String getOsVersion() {
        return osVersion;
    }
    
    public String getCreatedByApp() {
        return createdByApp;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Null means tag 121 was absent, so callers must handle null before unboxing.
     */
    public Boolean getActivateRestore() {
        return activateRestore;
    }

    /**
     * 0 when tag 10003 was absent.
     */
    public int getTokenType() {
        return tokenType;
    }

    public String getRegistrationInfo() {
        return registrationInfo;
    }

    public String getTcTokenUrl() {
        return tcTokenUrl;
    }

    public String getDeviceLabel() {
        return deviceLabel;
    }
}
