/*
 * Request without parameters that names the trust center operation changing the signature
 * password. On failure, getErrorResponse wraps the code and message in a DoneResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class ChangeSignaturePasswordRequest extends SecPKIRequest
{
    private static final long serialVersionUID = 20200312001L;

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKITrustcenterSecAppServer.changeSignaturePassword";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new DoneResponse(aErrorCode, aErrorMessage);
    }
}
