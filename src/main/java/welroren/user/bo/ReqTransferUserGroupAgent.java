/*
 * Request that carries a user id id, a user group id and a removeAgent flag to the server method
 * named by getRequestName. Errors come back as a ResTransferUserGroupAgent with the given code and
 * message.
 */
package welroren.user.bo;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReqTransferUserGroupAgent extends SecPKIRequest {

    private static final long serialVersionUID = 1L;

    private Long userIdId;
    private Long userGroupId;
    /**
     * This is a boxed Boolean, so it can be null as well as true or false, and unboxing a null
     * value throws NullPointerException.
     */
    private Boolean removeAgent;

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.transferUserGroupAgent";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
        return new ResTransferUserGroupAgent(errorCode, errorMessage);
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(Long userGroupId) {
        this.userGroupId = userGroupId;
    }

    public Boolean getRemoveAgent() {
        return removeAgent;
    }

    public void setRemoveAgent(Boolean removeAgent) {
        this.removeAgent = removeAgent;
    }
}
