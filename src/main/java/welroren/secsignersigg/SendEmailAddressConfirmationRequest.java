/*
 * Asks the mobile server to send a confirmation message to one email address. The address is
 * stored unchanged, and failures are reported as an AuthResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class SendEmailAddressConfirmationRequest extends SecPKIRequest {


    private static final long serialVersionUID = 100002L;

    private String emailAddress;

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.sendEmailAddressConfirmation";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        // Error handlers must expect an AuthResponse from this request.
        return new AuthResponse(errorCode, errorMessage);
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
