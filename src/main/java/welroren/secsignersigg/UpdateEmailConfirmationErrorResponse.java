/*
 * Error response for a failed email confirmation update; it only passes its code and message to
 * the mobile error base.
 */
package welroren.secsignersigg;

public class UpdateEmailConfirmationErrorResponse extends MobileAuthErrorResponse {
    private static final long serialVersionUID = 100001L;

    public UpdateEmailConfirmationErrorResponse() {
    }

    public UpdateEmailConfirmationErrorResponse(int errorCode, String errorMsg) {

        super(errorCode, errorMsg);
    }

}
