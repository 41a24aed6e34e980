package welroren.secappserver.pintan;

import java.net.Socket;
import java.sql.Connection;
import java.util.List;

import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinError;
import welroren.pintan.bo.ReqChangePin;
import welroren.pintan.bo.ReqChangePinAdmin;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ReqGetPINErrorHistory;
import welroren.pintan.bo.ReqWritePinTanAdmin;
import welroren.pintan.bo.ResChangePin;
import welroren.pintan.bo.ResChangePinAdmin;
import welroren.pintan.bo.ResGetPINErrorHistory;
import welroren.pintan.bo.ResGetPinTanAdminAdmin;
import welroren.secsignersigg.AbstractRequestHandler;
import welroren.secsignersigg.PinAccountService;
import welroren.secsignersigg.PinErrorDao;
import welroren.secsignersigg.PinTanAdminDao;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.SecAppServerThread;
import welroren.user.bo.UserId;

/**
 * Executes the PIN/TAN requests of the SecPKI API: the session calls the method that the request
 * names ("welroren.secappserver.pintan.PINTANSecAppServer.changePin") after the requester was
 * authenticated and allowed to run it. A failure thrown here is sent back as the request's error
 * response by the session.
 */
public class PINTANSecAppServer extends AbstractRequestHandler
{
  public PINTANSecAppServer ( RequestContext configuration , SecAppServerThread session , final Socket client )
  {  super ( configuration , session , client );  }

  /**
   * The session authenticates the PIN account and answers before any handler runs.
   */
  public void pinAuthentication ()
  {
  }

  /**
   * Creates a PIN account in the requester's organisation.
   */
  public void createAccount () throws Exception
  {
    Connection con = getConnection();
    ReqCreateAccount request = (ReqCreateAccount) getRequest();
    PinAccountService service = new PinAccountService(context, session);
    // The account is created for the session's user in the session's organisation.
    sendResponse(service.createAccount(con, session.getUserId(), session.getSessionOrgId(), request), con);
  }

  /**
   * Changes the PIN of the requesting PIN account, which must give its old PIN.
   */
  public void changePin () throws Exception
  {
    Connection con = getConnection();
    ReqChangePin request = (ReqChangePin) getRequest();
    PinAccountService service = new PinAccountService(context, session);
    // The admin path below calls the same service method with false and sets no old PIN.
    sendResponse(service.changePin(con, session.getUserId(), request, true), con);
  }

  /**
   * Sets a new PIN for a PIN account of the administrator's organisation.
   */
  public void changePinAdmin () throws Exception
  {
    Connection con = getConnection();
    ReqChangePinAdmin request = (ReqChangePinAdmin) getRequest();
    PinAccountService service = new PinAccountService(context, session);
    // The lookup is bound to the session's organisation, so an account of another organisation
    // answers 1013 just like a missing one.
    Pin pin = service.findPinAccount(con, session.getSessionOrgId(), request.getAccount());
    if (null == pin)
    {
      sendResponse(new ResChangePinAdmin(1013, "account '" + request.getAccount() + "' not found."), con);
      return;
    }
    // The owner carries only the account's user ID, and the change below carries only the new PIN.
    UserId owner = new UserId();
    owner.setId(pin.getUserIdId());
    ReqChangePin change = new ReqChangePin();
    change.setNewPIN(request.getNewPIN());
    ResChangePin changed = service.changePin(con, owner, change, false);
    // The status and message of the change are passed through unchanged, so a refused PIN answers
    // with the service's own code.
    sendResponse(new ResChangePinAdmin(changed.getStatusCode(), changed.getStatusMsg()), con);
  }

  /**
   * Reads the failed logins of a PIN account of the administrator's organisation.
   */
  public void getPINErrorHistory () throws Exception
  {
    Connection con = getConnection();
    ReqGetPINErrorHistory request = (ReqGetPINErrorHistory) getRequest();
    Pin pin = new PinAccountService(context, session).findPinAccount(con, session.getSessionOrgId(), request.getExtAccountName());
    if (null == pin)
    {
      sendResponse(new ResGetPINErrorHistory(1013, "account '" + request.getExtAccountName() + "' not found."), con);
      return;
    }
    // The example sets only the PIN ID, so all failed logins of that account are listed. An
    // account with none gets an empty list and status 0.
    PinError pattern = new PinError();
    pattern.setPinId(pin.getId());
    List<PinError> errors = new PinErrorDao(context, session).findByExample(pattern, con);
    ResGetPINErrorHistory response = new ResGetPINErrorHistory(0, "OK");
    response.setPinErrorHistory(errors);
    sendResponse(response, con);
  }

  /**
   * Reads the PIN policy of PIN accounts of the administrator's organisation.
   */
  public void getPinTanAdminAdmin () throws Exception
  {
    Connection con = getConnection();
    ResGetPinTanAdminAdmin response = new ResGetPinTanAdminAdmin(0, "OK");
    // The policy is read for the session's organisation only.
    response.setPinTanAdmin(new PinTanAdminDao(context, session).getPolicy(con, 1, session.getSessionOrgId()));
    sendResponse(response, con);
  }

  /**
   * Stores the PIN policy given in the request.
   */
  public void writePinTanAdmin () throws Exception
  {
    Connection con = getConnection();
    ReqWritePinTanAdmin request = (ReqWritePinTanAdmin) getRequest();
    // The DAO builds the answer itself, so its status goes back unchanged.
    sendResponse(new PinTanAdminDao(context, session).writePolicy(con, request), con);
  }
}
