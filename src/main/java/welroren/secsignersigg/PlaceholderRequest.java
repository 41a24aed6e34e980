/*
 * Request whose name is the fixed string "no-request-yet". On failure, getErrorResponse wraps the
 * code and message in a NotificationResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class PlaceholderRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100005L;

    @Override
    public String getRequestName()
    {
        return "no-request-yet";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new NotificationResponse(aErrorCode, aErrorMessage);
    }

}
