package welroren.secappserver.pki;

import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import welroren.bo.AlertAdmin;
import welroren.bo.Country;
import welroren.bo.Org;
import welroren.bo.Schedule;
import welroren.bo.SecSignature;
import welroren.log.bo.SecPKILogLevel;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.secsignersigg.AckResponse2;
import welroren.secsignersigg.AdaptExtendedPersonDataRequest;
import welroren.secsignersigg.AdaptOrgPersonDataRequest;
import welroren.secsignersigg.AdaptPersonDataTypesRequest;
import welroren.secsignersigg.AlertAdminBl;
import welroren.secsignersigg.AlertAdminListResponse;
import welroren.secsignersigg.ArchiveInfoResponse;
import welroren.secsignersigg.BaseDao;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.CloseResponse;
import welroren.secsignersigg.ConfirmationResponse;
import welroren.secsignersigg.ContactBl;
import welroren.secsignersigg.ContactListResponse;
import welroren.secsignersigg.ContactsOfPersonRequest;
import welroren.secsignersigg.CountryBl;
import welroren.secsignersigg.CountsResponse;
import welroren.secsignersigg.DataItemAccessListRequest;
import welroren.secsignersigg.DataItemAccessListResponse;
import welroren.secsignersigg.DataProcessService;
import welroren.secsignersigg.DeleteExtSecSignIdRequest;
import welroren.secsignersigg.DeleteExtSecSignIdServerRequest;
import welroren.secsignersigg.DeleteScheduleRequest;
import welroren.secsignersigg.DocumentFieldsResponse;
import welroren.secsignersigg.ExtPersonDataDao;
import welroren.secsignersigg.ExtSecSignIdArrayResponse;
import welroren.secsignersigg.ExtSecSignIdDao;
import welroren.secsignersigg.ExtSecSignIdServArrayResponse;
import welroren.secsignersigg.ExtSecSignIdServDao;
import welroren.secsignersigg.ExtSecSignIdsRequest;
import welroren.secsignersigg.GetUserPersonCertListRequest;
import welroren.secsignersigg.ImportDataItemListRequest;
import welroren.secsignersigg.InsertAlertAdminRequest;
import welroren.secsignersigg.InsertExtSecSignIdRequest;
import welroren.secsignersigg.IntRangeRequest;
import welroren.secsignersigg.KeyValuePair;
import welroren.secsignersigg.Logger;
import welroren.secsignersigg.LongStringMapResponse;
import welroren.secsignersigg.MessageResponse;
import welroren.secsignersigg.OrgDao;
import welroren.secsignersigg.OrgListResponse;
import welroren.secsignersigg.OrgPersonDataDao;
import welroren.secsignersigg.PKILogLevelRequest;
import welroren.secsignersigg.PKILogLevelResponse;
import welroren.secsignersigg.PersonDao;
import welroren.secsignersigg.ExtendedResponse;
import welroren.secsignersigg.PersonDataChoiceRequest;
import welroren.secsignersigg.PersonDataChoiceService;
import welroren.secsignersigg.PersonDataChoicesResponse;
import welroren.secsignersigg.SetPersonDataChoiceRequest;
import welroren.secsignersigg.PersonDataTypeDao;
import welroren.secsignersigg.PinAccountService;
import welroren.secsignersigg.ProcessAccessListRequest;
import welroren.secsignersigg.ProcessAccessResponse;
import welroren.secsignersigg.RawListResponse;
import welroren.secsignersigg.RefreshResponse;
import welroren.secsignersigg.ScheduleListRequest;
import welroren.secsignersigg.ScheduleListResponse;
import welroren.secsignersigg.SecPKILogLevelStorage;
import welroren.secsignersigg.SecSignIdBL;
import welroren.secsignersigg.SecSignIdRequest;
import welroren.secsignersigg.SecSignatureInfoRequest;
import welroren.secsignersigg.SecSignatureService;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SignatureInfoResponse;
import welroren.secsignersigg.StatusErrorResponse;
import welroren.secsignersigg.StringListResponse2;
import welroren.secsignersigg.StringListResponse;
import welroren.secsignersigg.TimestampResponse2;
import welroren.secsignersigg.UpdateExtSecSignIdServerErrorResponse;
import welroren.secsignersigg.UserCertificateRequest;
import welroren.secsignersigg.UserGroupListResponse;
import welroren.secsignersigg.UserIdForExtSecSignIdRequest;
import welroren.secsignersigg.UserIdResponse;
import welroren.secsignersigg.UserPersonCertListResponse;
import welroren.secsignersigg.UserRequest;
import welroren.secsignersigg.UserStatusHistoryDao;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.ExtSecSignId;
import welroren.user.bo.ExtSecSignIdServ;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataChoice;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.ReqGetUserStatusHistory;
import welroren.user.bo.ResGetUserStatusHistory;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;
import welroren.user.bo.UserPersonCert;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;
import welroren.user.bo.UserStatusHistoryListElement;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataProcess;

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
import welroren.secsignersigg.ExtPersonDataResponse;
import welroren.secsignersigg.GetUserIdsForPersonRequest;
import welroren.secsignersigg.IntegerArrayResponse2;
import welroren.secsignersigg.IntegerLevelsResponse;
import welroren.secsignersigg.ReadExtendedPersonalDataFieldValueRequest;
import welroren.secsignersigg.ReadExtendedPersonalDataFieldsRequest;
import welroren.secsignersigg.ReadUserIdRequest;
import java.util.Set;
import java.util.TreeSet;
import java.util.Arrays;
import welroren.bo.Contact;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.secsignersigg.AdminResponse;
import welroren.secsignersigg.CancelResponse;
import welroren.secsignersigg.DataItemHolder;
import welroren.secsignersigg.DeleteDataItemRequest;
import welroren.secsignersigg.ExportResponse;
import welroren.secsignersigg.HashRequestResponse;
import welroren.secsignersigg.InsertContactRequest;
import welroren.secsignersigg.InsertScheduleRequest;
import welroren.secsignersigg.PeriodSet;
import welroren.secsignersigg.ReadExtAccountNamesRequest;
import welroren.secsignersigg.RecordListResponse;
import welroren.secsignersigg.ResultResponse;
import welroren.secsignersigg.SavePkiLogLevelRequest;
import welroren.secsignersigg.SecPKIAdminDao;
import welroren.secsignersigg.UpdateDataItemRequest;
import welroren.secsignersigg.UpdateResponse;
import welroren.secsignersigg.WriteSecPKIAdminRequest;
import welroren.secpki.bo.ReqVerifyCertificate;
import welroren.secpki.bo.ResVerifyCertificate;
import welroren.secsignersigg.CertCheckResult;
import welroren.secsignersigg.CertStatusRequest;
import welroren.secsignersigg.X509Cert;
import welroren.secsignersigg.InsertOrgRequest;
import welroren.secsignersigg.MergeSignaturesRequest;
import welroren.secsignersigg.OrgResponse;
import welroren.secsignersigg.PersUsrIdArrayResponse;
import welroren.secsignersigg.ResetResponse;
import welroren.secsignersigg.ServiceException;
import welroren.secsignersigg.UpdateOrgRequest;
import welroren.secsignersigg.UserCertExpWrnDao;
import welroren.secsignersigg.UserGroupMembersRequest;
import welroren.user.bo.PersUsrIdSecSignId;
import welroren.user.bo.ReqTransferUserCertExpWrn;
import welroren.user.bo.ResTransferUserCertExpWrn;
import welroren.user.bo.UserCertExpWrn;
import welroren.user.bo.UserRole;
import java.sql.SQLException;
import welroren.secpki.bo.EmailCondition;
import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailSignCon;
import welroren.secsignersigg.BoException;
import welroren.secsignersigg.EmailConditionService;
import welroren.secsignersigg.EmailEncrConResponse;
import welroren.secsignersigg.EmailEncryptConditionRequest;
import welroren.secsignersigg.EmailSignConResponse;
import welroren.secsignersigg.EmailSignConditionRequest;
import welroren.secsignersigg.EncryptionConditionService;
import welroren.secsignersigg.ItemListResponse;
import welroren.secsignersigg.ListItem;
import welroren.secsignersigg.ReadAccountListRequest;
import welroren.secsignersigg.SignResponse;
import welroren.secsignersigg.SignatureConditionService;
import welroren.secsignersigg.TextPairResponse;
import welroren.secsignersigg.UpdatePersonRequest;
import welroren.secsignersigg.FinishResponse;
import welroren.secsignersigg.InsertExtSecSignIdServerRequest;
import welroren.secsignersigg.OpenResponse;
import welroren.secsignersigg.RemoveTlsSessionRequest;
import welroren.secsignersigg.RevocationResponse;
import welroren.secsignersigg.SyncResponse;
import welroren.secsignersigg.UpdateExtSecSignIdRequest;
import welroren.secsignersigg.UpdateExtSecSignIdServerRequest;
import welroren.secpki.bo.DocumentSig;
import welroren.secpki.bo.DocumentSigCheckResult;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.secsignersigg.CertificateValidator;
import welroren.secsignersigg.HashAlgorithm;
import welroren.secsignersigg.SignedData;
import welroren.secpki.bo.ReqSign;
import welroren.secsignersigg.SignableDocument;
import welroren.secsignersigg.SignUnit;
import welroren.secsignersigg.SignatureResponse;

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
    // The search is scoped by the session's organisation, not by anything in the request.
    response.setUserIds(new UserIdService(context, session).searchUserIds(session.getSessionOrgId(), request.getUsers(), con));
    sendResponse(response, con);
  }

  /**
   * Deletes a schedule with its periods, logs and locks.
   */
  public void deleteSchedule () throws Exception
  {
    Connection con = getConnection();
    new ScheduleDao(context, session).deleteScheduleAndRelated(((DeleteScheduleRequest) getRequest()).getScheduleId(), con);
    sendResponse(new StatusErrorResponse(0, "OK"), con);
  }

  /**
   * Lists the schedules with their periods, all or those of the named server process.
   */
  public void getScheduleList () throws Exception
  {
    Connection con = getConnection();
    Schedule example = new Schedule();
    example.setServerProcess(((ScheduleListRequest) getRequest()).getScheduleName());
    ScheduleListResponse response = new ScheduleListResponse(0, "OK");
    response.setSchedules(new ScheduleDao(context, session).findAllWithPeriods(example, con));
    sendResponse(response, con);
  }

  /**
   * Lists the alert settings of the requester's organisation.
   */
  public void getAlertAdminList () throws Exception
  {
    Connection con = getConnection();
    AlertAdmin example = new AlertAdmin();
    example.setOrgId(session.getSessionOrgId());
    AlertAdminListResponse response = new AlertAdminListResponse(0, "OK");
    response.setAlerts(new AlertAdminBl(context, session).findByExample(example, con));
    sendResponse(response, con);
  }

  /**
   * Stores an alert setting for the requester's organisation.
   */
  public void insertAlertAdmin () throws Exception
  {
    Connection con = getConnection();
    AlertAdmin alertAdmin = ((InsertAlertAdminRequest) getRequest()).getAlertAdmin();
    // The organisation is forced to the requester's, whatever the client sent.
    alertAdmin.setOrgId(session.getSessionOrgId());
    new AlertAdminBl(context, session).insert(alertAdmin, con);
    sendResponse(new CloseResponse(0, "OK"), con);
  }

  /**
   * Lists the external SecSign ID servers.
   */
  public void getExtSecSignIdServers () throws Exception
  {
    Connection con = getConnection();
    ExtSecSignIdServArrayResponse response = new ExtSecSignIdServArrayResponse(0, "OK");
    response.setServIds(new ExtSecSignIdServDao(context, session).readAllBos(con).toArray(new ExtSecSignIdServ[0]));
    sendResponse(response, con);
  }

  /**
   * Deletes an external SecSign ID server.
   */
  public void deleteExtSecSignIdServer () throws Exception
  {
    Connection con = getConnection();
    ExtSecSignIdServDao dao = new ExtSecSignIdServDao(context, session);
    dao.delete(dao.createWithId(((DeleteExtSecSignIdServerRequest) getRequest()).getExtSecSignIdServer()), con);
    sendResponse(new UpdateExtSecSignIdServerErrorResponse(0, "OK"), con);
  }

  /**
   * Lists the names of the countries.
   */
  public void getCountryList () throws Exception
  {
    Connection con = getConnection();
    List<String> names = new ArrayList<>();
    for (Country country : new CountryBl(context, session).readAllBos(con))
      names.add(country.getName());
    StringListResponse response = new StringListResponse(0, "OK");
    response.setTags(names.toArray(new String[0]));
    sendResponse(response, con);
  }

  /**
   * Lists the contacts of a person.
   */
  public void getContactsOfPerson () throws Exception
  {
    Connection con = getConnection();
    ContactListResponse response = new ContactListResponse(0, "OK");
    response.setContacts(new ContactBl(context, session).getContactsByPersonId(((ContactsOfPersonRequest) getRequest()).getPerson().getId(), con));
    sendResponse(response, con);
  }

  /**
   * Lists the status changes of a user ID.
   */
  public void getUserStatusHistory () throws Exception
  {
    Connection con = getConnection();
    UserStatusHistory example = new UserStatusHistory();
    example.setUserIdId(Long.valueOf(((ReqGetUserStatusHistory) getRequest()).getUserIdId()));
    List<UserStatusHistoryListElement> history = new ArrayList<>();
    for (UserStatusHistory status : new UserStatusHistoryDao(context, session).findByExample(example, con))
      history.add(BaseDao.copyValues(status, new UserStatusHistoryListElement()));
    ResGetUserStatusHistory response = new ResGetUserStatusHistory(0, "OK");
    response.setUserStatusHistoryList(history);
    sendResponse(response, con);
  }

  /**
   * Lists the user groups of the requester's organisation.
   */
  public void getUserGroupListOfSysAdmin () throws Exception
  {
    Connection con = getConnection();
    UserGroupListResponse response = new UserGroupListResponse(0, "OK");
    response.setGroups(new UserGroupDao(context, session).findByOrgId(con, session.getSessionOrgId()));
    sendResponse(response, con);
  }

  /**
   * Lists the organisations that the requester administers: all of them for a system
   * administrator, else the own one.
   */
  public void getAdminOrgList () throws Exception
  {
    Connection con = getConnection();
    OrgDao orgDao = new OrgDao(context, session);
    // List.of rejects null, so a requester whose organisation cannot be read makes this throw
    // NullPointerException instead of answering an empty list.
    List<Org> orgs = new UserIdService(context, session).isSysAdminUser(session.getUserId(), con)
        ? orgDao.getAllOrgs(con) : List.of(orgDao.getOrg(session.getSessionOrgId(), con));
    List<String> labels = new ArrayList<>();
    // labels stays parallel to orgs: labels[i] is the short name of orgs[i].
    for (Org org : orgs)
      labels.add(org.getShortName());
    OrgListResponse response = new OrgListResponse(0, "OK");
    response.setOrgs(orgs.toArray(new Org[0]));
    response.setLabels(labels.toArray(new String[0]));
    sendResponse(response, con);
  }

  /**
   * Replaces the organisation's person data fields by those of the request.
   */
  public void adaptOrgPersonalDataFields () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new OrgPersonDataDao(context, session).saveOrgPersonData((AdaptOrgPersonDataRequest) getRequest(), session.getSessionOrgId(), con), con);
  }

  /**
   * Lists the data process accesses of a user group; the request carries the group's ID as its
   * process ID.
   */
  public void getProcessAccessList () throws Exception
  {
    Connection con = getConnection();
    // The process ID field holds the user group's ID.
    Long userGroupId = Long.valueOf(((ProcessAccessListRequest) getRequest()).getProcessId());
    ProcessAccessResponse response = new ProcessAccessResponse(0, "OK");
    response.setProcessAccesses(new ArrayList<>(new DataProcessService(context, session).getUserGroupDataProcesses(userGroupId, con).values()));
    sendResponse(response, con);
  }

  /**
   * Lists the data item accesses of a user group; the request carries the group's ID as its limit.
   */
  public void getDataItemAccessList () throws Exception
  {
    Connection con = getConnection();
    // The limit field holds the user group's ID.
    Long userGroupId = Long.valueOf(((DataItemAccessListRequest) getRequest()).getLimit());
    DataItemAccessListResponse response = new DataItemAccessListResponse(0, "OK");
    response.setAccesses(new ArrayList<>(new DataItemService(context, session).getUserGroupDataItems(userGroupId, con).values()));
    sendResponse(response, con);
  }

  /**
   * Lists the data process with the ID of the request's offset and all below it; without an
   * offset, all data processes.
   */
  public void getDataProcessSubTree () throws Exception
  {
    // Integer.MAX_VALUE works as unlimited depth because the depth counts down once per level.
    sendProcessSubTree(Integer.MAX_VALUE);
  }

  /**
   * Lists the data process with the ID of the request's offset and those below it down to the
   * depth of the request's limit.
   */
  public void getDataProcessSubTreeWithMaxDepthLimit () throws Exception
  {
    Integer limit = ((IntRangeRequest) getRequest()).getLimit();
    // A missing limit means unlimited depth. A limit of 0 answers only the top node, and 1 answers
    // the top with its children.
    sendProcessSubTree(null == limit ? Integer.MAX_VALUE : limit.intValue());
  }

  /**
   * Lists the data item with the ID of the request's offset and all below it; without an offset,
   * all data items.
   */
  public void getDataItemSubTree () throws Exception
  {
    sendItemSubTree(Integer.MAX_VALUE);
  }

  /**
   * Lists the data item with the ID of the request's offset and those below it down to the depth
   * of the request's limit.
   */
  public void getDataItemSubTreeWithMaxDepthLimit () throws Exception
  {
    Integer limit = ((IntRangeRequest) getRequest()).getLimit();
    sendItemSubTree(null == limit ? Integer.MAX_VALUE : limit.intValue());
  }

  private void sendProcessSubTree ( int maxDepth ) throws Exception
  {
    Connection con = getConnection();
    DataProcessService service = new DataProcessService(context, session);
    BusinessObject root = service.getRootDataProcess(con);
    Integer offset = ((IntRangeRequest) getRequest()).getOffset();
    // Without an offset the process tree starts at its root. Otherwise the node is found by ID
    // through the service, unlike items, which are searched in the loaded tree.
    sendSubTree(null == offset ? root : service.findById((DataProcess) root, Long.valueOf(offset.longValue())), maxDepth, con);
  }

  private void sendItemSubTree ( int maxDepth ) throws Exception
  {
    Connection con = getConnection();
    DataItem root = new DataItemService(context, session).getRootDataItem(con);
    Integer offset = ((IntRangeRequest) getRequest()).getOffset();
    BusinessObject top = root;
    if (null != offset)
    {
      // top is reset so that an offset matching no node leaves it null, and sendSubTree refuses
      // that. The whole item tree is walked because the offset is matched by ID.
      top = null;
      for (BusinessObject item : subTree(root, Integer.MAX_VALUE, new ArrayList<>()))
        if (null != item.getId() && item.getId().longValue() == offset.longValue())
          top = item;
    }
    sendSubTree(top, maxDepth, con);
  }

  /**
   * Answers the nodes of the tree below the given top, the top itself unless it is the unnamed
   * root; an unknown top is refused.
   */
  private void sendSubTree ( BusinessObject top , int maxDepth , Connection con ) throws Exception
  {
    if (null == top)
      throw new SecSignerException("There is no entry with the ID " + ((IntRangeRequest) getRequest()).getOffset() + ".");
    List<BusinessObject> items = subTree(top, maxDepth, new ArrayList<>());
    // The unnamed root is left out and only its descendants are answered. With depth 0 and no
    // offset, the answer is empty. remove drops the first element equal to top, which subTree
    // always added first.
    if (null == top.getId())
      items.remove(top);
    RawListResponse response = new RawListResponse(0, "OK");
    response.setItems(items);
    sendResponse(response, con);
  }

  private static List<BusinessObject> subTree ( BusinessObject node , int depth , List<BusinessObject> items )
  {
    // The order is pre-order: each node is added before its children. Depth counts down per level,
    // so 0 yields just the node, 1 adds its children, and a negative depth behaves like 0.
    items.add(node);
    if (depth > 0 && null != node.getChildren())
      for (Object child : node.getChildren())
        subTree((BusinessObject) child, depth - 1, items);
    return items;
  }

  /**
   * Lists the companies that the persons of the requester's organisation work for.
   */
  public void getCompanies () throws Exception
  {
    sendPersonValues("organizationName");
  }

  /**
   * Lists the organisational units of the persons of the requester's organisation.
   */
  public void getOrgUnits () throws Exception
  {
    sendPersonValues("organizationUnit");
  }

  /**
   * Answers the distinct values of a person attribute over the user IDs of the requester's
   * organisation, sorted.
   */
  private void sendPersonValues ( String attribute ) throws Exception
  {
    Connection con = getConnection();
    PersonDao persons = new PersonDao(context, session);
    // attribute is concatenated into the SQL. Callers must pass a fixed column name, never request
    // input, and the organisation ID stays a bound parameter.
    String sql = "SELECT DISTINCT p." + attribute + " FROM " + persons.getQualifiedTableName(new Person()) + " p, "
        + persons.getQualifiedTableName(new UserId()) + " u WHERE u.personId = p.personId AND u.orgId = ? AND p."
        + attribute + " IS NOT NULL ORDER BY 1";
    List<String> names = new ArrayList<>();
    try (PreparedStatement ps = con.prepareStatement(sql))
    {
      ps.setObject(1, session.getSessionOrgId());
      try (ResultSet rs = ps.executeQuery())
      {
        while (rs.next())
          names.add(rs.getString(1));
      }
    }
    StringListResponse2 response = new StringListResponse2(0, "OK");
    response.setNames(names);
    sendResponse(response, con);
  }

  /**
   * Maps the user IDs of the PIN accounts of the requester's organisation to their account names.
   */
  public void getAccountList () throws Exception
  {
    Connection con = getConnection();
    Pin example = new Pin();
    example.setOrgId(session.getSessionOrgId());
    // A TreeMap sorts the user IDs ascending. A user ID with several PIN accounts keeps only the
    // name found last, and a PIN without a user ID makes put throw NullPointerException.
    Map<Long, String> accounts = new TreeMap<>();
    for (Pin pin : new PinAccountService(context, session).findByExample(example, con))
      accounts.put(pin.getUserIdId(), pin.getExtAccountName());
    LongStringMapResponse response = new LongStringMapResponse(0, "OK");
    response.setTexts(accounts);
    sendResponse(response, con);
  }

  /**
   * Answers the log levels that are stored for a SecPKI server, -1 where none are stored, and
   * those that this server runs with.
   */
  public void getPKILogLevel () throws Exception
  {
    Connection con = getConnection();
    SecPKILogLevel example = new SecPKILogLevel();
    example.setSecPKIServerId(Long.valueOf(((PKILogLevelRequest) getRequest()).getLevelId()));
    PKILogLevelResponse response = new PKILogLevelResponse(0, "OK");
    // If several rows match, the last one wins. With no row, these three fields stay as the
    // response was constructed.
    for (SecPKILogLevel level : new SecPKILogLevelStorage(context, session).findByExample(example, con))
    {
      response.setMaxLogLevel(null == level.getMaxLogLevel() ? -1 : level.getMaxLogLevel().intValue());
      response.setJdbcDebugLevel(null == level.getJdbcDebugLevel() ? -1 : level.getJdbcDebugLevel().intValue());
      // A null active flag is reported as inactive.
      response.setDatabaseSettingsActive(Boolean.TRUE.equals(level.getActive()));
    }
    // These two values come from the running process, not the database, so the client can compare
    // them with the stored ones above.
    response.setPropertyMaxLogType(Logger.getInstance().getMaxLogType());
    response.setPropertyJdbcDebugLevel(context.getSettings().getJdbcDebugLevel(-1));
    sendResponse(response, con);
  }

  /**
   * Stores the person data types of the request: the new ones for the requester's organisation,
   * the known ones changed.
   */
  public void adaptPersonalDataTypes () throws Exception
  {
    Connection con = getConnection();
    PersonDataTypeDao dao = new PersonDataTypeDao(context, session);
    PersonDataType[] types = ((AdaptPersonDataTypesRequest) getRequest()).getPersonDataTypes();
    // A null list stores nothing and is still confirmed.
    for (PersonDataType type : null == types ? new PersonDataType[0] : types)
    {
      // A type without an ID is new and gets the requester's organisation. Known types are updated
      // as sent.
      if (null == type.getId())
        dao.createType(type, session.getSessionOrgId(), con);
      else
        dao.updateBoDefault(type, con);
    }
    sendResponse(new ConfirmationResponse(0, "OK"), con);
  }

  /**
   * Replaces the extended personal data of a person, whose ID the request carries as its mode, by
   * the fields of the request.
   */
  public void adaptExtendedPersonalDataFields () throws Exception
  {
    Connection con = getConnection();
    AdaptExtendedPersonDataRequest request = (AdaptExtendedPersonDataRequest) getRequest();
    // The mode carries the person ID. A null mode fails here, before anything is deleted.
    Long personId = Long.valueOf(request.getMode().longValue());
    ExtPersonDataDao dao = new ExtPersonDataDao(context, session);
    ExtPersonData pattern = new ExtPersonData();
    pattern.setPersonId(personId);
    // The old fields are deleted before the import, so a request without fields leaves the person
    // with no extended data.
    dao.delete(pattern, con);
    if (null != request.getPersonDataFields())
      dao.importFields(request.getPersonDataFields(), personId, session.getSessionOrgId(), con);
    sendResponse(new AckResponse2(0, "OK"), con);
  }

  /**
   * Finds the user ID that a SecSign ID of the requester's organisation is assigned to.
   */
  public void getUserIdForSecSignId () throws Exception
  {
    Connection con = getConnection();
    long userIdId = new SecSignIdBL(context, session).getUserIdIdForSecSignId(((SecSignIdRequest) getRequest()).getSecSignId(), session.getSessionOrgId(), con);
    UserIdResponse response = new UserIdResponse(0, "OK");
    response.setUserId(new UserIdService(context, session).findUserId(Long.valueOf(userIdId), con));
    sendResponse(response, con);
  }

  /**
   * Lists the external SecSign IDs of a user ID.
   */
  public void getExtSecSignIdsForUserId () throws Exception
  {
    Connection con = getConnection();
    ExtSecSignId example = new ExtSecSignId();
    example.setUserIdId(((ExtSecSignIdsRequest) getRequest()).getUserId());
    ExtSecSignIdArrayResponse response = new ExtSecSignIdArrayResponse(0, "OK");
    response.setSecSignIds(new ExtSecSignIdDao(context, session).findByExample(example, con).toArray(new ExtSecSignId[0]));
    sendResponse(response, con);
  }

  /**
   * Stores an external SecSign ID of a user ID; the admin client sends the server's ID as the
   * person reference and the user's ID as the server reference.
   */
  public void insertExtSecSignId () throws Exception
  {
    Connection con = getConnection();
    InsertExtSecSignIdRequest request = (InsertExtSecSignIdRequest) getRequest();
    ExtSecSignId extSecSignId = new ExtSecSignId();
    extSecSignId.setExtSecSignIdServID(request.getPersonRef());
    extSecSignId.setSecSignId(request.getExtSecSignId());
    extSecSignId.setUserIdId(request.getServerRef());
    new ExtSecSignIdDao(context, session).insert(extSecSignId, con);
    sendResponse(new RefreshResponse(0, "OK"), con);
  }

  /**
   * Deletes an external SecSign ID, given by its server's ID and its name.
   */
  public void deleteExtSecSignId () throws Exception
  {
    Connection con = getConnection();
    DeleteExtSecSignIdRequest request = (DeleteExtSecSignIdRequest) getRequest();
    ExtSecSignId pattern = new ExtSecSignId();
    // The request's ext SecSign ID field carries the server ID, and its SecSign ID field the name.
    pattern.setExtSecSignIdServID(request.getExtSecSignId());
    pattern.setSecSignId(request.getSecSignId());
    new ExtSecSignIdDao(context, session).deleteByBo(pattern, con);
    sendResponse(new MessageResponse(0, "OK"), con);
  }

  /**
   * Finds the user ID of an external SecSign ID on a server; the answer carries it as its
   * timestamp.
   */
  public void getUserIdForExtSecSignId () throws Exception
  {
    Connection con = getConnection();
    UserIdForExtSecSignIdRequest request = (UserIdForExtSecSignIdRequest) getRequest();
    ExtSecSignId example = new ExtSecSignId();
    example.setExtSecSignIdServID(Long.valueOf(request.getServerId()));
    example.setSecSignId(request.getExtSecSignId());
    List<ExtSecSignId> found = new ExtSecSignIdDao(context, session).findByExample(example, con);
    // Exactly one match with a user ID is required; no match, several matches or a match without a
    // user ID is refused.
    if (found.size() != 1 || null == found.get(0).getUserIdId())
      throw new SecSignerException("There is no user ID for the external SecSign ID '" + request.getExtSecSignId() + "' on server " + request.getServerId() + ".");
    TimestampResponse2 response = new TimestampResponse2(0, "OK");
    // The answer carries the user ID's ID in its timestamp field.
    response.setTimestamp(found.get(0).getUserIdId().longValue());
    sendResponse(response, con);
  }

  /**
   * Answers a stored signature.
   */
  public void getSecSignatureInfoById () throws Exception
  {
    Connection con = getConnection();
    Integer id = ((SecSignatureInfoRequest) getRequest()).getSecSignatureId();
    // A null ID skips the lookup and is refused with "ID null".
    SecSignature signature = null == id ? null : new SecSignatureService(context, session).getById(Long.valueOf(id.longValue()), con);
    if (null == signature)
      throw new SecSignerException("There is no signature with the ID " + id + ".");
    SignatureInfoResponse response = new SignatureInfoResponse(0, "OK");
    response.setSignature(signature);
    sendResponse(response, con);
  }

  /**
   * Lists the user IDs of the requester's organisation with their names, status and account name,
   * found by the search fields of the admin client's user search. The client sends them under
   * other names: the user ID type as the person ID, the status as the page number, the first name
   * as the last name, the last name as the e-mail, the street as the phone, the postal code as the
   * city, the city as the street, the account name as the postal code, the department as the
   * country and the company as the department.
   */
  public void getUserPersonCertList () throws Exception
  {
    Connection con = getConnection();
    GetUserPersonCertListRequest request = (GetUserPersonCertListRequest) getRequest();
    // Each key is paired with the request field that actually carries its value, as the method
    // comment lists. The keys go to searchUserIds as they stand, so renaming them changes what is
    // matched.
    String[][] fields = { { "Vorname", request.getLastName() }, { "Nachname", request.getEmail() },
        { "Strasse", request.getPhone() }, { "Postleitzahl", request.getCity() }, { "Ort", request.getStreet() },
        { "Abteilung", request.getCountry() }, { "Firma", request.getDepartment() } };
    List<KeyValuePair> userData = new ArrayList<>();
    for (String[] field : fields)
      if (null != field[1])
        userData.add(new KeyValuePair(field[0], field[1]));
    UserIdService service = new UserIdService(context, session);
    UserId[] found;
    // With no search field, every user ID of the requester's organisation is listed instead of
    // nothing.
    if (userData.isEmpty())
    {
      UserId example = new UserId();
      example.setOrgId(session.getSessionOrgId());
      found = service.findByExample(example, con).toArray(new UserId[0]);
    }
    else
      found = service.searchUserIds(session.getSessionOrgId(), userData.toArray(new KeyValuePair[0]), con);
    List<UserPersonCert> users = new ArrayList<>();
    for (UserId userId : null == found ? new UserId[0] : found)
    {
      // A missing type counts as 0. It then matches only a type filter of 0 and never the
      // account-name types below.
      long type = null == userId.getUserIdTypeId() ? 0 : userId.getUserIdTypeId().longValue();
      UserStatus status = new UserStatusDao(context, session).getLastUserStatus(con, userId.getId());
      // The person attached to the user ID is preferred, then one loaded by ID. Without either, an
      // empty Person leaves both names null.
      Person person = null != userId.getPerson() ? userId.getPerson()
          : null == userId.getPersonId() ? new Person() : new PersonDao(context, session).getById(userId.getPersonId(), con);
      UserPersonCert user = new UserPersonCert();
      user.setUserIdId(userId.getId());
      user.setLastName(person.getLastName());
      user.setFirstname(person.getFirstName());
      user.setUserStatusTypeId(null == status ? null : status.getUserStatusTypeId());
      // Only user ID types 4 and 17 get an account name. All others get null, so an account-name
      // filter never matches them.
      user.setAccountName(type == 4 || type == 17 ? service.getAuthAccountName(userId.getId(), con) : null);
      // These filters run after loading. A null filter passes everything, and an empty account
      // name counts as no filter. The account name is compared case-insensitively, and
      // equalsIgnoreCase(null) is false.
      if ((null == request.getPersonId() || request.getPersonId().longValue() == type)
          && (null == request.getPageNumber() || Long.valueOf(request.getPageNumber().longValue()).equals(user.getUserStatusTypeId()))
          && (null == request.getZipCode() || request.getZipCode().isEmpty() || request.getZipCode().equalsIgnoreCase(user.getAccountName())))
        users.add(user);
    }
    UserPersonCertListResponse response = new UserPersonCertListResponse(0, "OK");
    response.setPersonCerts(users);
    sendResponse(response, con);
  }

  /**
   * Looks up user IDs by their SecSign IDs in the requester's organisation or by their IDs, and
   * answers each one's ID with its organisation's ID as the version.
   */
  public void getUser () throws Exception
  {
    Connection con = getConnection();
    UserRequest request = (UserRequest) getRequest();
    List<Long> ids = new ArrayList<>();
    List<Long> orgIds = new ArrayList<>();
    // SecSign ID names are resolved before the numeric IDs. ids and versions stay parallel, so
    // versions[i] is the organisation of ids[i].
    if (null != request.getNames())
      for (String name : request.getNames())
      {
        SecSignID secSignId = new SecSignIdBL(context, session).getSecSignIdForUsername(name, session.getSessionOrgId(), true, con);
        ids.add(secSignId.getUserIdId());
        orgIds.add(secSignId.getOrgId());
      }
    if (null != request.getIds())
      for (Long id : request.getIds())
      {
        UserId userId = new UserIdService(context, session).findUserId(id, con);
        // An unknown ID refuses the whole request; IDs already collected are not answered.
        if (null == userId)
          throw new SecSignerException("There is no user ID " + id + ".");
        ids.add(userId.getId());
        orgIds.add(userId.getOrgId());
      }
    DocumentFieldsResponse response = new DocumentFieldsResponse(0, "OK");
    response.setIds(ids.toArray(new Long[0]));
    response.setVersions(orgIds.toArray(new Long[0]));
    sendResponse(response, con);
  }

  /**
   * Lists the choices offered for a person data type.
   */
  public void getPersonDataChoice () throws Exception
  {
    Connection con = getConnection();
    PersonDataChoice example = new PersonDataChoice();
    example.setPersonDataTypeId(Long.valueOf(((PersonDataChoiceRequest) getRequest()).getPersonDataType()));
    PersonDataChoicesResponse response = new PersonDataChoicesResponse(0, "OK");
    response.setChoices(new PersonDataChoiceService(context, session).findByExample(example, con).toArray(new PersonDataChoice[0]));
    sendResponse(response, con);
  }

  /**
   * Adds the named data items that the requester's organisation does not have yet; answers how
   * many were added as the offset and how many it has now as the total.
   */
  public void importDataItemList () throws Exception
  {
    Connection con = getConnection();
    DataItemService service = new DataItemService(context, session);
    String[] names = ((ImportDataItemListRequest) getRequest()).getDataItemNames();
    int added = 0;
    for (String name : null == names ? new String[0] : names)
    {
      DataItem item = new DataItem();
      // The name is trimmed before lookup and storage, so "  A " and "A" count as one. A later
      // duplicate in the same request is looked up after the earlier one was saved.
      item.setShortName(name.trim());
      item.setOrgId(session.getSessionOrgId());
      // Blank names are skipped without counting. A null name fails at trim above.
      if (name.isBlank() || !service.findByExample(item, con).isEmpty())
        continue;
      // A new item's description is its short name.
      item.setDescription(item.getShortName());
      DataItemRequest request = new DataItemRequest();
      request.setDataItem(item);
      service.saveDataItem(request, con);
      added++;
    }
    DataItem example = new DataItem();
    example.setOrgId(session.getSessionOrgId());
    CountsResponse response = new CountsResponse(0, "OK");
    response.setOffset(Integer.valueOf(added));
    // The count is narrowed to int, which truncates values above Integer.MAX_VALUE.
    response.setTotal(Integer.valueOf((int) service.countBo(example, con)));
    sendResponse(response, con);
  }

  /**
   * Answers the certificates of a type of the user ID with a SecSign ID or PIN account of the
   * requester's organisation: each one's encoding, serial number, validity, issuer and subject.
   */
  public void getCertificateOfUser () throws Exception
  {
    Connection con = getConnection();
    UserCertificateRequest request = (UserCertificateRequest) getRequest();
    SecSignID secSignId = new SecSignIdBL(context, session).getSecSignIdForUsername(request.getUserName(), session.getSessionOrgId(), false, con);
    // The PIN account is consulted only when no SecSign ID matches the name. The SecSign ID wins
    // if both exist.
    Pin pin = null != secSignId ? null : new PinAccountService(context, session).findPinAccount(con, session.getSessionOrgId(), request.getUserName());
    Long userIdId = null != secSignId ? secSignId.getUserIdId() : null != pin ? pin.getUserIdId() : null;
    if (null == userIdId)
      throw new SecSignerException("There is no user with the name '" + request.getUserName() + "'.");
    List<UserCertificate> certificates = new UserCertificateManager(context, session).getUserCertificatesByUserIdAndType(con, userIdId, Integer.valueOf(request.getType()));
    // All six arrays are indexed alike: entry i of each describes certificates.get(i). No
    // certificate yields empty arrays, not a refusal.
    int n = certificates.size();
    byte[][] encodings = new byte[n][];
    String[] serials = new String[n];
    Date[] notBefore = new Date[n];
    Date[] notAfter = new Date[n];
    String[] issuers = new String[n];
    String[] subjects = new String[n];
    for (int i = 0; i < n; i++)
    {
      UserCertificate certificate = certificates.get(i);
      encodings[i] = certificate.getCertificate();
      serials[i] = certificate.getSerialNumber();
      notBefore[i] = certificate.getValidNotBefore();
      notAfter[i] = certificate.getValidNotAfter();
      issuers[i] = certificate.getIssuerCommonName();
      subjects[i] = certificate.getSubjectCommonName();
    }
    ArchiveInfoResponse response = new ArchiveInfoResponse(0, "OK");
    // The answer's fields are reused: hashes carry the encodings, names the serial numbers, and
    // created and expiry dates carry the validity bounds.
    response.setHashes(encodings);
    response.setNames(serials);
    response.setCreatedDates(notBefore);
    response.setExpiryDates(notAfter);
    response.setIssuers(issuers);
    response.setSubjects(subjects);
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

  /**
   * Reads all personal data types.
   */
  public void readAllPersonalDataTypes () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new PersonDataTypeDao(context, session).getAllTypes(con), con);
  }

  /**
   * Reads the personal data fields of the requester's organisation.
   */
  public void readOrgPersonalDataFields () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new OrgPersonDataDao(context, session).getOrgPersonData(session.getSessionOrgId(), con), con);
  }

  /**
   * Reads the value of an extended personal data field of a user: the field ID names the user,
   * the field name the personal data type.
   */
  public void readExtendedPersonalDataFieldValue () throws Exception
  {
    Connection con = getConnection();
    ReadExtendedPersonalDataFieldValueRequest request = (ReadExtendedPersonalDataFieldValueRequest) getRequest();
    // The field ID is the user ID's ID. If findUserId returns null, the call to getPersonId below
    // throws.
    UserId user = new UserIdService(context, session).findUserId(request.getFieldId().longValue(), con);
    Long typeId = new PersonDataTypeDao(context, session).findIdByDescription(con, request.getFieldName());
    sendResponse(new ExtPersonDataDao(context, session).checkField(typeId, user.getPersonId(), con), con);
  }

  /**
   * Reads the extended personal data of a person; the request's person data type ID names the
   * person.
   */
  public void readExtendedPersonalDataFields () throws Exception
  {
    Connection con = getConnection();
    ReadExtendedPersonalDataFieldsRequest request = (ReadExtendedPersonalDataFieldsRequest) getRequest();
    ExtPersonDataResponse response = new ExtPersonDataResponse(0, "OK");
    // The person data type ID field carries the person's ID.
    response.setExtPersonData(new ExtPersonDataDao(context, session).findByPersonId(request.getPersonDataTypeId().longValue(), con).toArray(new ExtPersonData[0]));
    sendResponse(response, con);
  }

  /**
   * Reads the IDs of the personal data types that extended personal data use.
   */
  public void readUsedPersonDataTypeId () throws Exception
  {
    Connection con = getConnection();
    Set<Integer> ids = new TreeSet<>();
    // The TreeSet drops duplicates and sorts the type IDs ascending. A field without a type ID
    // throws NullPointerException at intValue.
    for (ExtPersonData field : new ExtPersonDataDao(context, session).findByExample(new ExtPersonData(), con)) {
      ids.add(field.getPersonDataTypeId().intValue());
    }
    IntegerArrayResponse2 response = new IntegerArrayResponse2(0, "OK");
    response.setCodes(ids.toArray(new Integer[0]));
    sendResponse(response, con);
  }

  /**
   * Reads the IDs of the user IDs of a person.
   */
  public void reqGetUserIdsForPerson () throws Exception
  {
    Connection con = getConnection();
    UserId example = new UserId();
    example.setPersonId(((GetUserIdsForPersonRequest) getRequest()).getPersonId().longValue());
    List<Integer> ids = new ArrayList<>();
    for (UserId user : new UserIdService(context, session).findByExample(example, con)) {
      // The IDs are narrowed to int for the response.
      ids.add(user.getId().intValue());
    }
    IntegerLevelsResponse response = new IntegerLevelsResponse(0, "OK");
    response.setLevels(ids.toArray(new Integer[0]));
    sendResponse(response, con);
  }

  /**
   * Reads a user ID with its person and groups.
   */
  public void reqReadUserId () throws Exception
  {
    Connection con = getConnection();
    ReadUserIdRequest request = (ReadUserIdRequest) getRequest();
    UserIdResponse response = new UserIdResponse(0, "OK");
    response.setUserId(new UserIdService(context, session).findUserId(request.getUserId().longValue(), con));
    sendResponse(response, con);
  }

  /**
   * Reads the names of the PIN accounts of a user ID.
   */
  public void reqReadExtAccountNames () throws Exception
  {
    Connection con = getConnection();
    Pin example = new Pin();
    // The request's ext account ID is the user ID's ID.
    example.setUserIdId(((ReadExtAccountNamesRequest) getRequest()).getExtAccountId().longValue());
    List<String> names = new ArrayList<>();
    for (Pin pin : new PinAccountService(context, session).findByExample(example, con)) {
      names.add(pin.getExtAccountName());
    }
    StringListResponse2 response = new StringListResponse2(0, "OK");
    response.setNames(names);
    sendResponse(response, con);
  }

  /**
   * Reads the data items.
   */
  public void reqReadDataItemList () throws Exception
  {
    Connection con = getConnection();
    List<DataItemHolder> records = new ArrayList<>();
    for (DataItem item : new DataItemService(context, session).findByExample(new DataItem(), con)) {
      DataItemHolder holder = new DataItemHolder();
      holder.setDataItem(item);
      records.add(holder);
    }
    RecordListResponse response = new RecordListResponse(0, "OK");
    response.setRecords(records);
    sendResponse(response, con);
  }

  /**
   * Deletes a data item.
   */
  public void reqDeleteDataItem () throws Exception
  {
    Connection con = getConnection();
    DataItemService dataItems = new DataItemService(context, session);
    // The item is read by ID first so that delete receives the stored object.
    dataItems.delete(dataItems.getDataItem(((DeleteDataItemRequest) getRequest()).getDataItemId().longValue(), con), con);
    sendResponse(new ResultResponse(0, "OK"), con);
  }

  /**
   * Changes a data item.
   */
  public void reqUpdateDataItem () throws Exception
  {
    Connection con = getConnection();
    new DataItemService(context, session).update(((UpdateDataItemRequest) getRequest()).getDataItem(), con);
    sendResponse(new ExportResponse(0, "OK"), con);
  }

  /**
   * Stores a new schedule with its periods and starts it when it is active.
   */
  public void insertSchedule () throws Exception
  {
    Connection con = getConnection();
    Schedule schedule = ((InsertScheduleRequest) getRequest()).getSchedule();
    PeriodSet periods = new PeriodSet();
    // A schedule without periods is saved with an empty set.
    if (null != schedule.getSchedulePeriods()) {
      periods.addAll(Arrays.asList(schedule.getSchedulePeriods()));
    }
    new ScheduleDao(context, session).save(con, periods, schedule);
    sendResponse(new UpdateResponse(0, "OK"), con);
  }

  /**
   * Reads the SecPKI settings of the requester's organisation.
   */
  public void reqReadSecPKIAdmin () throws Exception
  {
    Connection con = getConnection();
    SecPKIAdmin example = new SecPKIAdmin();
    example.setOrgId(session.getSessionOrgId());
    List<SecPKIAdmin> found = new SecPKIAdminDao(context, session).findByExample(example, con);
    AdminResponse response = new AdminResponse(0, "OK");
    // Only the first row is answered. With none, the admin is null.
    response.setAdmin(found.isEmpty() ? null : found.get(0));
    sendResponse(response, con);
  }

  /**
   * Stores the SecPKI settings of the requester's organisation in place of the stored ones.
   */
  public void reqWriteSecPKIAdmin () throws Exception
  {
    Connection con = getConnection();
    SecPKIAdmin admin = ((WriteSecPKIAdminRequest) getRequest()).getSecPKIAdmin();
    admin.setOrgId(session.getSessionOrgId());
    SecPKIAdmin stored = new SecPKIAdmin();
    stored.setOrgId(admin.getOrgId());
    SecPKIAdminDao dao = new SecPKIAdminDao(context, session);
    // The stored settings are deleted before the new ones are saved, so each organisation keeps
    // one row. The organisation ID is forced from the session first, so the delete and the save
    // address the requester's own organisation.
    dao.delete(stored, con);
    dao.save(admin, con);
    sendResponse(new HashRequestResponse(0, "OK"), con);
  }

  /**
   * Stores the log levels of a SecPKI server: the key names the server, the level the highest log
   * level and the row version the JDBC debug level.
   */
  public void savePKILogLevel () throws Exception
  {
    Connection con = getConnection();
    SavePkiLogLevelRequest request = (SavePkiLogLevelRequest) getRequest();
    SecPKILogLevel example = new SecPKILogLevel();
    // The key ID selects the server. An existing row is updated in place; otherwise the example,
    // which already carries the server ID, is saved as the new row.
    example.setSecPKIServerId((long) request.getKeyId());
    SecPKILogLevelStorage storage = new SecPKILogLevelStorage(context, session);
    List<SecPKILogLevel> found = storage.findByExample(example, con);
    SecPKILogLevel level = found.isEmpty() ? example : found.get(0);
    level.setMaxLogLevel(request.getLevel());
    level.setJdbcDebugLevel(request.getRowVersion());
    // Saving always activates the database settings, which getPKILogLevel reports as
    // databaseSettingsActive.
    level.setActive(Boolean.TRUE);
    if (found.isEmpty()) {
      storage.save(level, con);
    } else {
      storage.update(level, con);
    }
    sendResponse(new PKILogLevelResponse(0, "OK"), con);
  }

  /**
   * Stores a contact: a new one is inserted, a known one changed.
   */
  public void reqInsertContact () throws Exception
  {
    Connection con = getConnection();
    Contact contact = ((InsertContactRequest) getRequest()).getContact();
    ContactBl contacts = new ContactBl(context, session);
    // A contact without an ID is new and inserted; one with an ID is updated.
    if (null == contact.getId()) {
      contacts.save(contact, con);
    } else {
      contacts.update(contact, con);
    }
    sendResponse(new CancelResponse(0, "OK"), con);
  }

  /**
   * Checks a certificate, its chain and its revocation status for the requester's organisation.
   */
  public void verifyCertificate () throws Exception
  {
    Connection con = getConnection();
    ReqVerifyCertificate request = (ReqVerifyCertificate) getRequest();
    CertStatusRequest check = new CertStatusRequest(new X509Cert(request.getCertificate()));
    check.setRequireNonRepudiation(request.getRequireNonRepudiationFlag());
    ResVerifyCertificate response = new ResVerifyCertificate(0, "OK");
    CertCheckResult result = new CertCheckResult();
    try {
      context.getCertificateValidator(con).validateChain(check, false, request.getCertStatChkType(), null, session.getSessionOrgId(), con);
      response.setValid(Boolean.TRUE);
      // On success the comment is the check's result message; on a ServiceException it is the
      // exception text. Any other exception ends the request as an error.
      result.setComment(check.getResultMessage());
    } catch (ServiceException e) {
      response.setValid(Boolean.FALSE);
      result.setComment(e.getMessage());
    }
    response.setCertCheckResult(result);
    sendResponse(response, con);
  }

  /**
   * Merges the signer infos of several signatures over one document into one signature.
   */
  public void reqMergeSignatures () throws Exception
  {
    Connection con = getConnection();
    MergeSignaturesRequest request = (MergeSignaturesRequest) getRequest();
    sendResponse(new SecSignatureService(context, session).mergeSignatures(request.getDocumentHash(), request.getSignatures()), con);
  }

  /**
   * Reads the certificate expiry warning settings of the requester's organisation, or stores the
   * given ones in their place.
   */
  public void transferUserCertExpWrn () throws Exception
  {
    Connection con = getConnection();
    UserCertExpWrn settings = ((ReqTransferUserCertExpWrn) getRequest()).getUserCertExpWrn();
    UserCertExpWrn stored = new UserCertExpWrn();
    stored.setOrgId(session.getSessionOrgId());
    UserCertExpWrnDao dao = new UserCertExpWrnDao(context, session);
    // Settings in the request replace the stored ones. Without them the stored settings are read.
    if (null != settings) {
      dao.delete(stored, con);
      // The organisation is forced to the requester's, whatever the client sent.
      settings.setOrgId(stored.getOrgId());
      dao.save(settings, con);
    } else {
      List<UserCertExpWrn> found = dao.findByExample(stored, con);
      // With nothing stored, the answer is an object holding only the organisation ID, not null.
      settings = found.isEmpty() ? stored : found.get(0);
    }
    ResTransferUserCertExpWrn response = new ResTransferUserCertExpWrn(0, "OK");
    response.setUserCertExpWrn(settings);
    sendResponse(response, con);
  }

  /**
   * Reads the members of a user group; without a group, the users of the requester's
   * organisation that are in no group.
   */
  public void reqGetUserGroupMembers () throws Exception
  {
    Connection con = getConnection();
    Long groupId = ((UserGroupMembersRequest) getRequest()).getUserGroupId();
    UserRoleDao roles = new UserRoleDao(context, session);
    List<PersUsrIdSecSignId> members = new ArrayList<>();
    if (null != groupId) {
      // Each member is answered by user ID alone.
      for (UserRole role : roles.findUserRoles(groupId, null, con)) {
        members.add(member(role.getUserIdId()));
      }
    } else {
      UserId example = new UserId();
      example.setOrgId(session.getSessionOrgId());
      // One example is reused, and each pass overwrites its user ID. A role in any group keeps the
      // user ID out of the list.
      UserRole role = new UserRole();
      for (UserId user : new UserIdService(context, session).findByExample(example, con)) {
        role.setUserIdId(user.getId());
        if (roles.findByExample(role, con).isEmpty()) {
          members.add(member(user.getId()));
        }
      }
    }
    PersUsrIdArrayResponse response = new PersUsrIdArrayResponse(0, "OK");
    response.setIdentities(members.toArray(new PersUsrIdSecSignId[0]));
    sendResponse(response, con);
  }

  /**
   * Only the user ID's ID is set; the other fields stay at their defaults.
   */
  private static PersUsrIdSecSignId member ( Long userIdId )
  {
    PersUsrIdSecSignId member = new PersUsrIdSecSignId();
    member.setUserIdId(userIdId);
    return member;
  }

  /**
   * Creates an organisation with its SysAdmin group; the requester becomes its administrator.
   */
  public void reqInsertOrg () throws Exception
  {
    Connection con = getConnection();
    new OrgDao(context, session).insert(((InsertOrgRequest) getRequest()).getOrg(), con);
    sendResponse(new ResetResponse(0, "OK"), con);
  }

  /**
   * Changes an organisation and answers it as stored.
   */
  public void reqUpdateOrg () throws Exception
  {
    Connection con = getConnection();
    Org org = ((UpdateOrgRequest) getRequest()).getOrg();
    OrgDao orgs = new OrgDao(context, session);
    orgs.update(org, con);
    OrgResponse response = new OrgResponse(0, "OK");
    // The organisation is read back after the update so the answer shows the stored values.
    response.setOrg(orgs.getOrg(org.getId(), con));
    sendResponse(response, con);
  }

  /**
   * Reads, stores or deletes an e-mail encryption condition: a condition alone is stored, a new
   * condition alone deleted; the answer holds the sorted conditions.
   */
  public void reqEmailEncryptCondition () throws Exception
  {
    Connection con = getConnection();
    EmailEncryptConditionRequest request = (EmailEncryptConditionRequest) getRequest();
    List<EmailCondition> conditions = changeConditions(new EncryptionConditionService(context, session), request.getCondition(), request.getNewCondition(), con);
    EmailEncrConResponse response = new EmailEncrConResponse(0, "OK");
    response.setEncrConfigs(conditions.toArray(new EmailEncrCon[0]));
    sendResponse(response, con);
  }

  /**
   * Reads, stores or deletes an e-mail signature condition as reqEmailEncryptCondition does.
   */
  public void reqEmailSignCondition () throws Exception
  {
    Connection con = getConnection();
    EmailSignConditionRequest request = (EmailSignConditionRequest) getRequest();
    List<EmailCondition> conditions = changeConditions(new SignatureConditionService(context, session), request.getCondition(), request.getNewCondition(), con);
    EmailSignConResponse response = new EmailSignConResponse(0, "OK");
    response.setSignConfigs(conditions.toArray(new EmailSignCon[0]));
    sendResponse(response, con);
  }

  private static List<EmailCondition> changeConditions ( EmailConditionService<?> service , EmailCondition condition ,
                                                         EmailCondition newCondition , Connection con )
    throws BoException, SQLException, SecSignerException
  {
    // A condition takes precedence over a new condition. A new condition alone means delete, and
    // with neither the sorted list is loaded. For example, (null, c) deletes c, while (c, x)
    // stores c and ignores x.
    if (null != condition) {
      // A condition without an ID is inserted, and one with an ID is updated.
      return null == condition.getId() ? service.insertCondition(condition, con) : service.updateCondition(condition, con);
    }
    return null != newCondition ? service.deleteCondition(newCondition, con) : service.loadSortedConditions(con);
  }

  /**
   * Reads the administrator's mail addresses of the settings: the copy recipient and the sender.
   */
  public void reqGetAdminMailConfig () throws Exception
  {
    Connection con = getConnection();
    TextPairResponse response = new TextPairResponse(0, "OK");
    // The name holds the copy recipient and the value holds the sender.
    response.setName(context.getSettings().getMailAdminTo());
    response.setValue(context.getSettings().getMailAdminFrom());
    sendResponse(response, con);
  }

  /**
   * Reads the PIN accounts of a user ID.
   */
  public void reqReadAccountListForUserId () throws Exception
  {
    Connection con = getConnection();
    Pin example = new Pin();
    example.setUserIdId(((ReadAccountListRequest) getRequest()).getAccountId().longValue());
    List<ListItem> items = new ArrayList<>();
    for (Pin pin : new PinAccountService(context, session).findByExample(example, con)) {
      ListItem item = new ListItem();
      item.setId(pin.getId());
      item.setName(pin.getExtAccountName());
      item.setOwnerId(pin.getUserIdId());
      items.add(item);
    }
    ItemListResponse response = new ItemListResponse(0, "OK");
    response.setItems(items);
    sendResponse(response, con);
  }

  /**
   * Stores the changed person of a user ID, which the request's person ID names, and links the
   * user ID to it.
   */
  public void reqUpdatePerson () throws Exception
  {
    Connection con = getConnection();
    UpdatePersonRequest request = (UpdatePersonRequest) getRequest();
    UserIdService users = new UserIdService(context, session);
    // The person ID field is the user ID's ID. The person is stored before the user ID is touched,
    // so if no user ID is found the person change is already made when setPersonId throws.
    UserId user = users.findUserId(request.getPersonId().longValue(), con);
    Person person = request.getPerson();
    new PersonDao(context, session).update(person, con);
    user.setPersonId(person.getId());
    users.update(user, con);
    sendResponse(new SignResponse(0, "OK"), con);
  }

  /**
   * Registers an external SecSign ID server: the request's SecSign ID holds its host name, the
   * server reference its port.
   */
  public void insertExtSecSignIdServer () throws Exception
  {
    Connection con = getConnection();
    InsertExtSecSignIdServerRequest request = (InsertExtSecSignIdServerRequest) getRequest();
    ExtSecSignIdServ server = new ExtSecSignIdServ();
    server.setHostName(request.getSecSignId());
    server.setPort(request.getServerRef());
    new ExtSecSignIdServDao(context, session).save(server, con);
    sendResponse(new SyncResponse(0, "OK"), con);
  }

  /**
   * Changes an external SecSign ID server: the SecSign ID names the server, the ext ID holds its
   * host name and the new SecSign ID its port.
   */
  public void updateExtSecSignIdServer () throws Exception
  {
    Connection con = getConnection();
    UpdateExtSecSignIdServerRequest request = (UpdateExtSecSignIdServerRequest) getRequest();
    ExtSecSignIdServ server = new ExtSecSignIdServ();
    server.setId(request.getSecSignId());
    server.setHostName(request.getExtId());
    server.setPort(request.getNewSecSignId());
    new ExtSecSignIdServDao(context, session).update(server, con);
    // Unlike the other answers, only the message is set; the status code stays as the no-argument
    // constructor leaves it.
    FinishResponse response = new FinishResponse();
    response.setStatusMsg("OK");
    sendResponse(response, con);
  }

  /**
   * Changes an external SecSign ID: the SecSign ID and ext ID name its server and ID, the new ones
   * their values.
   */
  public void updateExtSecSignId () throws Exception
  {
    Connection con = getConnection();
    UpdateExtSecSignIdRequest request = (UpdateExtSecSignIdRequest) getRequest();
    ExtSecSignId stored = new ExtSecSignId();
    stored.setExtSecSignIdServID(request.getSecSignId());
    stored.setSecSignId(request.getExtId());
    ExtSecSignId changed = new ExtSecSignId();
    changed.setExtSecSignIdServID(request.getNewSecSignId());
    changed.setSecSignId(request.getNewExtId());
    // The first argument holds the new values and the second selects the stored row by server and
    // ID.
    new ExtSecSignIdDao(context, session).updateBo(changed, stored, con);
    sendResponse(new OpenResponse(0, "OK"), con);
  }

  /**
   * Removes a TLS session from the cache of the server's TLS servers, so that it cannot be resumed.
   */
  public void removeTLSSessionFromCache () throws Exception
  {
    Connection con = getConnection();
    context.getTlsServer().removeSession(((RemoveTlsSessionRequest) getRequest()).getSessionId());
    sendResponse(new RevocationResponse(0, "OK"), con);
  }

  /**
   * Verifies the CMS signatures of the documents: each signer's signature over its document (or
   * over the content the signature holds) and the signer's certificate, its chain and revocation
   * status for the requester's organisation.
   */
  public void verifySignature () throws Exception
  {
    Connection con = getConnection();
    ReqVerifySignature request = (ReqVerifySignature) getRequest();
    CertificateValidator validator = context.getCertificateValidator(con);
    Long orgId = session.getSessionOrgId();
    DocumentSig[] documents = request.getDocumentSig();
    DocumentSigCheckResult[] results = new DocumentSigCheckResult[documents.length];
    boolean allValid = true;
    // Each document has its own try, so one failing document is marked invalid and the rest are
    // still checked. Any failure clears allValid, which makes the overall answer invalid.
    for (int i = 0; i < documents.length; i++) {
      results[i] = new DocumentSigCheckResult();
      List<String> messages = new ArrayList<>();
      try {
        SignedData signature = new SignedData(documents[i].getSignature());
        for (int k = 0; k < signature.getSignatureCount(); k++) {
          CertStatusRequest check = new CertStatusRequest(signature, k);
          check.setRequireNonRepudiation(request.getRequireNonRepudiationFlag());
          // Without a document, the signature is verified against the content it holds. With one,
          // the digest of the given bytes is checked against the signer.
          if (null == documents[i].getDocument()) {
            validator.verifySignature(check, check.getDateToCheck(), validator.getChainValidator(orgId, con), false, null, orgId, con);
          } else if (signature.verifyDetached(k, digestOf(signature, k, documents[i].getDocument()), check.getDateToCheck(), false, null)) {
            validator.validateChain(check, false, null, signature.getCertificates(k), orgId, con);
          } else {
            // A mismatch is thrown so that the catch below records it like any other failure of
            // this document. It never reaches the session.
            throw new ServiceException(315, "The signature " + k + " does not match the document.");
          }
          messages.addAll(check.getResultMessages());
        }
        // This runs only after every signer passed. A signature with zero signers therefore counts
        // as valid with an empty message list.
        results[i].setValid(true);
      } catch (Exception e) {
        // getMessage() can be null, in which case a null entry is added to the messages of this
        // document.
        messages.add(e.getMessage());
        allValid = false;
      }
      results[i].setCheckMessages(messages.toArray(new String[0]));
    }
    ResVerifySignature response = new ResVerifySignature(0, "OK");
    response.setValid(allValid);
    response.setDocumentSigCheckResult(results);
    sendResponse(response, con);
  }

  private static byte[] digestOf ( SignedData signature , int signer , byte[] document ) throws Exception
  {
    HashAlgorithm digest = signature.getDigestAlgorithm(signer);
    // The reset comes first so that the digest covers only this document, even if the returned
    // algorithm object was used before.
    digest.reset();
    digest.update(document);
    return digest.doFinal();
  }

  /**
   * Signs the request's documents with the soft sign unit that the server selects for the user,
   * the user group and the requester's organisation (or with the requested seal); without one the
   * request is refused.
   */
  public void sign () throws Exception
  {
    Connection con = getConnection();
    ReqSign request = (ReqSign) getRequest();
    // Missing IDs are passed as null rather than unboxed.
    SignUnit unit = context.getSignUnitManager().selectSoftSignUnit(null == request.getUserId() ? null : request.getUserId().longValue(),
        null == request.getUserGroupId() ? null : request.getUserGroupId().longValue(), session.getSessionOrgId(),
        request.getUseSeal(), request.getSignUnitId(), con);
    // A missing sign unit is answered as a -1 status response rather than thrown. Nothing is
    // signed and the method returns here.
    if (null == unit) {
      sendResponse(new SignatureResponse(-1, "No sign unit can be used for this signature request."), con);
      return;
    }
    DocumentSig[] documents = request.getDocumentSig();
    SignableDocument[] signings = new SignableDocument[documents.length];
    // There is one signable per document, in the same order, so signings[i] belongs to
    // documents[i] when the signatures are copied back.
    for (int i = 0; i < documents.length; i++) {
      signings[i] = new SignableDocument(documents[i].getDocument(), con);
    }
    // All documents are signed in one call with the soft key password from the request.
    unit.signRequests(signings, request.getSoftkeyPassword(), null, null, false);
    // The signatures are written into the request's own document objects, and those objects are
    // answered.
    for (int i = 0; i < documents.length; i++) {
      documents[i].setSignature(signings[i].getOcspData());
    }
    SignatureResponse response = new SignatureResponse(0, "OK");
    response.setSignatures(documents);
    sendResponse(response, con);
  }

  /**
   * Replaces the choices offered for a person data type with the request's choices, each stored
   * with that type, as getPersonDataChoice reads them.
   */
  public void setPersonDataChoice () throws Exception
  {
    Connection con = getConnection();
    SetPersonDataChoiceRequest request = (SetPersonDataChoiceRequest) getRequest();
    PersonDataChoiceService service = new PersonDataChoiceService(context, session);
    PersonDataChoice example = new PersonDataChoice();
    example.setPersonDataTypeId(Long.valueOf(request.getPersonDataType()));
    // All choices of the type are deleted first. A request without choices leaves the type with
    // none.
    service.deleteByBo(example, con);
    if (null != request.getChoices())
      for (PersonDataChoice choice : request.getChoices())
      {
        // The ID is cleared so each choice is inserted as a new row even if the client sent stored
        // IDs. The type is forced so no choice lands on another type.
        choice.setId(null);
        choice.setPersonDataTypeId(example.getPersonDataTypeId());
        service.insert(choice, con);
      }
    // Only the message is set; the status code stays as the no-argument constructor leaves it.
    ExtendedResponse response = new ExtendedResponse();
    response.setStatusMsg("OK");
    sendResponse(response, con);
  }
}
