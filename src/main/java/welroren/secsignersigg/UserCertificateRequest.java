/*
 * Carries a user name and an int type and names the server operation returning that user's
 * certificate. A failure is returned as an ArchiveInfoResponse holding the code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class UserCertificateRequest extends SecPKIRequest
{
    private static final long serialVersionUID = 100001L;

    private String userName;

    /**
     * A primitive int, so it is 0 when setType is never called, and it cannot express "no type
     * given".
     */
    private int type;

    public void setType(int aType)
    {
        type = aType;
    }

    public void setUserName(String aUserName)
    {
        userName = aUserName;
    }

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.pki.PKIUserSecAppServer.getCertificateOfUser";
    }

    @Override
    public SecPKIResponse getErrorResponse(int aErrorCode, String aErrorMessage)
    {
        return new ArchiveInfoResponse(aErrorCode, aErrorMessage);
    }

    public String getUserName()
    {
        return userName;
    }

    public int getType()
    {
        return type;
    }
}
