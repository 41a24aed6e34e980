/*
 * Parses a DER key description into versions, security levels, challenge, unique id and two
 * authorization lists, and answers whether either list carries tag 600. The constructor reads
 * fixed positions. The root sequence's second element is an octet string whose content is parsed
 * again as a sequence. That sequence's first element holds eight fields, read by index 0 to 7.
 * Each field is type-checked before it is stored. Any ParseException or IOException is logged and
 * rethrown as IllegalArgumentException, so callers see one exception type. The getters and
 * hasAllApplicationsTag only read the stored fields.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

public class AndroidKeyDescription {
    public static int ATTESTATION_VERSION = 1;
    public static int ATTESTATION_SECURITY_LEVEL = 2;

    private int attestationVersion;
    private int attestationSecurityLevel;
    private int keymasterVersion;
    private int keymasterSecurityLevel;
    private byte[] attestationChallenge;
    private byte[] uniqueId;
    private Sequence softwareEnforced;
    private Sequence teeEnforced;

    public AndroidKeyDescription(byte[] data)
    {
        try {
            // Index 1 of the root must be an OctetString; any other type makes the cast throw
            // ClassCastException, which the catch below does not handle.
            Sequence root = new Sequence(data, true);
            OctetString ast = (OctetString) root.getElement(1);
            Sequence seq = new Sequence(ast.getValue(), true);
            // Fields are taken purely by position, so the order 0 to 7 read below must match the
            // order in the encoding.
            Sequence attestionInfo = (Sequence)(seq.getElement(0));

            Asn1Object att = attestionInfo.getElement(0);
            if(!(att instanceof AsnInteger))
            {
                throw new ParseException("Parameter 'attestationVersion' is not of type ASNInteger", 0);
            }
            // BigInteger.intValue keeps only the low 32 bits, so a value outside the int range is
            // not rejected.
            this.attestationVersion = ((AsnInteger)att).toBigInteger().intValue();

            att = attestionInfo.getElement(1);
            if(!(att instanceof AsnEnumerated))
            {
                throw new ParseException("Parameter 'attestationSecurityLevel' is not of type ASNEnumerated", 0);
            }
            this.attestationSecurityLevel = ((AsnInteger)att).toBigInteger().intValue();

            att = attestionInfo.getElement(2);
            if(!(att instanceof AsnInteger))
            {
                throw new ParseException("Parameter 'keymasterVersion' is not of type ASNInteger", 0);
            }
            this.keymasterVersion = ((AsnInteger)att).toBigInteger().intValue();

            att = attestionInfo.getElement(3);
            if(!(att instanceof AsnEnumerated))
            {
                throw new ParseException("Parameter 'keymasterSecurityLevel' is not of type ASNEnumerated", 0);
            }
            this.keymasterSecurityLevel = ((AsnInteger)att).toBigInteger().intValue();

            att = attestionInfo.getElement(4);
            if(!(att instanceof OctetString))
            {
                throw new ParseException("Parameter 'attestationChallenge' is not of type ASNOctetString", 0);
            }
            // getAttestationChallenge returns this same array reference.
            this.attestationChallenge = ((OctetString)att).getValue();

            att = attestionInfo.getElement(5);
            if(!(att instanceof OctetString))
            {
                throw new ParseException("Parameter 'uniqueId' is not of type ASNOctetString", 0);
            }
            this.uniqueId = ((OctetString)att).getValue();

            att = attestionInfo.getElement(6);
            if(!(att instanceof Sequence))
            {
                throw new ParseException("Parameter 'softwareEnforced' is not of type ASNSequenceOrSet", 0);
            }
            // Stored as-is; hasAllApplicationsTag later casts every element of this sequence to
            // DERTaggedObject.
            this.softwareEnforced = (Sequence)att;

            att = attestionInfo.getElement(7);
            if(!(att instanceof Sequence))
            {
                throw new ParseException("Parameter 'teeEnforced' is not of type ASNSequenceOrSet", 0);
            }
            this.teeEnforced = (Sequence)att;
        } catch (ParseException | IOException e) {
            Logger.logException(e);
            // The caught exception is logged first; only its message is carried into the new
            // exception, not the cause.
            throw new IllegalArgumentException("Can't verify attStmt because the cert extension 1.3.6.1.4.1.11129.2.1.17 (Android KeyStore Extension: KeyDescription) is invalid: "+e.getMessage());
        }
    }

    public byte[] getAttestationChallenge()
    {
        return this.attestationChallenge;
    }

    public boolean hasAllApplicationsTag()
    {
        //Tag ALL_APPLICATIONS is defined as 600. If the Tag is set, then authorizationList.allApplications is present.
        //used to depict that the generated key is accessible to any and all applications.

        if(this.softwareEnforced != null)
        {
            // The software-enforced list is scanned first, and a hit returns true without looking
            // at the TEE list. Any element that is not a DERTaggedObject makes the cast throw
            // ClassCastException.
            for (int i = 0; i < this.softwareEnforced.size(); i++) {
                DERTaggedObject t = (DERTaggedObject) this.softwareEnforced.getElement(i);
                if(t.getTagNumber() == 600)
                {
                    return true;
                }
            }
        }

        if(this.teeEnforced != null)
        {
            for(int i=0; i<this.teeEnforced.size(); i++)
            {
                DERTaggedObject t = (DERTaggedObject)this.teeEnforced.getElement(i);
                if(t.getTagNumber() == 600)
                {
                    return true;
                }
            }
        }

        // Reached when both lists are null, empty, or hold no element with tag number 600.
        return false;
    }
}
