/*
 * Request without parameters that names the server operation listing companies. On failure,
 * getErrorResponse wraps the code and message in a StatusResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class CompaniesRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100005L;

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getCompanies";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new StatusResponse(aErrorCode, aErrorMessage);
    }

}
