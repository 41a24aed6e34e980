package welroren.pintan.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Changes the PIN of the requesting PIN account; the request's PIN is the old PIN. Without a policy
 * type the policy of PIN accounts applies.
 */
public class ReqChangePin extends SecPKIRequest {

    private static final long serialVersionUID = 100115L;

    private String newPIN;
    /**
     * Null means the policy of PIN accounts applies to the new PIN.
     */
    private Long policyTypeId;

    public String getNewPIN() {
        return newPIN;
    }

    public void setNewPIN(String newPIN) {
        this.newPIN = newPIN;
    }

    public Long getPolicyTypeId() {
        return policyTypeId;
    }

    public void setPolicyTypeId(Long policyTypeId) {
        this.policyTypeId = policyTypeId;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pintan.PINTANSecAppServer.changePin";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        // A failed change is answered as a ResChangePin with the error code and message.
        return new ResChangePin(errorCode, errorMessage);
    }
}
