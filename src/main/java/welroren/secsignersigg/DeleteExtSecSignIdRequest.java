/*
 * Carries a SecSign id and a numeric external SecSign id and names the server operation that
 * deletes the external id. Both values are stored and returned as given. A failure is returned as
 * a MessageResponse holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteExtSecSignIdRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100001L;

    private String secSignId;

    /**
     * Boxed Long, so it is null until setExtSecSignId is called.
     */
    private Long extSecSignId;

    public void setSecSignId(String aSecSignId)
    {
        secSignId = aSecSignId;
    }

    public void setExtSecSignId(Long aExtSecSignId)
    {
        extSecSignId = aExtSecSignId;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.deleteExtSecSignId";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new MessageResponse(aErrorCode, aErrorMessage);
    }

    public String getSecSignId()
    {
        return secSignId;
    }

    public Long getExtSecSignId()
    {
        return extSecSignId;
    }
}
