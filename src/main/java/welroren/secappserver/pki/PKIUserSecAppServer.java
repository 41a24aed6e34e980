package welroren.secappserver.pki;

import java.net.Socket;
import java.sql.Connection;

import welroren.secsignersigg.AbstractRequestHandler;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.RootAdminRequest;
import welroren.secsignersigg.SearchUserIdRequest;
import welroren.secsignersigg.SecAppServerThread;
import welroren.secsignersigg.UserIdService;
import welroren.secsignersigg.UserIdsResponse;

/**
 * Executes the user requests of the SecPKI API: the session calls the method that the request
 * names ("welroren.secappserver.pki.PKIUserSecAppServer.searchUserId") after the requester was
 * authenticated and allowed to run it. A failure thrown here is sent back as the request's error
 * response by the session.
 */
public class PKIUserSecAppServer extends AbstractRequestHandler
{
  public PKIUserSecAppServer ( RequestContext configuration , SecAppServerThread session , final Socket client )
  {  super ( configuration , session , client );  }

  /**
   * Creates the first organisation with its groups and its administrator.
   */
  public void insertRootAdmin () throws Exception
  {
    Connection con = getConnection();
    RootAdminRequest request = (RootAdminRequest) getRequest();
    sendResponse(new UserIdService(context, session).insertRootAdmin(con, request), con);
  }

  /**
   * Searches the user IDs of the requester's organisation by the given personal data.
   */
  public void searchUserId () throws Exception
  {
    Connection con = getConnection();
    SearchUserIdRequest request = (SearchUserIdRequest) getRequest();
    UserIdsResponse response = new UserIdsResponse(0, "OK");
    response.setUserIds(new UserIdService(context, session).searchUserIds(session.getSessionOrgId2(), request.getUsers(), con));
    sendResponse(response, con);
  }
}
