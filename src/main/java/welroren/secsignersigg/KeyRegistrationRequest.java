/*
 * User request, with type code 52 and version 1 by default, that registers a public key together
 * with a signed copy of it. The two key byte arrays are mandatory positional fields, read and
 * written right after the inherited ones. Every other value travels as an optional tagged
 * TeletexString, applied one at a time through applyTagged and written back by
 * writeOptionalFields. Tags 50000 to 50010 map to dedicated device and session fields, tags 50011
 * to 50021 fill the certificate-subject map, and any other tag is passed on to the superclass.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class KeyRegistrationRequest extends AbstractUserRequest {
    private byte[] publicKey;
    private byte[] signedPublicKey;
    private String deviceName;
    private String sessionId;
    private String requestNonce;
    private String signature;
    private String deviceModel = null; // Optional
    private String osVersion = null; // Optional
    private String appVersion = null; // Optional
    private String locale = null; // Optional
    private String timeZone = null; // Optional
    private String clientIp = null;
    private String userAgent = null; // Optional

    /**
     * The subject of the certificate requested for the key, each part optional under its tag: 50011 common name,
     * 50012 country, 50013 e-mail address, 50014 city, 50015 organisational unit, 50016 company name, 50017 state,
     * 50018 title, 50019 first name, 50020 middle name, 50021 last name.
     */
    private static final int SUBJECT_TAG = 50011;
    /**
     * Count of subject tags, so the accepted range runs from 50011 up to 50021 inclusive: 50011 +
     * 11 = 50022 is the first tag outside it.
     */
    private static final int SUBJECT_FIELDS = 11;
    /**
     * Keyed by tag number. Because it is a TreeMap, subject parts are written in ascending tag
     * order whatever order they arrived in. A repeated tag overwrites the earlier value.
     */
    private final java.util.Map<Integer, String> subject = new java.util.TreeMap<>();

    public KeyRegistrationRequest() {
        // Defaults to type code 52 and version 1.
        this(52, 1);
    }

    public KeyRegistrationRequest(int typeCode, int version) {
        super(typeCode, version);
    }

    @Override
    public int parse(Sequence bytecode) throws ParseException {
        int index = super.parse(bytecode);

        Asn1Object obj;
        // Both key arrays are required and positional. A missing element or a wrong type,
        // including the ParseException thrown inside, is rewrapped into a single ParseException
        // that names the cause.
        try {
            obj = bytecode.getElement(index++);
            if (obj instanceof OctetString) {
                publicKey = ((OctetString) obj).getValue();
            } else
                throw new ParseException("Parameter 'publicKey' is not of type ASNOctetString", 0);

            obj = bytecode.getElement(index++);
            if (obj instanceof OctetString) {
                signedPublicKey = ((OctetString) obj).getValue();
            } else
                throw new ParseException("Parameter 'signedPublicKey' is not of type ASNOctetString", 0);
        } catch (Exception x) {
            throw new ParseException("Could not decode required parameter: " + x.getMessage(), 0);
        }

        return index;
    }

    @Override
    public void applyTagged(DERTaggedObject object) throws ParseException {
        TeletexString ts;
        // Each case reads the tagged content through asImplicit(12) and casts it to TeletexString.
        // When that yields null, only an error is logged and the field keeps its previous value,
        // so parsing goes on. A tag that arrives twice leaves the later value.
        switch (object.getTagNumber()) {
            case 50000:
                ts = (TeletexString) object.asImplicit(12);
                if (ts != null) {
                    deviceName = ts.toString();
                } else
                    Logger.logError("Parameter is null.");
                break;

            case 50001:
                ts = (TeletexString) object.asImplicit(12);
                if (ts != null) {
                    deviceModel = ts.toString();
                } else
                    Logger.logError("Parameter is null.");
                break;

            case 50002:
                ts = (TeletexString) object.asImplicit(12);
                if (ts != null) {
                    osVersion = ts.toString();
                } else
                    Logger.logError("Parameter is null.");
                break;

            case 50003:
                ts = (TeletexString) object.asImplicit(12);
                if (ts != null) {
                    appVersion = ts.toString();
                } else
                    Logger.logError("Parameter is null.");
                break;

            case 50004:
                ts = (TeletexString) object.asImplicit(12);
                if (ts != null) {
                    locale = ts.toString();
                } else
                    Logger.logError("Parameter is null.");
                break;

            case 50005:
                ts = (TeletexString) object.asImplicit(12);
                if (ts != null) {
                    timeZone = ts.toString();
                } else
                    Logger.logError("Parameter is null.");
                break;

            case 50006:
                ts = (TeletexString) object.asImplicit(12);
                if (ts != null) {
                    clientIp = ts.toString();
                } else
                    Logger.logError("Parameter is null.");
                break;

            case 50007:
                ts = (TeletexString) object.asImplicit(12);
                if (ts != null) {
                    userAgent = ts.toString();
                } else
                    Logger.logError("Parameter is null.");
                break;

            case 50008:
                ts = (TeletexString) object.asImplicit(12);
                if (ts != null) {
                    sessionId = ts.toString();
                } else
                    Logger.logError("Parameter is null.");
                break;

            case 50009:
                ts = (TeletexString) object.asImplicit(12);
                if (ts != null) {
                    requestNonce = ts.toString();
                } else
                    Logger.logError("Parameter is null.");
                break;

            case 50010:
                ts = (TeletexString) object.asImplicit(12);
                if (ts != null) {
                    signature = ts.toString();
                } else
                    Logger.logError("Parameter is null.");
                break;

            default:
                // Subject tags are range-checked here instead of being listed as cases. For
                // example, tag 50021 passes 50011 <= 50021 < 50022 and is stored under 50021,
                // while 50022 fails the check and falls through to the superclass.
                if (object.getTagNumber() >= SUBJECT_TAG && object.getTagNumber() < SUBJECT_TAG + SUBJECT_FIELDS) {
                    ts = (TeletexString) object.asImplicit(12);
                    if (ts != null) {
                        subject.put(object.getTagNumber(), ts.toString());
                    } else
                        Logger.logError("Parameter is null.");
                    // This break sits inside the if, so only tags outside the subject range reach
                    // the superclass call.
                    break;
                }
                super.applyTagged(object);
        }
    }

    @Override
    public void writeFields(Sequence bytecode) throws ParseException {
        // The positional order must match parse: inherited fields first, then publicKey, then
        // signedPublicKey.
        super.writeFields(bytecode);

        /* Mandatory fields */
        bytecode.addElement(new OctetString(this.publicKey));
        bytecode.addElement(new OctetString(this.signedPublicKey));
    }

    @Override
    public void writeOptionalFields(Sequence bytecode) {
        // Each optional field is written only when set, under the same tag applyTagged expects, so
        // a written request parses back into the same fields.
        super.writeOptionalFields(bytecode);

        /* Optional fields */
        if (this.deviceName != null) {
            bytecode.addElement(new DERTaggedObject(new TeletexString(this.deviceName), 50000, true));
        }
        if (this.deviceModel != null) {
            bytecode.addElement(new DERTaggedObject(new TeletexString(this.deviceModel), 50001, true));
        }
        if (this.osVersion != null) {
            bytecode.addElement(new DERTaggedObject(new TeletexString(this.osVersion), 50002, true));
        }
        if (this.appVersion != null) {
            bytecode.addElement(new DERTaggedObject(new TeletexString(this.appVersion), 50003, true));
        }
        if (this.locale != null) {
            bytecode.addElement(new DERTaggedObject(new TeletexString(this.locale), 50004, true));
        }
        if (this.timeZone != null) {
            bytecode.addElement(new DERTaggedObject(new TeletexString(this.timeZone), 50005, true));
        }
        if (this.clientIp != null) {
            bytecode.addElement(new DERTaggedObject(new TeletexString(this.clientIp), 50006, true));
        }
        if (this.userAgent != null) {
            bytecode.addElement(new DERTaggedObject(new TeletexString(this.userAgent), 50007, true));
        }
        if (this.sessionId != null) {
            bytecode.addElement(new DERTaggedObject(new TeletexString(this.sessionId), 50008, true));
        }
        if (this.requestNonce != null) {
            bytecode.addElement(new DERTaggedObject(new TeletexString(this.requestNonce), 50009, true));
        }
        if (this.signature != null) {
            bytecode.addElement(new DERTaggedObject(new TeletexString(this.signature), 50010, true));
        }
        // Subject entries keep their original tag numbers and come out in ascending tag order
        // because of the TreeMap.
        for (java.util.Map.Entry<Integer, String> field : subject.entrySet()) {
            bytecode.addElement(new DERTaggedObject(new TeletexString(field.getValue()), field.getKey(), true));
        }
    }

    /**
     * @return the publicKey
     */
    public byte[] getPublicKey() {
        // Returns the stored array itself, not a copy, so changes by the caller alter this
        // request.
        return publicKey;
    }

    /**
     * @return the signedPublicKey
     */
    public byte[] getSignedPublicKey() {
        return signedPublicKey;
    }

    /**
     * @return the deviceName
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * @return the deviceModel
     */
    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * @return the osVersion
     */
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * @return the appVersion
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * @return the locale
     */
    public String getLocale() {
        return locale;
    }

    /**
     * @return the timeZone
     */
    public String getTimeZone() {
        return timeZone;
    }

    /**
     * @return the clientIp
     */
    public String getClientIp() {
        return clientIp;
    }

    /**
     * @return the userAgent
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * @return the sessionId
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * @return the requestNonce
     */
    public String getRequestNonce() {
        return requestNonce;
    }

    /**
     * @return the signature
     */
    public String getSignature() {
        return signature;
    }


    public String getCommonName() {
        // Each subject getter looks up its fixed tag and returns null when that tag was not
        // received.
        return subject.get(50011);
    }

    public String getCountry() {
        return subject.get(50012);
    }

    public String getEmailAddress() {
        return subject.get(50013);
    }

    public String getCity() {
        return subject.get(50014);
    }

    public String getOrganizationalUnit() {
        return subject.get(50015);
    }

    public String getCompanyName() {
        return subject.get(50016);
    }

    public String getState() {
        return subject.get(50017);
    }

    public String getTitle() {
        return subject.get(50018);
    }

    public String getFirstName() {
        return subject.get(50019);
    }

    public String getMiddleName() {
        return subject.get(50020);
    }

    public String getLastName() {
        return subject.get(50021);
    }
}
