/*
 * Holds paging and filter settings for reqGetHashesToBeOversigned on
 * PKILongTermArchiveSecAppServer; each value is set on its own before the request is used, and
 * failures come back as a SigDocOverResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class HashesToBeOversignedRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100009L;

    /**
     * These are primitives, so any setting that is never made is sent as 0 or false; for example,
     * a request with only setMaxCount(50) has offset 0 and both flags false.
     */
    private int maxCount;
    private boolean withDetails;
    private boolean includeRevoked;
    private int offset;

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setWithDetails(boolean withDetails) {
        this.withDetails = withDetails;
    }

    public void setIncludeRevoked(boolean includeRevoked) {
        this.includeRevoked = includeRevoked;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public boolean isWithDetails() {
        return withDetails;
    }

    public boolean isIncludeRevoked() {
        return includeRevoked;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqGetHashesToBeOversigned";
    }


    /**
     * Creates a new response from the given code and text on each call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new SigDocOverResponse(errorCode, errorText);
    }

}
