package welroren.secsignersigg;

public class UnbindRequest extends LdapMessage {

    /**
     * @param mesID The ID of the message
     * @param payload
     */
    public UnbindRequest(int mesID, Sequence payload) {
        super(mesID);
    }


    /**
     * @param mesID The ID of the message
     */
    public UnbindRequest(int mesID) {
        super(mesID);
    }


    @Override
    protected DERTaggedObject encodeProtocolOp() {
        // Application tag 2 with a NULL body identifies an UnbindRequest.
        return new DERTaggedObject(AsnNull.INSTANCE, 2, true, false, true);
    }
}
