/*
 * Carries a user group id and a user group name for reqGetUserGroupMembers, with failures reported
 * as a PersUsrIdArrayResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class UserGroupMembersRequest extends SecPKIRequest {

    private static final long serialVersionUID = 2017092801L;

    /**
     * The two values are independent: setting one does not clear the other, and each stays null
     * until it is set.
     */
    private Long userGroupId;
    private String userGroupName;


    public void setUserGroupId(Long userGroupId) {
        this.userGroupId = userGroupId;
    }

    public void setUserGroupName(String userGroupName) {
        this.userGroupName = userGroupName;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqGetUserGroupMembers";
    }


    /**
     * Builds a new response from the given code and text each call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new PersUsrIdArrayResponse(errorCode, errorText);
    }

    public Long getUserGroupId() {
        return userGroupId;
    }
}
