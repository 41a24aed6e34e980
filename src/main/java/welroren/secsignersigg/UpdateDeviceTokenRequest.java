/*
 * Carries a new device token, platform code, signature and SecSign ID for the mobile server's
 * device token update. Failures come back as an UpdateDeviceTokenErrorResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class UpdateDeviceTokenRequest extends MobileAuthRequest {

    private static final long serialVersionUID = 100006L;
    /**
     * The setters store the caller's byte arrays by reference, so changing those arrays later
     * changes this request.
     */
    private byte[] deviceToken;
    /**
     * A primitive int, so the platform is 0 until setPlatform is called. The meaning of each code
     * is not defined here.
     */
    private int platform;
    private byte[] signature;
    private String secSignId;

    public void setDeviceToken(final byte[] deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setPlatform(final int platform) {
        this.platform = platform;
    }

    public void setSignature(final byte[] signature) {
        this.signature = signature;
    }

    public void setSecSignId(final String secSignId) {
        this.secSignId = secSignId;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.updateSecSignIDDeviceToken";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        // Each mobile update request has its own error response subclass, so failures can be told
        // apart by type.
        return new UpdateDeviceTokenErrorResponse(errorCode, errorMessage);
    }

    public String getSecSignId() {
        return secSignId;
    }

    public byte[] getDeviceToken() {
        return deviceToken;
    }

    public int getPlatform() {
        return platform;
    }
}
