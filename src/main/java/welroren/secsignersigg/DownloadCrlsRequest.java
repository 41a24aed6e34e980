/*
 * Carries a CA id and names the trust center operation that downloads CRLs. A failure is returned
 * as a TimestampResponse holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class DownloadCrlsRequest extends SecPKIRequest
{

    private static final long serialVersionUID = 100007L;

    /**
     * Boxed, so it stays null when no CA id is set.
     */
    private Integer caId;

    public void setCaId(Integer aCaId)
    {
        caId = aCaId;
    }

    public Integer getCaId()
    {
        return caId;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKITrustcenterSecAppServer.reqDownloadCRLs";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new TimestampResponse(aErrorCode, aErrorMessage);
    }

}
