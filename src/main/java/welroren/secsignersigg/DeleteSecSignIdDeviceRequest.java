package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * Represents a request for deleting the SecSignID device.
 */
public class DeleteSecSignIdDeviceRequest extends MobileAuthRequest {

    private static final long serialVersionUID = 20170911001L;

    private String secSignId;
    /**
     * The device index defaults to 0 if it is never set.
     */
    private long deviceIndex;
    /**
     * This request identifies the device both by index and by token, so both are sent as set.
     */
    private String deviceToken;

    public DeleteSecSignIdDeviceRequest() {

    }

    /**
     * @param secSignId the secSignId to set
     */
    public void setSecSignId(String secSignId) {

        this.secSignId = secSignId;

    } // setSecSignId

    /**
     * @param deviceIndex the deviceIndex to set
     */
    public void setDeviceIndex(long deviceIndex) {

        this.deviceIndex = deviceIndex;

    }

    /**
     * @param deviceToken the deviceToken to set
     */
    public void setDeviceToken(String deviceToken) {

        this.deviceToken = deviceToken;

    }

    @Override
    public String getRequestName() {

        // This string names the server method to call and must match it exactly.
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.deleteSecSignIDDevice";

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

        // Errors for this request come back as a PortalStatusResponse.
        return new PortalStatusResponse(errorCode, errorMsg);

    } // getErrorResponse

    public String getSecSignId() {
        return secSignId;
    }

    public long getDeviceIndex() {
        return deviceIndex;
    }
} // DeleteSecSignIdDeviceRequest
