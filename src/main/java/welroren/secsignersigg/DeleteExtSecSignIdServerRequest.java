/*
 * Carries the numeric id of an external SecSign id server and names the operation that deletes it.
 * A failure is returned as an UpdateExtSecSignIdServerErrorResponse holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteExtSecSignIdServerRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100001L;

    /**
     * Boxed Long, so it is null until the setter is called.
     */
    private Long extSecSignIdServer;

    public void setExtSecSignIdServer(Long aExtSecSignIdServer)
    {
        extSecSignIdServer = aExtSecSignIdServer;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.deleteExtSecSignIdServer";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new UpdateExtSecSignIdServerErrorResponse(aErrorCode, aErrorMessage);
    }

    public Long getExtSecSignIdServer()
    {
        return extSecSignIdServer;
    }
}
