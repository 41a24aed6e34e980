package welroren.secsignersigg;

/**
 * Requests the address book; it adds no fields of its own and only supplies its message name to
 * the base request.
 */
public class GetAddressBookMsg extends PortalRequestMessage {

    public GetAddressBookMsg(int sessionId, int msgNumber) {
        super(sessionId, msgNumber);
    }

    @Override
    public String getMessageName() {
        return "GetAddressBookMsg";
    }
}
