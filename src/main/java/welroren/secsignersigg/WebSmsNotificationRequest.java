/*
 * Handles an SMS delivery-report callback by reading its JSON body. It requires senderAddress,
 * deliveryReportMessageStatus, sentOn and deliveredOn, checked in that order, and logs one info
 * line with them and the optional clientMessageId. A missing body or field is logged as an error
 * and stops processing at the first gap, before any reply. Only a complete report gets the empty
 * JSON object back.
 */
package welroren.secsignersigg;

public class WebSmsNotificationRequest extends SecSignWebRequest {

    protected WebSmsNotificationRequest(WebConnection connection, HttpRequest request, RequestTarget target, Long orgId, ServerSession session) {
        super(connection, request, target, orgId, session);
    }

    @Override
    protected void dispatch() {
        this.logNotification();
    }

    private final void logNotification() {
        HttpRequest request = this.getRequest();
        JsonObject json = request.getJsonBody();
        if (null == json) {
            String msg = "The websms.at notification callback request does not contain JSON data in its body.";
            Logger.logError(msg);
            return;
        }
        String senderAdress = json.getString("senderAddress");
        if (null == senderAdress) {
            // The whole JSON object is appended so the log shows what the report did contain.
            String msg = "The websms.at notification callback does not contain senderAddress: " + json;
            Logger.logError(msg);
            return;
        }
        String deliveryStatus = json.getString("deliveryReportMessageStatus");
        if (null == deliveryStatus) {
            String msg = "The websms.at notification callback does not contain deliveryReportMessageStatus: " + json;
            Logger.logError(msg);
            return;
        }
        String sentOn = json.getString("sentOn");
        if (null == sentOn) {
            String msg = "The websms.at notification callback does not contain sentOn: " + json;
            Logger.logError(msg);
            return;
        }
        String deliveredOn = json.getString("deliveredOn");
        if (null == deliveredOn) {
            String msg = "The websms.at notification callback does not contain deliveredOn : "  + json;
            Logger.logError(msg);
            return;
        }
        // clientMessageId is not checked; when it is absent, string concatenation writes it as
        // null in the log line.
        String clientMessageID = json.getString("clientMessageId");

        // log
        String msg = "Received notification from websms.at. "
                + "The SMS to '" + senderAdress + "' sent on '" + sentOn + "' "
                + "has been delivered on '" + deliveredOn + "' "
                + "with status '" + deliveryStatus + "' "
                + "and client message ID '" + clientMessageID + "'.";
        // Logged at info level because a complete report is the normal case; only the missing-data
        // branches log errors.
        Logger.logInfo(msg);
        // the report is taken: the provider reads any other answer as a failed delivery
        sendJson("{}");
    }

}
