/*
 * Parameterless request for the getRandomNumber operation, with failures reported as a
 * LockResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class RandomNumberRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100008L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getRandomNumber";
    }


    /**
     * Builds a new response from the given code and text each call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new LockResponse(errorCode, errorText);
    }

}
