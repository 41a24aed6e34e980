/*
 * Error response for a failed device token update; it only passes its code and message to the
 * mobile error base.
 */
package welroren.secsignersigg;

public class UpdateDeviceTokenErrorResponse extends MobileAuthErrorResponse {
    private static final long serialVersionUID = 100004L;

    public UpdateDeviceTokenErrorResponse() {
    }

    public UpdateDeviceTokenErrorResponse(int errorCode, String errorMsg) {

        super(errorCode, errorMsg);
    }

}
