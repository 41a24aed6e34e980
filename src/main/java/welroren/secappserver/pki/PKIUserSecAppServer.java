package welroren.secappserver.pki;

import java.net.Socket;
import java.sql.Connection;

import welroren.secsignersigg.AbstractRequestHandler;
import welroren.secsignersigg.CheckDataItemAccessRequest;
import welroren.secsignersigg.DataItemRequest;
import welroren.secsignersigg.DataItemService;
import welroren.secsignersigg.DeleteUserIdRequest;
import welroren.secsignersigg.HashTreeArchiver;
import welroren.secsignersigg.InsertUserGroupRequest;
import welroren.secsignersigg.InsertUserRequest;
import welroren.secsignersigg.LicenceInformationRequest;
import welroren.secsignersigg.OrgSigHashCountRequest;
import welroren.secsignersigg.ProcessAccessDao;
import welroren.secsignersigg.RelatedUserCertificateRequest;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.RootAdminRequest;
import welroren.secsignersigg.RunScheduleOnceRequest;
import welroren.secsignersigg.ScheduleDao;
import welroren.secsignersigg.SearchUserIdRequest;
import welroren.secsignersigg.SecAppServerThread;
import welroren.secsignersigg.SecPKIServerStatusTask;
import welroren.secsignersigg.StartSchedulerRequest;
import welroren.secsignersigg.StopSchedulerRequest;
import welroren.secsignersigg.UpdateDataItemAccessRequest;
import welroren.secsignersigg.UpdateProcessAccessRequest;
import welroren.secsignersigg.UpdateUserCertRequest;
import welroren.secsignersigg.UpdateUserRoleRequest;
import welroren.secsignersigg.UpdateUserStatusRequest;
import welroren.secsignersigg.UserCertificateManager;
import welroren.secsignersigg.UserGroupDao;
import welroren.secsignersigg.UserGroupDataItemAccessService;
import welroren.secsignersigg.UserIdService;
import welroren.secsignersigg.UserIdsResponse;
import welroren.secsignersigg.UserRoleDao;
import welroren.secsignersigg.UserStatusDao;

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
   * Answers the server status to a logged-in requester; before a login the session answers it.
   */
  public void getSecPKIServerStatus ()
  {
    new SecPKIServerStatusTask(context, session, socket).processServerStatus();
  }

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

  /**
   * Creates a user ID with its person, certificates and PIN account.
   */
  public void insertUser () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new UserIdService(context, session).insertUser((InsertUserRequest) getRequest(), con), con);
  }

  /**
   * Deletes a user ID with its data.
   */
  public void reqDeleteUserId () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new UserIdService(context, session).deleteUserId((DeleteUserIdRequest) getRequest(), con), con);
  }

  /**
   * Reads the licence's limits and how much of them is used.
   */
  public void reqGetLicenceInformation () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new UserIdService(context, session).getLicenceInformation(con, (LicenceInformationRequest) getRequest()), con);
  }

  /**
   * Adds, replaces or removes a certificate of a user ID; the validity check follows the settings.
   */
  public void reqUpdateUserCert () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new UserIdService(context, session).updateCertificate((UpdateUserCertRequest) getRequest(), true, null, con), con);
  }

  /**
   * Checks the requester's access to a data item.
   */
  public void checkDataItemAccess () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new DataItemService(context, session).checkAccess(con, (CheckDataItemAccessRequest) getRequest()), con);
  }

  /**
   * Stores a data item.
   */
  public void reqInsertDataItem () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new DataItemService(context, session).saveDataItem((DataItemRequest) getRequest(), con), con);
  }

  /**
   * Changes the user groups' access to data items.
   */
  public void reqUpdateDataItemAccess () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new UserGroupDataItemAccessService(context, session).applyChanges(con, (UpdateDataItemAccessRequest) getRequest()), con);
  }

  /**
   * Creates a user group.
   */
  public void reqInsertUserGroup () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new UserGroupDao(context, session).insertUserGroup(con, (InsertUserGroupRequest) getRequest()), con);
  }

  /**
   * Changes the user groups' access to data processes.
   */
  public void reqUpdateProcessAccess () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new ProcessAccessDao(context, session).applyProcessAccesses(con, (UpdateProcessAccessRequest) getRequest()), con);
  }

  /**
   * Changes the group memberships of a user ID.
   */
  public void reqUpdateUserRole () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new UserRoleDao(context, session).updateUserRoles(con, (UpdateUserRoleRequest) getRequest()), con);
  }

  /**
   * Changes the status of a user ID.
   */
  public void reqUpdateUserStatus () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new UserStatusDao(context, session).changeUserStatus((UpdateUserStatusRequest) getRequest(), con), con);
  }

  /**
   * Runs a schedule once now.
   */
  public void runScheduleOnce () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new ScheduleDao(context, session).runOnce((RunScheduleOnceRequest) getRequest(), con), con);
  }

  /**
   * Starts a schedule.
   */
  public void startScheduler () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new ScheduleDao(context, session).startSchedule((StartSchedulerRequest) getRequest(), con), con);
  }

  /**
   * Stops a schedule.
   */
  public void stopScheduler () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new ScheduleDao(context, session).stopSchedule((StopSchedulerRequest) getRequest(), con), con);
  }

  /**
   * Counts the signature hashes of an organisation that are covered by over-signatures.
   */
  public void reqGetOrgSigHashCount () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new HashTreeArchiver(context, session).countOverSignatures(con, (OrgSigHashCountRequest) getRequest()), con);
  }

  /**
   * Searches the certificates related to a user certificate.
   */
  public void reqGetRelatedUserCertificate () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new UserCertificateManager(context, session).searchTargetCertificates((RelatedUserCertificateRequest) getRequest(), con), con);
  }
}
