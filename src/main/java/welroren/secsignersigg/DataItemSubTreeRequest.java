/*
 * Requests the getDataItemSubTree operation, taking all of its parameters from IntRangeRequest and
 * reporting failures as a RawListResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class DataItemSubTreeRequest extends IntRangeRequest {

    private static final long serialVersionUID = 100003L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getDataItemSubTree";
    }


    /**
     * A fresh response object is created per call from the given code and text.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new RawListResponse(errorCode, errorText);
    }

}
