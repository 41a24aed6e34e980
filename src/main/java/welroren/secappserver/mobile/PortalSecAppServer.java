package welroren.secappserver.mobile;

import java.net.Socket;
import java.sql.Connection;

import welroren.secsignersigg.AbstractRequestHandler;
import welroren.secsignersigg.AcceptSharedFolderInvitationResponse;
import welroren.secsignersigg.DocumentFolderService;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.SecAppServerThread;

/**
 * Executes the portal requests of the SecPKI API ("welroren.secappserver.mobile.PortalSecAppServer.acceptPublicSharedFolderInvitation")
 * on the portal's document folder service.
 */
public class PortalSecAppServer extends AbstractRequestHandler
{
  public PortalSecAppServer ( RequestContext configuration , SecAppServerThread session , final Socket client )
  {  super ( configuration , session , client );  }

  /**
   * Accepts the public share of a folder. The folder service opens a public share to every SecSign ID without an
   * acceptance (DocumentFolderService.checkFolderAccess), so there is nothing to store; a server without the
   * portal's folder service refuses it.
   */
  public void acceptPublicSharedFolderInvitation () throws Exception
  {
    Connection con = getConnection();
    // Nothing is stored, so the answer depends only on the type of the configured service, and a
    // repeated call gets the same answer. Status 4210 tells the client that this server has no
    // portal folder service.
    if (context.getService() instanceof DocumentFolderService)
      sendResponse(new AcceptSharedFolderInvitationResponse(0, "OK"), con);
    else
      sendResponse(new AcceptSharedFolderInvitationResponse(4210, "This server offers no portal folder service."), con);
  }
}
