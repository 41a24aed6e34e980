/*
 * Carries a user's gender code, names, email address and signature image, and converts them to and
 * from an ASN.1 sequence. The sequence starts with a version integer, followed by context-tagged
 * optional fields. The parsing constructor checks the version, then dispatches each further
 * element on its tag number, logging rather than failing on unknown or unreadable entries. toAsn
 * writes the fields back in tag order and skips null fields, and the extra text given to the field
 * constructor is kept only in memory and never encoded.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * Contains personal dataset that can be stored securely for a specific user: <br>
 * <br>
 * PersonalUserData ::= Sequence <br>
 * {<br>
 *    version-number              ASN.1Integer<br>
 *    gender                  [1] ASN.1Enumerated OPTIONAL<br>
 *    first-name              [2] TeletexString  OPTIONAL<br>
 *    family-name             [3] TeletexString  OPTIONAL<br>
 *    email-address           [4] TeletexString  OPTIONAL<br>
 *    signature-image         [5] OctetString    OPTIONAL<br>
 *  }<br>
 *
 * The unused text is not part of the ASN.1 encoding.
 */
public class PersonalUserData implements Serializable
{

    /**
     * Fixed serialization id; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 20210609001L;
    /**
     * 1 << 16 is 65536; this is both the version toAsn writes and the highest version the parsing
     * constructor accepts.
     */
    private int version = 1 << 16;
    private Integer gender;
    private String firstName;
    private String familyName;
    private String emailAddress;
    /**
     * Served only by getUnusedText: toAsn does not write it, and the parsing constructor never
     * sets it, so it is null after parsing.
     */
    private String unusedText;
    /**
     * Only the parsing constructor sets this; the field constructor leaves it null, so toAsn then
     * omits tag 5.
     */
    private byte[] signatureImage;

    /**
     * Any argument may be null, and toAsn leaves null fields out of the encoding.
     */
    public PersonalUserData(Integer gender,
            String firstName,
            String familyName,
            String emailAddress,
                            String unused)
    {
        this.gender = gender;
        this.firstName = firstName;
        this.familyName = familyName;
        this.emailAddress = emailAddress;
        this.unusedText = unused;
    }

    /**
     * Creates a {@link PersonalUserData} instance from an ASN.1 sequence.
     *
     * @throws ParseException if the sequence is empty, does not start with a
     *         version number or its version is too new
     */
    public PersonalUserData(Sequence obj) throws ParseException
    {
        // c indexes the sequence; after the version is read it is 1, so the loop starts at the
        // first tagged element.
        int c = 0;
        if(obj.size() >= 1) {

            // Check if asn sequence version number is ok
            Asn1Object objVer = obj.getElement(c++);
            if (objVer instanceof AsnInteger)
            {
                version = ((AsnInteger) objVer).toBigInteger().intValue();

                // Versions up to and including 65536 are accepted, so encodings with smaller
                // numbers still parse; 65537 or more throws a ParseException at offset 0.
                if(version > 1 << 16) {

                    throw new ParseException("The version of this user info ASN sequence is too new (" + version +")!", 0);
                }

                // Extract the content of the asn sequence
                for (int i = c; i < obj.size(); i++) {
                    Asn1Object element = obj.getElement(i);

                    // Untagged elements are logged and skipped, so one malformed element does not
                    // stop the remaining ones from being read.
                    if (element instanceof DERTaggedObject) {
                        DERTaggedObject derElement = (DERTaggedObject) element;

                        // Only the tag number decides which field is filled; each case assigns
                        // directly, so a repeated tag overwrites the earlier value.
                        switch (derElement.getTagNumber()) {
                            case 1:
                                // asImplicit reinterprets the tagged content as the expected type;
                                // a null result is logged, and the field keeps whatever value it
                                // had before.
                                AsnEnumerated gender = (AsnEnumerated) derElement.asImplicit(10);

                                if(gender != null)
                                    this.gender = gender.toBigInteger().intValue();
                                else {
                                    Logger.logError("Could not parse parameter tagged of PersonalUserData as 'gender'.");
                                }
                                break;
                            case 2:

                                TeletexString firstName = (TeletexString) derElement.asImplicit(12);

                                if(firstName != null)
                                    this.firstName = firstName.toString();
                                else {
                                    Logger.logError("Could not parse parameter tagged of PersonalUserData as 'first name'.");
                                }
                                break;
                            case 3:

                                TeletexString familyName = (TeletexString) derElement.asImplicit(12);

                                if(familyName != null)
                                    this.familyName = familyName.toString();
                                else {
                                    Logger.logError("Could not parse parameter tagged of PersonalUserData as 'family name'.");
                                }
                                break;
                            case 4:

                                TeletexString emailAddress = (TeletexString) derElement.asImplicit(12);

                                if(emailAddress != null)
                                    this.emailAddress = emailAddress.toString();
                                else {
                                    Logger.logError("Could not parse parameter tagged of PersonalUserData as 'email address'.");
                                }
                                break;

                            case 5:

                                OctetString signatureImage = (OctetString) derElement.asImplicit(4);

                                // getValue can throw IOException; it is logged with its message
                                // and the image stays null.
                                if(signatureImage != null)
                                    try {
                                        this.signatureImage = signatureImage.getValue();
                                    } catch (IOException e) {
                                        Logger.logExceptionWithMessage(e, "Could not parse parameter tagged of PersonalUserData as 'signature image': " + e.getMessage());
                                    }
                                else {
                                    Logger.logError("Could not parse parameter tagged of PersonalUserData as 'signature image'.");
                                }

                                break;
                            default:
                                // Unknown tags are logged rather than rejected, so extra fields do
                                // not abort parsing.
                                Logger.logError("Object with unknown tag (" + derElement.getTagNumber() + ") found in PersonalUserData.");
                        }

                    } else {
                        Logger.logError("Parameter is not of type ASNTaggedObject in PersonalUserData.");
                    }
                }


            }
            else
                throw new ParseException("The first parameter 'asnSequenceVersionNumber' of PersonalUserData is not of type ASNInteger", 0);
        }
        else
            throw new ParseException("PersonalUserData has no elements.", 0);
    }


    /**
     * Returns an ASN.1 object representing this user data. See
     * the class definition for an ASN.1 type definition of the
     * sequence returned.
     *
     * @return An ASN.1 sequence representing this user data.
     */
    public Sequence toAsn()
    {
        Sequence res =  new Sequence(true);


        // write version number for this asn sequence
        res.addElement(new AsnInteger(BigInteger.valueOf(version)));

        // Each optional field is wrapped with the same context tag number that the parsing
        // constructor switches on.
        if (gender != null)
            res.addElement(new DERTaggedObject(new AsnEnumerated(BigInteger
                    .valueOf(gender)), 1, true));

        if (firstName != null)
            res.addElement(new DERTaggedObject(new TeletexString(firstName), 2,
                    true));

        if (familyName != null)
            res.addElement(new DERTaggedObject(new TeletexString(familyName), 3,
                    true));

        if (emailAddress != null)
            res.addElement(new DERTaggedObject(new TeletexString(
                    emailAddress), 4,
                    true));

        if (signatureImage != null)
            res.addElement(new DERTaggedObject(new OctetString(
                    signatureImage), 5,
                    true));

        return res;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getUnusedText() {
        return unusedText;
    }

    /**
     * Returns the internal array itself, so changes the caller makes alter this object.
     */
    public byte[] getSignatureImage() {
        return signatureImage;
    }
}
