/*
 * Request with no fields of its own that only names the mobile server operation for emailing a
 * user. Its failures are reported as SessionResponse2.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class SendEmailToSecSignIdRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100007L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.sendEMailToSecSignID";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new SessionResponse2(errorCode, errorMessage);
    }
}
