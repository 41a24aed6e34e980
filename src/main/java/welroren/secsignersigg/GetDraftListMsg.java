/*
 * Requests the list of drafts; its parse and writeFields only delegate to the base request, so no
 * fields of its own are read or written.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class GetDraftListMsg extends PortalRequestMessage {
    public GetDraftListMsg(int sessionId, int msgNumber) {
        super(sessionId, msgNumber);
    }

    @Override
    public String getMessageName() {
        return "GetDraftListMsg";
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
