package welroren.secappserver.pki;

import java.net.Socket;
import java.sql.Connection;

import welroren.bo.SecPKIServer;
import welroren.secpki.bo.CardReader;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secsignersigg.AbstractRequestHandler;
import welroren.secsignersigg.AckResponse4;
import welroren.secsignersigg.AddCardReaderRequest;
import welroren.secsignersigg.AddSoftSignUnitRequest;
import welroren.secsignersigg.CardReaderArrayResponse;
import welroren.secsignersigg.CardReaderDao;
import welroren.secsignersigg.CertificateResponse;
import welroren.secsignersigg.CloseResponse2;
import welroren.secsignersigg.CountResponse;
import welroren.secsignersigg.DatabaseInitHandler;
import welroren.secsignersigg.ImportResponse;
import welroren.secsignersigg.RemoveCardReaderRequest;
import welroren.secsignersigg.RemoveSoftSignUnitRequest;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.RoleNameArrayResponse;
import welroren.secsignersigg.SecAppServerThread;
import welroren.secsignersigg.SecPKIServerDao;
import welroren.secsignersigg.SequenceResponse;
import welroren.secsignersigg.ServerArrayResponse;
import welroren.secsignersigg.SignUnitLoader;
import welroren.secsignersigg.SoftSignUnitArrayResponse;
import welroren.secsignersigg.SoftSignUnitDao;
import welroren.secsignersigg.StatusResponse3;
import welroren.secsignersigg.StringArrayResponse;
import welroren.secsignersigg.TimestampResponse3;
import welroren.secsignersigg.UpdateCardReaderRequest;
import welroren.secsignersigg.UpdateSoftSignUnitRequest;

/**
 * Executes the control requests of the SecPKI API for a logged-in requester; before a login the
 * session answers the data base requests itself with the same handler.
 */
public class ControlSecAppServer extends AbstractRequestHandler
{
  public ControlSecAppServer ( RequestContext configuration , SecAppServerThread session , final Socket client )
  {  super ( configuration , session , client );  }

  /**
   * Creates the data base user of the SecPKI connection.
   */
  public void reqCreateDbUser ()
  {
    // No connection is fetched and no response is sent here. The init handler gets the socket and
    // answers by itself.
    new DatabaseInitHandler(context, session, socket).createDatabaseUser();
  }

  /**
   * Creates the empty data base tables.
   */
  public void reqCreateDbTables ()
  {
    // Like the user creation above, this leaves the connection and the answer to the init handler.
    new DatabaseInitHandler(context, session, socket).createDatabaseTables();
  }

  /**
   * Answers that the server is reachable.
   */
  public void pingServer () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new CloseResponse2(0, "OK"), con);
  }

  /**
   * Ends the maintenance mode, in which only the server's own host is served.
   */
  public void reqFinishMaintenanceMode () throws Exception
  {
    // The mode is switched off before the connection is fetched, so it stays off even if
    // getConnection fails.
    context.setMaintenanceMode(false);
    Connection con = getConnection();
    sendResponse(new StatusResponse3(0, "OK"), con);
  }

  /**
   * Lists the names of the schedules that run on this server.
   */
  public void reqGetRunningSchedules () throws Exception
  {
    Connection con = getConnection();
    RoleNameArrayResponse response = new RoleNameArrayResponse(0, "OK");
    response.setRoles(context.getRunningScheduleNames());
    sendResponse(response, con);
  }

  /**
   * Answers and then shuts SecPKI down.
   */
  public void reqShutdownSecPKI ()
  {
    // The init handler gets the socket so it can answer before the shutdown. This method sends
    // nothing itself.
    new DatabaseInitHandler(context, session, socket).shutdownSecPKI();
  }

  /**
   * Lists the SecPKI servers that share the data base.
   */
  public void reqGetSecPKIServerList () throws Exception
  {
    Connection con = getConnection();
    ServerArrayResponse response = new ServerArrayResponse(0, "OK");
    response.setServers(new SecPKIServerDao(context, session).readAllBos(con).toArray(new SecPKIServer[0]));
    sendResponse(response, con);
  }

  /**
   * Lists the software signature units of the requester's organisation.
   */
  public void reqGetSoftSignUnits () throws Exception
  {
    Connection con = getConnection();
    SoftSignUnit filter = new SoftSignUnit();
    // Only soft sign units of the session's organisation are listed.
    filter.setOrgId(session.getSessionOrgId());
    SoftSignUnitArrayResponse response = new SoftSignUnitArrayResponse(0, "OK");
    response.setUnits(new SoftSignUnitDao(context, session).findByExample(filter, con).toArray(new SoftSignUnit[0]));
    sendResponse(response, con);
  }

  /**
   * Stores a new software signature unit and answers its ID.
   */
  public void reqAddSoftSignUnit () throws Exception
  {
    Connection con = getConnection();
    SoftSignUnit unit = ((AddSoftSignUnitRequest) getRequest()).getSoftSignUnit();
    new SoftSignUnitDao(context, session).saveNew(unit, con);
    SequenceResponse response = new SequenceResponse(0, "OK");
    // The ID is read from the unit after saveNew. If it is still null, longValue throws before any
    // answer is sent.
    response.setSequence(unit.getId().longValue());
    sendResponse(response, con);
  }

  /**
   * Changes a software signature unit.
   */
  public void reqUpdateSoftSignUnit () throws Exception
  {
    Connection con = getConnection();
    new SoftSignUnitDao(context, session).update(((UpdateSoftSignUnitRequest) getRequest()).getSoftSignUnit(), con);
    sendResponse(new TimestampResponse3(0, "OK"), con);
  }

  /**
   * Deletes a software signature unit.
   */
  public void reqRemoveSoftSignUnit () throws Exception
  {
    Connection con = getConnection();
    new SoftSignUnitDao(context, session).deleteSoftSignUnit(((RemoveSoftSignUnitRequest) getRequest()).getUnitId(), con);
    sendResponse(new CertificateResponse(0, "OK"), con);
  }

  /**
   * Lists the names of the PC/SC card readers that are attached to the server.
   */
  public void reqGetAvailablePcscReaderNames () throws Exception
  {
    Connection con = getConnection();
    StringArrayResponse response = new StringArrayResponse(0, "OK");
    response.setCodes(new SignUnitLoader(context).getReaderNames());
    sendResponse(response, con);
  }

  /**
   * Lists the card readers that are configured for the SecPKI servers.
   */
  public void reqGetCardReaderState () throws Exception
  {
    Connection con = getConnection();
    CardReaderArrayResponse response = new CardReaderArrayResponse(0, "OK");
    // The example sets no field, so the readers are not narrowed by organisation or server, unlike
    // the soft sign units above.
    response.setReaders(new CardReaderDao(context, session).findByExample(new CardReader(), con).toArray(new CardReader[0]));
    sendResponse(response, con);
  }

  /**
   * Stores a new card reader and answers its ID.
   */
  public void reqAddCardReader () throws Exception
  {
    Connection con = getConnection();
    CardReader reader = ((AddCardReaderRequest) getRequest()).getCardReader();
    new CardReaderDao(context, session).insert(reader, con);
    CountResponse response = new CountResponse(0, "OK");
    // intValue keeps only the low 32 bits of the long ID. For example, 2 147 483 648 would be
    // answered as -2 147 483 648.
    response.setCount(reader.getId().intValue());
    sendResponse(response, con);
  }

  /**
   * Changes a card reader.
   */
  public void reqUpdateCardReader () throws Exception
  {
    Connection con = getConnection();
    new CardReaderDao(context, session).update(((UpdateCardReaderRequest) getRequest()).getCardReader(), con);
    sendResponse(new ImportResponse(0, "OK"), con);
  }

  /**
   * Deletes a card reader.
   */
  public void reqRemoveCardReader () throws Exception
  {
    Connection con = getConnection();
    CardReader reader = new CardReader();
    // Only the ID is set on the reader handed to delete.
    reader.setId(Long.valueOf(((RemoveCardReaderRequest) getRequest()).getReaderId()));
    new CardReaderDao(context, session).delete(reader, con);
    sendResponse(new AckResponse4(0, "OK"), con);
  }
}
