/*
 * Plain data holder that links a user id number to a trusted id string and a user agent string.
 * defAttributes hands out three attribute names, which match the protected fields one for one and
 * in the order they are declared.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class UserIdTrustedId extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "userIdId",
        "trustedId",
        "userAgent",
    };

    protected Long userIdId;
    protected String trustedId;
    protected String userAgent;

    @Override
    public String[] defAttributes() {
        // The same static array is returned on every call, so a caller that changes its elements
        // changes the attribute list for every instance.
        return attributeNames;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public String getTrustedId() {
        return trustedId;
    }

    public void setTrustedId(String trustedId) {
        this.trustedId = trustedId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
