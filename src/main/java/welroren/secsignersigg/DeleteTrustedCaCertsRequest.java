/*
 * Carries a from id and a to id and names the trust center operation that deletes trusted CA
 * certificates. A failure is returned as a TrustedCACertsResponse holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DeleteTrustedCaCertsRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100012L;

    /**
     * Both bounds are boxed and stay null until set. Only fromId has a getter declared here.
     */
    private Integer toId;

    private Integer fromId;

    public void setFromId(Integer aFromId)
    {
        fromId = aFromId;
    }

    public Integer getFromId()
    {
        return fromId;
    }

    public void setToId(Integer aToId)
    {
        toId = aToId;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqDeleteTrustedCACerts";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new TrustedCACertsResponse(aErrorCode, aErrorMessage);
    }

}
