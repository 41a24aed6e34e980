/*
 * Error response for a failed restore code update; it only passes its code and message to the
 * mobile error base.
 */
package welroren.secsignersigg;

public class UpdateRestoreCodeErrorResponse extends MobileAuthErrorResponse {
    private static final long serialVersionUID = 100001L;

    public UpdateRestoreCodeErrorResponse() {
    }

    public UpdateRestoreCodeErrorResponse(int errorCode, String errorMsg) {

        super(errorCode, errorMsg);
    }

}
