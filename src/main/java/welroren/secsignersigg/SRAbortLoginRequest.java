package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Represents the request to abort a login: {@code SRAbortLoginRequest}.
 */
public class SRAbortLoginRequest extends SRMessage
{
    private String  sessionId;

    private boolean abortFlag;

    private String  reason;

    /**
     * @param sessionId The session identifier to use.
     * @param abortFlag the abort flag.
     * @param reason    reason for abort (optional) 
     */
    public SRAbortLoginRequest( String sessionId,
                                boolean abortFlag,
                                String reason )
    {
        this.sessionId   = sessionId;
        this.abortFlag   = abortFlag;
        this.reason      = reason;
    }


    /**
     * Parse an ASN.1 sequence to {@code SRAbortLoginRequest}.
     *
     * @param sequence the parsed ASN.1 sequence.
     * @throws ParseException if the syntax of {@code SRAbortLoginRequest} is broken.
     */
    public SRAbortLoginRequest(Sequence sequence)
    throws ParseException
    {
        // Element 0 is the session id and element 1 the abort flag; an optional element 2 holds
        // the reason.
        this.sessionId = sequence.getElement(0).toString();
        this.abortFlag = ((AsnBoolean)sequence.getElement(1)).getValue();

        // Check for optional parameters:
        if (sequence.size() > 2)
        {
            // Any tag is accepted for element 2, not only 0.
            this.reason  = ((DERTaggedObject) sequence.getElement(2)).asExplicit().toString();
        }
    }


    @Override
    protected DERTaggedObject toAsn1()
    {
        Sequence sequence = new Sequence(true);
        sequence.addElement(new TeletexString(this.sessionId));
        sequence.addElement(AsnBoolean.valueOf(this.abortFlag));

        // The reason is left out when it is null, which is why parsing treats element 2 as
        // optional.
        if (null != this.reason)
        {
            sequence.addElement(new DERTaggedObject(new TeletexString(this.reason), 0, false));
        }

        // Tag 19 marks this message type.
        return new DERTaggedObject(sequence, 19, false);
    }


    /**
     * @return The session identifier to use.
     */
    public String getSessionId() {
        return this.sessionId;
    }


    /**
     * @return the abort flag.
     */
    public boolean getAbortFlag() {
        return this.abortFlag;
    }

    /**
     * @return reason for abort (optional).
     */
    public String getReason() {
        return this.reason;
    }


    /**
     * @see SRMessage#getTypeName()
     */
    @Override
    public String getTypeName()
    {
        return "SRAbortLoginRequest";
    }

}
