/*
 * Request without parameters that names the trust center operation returning the customer trusted
 * CA id bounds. Failures come back as an IntegerArrayResponse holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class CustomerTrustedCaIdBoundsRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100004L;

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKITrustcenterSecAppServer.getCustomerTrustedCAIdBounds";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new IntegerArrayResponse(aErrorCode, aErrorMessage);
    }

}
