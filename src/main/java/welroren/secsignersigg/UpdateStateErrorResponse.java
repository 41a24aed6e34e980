/*
 * Error response for a failed state update; it only passes its code and message to the mobile
 * error base.
 */
package welroren.secsignersigg;

public class UpdateStateErrorResponse extends MobileAuthErrorResponse {
    private static final long serialVersionUID = 100003L;

    public UpdateStateErrorResponse() {
    }

    public UpdateStateErrorResponse(int errorCode, String errorMsg) {

        super(errorCode, errorMsg);
    }

}
