/*
 * Requests getDataItemSubTreeWithMaxDepthLimit; its parameters come entirely from IntRangeRequest,
 * and failures are reported as a RawListResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class DataItemSubTreeWithMaxDepthLimitRequest extends IntRangeRequest {

    private static final long serialVersionUID = 100003L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getDataItemSubTreeWithMaxDepthLimit";
    }


    /**
     * Builds a new error response from the given code and text on each call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new RawListResponse(errorCode, errorText);
    }

}
