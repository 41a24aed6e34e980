/*
 * Reports whether a SecSign ID's email is confirmed, together with the email, confirmation code
 * and language, to the mobile server. Failures come back as an
 * UpdateEmailConfirmationErrorResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class UpdateEmailConfirmationRequest extends MobileAuthRequest {


    private static final long serialVersionUID = 100001L;

    private String secSignId;
    /**
     * A boxed Boolean, so null (never set) can be told apart from an explicit false.
     */
    private Boolean confirmed;
    private String email;
    private String confirmationCode;
    private String language;

    public void setSecSignId(String secSignId) {
        this.secSignId = secSignId;
    }

    public void setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setConfirmationCode(String confirmationCode) {
        this.confirmationCode = confirmationCode;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.updateSecSignIDEmailConfirmation";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        // Failures are reported with the confirmation-specific subclass of
        // MobileAuthErrorResponse.
        return new UpdateEmailConfirmationErrorResponse(errorCode, errorMessage);
    }

    public String getSecSignId() {
        return secSignId;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }
}
