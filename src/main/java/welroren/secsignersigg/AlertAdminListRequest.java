/*
 * Request without parameters that names the server operation listing alert admins. On failure,
 * getErrorResponse wraps the code and message in an AlertAdminListResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class AlertAdminListRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100008L;

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getAlertAdminList";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new AlertAdminListResponse(aErrorCode, aErrorMessage);
    }

}
