/*
 * Request without parameters that names the control operation listing available PC/SC reader
 * names. On failure, getErrorResponse wraps the code and message in a StringArrayResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class AvailableReaderNamesRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100001L;

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.ControlSecAppServer.reqGetAvailablePcscReaderNames";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new StringArrayResponse(aErrorCode, aErrorMessage);
    }

}
