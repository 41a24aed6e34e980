/*
 * Error response for a failed public key update; it only passes its code and message to the mobile
 * error base.
 */
package welroren.secsignersigg;

public class UpdatePublicKeyErrorResponse extends MobileAuthErrorResponse {
    private static final long serialVersionUID = 100004L;

    public UpdatePublicKeyErrorResponse() {
    }

    public UpdatePublicKeyErrorResponse(int errorCode, String errorMsg) {

        super(errorCode, errorMsg);
    }

}
