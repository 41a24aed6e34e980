package welroren.secsignersigg;

/**
 * This class represents the session cancellation request during the procedure
 * of authentication using SecSignId app: {@code
 * SRCancelSecSignIdAuthSessionRequest} from the SecSignerRequest ASN.1
 * syntax.
 */
public class SRCancelSecSignIdAuthSessionRequest extends SRMessage {
    /**
     * The session identifier.
     */
    private String sessionId;

    /**
     * Construct a new ASN.1 object of the type {@code SRMessageType}:
     * {@code SRCancelSecSignIdAuthSessionRequest}.
     *
     * @param sessionId The session identifier to use.
     */
    public SRCancelSecSignIdAuthSessionRequest(String sessionId) {
        this.sessionId = sessionId;
    }


    /**
     * Parse an ASN.1 sequence to
     * {@code SRCancelSecSignIdAuthSessionRequest}.
     *
     * @param sequence
     *        the parsed ASN.1 sequence.
     */
    public SRCancelSecSignIdAuthSessionRequest(Sequence sequence) {
        // Only element 0 is read; any further elements are ignored.
        this.sessionId = sequence.getElement(0).toString();
    }


    @Override
    protected DERTaggedObject toAsn1() {
        Sequence sequence = new Sequence(true);
        sequence.addElement(new TeletexString(this.sessionId));
        // Tag 17 marks this message type.
        return new DERTaggedObject(sequence, 17, false);
    }


    /**
     * @return The session identifier to use.
     */
    public String getSessionId() {
        return this.sessionId;
    }


    /**
     * @see SRMessage#getTypeName()
     */
    @Override
    public String getTypeName() {
        return "SRCancelSecSignIdAuthSessionRequest";
    }
}
