package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 * This class represents the request to verify a signed challenge:
 * {@code SRVerifySignedChallengeRequest} from the SecSignerRequest ASN.1 syntax.
 */
public class SRVerifySignedChallengeRequest extends SRMessage
{
    /**
     * The session identifier.
     */
    private String  sessionId;
    /**
     * The signed challenge.
     */
    private byte[]  signedChallenge;
    /**
     * The authentication certificate of the user.
     */
    private String  authCertificate;

    /**
     * Create a request to verify a signed challenge.
     *
     * @param sessionId          the session identifier.
     * @param signedChallenge    the signed challenge.
     * @param authCertificate    the authentication certificate of the user.
     */
    public SRVerifySignedChallengeRequest(String sessionId,
                                          byte[] signedChallenge,
                                          String authCertificate)
    {
        this.sessionId       = sessionId;
        this.signedChallenge = signedChallenge;
        this.authCertificate = authCertificate;
    }

    /**
     * Parse an ASN.1 sequence to {@code SRVerifySignedChallengeRequest}.
     *
     * @param  sequence the parsed ASN.1 sequence.
     * @throws ParseException if the syntax of {@code SRVerifySignedChallengeRequest} is broken.
     */
    public SRVerifySignedChallengeRequest(Sequence sequence)
    throws ParseException
    {
        // Element 0 is the session id, element 1 the octet-string challenge, and an optional
        // element 2 with tag 0 holds the certificate.
        this.sessionId = sequence.getElement(0).toString();

        // Parse the second element: The signedChallenge as an octet
        // string.
        try
        {
            // A second element of another type fails with a ClassCastException, not a
            // ParseException.
            Asn1Object secondElement = sequence.getElement(1);
            this.signedChallenge = ((OctetString)secondElement).getValue(); 

        }
        catch(IOException e)
        {
            throw new ParseException(
              "Parsing of the signed challenge in SRVerifySignedChallengeRequest failed: "
            + e.getMessage(), 0);
        }

        // Check for optional parameters:
        if (sequence.size() > 2)
        {
            DERTaggedObject taggedObject = (DERTaggedObject)sequence.getElement(2);
            int taggedObjectNum = taggedObject.getTagNumber();

            // Any optional tag other than 0 is only logged and skipped, so unknown extensions do
            // not break parsing.
            if (taggedObjectNum == 0) {
                 this.authCertificate = taggedObject.asExplicit().toString();
            }
            else
            {
                // Report a warning about the unsupported optional element
                Logger.logWarning("Found unsupported optional element with tag " + taggedObjectNum +
                                  " in SRVerifySignedChallengeRequest.");
            }
        }
    }

    @Override
    protected DERTaggedObject toAsn1()
    {
        // The certificate is always written with tag 0, even though parsing treats it as optional.
        Sequence sequence = new Sequence(true);
        sequence.addElement(new TeletexString(this.sessionId));
        sequence.addElement(new OctetString(this.signedChallenge));
        sequence.addElement(
             new DERTaggedObject(
                  new TeletexString(this.authCertificate),
                  0, false));

        // Tag 20 marks this message type within the request syntax.
        return new DERTaggedObject(sequence, 20, false);
    }

    /**
     * @return the session identifier.
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * @return the signed challenge.
     */
    public byte[] getSignedChallenge() {
        return this.signedChallenge;
    }

    /**
     * @return the authentication certificate of the user.
     */
    public String getAuthCertificate() {
        return this.authCertificate;
    }

    /**
     * @see SRMessage#getTypeName()
     */
    @Override
    public String getTypeName()
    {
        return "SRVerifySignedChallengeRequest";
    }
}
