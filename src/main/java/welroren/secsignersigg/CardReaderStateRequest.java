/*
 * Request without parameters that names the control operation reading the card reader state. On
 * failure, getErrorResponse wraps the code and message in a CardReaderArrayResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class CardReaderStateRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100005L;

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.ControlSecAppServer.reqGetCardReaderState";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new CardReaderArrayResponse(aErrorCode, aErrorMessage);
    }

}
