/*
 * Carries an optional account id for reqReadAccountListForUserId, with failures reported as an
 * ItemListResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ReadAccountListRequest extends SecPKIRequest {

    private static final long serialVersionUID = 100007L;

    /**
     * Boxed, so it stays null until setAccountId is called.
     */
    private Integer accountId;


    public void setAccountId(Integer accountId) {
        this.accountId = accountId;
    }

    @Override
    public String getRequestName() {
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqReadAccountListForUserId";
    }


    /**
     * Creates a new response from the given code and text on every call.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText) {
        return new ItemListResponse(errorCode, errorText);
    }

    public Integer getAccountId() {
        return accountId;
    }
}
