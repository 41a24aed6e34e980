/*
 * Requests the deleted items; parse and writeFields only delegate to the base request, so the
 * message carries no fields beyond those the base class handles.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class GetDeletedItemsMsg extends PortalRequestMessage {
    public GetDeletedItemsMsg(int sessionId, int msgNumber) {
        super(sessionId, msgNumber);
    }

    @Override
    public String getMessageName() {
        return "GetDeletedItemsMsg";
    }

    @Override
    public int parse(Sequence root) throws ParseException {
        return super.parse(root);
    }

    @Override
    public void writeFields(Sequence root) throws ParseException {
        super.writeFields(root);
    }
}
