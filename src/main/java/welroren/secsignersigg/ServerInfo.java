/*
 * Carries the server details a client receives and converts them to and from an ASN sequence. The
 * parsing constructor reads four mandatory elements: version, server name, SecSign ID version and
 * SecPKI version. It then reads tagged optional elements for the image, the info message, the
 * PIN/TAN policy and the app configuration. toAsn writes the same layout and adds an optional
 * element only when its field is set. The setters fill those optional fields before encoding.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import welroren.pintan.bo.PinTanAdmin;

/**
 * This class contains the information about a server, relevant for its
 * clients, e.g. the name of the server.
 */
public class ServerInfo {
    /**
     * The version of the ASN implementation of this class.
     */
    private int version = (1 << 31) >>> 15;

    /**
     * The name of the server, e.g. the webpage.
     */
    private String serverName;

    /**
     * The version of this SecSign ID server.
     */
    private int secSignIDVersion;

    /**
     * The version of the SecPKI interface which is implemented by this server.
     */
    private String secPKIVersion;

    /**
     * The optional server info message.
     */
    private String serverInfoMessage;

    /**
     * The optional image for this PKS server.
     */
    private byte[] serverImage;

    /** The app configuration of the organisation, or {@code null}. */
    private byte[] configBytes;

    /**
     * The optional PIN/TAN settings for this PKS server.
     */
    private PinTanAdmin pinTanAdmin;

    /**
     * Initializes the server info object.
     */
    public ServerInfo(String serverName, int secSignIDVersion, String secPKIVersion) {
        // version keeps its default (1 << 31) >>> 15. The unsigned shift moves the sign bit down
        // to bit 16, giving 65536.
        this.serverName = serverName;
        this.secSignIDVersion = secSignIDVersion;
        this.secPKIVersion = secPKIVersion;
    }
    
    /**
     * Constructor for ASN-parsing (ASN sequence is probably received from server, process the ASN sequence and 
     * write its data in local Java representations).
     *
     * @throws ParseException
     */
    public ServerInfo(Sequence asnSequence) throws ParseException {
        // Elements are read by position with no size check first.
        int n = 0;
        // Parse fixed values.
        Asn1Object asnVersionNumber = asnSequence.getElement(n++);
        if (asnVersionNumber instanceof AsnInteger) {
            version = ((AsnInteger) asnVersionNumber).toBigInteger().intValue();
            // The limit 1 << 16 is 65536, equal to the default that toAsn writes, so 65537 and
            // above are refused.
            if (version > 1 << 16) {
                // Version check; take care when increasing!
                throw new ParseException("The version of this server info ASN sequence is too new (" + version + ")!", 0);
            }
        } else {
            throw new ParseException("The first parameter 'asnSequenceVersionNumber' is not of type ASNInteger", 0);
        }

        Asn1Object serSignServerName = asnSequence.getElement(n++);
        if (serSignServerName instanceof TeletexString) {
            serverName = serSignServerName.toString();
        } else {
            throw new ParseException("Parameter 'serverName' is not of type ASNUTF8String", 0);
        }

        Asn1Object userConfigPropertiesVersion = asnSequence.getElement(n++);
        if (userConfigPropertiesVersion instanceof AsnInteger) {
            secSignIDVersion = ((AsnInteger) userConfigPropertiesVersion)
                .toBigInteger().intValue();
        } else {
            throw new ParseException("Parameter 'secSignIDVersion' is not of type ASNInteger", 0);
        }
        Asn1Object secPKIInterfaceVersion = asnSequence.getElement(n++);
        if (secPKIInterfaceVersion instanceof TeletexString) {
            secPKIVersion = secPKIInterfaceVersion.toString();
        } else {
            throw new ParseException("Parameter 'secPKIVersion' is not of type ASNUTF8String", 0);
        }

        // Every optional element must be tagged, and an untagged one aborts the parse. An unknown
        // tag number is only logged.
        for (int i = n; i < asnSequence.size(); i++) {
            Asn1Object asnObject = asnSequence.getElement(i);
            if (!(asnObject instanceof DERTaggedObject)) {
                throw new ParseException("Optional parameter #" + i 
                        + " is not of type ASNTaggedObject", 0);
            }

            DERTaggedObject taggedObject = (DERTaggedObject)asnObject;

            
            switch (taggedObject.getTagNumber()) {
            case 1: // Server image.
                // A null result from asImplicit is logged and skipped. An IOException from
                // getValue becomes a ParseException.
                OctetString serverImagePngData = (OctetString)taggedObject.asImplicit(4);
                if (serverImagePngData != null) {
                    try {
                        setServerImage(serverImagePngData.getValue());
                    } catch (IOException ex) {
                        throw new ParseException("Could not decode 'serverImagePngData': " 
                                + ex.getMessage(), 0);
                    }
                } else {
                    Logger.logError("Could not parse parameter tagged as 'serverImagePngData'.");
                }
                break;
            case 2: // Server info message.
                TeletexString serverInfoMessage
                        = (TeletexString) taggedObject
                        .asImplicit(12);
                if (serverInfoMessage != null) {
                    this.serverInfoMessage = serverInfoMessage.toString();
                } else {
                    Logger.logError("Could not parse parameter tagged as 'serverInfoMessage'.");
                }
                break;
            case 3: // PinTanAdmin object.
                // The PIN/TAN sequence is read by position with casts and no size or type checks.
                // Its order must match toAsn: six integers, two character sets, two booleans, then
                // the key protection id.
                Sequence asnPinTanAdmin = (Sequence)taggedObject.asImplicit(16);
                
                // Read serialized object data, deserialize.
                PinTanAdmin pinTanAdmin = new PinTanAdmin();
                
                int j = 0;
                pinTanAdmin.setMinPinLength(
                        ((AsnInteger)asnPinTanAdmin.getElement(j++))
                        .toBigInteger().intValue());
                pinTanAdmin.setMaxPinLength(
                        ((AsnInteger)asnPinTanAdmin.getElement(j++))
                        .toBigInteger().intValue());
                pinTanAdmin.setMinNumDigits(
                        ((AsnInteger)asnPinTanAdmin.getElement(j++))
                        .toBigInteger().intValue());
                pinTanAdmin.setMinNumLowerCase(
                        ((AsnInteger)asnPinTanAdmin.getElement(j++))
                        .toBigInteger().intValue());
                pinTanAdmin.setMinNumUpperCase(
                        ((AsnInteger)asnPinTanAdmin.getElement(j++))
                        .toBigInteger().intValue());
                pinTanAdmin.setMinNumCharacters(
                        ((AsnInteger)asnPinTanAdmin.getElement(j++))
                        .toBigInteger().intValue());
                try {
                    // Both character sets are decoded from raw content bytes as UTF-8.
                    pinTanAdmin.setAllowedCharacters(
                            new String(asnPinTanAdmin.getElement(j++)
                            .getContent(), StandardCharsets.UTF_8));
                    pinTanAdmin.setForbiddenChars(
                            new String(asnPinTanAdmin.getElement(j++)
                            .getContent(), StandardCharsets.UTF_8));
                } catch (IOException ex) {
                    throw new ParseException("Cannot decode allowed and forbidden characters: " 
                            + ex.getMessage(), 0);
                }
                pinTanAdmin.setForbidName(
                        ((AsnBoolean)asnPinTanAdmin.getElement(j++)).getValue());
                pinTanAdmin.setNumericPIN(
                        ((AsnBoolean)asnPinTanAdmin.getElement(j++)).getValue());
                // Index j is not incremented, so this is the last element read. toAsn writes one
                // more boolean after it, which this parser leaves unread and does not set on the
                // PinTanAdmin.
                int appKeyProtID =
                        ((AsnInteger)asnPinTanAdmin.getElement(j))
                        .toBigInteger().intValue();
                pinTanAdmin.setAppKeyProtectionId((long)appKeyProtID);

                setPinTanAdmin(pinTanAdmin);
                break;
            case 4: // Configuration of the app.
                // Handled like the image under tag 1, but the bytes go to configBytes.
                OctetString configData = (OctetString)taggedObject.asImplicit(4);
                if (configData != null) {
                    try {
                        setConfigBytes(configData.getValue());
                    } catch (IOException e) {
                        throw new ParseException("Could not decode 'configBytes': " + e.getMessage(), 0);
                    }
                } else
                    Logger.logError("Could not parse parameter tagged as 'configBytes'.");
                break;
            default:
                // Unknown tags are tolerated here, unlike untagged elements.
                Logger.logError("Unknown optional parameter with tag " + taggedObject.getTagNumber() + ".");
            }
        }
    }

    /**
     * @return Server Info as ASN sequence.
     */
    public Sequence toAsn() {
        Sequence asn = new Sequence(true);

        // Mandatory elements come first, in the order the parsing constructor expects. The
        // optional ones follow in tag order 2, 1, 4, 3, which the parser accepts in any order.
        asn.addElement(new AsnInteger(BigInteger.valueOf(version)));
        asn.addElement(new TeletexString(serverName));
        asn.addElement(new AsnInteger(BigInteger.valueOf(secSignIDVersion)));
        asn.addElement(new TeletexString(secPKIVersion));
        if (serverInfoMessage != null) {
            asn.addElement(new DERTaggedObject(new TeletexString(serverInfoMessage), 2, true));
        }
        if (serverImage != null) {
            asn.addElement(new DERTaggedObject(new OctetString(serverImage), 1, true));
        }
        if (configBytes != null) {
            asn.addElement(new DERTaggedObject(new OctetString(configBytes), 4, true));
        }
        // The PIN/TAN block is written only when settings exist and carry an organisation id.
        if (pinTanAdmin != null && pinTanAdmin.getOrgId() != null) {
            Sequence pinTanSeq = new Sequence(true);
            int pint;
            // Each null integer setting is encoded as 0, so all six integers keep their positions.
            // For example, a null maximum PIN length is written as 0.
            pint = 0;
            if (pinTanAdmin.getMinPinLength() != null) {
                pint = pinTanAdmin.getMinPinLength();
            }
            pinTanSeq.addElement(new AsnInteger(BigInteger.valueOf(pint)));
            pint = 0;
            if (pinTanAdmin.getMaxPinLength() != null) {
                pint = pinTanAdmin.getMaxPinLength();
            }
            pinTanSeq.addElement(new AsnInteger(BigInteger.valueOf(pint)));
            pint = 0;
            if (pinTanAdmin.getMinNumDigits() != null) {
                pint = pinTanAdmin.getMinNumDigits();
            }
            pinTanSeq.addElement(new AsnInteger(BigInteger.valueOf(pint)));
            pint = 0;
            if (pinTanAdmin.getMinNumLowerCase() != null) {
                pint = pinTanAdmin.getMinNumLowerCase();
            }
            pinTanSeq.addElement(new AsnInteger(BigInteger.valueOf(pint)));
            pint = 0;
            if (pinTanAdmin.getMinNumUpperCase() != null) {
                pint = pinTanAdmin.getMinNumUpperCase();
            }
            pinTanSeq.addElement(new AsnInteger(BigInteger.valueOf(pint)));
            pint = 0;
            if (pinTanAdmin.getMinNumCharacters() != null) {
                pint = pinTanAdmin.getMinNumCharacters();
            }
            pinTanSeq.addElement(new AsnInteger(BigInteger.valueOf(pint)));
            String str = pinTanAdmin.getAllowedCharacters();
            // A null character set becomes an empty string for the same positional reason.
            if (str == null) {
                str = "";
            }
            pinTanSeq.addElement(new TeletexString(str));
            str = pinTanAdmin.getForbiddenChars();
            if (str == null) {
                str = "";
            }
            pinTanSeq.addElement(new TeletexString(str));
            pinTanSeq.addElement(AsnBoolean.valueOf(SoapUtils.isExactlyTrue(pinTanAdmin.getForbidName())));
            pinTanSeq.addElement(AsnBoolean.valueOf(SoapUtils.isNotFalse(pinTanAdmin.getNumericPIN())));
            // A missing key protection id is encoded as 1, and a stored value is narrowed to int.
            pint = 1;
            if (pinTanAdmin.getAppKeyProtectionId() != null) {
                pint = pinTanAdmin.getAppKeyProtectionId().intValue();
            }
            pinTanSeq.addElement(new AsnInteger(BigInteger.valueOf(pint)));
            // Permission to change key protection defaults to true when unset. This twelfth
            // element is not read back by the parsing constructor.
            boolean aktrue = true;
            if (pinTanAdmin.getAllowKeyProtChange() != null) {
                aktrue = pinTanAdmin.getAllowKeyProtChange();
            }
            pinTanSeq.addElement(AsnBoolean.valueOf(aktrue));
            asn.addElement(new DERTaggedObject(pinTanSeq, 3, true));
        }

        return asn;
    }

    /**
     * Sets the configuration that the app gets from the server, sent under tag 4.
     */
    public void setConfigBytes(byte[] configBytes) {
        // Stores the array reference as given. toAsn wraps it in an OctetString under tag 4 when
        // it is non-null.
        this.configBytes = configBytes;
    }

    /**
     * Sets the image of the server.
     */
    public void setServerImage(byte[] serverImage) {
        // Stores the reference. toAsn emits it under tag 1 only when it is non-null.
        this.serverImage = serverImage;
    }

    /**
     * Adds the PinTanAdmin object to the server info.
     */
    public void setPinTanAdmin(PinTanAdmin pinTanAdmin) {
        // A PinTanAdmin without an organisation id is kept but left out of toAsn.
        this.pinTanAdmin = pinTanAdmin;
    }
    
}
