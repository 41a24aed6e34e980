package welroren.secsignersigg;

/**
 * This class represents the response to the {@code
 * SRCancelSecSignIdAuthSessionRequest} from the SecSignerRequest ASN.1 syntax.
 */
public class SRCancelSecSignIdAuthSessionResponse extends SRMessage {
    /**
     * Construct a new ASN.1 object of the type {@code SRMessageType}:
     * {@code SRCancelSecSignIdAuthSessionResponse}.
     *
     */
    public SRCancelSecSignIdAuthSessionResponse() {
    }


    /**
     * Parse an ASN.1 sequence to
     * {@code SRCancelSecSignIdAuthSessionResponse}.
     *
     * @param sequence
     *        the parsed ASN.1 sequence.
     */
    public SRCancelSecSignIdAuthSessionResponse(Sequence sequence) {
    }


    /**
     * The sequence is always empty; tag 18 marks this message type.
     */
    @Override
    protected DERTaggedObject toAsn1() {
        Sequence sequence = new Sequence(true);
        return new DERTaggedObject(sequence, 18, false);
    }


    /**
     * @see SRMessage#getTypeName()
     */
    @Override
    public String getTypeName() {
        return "SRCancelSecSignIdAuthSessionResponse";
    }
}
