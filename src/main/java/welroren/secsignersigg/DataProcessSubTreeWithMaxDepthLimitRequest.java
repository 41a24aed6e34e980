/*
 * Requests getDataProcessSubTreeWithMaxDepthLimit; its parameters come entirely from
 * IntRangeRequest, and failures are reported as a RawListResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class DataProcessSubTreeWithMaxDepthLimitRequest extends
        IntRangeRequest {

    private static final long serialVersionUID = 100003L;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getDataProcessSubTreeWithMaxDepthLimit";
    }


    /**
     * Builds a new error response from the given code and text on each call, so no state is shared
     * between failures.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new RawListResponse(errorCode, errorText);
    }

}
