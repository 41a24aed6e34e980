/*
 * Carries a SecSign ID with its current restore code and a replacement code for the mobile
 * server's restore code update. Failures come back as an UpdateRestoreCodeErrorResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class UpdateRestoreCodeRequest extends MobileAuthRequest {


    private static final long serialVersionUID = 100001L;

    /**
     * The current code and the new code are separate fields, so both must be set for a replacement
     * request.
     */
    private String restoreCode;
    private String secSignId;
    private String newRestoreCode;

    public void setSecSignId(String secSignId) {
        this.secSignId = secSignId;
    }

    public void setRestoreCode(String restoreCode) {
        this.restoreCode = restoreCode;
    }

    public void setNewRestoreCode(String newRestoreCode) {
        this.newRestoreCode = newRestoreCode;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.updateSecSignIDRestoreCode";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        // Failures use the restore-code-specific subclass of MobileAuthErrorResponse.
        return new UpdateRestoreCodeErrorResponse(errorCode, errorMessage);
    }

    public String getSecSignId() {
        return secSignId;
    }

    public String getRestoreCode() {
        return restoreCode;
    }

    public String getNewRestoreCode() {
        return newRestoreCode;
    }
}
