/*
 * Request without parameters that names the server operation listing admin organisations. On
 * failure, getErrorResponse wraps the given code and message in an OrgListResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class AdminOrgListRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100006L;

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getAdminOrgList";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new OrgListResponse(aErrorCode, aErrorMessage);
    }

}
