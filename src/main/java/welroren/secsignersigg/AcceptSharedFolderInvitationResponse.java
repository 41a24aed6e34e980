/*
 * Response to an invitation-acceptance request: the no-argument form stands for success, the other
 * passes an error code and text to the superclass.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class AcceptSharedFolderInvitationResponse extends SecPKIResponse
{
    private static final long serialVersionUID = 100001L;

    public AcceptSharedFolderInvitationResponse()
    {
        super();
    }

    public AcceptSharedFolderInvitationResponse(int errorCode, String errorText)
    {
        super(errorCode, errorText);
    }
}
