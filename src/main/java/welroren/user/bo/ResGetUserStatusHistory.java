/*
 * Response holding a list of UserStatusHistoryListElement entries. The no-argument constructor
 * builds it with the list unset, and the other constructor sets a status code and message.
 */
package welroren.user.bo;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;

public class ResGetUserStatusHistory extends SecPKIResponse {

    private static final long serialVersionUID = 1L;

    private List<UserStatusHistoryListElement> userStatusHistoryList;

    public ResGetUserStatusHistory() {
    }

    public ResGetUserStatusHistory(int statusCode, String statusMsg) {
        super(statusCode, statusMsg);
    }

    public List<UserStatusHistoryListElement> getUserStatusHistoryList() {
        return userStatusHistoryList;
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public void setUserStatusHistoryList(List<UserStatusHistoryListElement> userStatusHistoryList) {
        this.userStatusHistoryList = userStatusHistoryList;
    }
}
