/*
 * Carries a user id and names the server operation that deletes it. A failure is returned as an
 * AckOnlyResponse holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteUserIdRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100006L;

    /**
     * Boxed, so it is null until setUserId is called.
     */
    private Integer userId;

    public void setUserId(Integer aUserId)
    {
        userId = aUserId;
    }

    public Integer getUserId()
    {
        return userId;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqDeleteUserId";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new AckOnlyResponse(aErrorCode, aErrorMessage);
    }

}
