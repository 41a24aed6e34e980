/*
 * Response carrying a single user id id and an array of user id ids. Both stay null until they are
 * set, and both are null in an instance built by the error constructor.
 */
package welroren.user.bo;

import welroren.secpki.api.SecPKIResponse;

public class ResTransferUserGroupAgent extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    private Long userIdId;
    private Long[] userIdIdArray;

    public ResTransferUserGroupAgent() {
    }

    public ResTransferUserGroupAgent(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long[] getUserIdIdArray() {
        return userIdIdArray;
    }

    /**
     * Stores the caller's array itself, not a copy.
     */
    public void setUserIdIdArray(Long[] userIdIdArray) {
        this.userIdIdArray = userIdIdArray;
    }
}
