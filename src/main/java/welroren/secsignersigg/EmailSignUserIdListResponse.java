/*
 * Extends SecPKIResponse with a list of EmailSignUserId entries set and read through one accessor
 * pair.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.EmailSignUserId;

public class EmailSignUserIdListResponse extends SecPKIResponse {

    private static final long serialVersionUID = 100005L;

    /**
     * Null until setUserIds runs; the getter hands back the exact list that was stored, so edits
     * through either reference are visible to both.
     */
    private List<EmailSignUserId> userIds;

    public EmailSignUserIdListResponse() {
        super();
    }

    public EmailSignUserIdListResponse(int e, String em) {
        super(e, em);
    }

    public List<EmailSignUserId> getUserIds() {
        return this.userIds;
    }

    public void setUserIds(List<EmailSignUserId> userIds) {
        this.userIds = userIds;
    }

}
