/*
 * Request without parameters that names the server operation returning the country list. On
 * failure, getErrorResponse wraps the code and message in a StringListResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class CountryListRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100006L;

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getCountryList";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new StringListResponse(aErrorCode, aErrorMessage);
    }

}
