/*
 * Request without parameters that names the long-term archive operation checking whether hashes
 * are in a tree. Failures come back as a HashTreeResponse2 holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class AreHashesInTreeRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100005L;

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqAreHashesInTree";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new HashTreeResponse2(aErrorCode, aErrorMessage);
    }

}
