/*
 * Error response for a failed person update; it only passes its code and message to the mobile
 * error base.
 */
package welroren.secsignersigg;

public class UpdatePersonErrorResponse extends MobileAuthErrorResponse {
    private static final long serialVersionUID = 100004L;

    public UpdatePersonErrorResponse() {
    }

    public UpdatePersonErrorResponse(int errorCode, String errorMsg) {

        super(errorCode, errorMsg);
    }

}
