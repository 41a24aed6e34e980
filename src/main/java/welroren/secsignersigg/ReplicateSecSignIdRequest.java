/*
 * Request that asks the server to replicate a batch of request queue entries for one organisation.
 * It names the target server operation by a fully qualified method string and reports failures as
 * a RequestIdResponse.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.SecSignReqQueueE;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReplicateSecSignIdRequest extends SecPKIRequest {


    private static final long serialVersionUID = 100004L;
    private Long orgId;
    /**
     * The setter stores the caller's array reference, so changes made to that array afterwards
     * show up in this request.
     */
    private SecSignReqQueueE[] requests;

    public void setOrgId(final Long orgId) {
        this.orgId = orgId;
    }

    public void setRequests(final SecSignReqQueueE[] requests) {
        this.requests = requests;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.replicateSecSignIDRequests";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new RequestIdResponse(errorCode, errorMessage);
    }

}
