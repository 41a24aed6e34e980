/*
 * Request without parameters that names the trust center operation exporting a CRL. On failure,
 * getErrorResponse wraps the code and message in an EmptyOkResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ExportCrlRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100007L;

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqExportCRL";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new EmptyOkResponse(aErrorCode, aErrorMessage);
    }

}
