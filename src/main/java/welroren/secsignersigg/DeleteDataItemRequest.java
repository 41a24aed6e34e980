/*
 * Carries the numeric id of a data item and names the server operation that deletes it. A failure
 * is returned as a ResultResponse holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteDataItemRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100008L;

    /**
     * Boxed, so it is null until setDataItemId is called.
     */
    private Integer dataItemId;

    public void setDataItemId(Integer aDataItemId)
    {
        dataItemId = aDataItemId;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqDeleteDataItem";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new ResultResponse(aErrorCode, aErrorMessage);
    }

    public Integer getDataItemId()
    {
        return dataItemId;
    }
}
