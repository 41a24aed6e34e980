package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * Represents a request for deleting a SecSignID.
 */
public class DeleteSecSignIdRequest extends MobileAuthRequest {

    /**
     * DeleteSecSignIdDeviceRequest uses the same value; each class is serialized on its own, so
     * they do not clash.
     */
    private static final long serialVersionUID = 20170911001L;

    private String secSignId;

    public DeleteSecSignIdRequest() {

    }

    /**
     * @param secSignId the secSignId to set
     */
    public void setSecSignId(String secSignId) {

        // The SecSignID is the only value sent; no check is made for null.
        this.secSignId = secSignId;

    } // setSecSignId

    @Override
    public String getRequestName() {

        // This string names the server method to call and must match it exactly.
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.deleteSecSignID";

    } // getRequestName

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

        // Errors for this request come back as a DeviceListResponse, not a status response.
        return new DeviceListResponse(errorCode, errorMsg);

    } // getErrorResponse

    public String getSecSignId() {
        return secSignId;
    }
} // DeleteSecSignIdRequest
