/*
 * Carries one user id for the getExtSecSignIdsForUserId operation; failures are reported as an
 * ExtSecSignIdArrayResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ExtSecSignIdsRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100001L;

    /**
     * Boxed, so it stays null until setUserId is called, and it can be set back to null.
     */
    private Long userId;


    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getExtSecSignIdsForUserId";
    }


    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new ExtSecSignIdArrayResponse(errorCode, errorText);
    }

    public Long getUserId() {
        return userId;
    }
}
