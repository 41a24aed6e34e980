package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * Represents a request for locking of a SecSignID.
 */
public class LockSecSignIdRequest extends MobileAuthRequest {

    /**
     * LockSecSignIdIrrecoverablyRequest uses the same value; each class is independent.
     */
    private static final long serialVersionUID = 100006L;
    private String secSignId;
    /**
     * The reason is optional here and stays null if it is not set.
     */
    private String reason;

    public LockSecSignIdRequest() {
    }

    /**
     * @param secSignId the secSignId to set
     */
    public void setSecSignId(String secSignId) {
        this.secSignId = secSignId;
    } // setSecSignId

    /**
     * Enables setting user defined locking reason.
     *
     * @param reason text defining reason of locking
     */
    public void setReason(String reason) {
        this.reason = reason;
    } // setReason

    @Override
    public String getRequestName() {
        // This string names the server method to call and must match it exactly.
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.lockSecSignID";
    }

    /**
     * Returns an response object which is inherited from the SecPKIResponse. It
     * is created with the appropriated error code.
     *
     * @param errorCode used to mark the error type within the subclass of the
     * SecPKIResponse.
     * @param errorMsg error message, can be used to attach further information
     * about the error.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMsg) {
        // Errors for this request come back as a SessionCancelResponse.
        return new SessionCancelResponse(errorCode, errorMsg);
    } // getErrorResponse

    public String getSecSignId() {
        return secSignId;
    }

    public String getReason() {
        return reason;
    }
} // LockSecSignIdRequest
