/*
 * Asks the server operation to check whether a user may access a data item. The user id and data
 * item id are set and read through plain accessors, and a failure is returned as a TextResponse
 * holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class CheckDataItemAccessRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100010L;

    /**
     * The data item id is kept as a String here, while the user id is a boxed Integer that stays
     * null until it is set.
     */
    private String dataItemId;

    private Integer userId;

    public void setUserId(Integer aUserId)
    {
        userId = aUserId;
    }

    public Integer getUserId()
    {
        return userId;
    }

    public void setDataItemId(String aDataItemId)
    {
        dataItemId = aDataItemId;
    }

    public String getDataItemId()
    {
        return dataItemId;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.checkDataItemAccess";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new TextResponse(aErrorCode, aErrorMessage);
    }

}
