/*
 * Request without parameters that names the server operation calculating a PAdES hash to sign. Its
 * error response differs from the other requests, as noted below.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class PadesHashToSignRequest extends SecPKIRequest
{
    private static final long serialVersionUID = 20180430001L;

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.reqCalculatePadesHashToSign";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        // The error code and message are not passed on: a ReceiptResponse is built with no
        // arguments.
        return new ReceiptResponse();
    }
}
