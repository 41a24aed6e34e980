package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 * This class represents the request of the SRMessageType:
 * SRGetChallengeRequest from the SecSignerRequest ASN.1 syntax.
 */
public class SRGetChallengeRequest extends SRMessage
{
    /**
     * This mandatory value contains a certificate used for authentication.
     */
    private byte[] authCertificate;

    /**
     * Optional value, encoded with tag 3.
     */
    private String optionalValue;

    /**
     * Construct a new {@code SRGetChallengeRequest} ASN.1 object of the type {@code
     * SRMessageType}.
     * 
     * @param userId the optional value.
     * @param authCert the authentication certificate.
     */
    public SRGetChallengeRequest(String userId, byte[] authCert)
    {
        this.optionalValue = userId;
        this.authCertificate  = authCert;
    }

    /**
     * Parse an ASN.1 sequence to {@code SRGetChallengeRequest}.
     * 
     * @param sequence the parsed ASN.1 sequence.
     * @throws ParseException if the syntax of {@code SRGetChallengeRequest} is broken.
     */
    public SRGetChallengeRequest(Sequence sequence)
    throws ParseException
    {
        // The certificate must be element 0; every later element must be an explicit tag 3.
        int index = 0;

        // Parse the first element, which is the mandatory authentication certificate
        // as an octet string.
        try
        {
            this.authCertificate = ((OctetString)sequence.getElement(index)).getValue();
            index++;
        }
        catch(IOException e)
        {
            throw new ParseException(
              "Parsing of the authentication certificate in SRGetChallengeRequest failed: "
            + e.getMessage(), 0);
        }

        // Then check for optional parameters:
        while (index < sequence.size())
        {
            DERTaggedObject taggedObject = (DERTaggedObject)sequence.getElement(index);
            Asn1Object dering = taggedObject.asExplicit();
            if (taggedObject.getTagNumber() == 3)
            {
                this.optionalValue = dering.toString();
            }
            else
            {
                // Unlike the other requests, an unknown optional tag makes parsing fail.
                throw new ParseException(
                  "Optional parameter SRGetChallengeRequest has the illegal tag "
                + taggedObject.getTagNumber() + ".", 0);
            }
            index++;
        }
    }


    @Override
    protected DERTaggedObject toAsn1()
    {
        Sequence sequence = new Sequence(true);

        sequence.addElement(new OctetString(this.authCertificate));

        // Add the optional parameter:
        if (null != this.optionalValue)
        {
            sequence.addElement(
            new DERTaggedObject(
              new TeletexString(this.optionalValue),
              3, false));
        }

        // Tag 11 marks this message type.
        return new DERTaggedObject(sequence, 11, false);
    }


    /**
     * @return the authentication certificate.
     */
    public byte[] getAuthCertificate()
    {
        return this.authCertificate;
    }


    /**
     * @return the optional value.
     */
    public String getOptionalValue()
    {
        return this.optionalValue;
    }

    /**
     * @see SRMessage#getTypeName()
     */
    @Override
    public String getTypeName()
    {
        return "SRGetChallengeRequest";
    }
}
