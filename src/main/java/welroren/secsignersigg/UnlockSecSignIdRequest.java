/*
 * Carries a SecSign ID and an unlock code for the mobile server's unlock operation. Failures are
 * reported as a UserLookupResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class UnlockSecSignIdRequest extends MobileAuthRequest {


    private static final long serialVersionUID = 100005L;
    private String secSignId;
    private String unlockCode;

    public void setSecSignId(final String secSignId) {
        this.secSignId = secSignId;
    }

    public void setUnlockCode(final String unlockCode) {
        this.unlockCode = unlockCode;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.unlockSecSignID";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        // Error handlers must expect a UserLookupResponse here, not an unlock-specific type.
        return new UserLookupResponse(errorCode, errorMessage);
    }

    public String getSecSignId() {
        return secSignId;
    }

    public String getUnlockCode() {
        return unlockCode;
    }
}
