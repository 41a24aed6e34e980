/*
 * Request without parameters that names the server operation listing data items. On failure,
 * getErrorResponse wraps the code and message in a DateStampResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DataItemListRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100003L;

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getDataItemList";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new DateStampResponse(aErrorCode, aErrorMessage);
    }

}
