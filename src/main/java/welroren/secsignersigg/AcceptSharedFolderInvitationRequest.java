/*
 * Describes the request that accepts a public shared folder invitation, naming the server method
 * it targets and producing the matching response type when an error has to be reported.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class AcceptSharedFolderInvitationRequest extends SecPKIRequest
{
    private static final long serialVersionUID = 100003L;

    @Override
    public String getRequestName()
    {
        return "welroren.secappserver.mobile.PortalSecAppServer.acceptPublicSharedFolderInvitation";
    }

    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorText)
    {
        return new AcceptSharedFolderInvitationResponse(errorCode, errorText);
    }
}
