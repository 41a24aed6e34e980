/*
 * Mobile-auth request carrying a SecSign id, naming the operation that creates a soft key for that
 * id. A failure is returned as a FailureResponse holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class CreateSoftKeyRequest extends MobileAuthRequest
{

    private static final long serialVersionUID = 100001L;

    private String secSignId;

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.createSoftKeyForSecSignId";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new FailureResponse(aErrorCode, aErrorMessage);
    }

    public void setSecSignId(String aSecSignId)
    {
        secSignId = aSecSignId;
    }

    public String getSecSignId()
    {
        return secSignId;
    }
}
