package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * Represents a request for irrecoverably locking a SecSignID.
 */
public class LockSecSignIdIrrecoverablyRequest extends MobileAuthRequest {

    /**
     * Same value as LockSecSignIdRequest; this is independent per class.
     */
    private static final long serialVersionUID = 100006L;

    private String secSignId;
    private String reason;
    /**
     * The confirmation and the code are sent as given; this class does not validate either one.
     */
    private String confirmation;
    private String irrecoverableCode;

    public LockSecSignIdIrrecoverablyRequest() {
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

    /**
     * Sets the confirmation of irrecoverable locking.
     *
     * @param confirmation confirmation of irrecoverable locking.
     */
    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    } // setConfirmation

    /**
     * Sets the code used for irrecoverable locking of SecSignID.
     *
     * @param irrecoverableCode irrecoverable SecSignID lock code
     */
    public void setIrrecoverableCode(String irrecoverableCode) {
        this.irrecoverableCode = irrecoverableCode;
    } // setIrrecoverableCode

    @Override
    public String getRequestName() {
        // This string names the server method to call and must match it exactly.
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.lockSecSignIDIrrecoverably";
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
        // Errors for this request come back as a SessionCloseResponse.
        return new SessionCloseResponse(errorCode, errorMsg);
    } // getErrorResponse

    public String getSecSignId() {
        return secSignId;
    }

    public String getReason() {
        return reason;
    }

    public String getIrrecoverableCode() {
        return irrecoverableCode;
    }
} // LockSecSignIdIrrecoverablyRequest
