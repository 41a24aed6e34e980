/*
 * Carries one signature id for the getSecSignatureInfoById operation, with failures reported as a
 * SignatureInfoResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class SecSignatureInfoRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100009L;

    /**
     * Boxed, so it stays null until setSecSignatureId is called.
     */
    private Integer secSignatureId;


    public void setSecSignatureId(Integer secSignatureId) {
        this.secSignatureId = secSignatureId;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getSecSignatureInfoById";
    }


    /**
     * Builds a new response from the given code and text each call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new SignatureInfoResponse(errorCode, errorText);
    }

    public Integer getSecSignatureId() {
        return secSignatureId;
    }
}
