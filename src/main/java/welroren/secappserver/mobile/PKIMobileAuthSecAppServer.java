package welroren.secappserver.mobile;

import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.api.SecPKIResponse;
import welroren.secsignersigg.AbstractRequestHandler;
import welroren.secsignersigg.AsnInteger;
import welroren.secsignersigg.AuthResponse;
import welroren.secsignersigg.AuthSessionException;
import welroren.secsignersigg.AuthStatusResponse;
import welroren.secsignersigg.CancelAuthSessionRequest;
import welroren.secsignersigg.CreateSecSignIdRequest;
import welroren.secsignersigg.CreateSoftKeyRequest;
import welroren.secsignersigg.DataBlobResponse;
import welroren.secsignersigg.DeleteSecSignIdDeviceRequest;
import welroren.secsignersigg.DeleteSecSignIdRequest;
import welroren.secsignersigg.DerParser;
import welroren.secsignersigg.DeviceListResponse;
import welroren.secsignersigg.FailureResponse;
import welroren.secsignersigg.GetAuthSessionStateRequest;
import welroren.secsignersigg.ImportSecSignIdRequest;
import welroren.secsignersigg.LockSecSignIdIrrecoverablyRequest;
import welroren.secsignersigg.LockSecSignIdRequest;
import welroren.secsignersigg.MobileDeviceRequestHandler;
import welroren.secsignersigg.PendingSessionsResponse;
import welroren.secsignersigg.PortalStatusResponse;
import welroren.secsignersigg.ReadyResponse;
import welroren.secsignersigg.RequestAuthSessionRequest;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.SecAppServerThread;
import welroren.secsignersigg.SecSignFlagResponse;
import welroren.secsignersigg.SecSignIdBL;
import welroren.secsignersigg.SecSignIdManager;
import welroren.secsignersigg.SendEmailAddressConfirmationRequest;
import welroren.secsignersigg.Sequence;
import welroren.secsignersigg.SessionCancelResponse;
import welroren.secsignersigg.SessionCloseResponse;
import welroren.secsignersigg.SessionLookupResult;
import welroren.secsignersigg.Sha256Digest;
import welroren.secsignersigg.UnlockSecSignIdRequest;
import welroren.secsignersigg.UpdateDeviceTokenErrorResponse;
import welroren.secsignersigg.UpdateDeviceTokenRequest;
import welroren.secsignersigg.UpdateEmailConfirmationErrorResponse;
import welroren.secsignersigg.UpdateEmailConfirmationRequest;
import welroren.secsignersigg.UpdatePersonErrorResponse;
import welroren.secsignersigg.UpdatePersonRequest2;
import welroren.secsignersigg.UpdatePublicKeyErrorResponse;
import welroren.secsignersigg.UpdatePublicKeyRequest;
import welroren.secsignersigg.UpdateRestoreCodeErrorResponse;
import welroren.secsignersigg.UpdateRestoreCodeRequest;
import welroren.secsignersigg.UpdateStateErrorResponse;
import welroren.secsignersigg.UpdateStateRequest;
import welroren.secsignersigg.UserLookupResponse;
import welroren.secsignersigg.ValidateSecSignIdRequest;
import welroren.user.bo.IdProfile;

/**
 * Executes the SecSign ID requests of the SecPKI API ("welroren.secappserver.mobile.PKIMobileAuthSecAppServer.lockSecSignID")
 * through the SecSign ID service of this server. A refusal of the service is answered as the request's error
 * response with the SecPKI status that the API's client (RemoteAuthSessionService.mapStatusToCode) maps back to
 * the service's error code.
 */
public class PKIMobileAuthSecAppServer extends AbstractRequestHandler
{
  public PKIMobileAuthSecAppServer ( RequestContext configuration , SecAppServerThread session , final Socket client )
  {  super ( configuration , session , client );  }

  /** The work of a request on the SecSign ID service. */
  private interface Work
  {
    /**
     * orgId is always the session's organisation. Only an AuthSessionException thrown by the work
     * becomes an error response. Any other exception leaves answer without sending a response.
     */
    SecPKIResponse run ( SecSignIdManager ids , Long orgId , Connection con ) throws Exception;
  }

  /**
   * Runs the work for the requester's organisation and answers its response, or the request's error response
   * if the service refuses it.
   */
  private void answer ( Work work ) throws Exception
  {
    // The connection is taken before the service check, so the 4210 refusal also goes out over it.
    Connection con = getConnection();
    SecSignIdManager ids = context.getSecSignIdManager();
    SecPKIResponse response;
    if (ids == null)
      response = getRequest().getErrorResponse(4210, "This server offers no SecSign ID service.");
    else
      try {
        response = work.run(ids, session.getSessionOrgId(), con);
      } catch (AuthSessionException e) {
        // The rollback discards what the work wrote before it was refused, so the error response
        // never goes out with a half-done change.
        con.rollback();
        response = getRequest().getErrorResponse(status(e.getErrorCode()), e.getMessage());
      }
    sendResponse(response, con);
  }

  /** @return the SecPKI status of the service's error code, as the API's client reads it */
  static int status ( int errorCode )
  {
    // Every code that is not listed maps to 4204. Error 6, for a missing device, is one of them.
    // For example, error 14 (a state outside 1..3 or an invalid key signature) becomes 4203.
    switch (errorCode) {
      case 2: return 4200;
      case 5: return 4201;
      case 9: return 4212;
      case 11: return 4208;
      case 14: return 4203;
      case 18: return 4209;
      case 22: return 4211;
      case 37: return 4214;
      default: return 4204;
    }
  }

  /** @return the SecSign ID of the organisation; an unknown one is the service's error 2 */
  private static SecSignID load ( SecSignIdManager ids , String secSignId , Long orgId , Connection con ) throws AuthSessionException
  {
    SecSignID id = ids.loadSecSignId(secSignId, orgId, false, con);
    if (id == null)
      throw new AuthSessionException("There is no SecSign ID '" + secSignId + "'.", 2);
    return id;
  }

  /**
   * Starts an authentication session of a SecSign ID; the answer carries the session's ID and its seconds to
   * wait. The request's name fields carry the user's address and the mobile context, its phone the customer.
   */
  public void requestAuthSession () throws Exception
  {
    RequestAuthSessionRequest request = (RequestAuthSessionRequest) getRequest();
    answer((ids, orgId, con) -> {
      // The last-name field is resolved with InetAddress.getByName. A value that cannot be
      // resolved throws UnknownHostException, which is no AuthSessionException and so gets no
      // mapped error response.
      SessionLookupResult result = ids.requestAuthSession(request.getEmail(), orgId, request.getFirstName(),
          InetAddress.getByName(request.getLastName()), request.getPhone(), request.getDeviceName(), session.getRemoteAddress(),
          request.getPushToken(), request.getLanguage(), request.isRequireConfirmation(), false, false, null, 0, null, null, con);
      // A failed lookup is answered with status 4207 in the work's own response. It does not go
      // through the error mapping, and nothing is rolled back.
      if (result.isError())
        return new DataBlobResponse(4207, result.getErrorMessage());
      DataBlobResponse response = new DataBlobResponse(0, "OK");
      // The file-size field carries the session ID, and the chunk-index field carries the lifetime
      // in whole seconds. For example, created at 1 000 ms and expiring at 121 999 ms gives 120,
      // because the fraction is cut off.
      response.setFileSize(result.getSession().getId());
      response.setChunkIndex((int) ((result.getSession().getExpirationDate().getTime() - result.getSession().getCreationTime()) / 1000));
      return response;
    });
  }

  /** Answers the state of an authentication session. */
  public void getAuthSessionState () throws Exception
  {
    GetAuthSessionStateRequest request = (GetAuthSessionStateRequest) getRequest();
    // The service's state response is sent as it is, and the work's connection is not passed on.
    answer((ids, orgId, con) -> ids.getSessionState(request.getAuthSessionId(), orgId));
  }

  /** Cancels a pending authentication session; one that is answered already stays as it is. */
  public void cancelAuthSession () throws Exception
  {
    CancelAuthSessionRequest request = (CancelAuthSessionRequest) getRequest();
    // Both outcomes answer status 0, and only the message tells whether the session was still
    // pending.
    answer((ids, orgId, con) -> new ReadyResponse(0,
        ids.cancelAuthSession(request.getAuthSessionId(), session.getRemoteAddress(), null, orgId, con) ? "Canceled" : "Not pending"));
  }

  /** Answers whether the SecSign ID exists. */
  public void validateSecSignID () throws Exception
  {
    ValidateSecSignIdRequest request = (ValidateSecSignIdRequest) getRequest();
    answer((ids, orgId, con) -> {
      SecSignFlagResponse response = new SecSignFlagResponse(0, "OK");
      // There is no load here, so an unknown SecSign ID is not answered as error 2. The flag
      // carries the result.
      response.setFlag(ids.validateSecSignId(request.getSecSignId(), orgId, con));
      return response;
    });
  }

  /** Locks a SecSign ID. */
  public void lockSecSignID () throws Exception
  {
    LockSecSignIdRequest request = (LockSecSignIdRequest) getRequest();
    answer((ids, orgId, con) -> {
      ids.lockSecSignId(load(ids, request.getSecSignId(), orgId, con), session.getUserIdNumber(), null, session.getRemoteAddress(),
          request.getReason(), true, con);
      return new SessionCancelResponse(0, "OK");
    });
  }

  /** Locks a SecSign ID irrecoverably with the lock ticket that was mailed to its owner. */
  public void lockSecSignIDIrrecoverably () throws Exception
  {
    LockSecSignIdIrrecoverablyRequest request = (LockSecSignIdIrrecoverablyRequest) getRequest();
    answer((ids, orgId, con) -> {
      SecSignID id = load(ids, request.getSecSignId(), orgId, con);
      // The ticket is checked before the lock. If the check throws, the lock never runs.
      ids.checkLockTicket(id.getUserName(), orgId, request.getIrrecoverableCode(), true);
      ids.lockSecSignIdIrrevocably(id, request.getReason(), session.getUserIdNumber(), null, null, session.getRemoteAddress(), null, true, con);
      return new SessionCloseResponse(0, "OK");
    });
  }

  /** Unlocks a SecSign ID with its restoration code. */
  public void unlockSecSignID () throws Exception
  {
    UnlockSecSignIdRequest request = (UnlockSecSignIdRequest) getRequest();
    answer((ids, orgId, con) -> {
      SecSignID id = load(ids, request.getSecSignId(), orgId, con);
      // The restoration code is validated first, so a wrong code throws before the unlock.
      ids.validateRestorationCode(id.getUserName(), orgId, request.getUnlockCode(), null, session.getRemoteAddress(), con);
      ids.unlockSecSignId(id, session.getUserIdNumber(), null, session.getRemoteAddress(), null, true, con);
      return new UserLookupResponse(0, "OK");
    });
  }

  /** Sets the state of a SecSign ID: 1 active, 2 locked, 3 irrecoverably locked. */
  public void updateSecSignIDState () throws Exception
  {
    UpdateStateRequest request = (UpdateStateRequest) getRequest();
    answer((ids, orgId, con) -> {
      SecSignID id = load(ids, request.getSecSignId(), orgId, con);
      // A missing state counts as 0. Like any value outside 1..3, it is refused with error 14,
      // which answers 4203.
      int state = request.getState() == null ? 0 : request.getState();
      if (state == 1)
        ids.unlockSecSignId(id, session.getUserIdNumber(), null, session.getRemoteAddress(), null, true, con);
      else if (state == 2)
        ids.lockSecSignId(id, session.getUserIdNumber(), null, session.getRemoteAddress(), null, true, con);
      else if (state == 3)
        ids.lockSecSignIdIrrevocably(id, null, session.getUserIdNumber(), null, null, session.getRemoteAddress(), null, true, con);
      else
        throw new AuthSessionException("There is no SecSign ID state " + request.getState() + ".", 14);
      return new UpdateStateErrorResponse(0, "OK");
    });
  }

  /** Deletes a SecSign ID with its mobile devices. */
  public void deleteSecSignID () throws Exception
  {
    DeleteSecSignIdRequest request = (DeleteSecSignIdRequest) getRequest();
    answer((ids, orgId, con) -> {
      // The name goes to the service without load, so this method does not answer an unknown
      // SecSign ID as error 2.
      ids.deleteSecSignIdOnDevice(request.getSecSignId(), orgId, true, true, "Deleted over the SecPKI API", con);
      return new DeviceListResponse(0, "OK");
    });
  }

  /** Deletes a mobile device of a SecSign ID. */
  public void deleteSecSignIDDevice () throws Exception
  {
    DeleteSecSignIdDeviceRequest request = (DeleteSecSignIdDeviceRequest) getRequest();
    answer((ids, orgId, con) -> {
      ids.deleteMobileDevice(request.getSecSignId(), request.getDeviceIndex(), orgId, session.getRemoteAddress(), true, con);
      return new PortalStatusResponse(0, "OK");
    });
  }

  /** Creates a SecSign ID with its profile; a given e-mail address gets the confirmation mail. */
  public void createSecSignID () throws Exception
  {
    CreateSecSignIdRequest request = (CreateSecSignIdRequest) getRequest();
    answer((ids, orgId, con) -> {
      IdProfile profile = new IdProfile();
      profile.setEmailAddress(request.getEmail());
      profile.setMobilPhoneNr(request.getMobileNumber());
      profile.setLanguage(request.getLanguage());
      // An absent activated flag counts as not activated. The confirmation mail is requested
      // exactly when an e-mail address is given.
      ids.createSecSignId(request.getUserName(), orgId, profile, Boolean.TRUE.equals(request.getActivated()), request.getSecret(),
          request.getEmail() != null, null, true, session.getUserIdNumber(), null, con);
      return new AuthStatusResponse(0, "OK");
    });
  }

  /** Imports a SecSign ID with its profile and extended person data; an existing one is only updated if the import is forced. */
  public void importSecSignID () throws Exception
  {
    ImportSecSignIdRequest request = (ImportSecSignIdRequest) getRequest();
    answer((ids, orgId, con) -> {
      ids.saveSecSignId(request.getSecSignIdName(), null, request.getIdProfile(), request.getPersonData(), true, "the SecPKI API", false,
          request.isForceImport(), session.getUserIdNumber(), null, orgId, con);
      return new AuthStatusResponse(0, "OK");
    });
  }

  /**
   * Makes sure that the SecSign ID has the soft key that its groups require, as at its login; the licence and the
   * server's certificate settings decide whether one is created.
   */
  public void createSoftKeyForSecSignId () throws Exception
  {
    CreateSoftKeyRequest request = (CreateSoftKeyRequest) getRequest();
    answer((ids, orgId, con) -> {
      SecSignID id = load(ids, request.getSecSignId(), orgId, con);
      // The sign unit checker takes no connection argument. Binding con under Connection.class
      // first places this work's connection in the context for it.
      context.bindConnection(Connection.class, con);
      context.getSignUnitChecker().ensureUserSignUnit(orgId, id.getUserName(), id.getUserIdId(), null, null, session.getRemoteAddress());
      return new FailureResponse(0, "OK");
    });
  }

  /** Changes the personal data of a SecSign ID; the data that the request leaves out stays. */
  public void updateSecSignIDPerson () throws Exception
  {
    UpdatePersonRequest2 request = (UpdatePersonRequest2) getRequest();
    answer((ids, orgId, con) -> {
      // The profile is built fresh, so every field the request does not carry reaches
      // updateIdProfile as null.
      IdProfile profile = new IdProfile();
      profile.setFirstName(request.getFirstName());
      profile.setLastName(request.getLastName());
      profile.setAddress1(request.getStreet());
      profile.setZipCode(request.getZip());
      profile.setCity(request.getCity());
      profile.setCountry(request.getCountry());
      profile.setMobilPhoneNr(request.getPhone());
      profile.setEmailAddress(request.getEmail());
      ids.updateIdProfile(load(ids, request.getSecSignId(), orgId, con), null, null, null, session.getRemoteAddress(),
          "Changed over the SecPKI API", profile, true, false, null, false, con);
      return new UpdatePersonErrorResponse(0, "OK");
    });
  }

  /**
   * Stores the new public key of a mobile device of a SecSign ID, as the device itself sends it: the signature of the
   * key's SHA-256 hash with the new key proves that the device holds it.
   */
  public void updateSecSignIDPublicKey () throws Exception
  {
    UpdatePublicKeyRequest request = (UpdatePublicKeyRequest) getRequest();
    answer((ids, orgId, con) -> {
      SecSignID id = load(ids, request.getSecSignId(), orgId, con);
      // The device ID is parsed as a long. A non-numeric or absent ID throws
      // NumberFormatException, which answer does not map.
      MobileDevice device = ids.getMobileDevice(id, Long.parseLong(request.getDeviceId()), con);
      if (device == null)
        throw new AuthSessionException("The SecSign ID '" + id.getUserName() + "' has no mobile device " + request.getDeviceId() + ".", 6);
      byte[] modulus = null;
      byte[] exponent = null;
      // Key type 1 is RSA, DER-encoded as a SEQUENCE of the modulus and then the public exponent.
      // toByteArray gives the signed big-endian form, so a 2048-bit modulus with its top bit set
      // comes out as 257 bytes with a leading zero. Every other key type is verified as ECC, and
      // modulus and exponent stay null.
      if (request.getKeyType() == 1) {
        Sequence key = (Sequence) DerParser.parseDer(request.getPublicKey());
        modulus = ((AsnInteger) key.getElement(0)).toBigInteger().toByteArray();
        exponent = ((AsnInteger) key.getElement(1)).toBigInteger().toByteArray();
      }
      // The hash covers the encoded key bytes exactly as sent, so the device must have signed
      // those same bytes.
      Sha256Digest digest = new Sha256Digest();
      digest.update(request.getPublicKey());
      byte[] hash = digest.doFinal();
      if (!(request.getKeyType() == 1 ? MobileDeviceRequestHandler.verifyRsaSignature(request.getPublicKeySignature(), hash, modulus, exponent)
          : MobileDeviceRequestHandler.verifyEccSignature(request.getPublicKeySignature(), hash, request.getPublicKey())))
        throw new AuthSessionException("The signature of the new public key of the SecSign ID '" + id.getUserName() + "' is not valid.", 14);
      // A device without a type ID is stored with type 0.
      ids.saveNewPublicKey(device, session.getRemoteAddress(), modulus, exponent, request.getPublicKey(), request.getKeyType(),
          device.getMobileDeviceTypeId() == null ? 0 : device.getMobileDeviceTypeId().intValue(), null, null, device.getOsVersion(),
          device.getDeviceModel(), device.getCreatedByApp(), true, con);
      return new UpdatePublicKeyErrorResponse(0, "OK");
    });
  }

  /** Replaces the restoration code of a SecSign ID after its current one is checked. */
  public void updateSecSignIDRestoreCode () throws Exception
  {
    UpdateRestoreCodeRequest request = (UpdateRestoreCodeRequest) getRequest();
    answer((ids, orgId, con) -> {
      // The current code is validated first, so a wrong one throws before the new one is written.
      SecSignID id = load(ids, request.getSecSignId(), orgId, con);
      ids.validateRestorationCode(id.getUserName(), orgId, request.getRestoreCode(), null, session.getRemoteAddress(), con);
      // values holds only the new restoration code, and where holds only the ID. The update
      // therefore changes just the restoration code of this one SecSign ID.
      SecSignID values = new SecSignID();
      values.setRestoreCode(request.getNewRestoreCode());
      SecSignID where = new SecSignID();
      where.setId(id.getId());
      new SecSignIdBL(context, null).updateBo(values, where, con);
      return new UpdateRestoreCodeErrorResponse(0, "OK");
    });
  }

  /**
   * Confirms the e-mail address of a SecSign ID with the ticket of its confirmation mail, or sets whether it is
   * confirmed.
   */
  public void updateSecSignIDEmailConfirmation () throws Exception
  {
    UpdateEmailConfirmationRequest request = (UpdateEmailConfirmationRequest) getRequest();
    answer((ids, orgId, con) -> {
      // With a confirmation code, the confirmed flag is ignored. Without one, an absent flag
      // counts as not confirmed.
      if (request.getConfirmationCode() != null)
        ids.validateRestorationCode(request.getConfirmationCode(), orgId, request.getSecSignId(), session.getRemoteAddress(), null, con);
      else
        ids.updateEmailAddressVerified(load(ids, request.getSecSignId(), orgId, con), Boolean.TRUE.equals(request.getConfirmed()), null,
            null, session.getRemoteAddress(), false, con);
      return new UpdateEmailConfirmationErrorResponse(0, "OK");
    });
  }

  /** Sends a one-time password to an e-mail address that is to be confirmed. */
  public void sendEmailAddressConfirmation () throws Exception
  {
    SendEmailAddressConfirmationRequest request = (SendEmailAddressConfirmationRequest) getRequest();
    answer((ids, orgId, con) -> {
      ids.createAndSendEmailOtp(request.getEmailAddress(), 68, null, orgId, con);
      return new AuthResponse(0, "OK");
    });
  }

  /** Sets the push token of the mobile devices of a SecSign ID that run on the platform. */
  public void updateSecSignIDDeviceToken () throws Exception
  {
    UpdateDeviceTokenRequest request = (UpdateDeviceTokenRequest) getRequest();
    answer((ids, orgId, con) -> {
      // Devices without a device ID hash or a type ID are skipped. If no device matches the
      // platform, nothing changes and the answer is still OK.
      for (MobileDevice device : ids.getMobileDevices(load(ids, request.getSecSignId(), orgId, con), (Long) null, con))
        if (device.getDeviceIdHash() != null && device.getMobileDeviceTypeId() != null && device.getMobileDeviceTypeId() == request.getPlatform())
          ids.updateDeviceToken(orgId, request.getPlatform(), device.getDeviceIdHash().getBytes(), request.getDeviceToken(),
              session.getRemoteAddress(), true, con);
      return new UpdateDeviceTokenErrorResponse(0, "OK");
    });
  }

  /**
   * Answers the next session command for a portal that polls this server; this server keeps no commands for
   * other servers' sessions, so each poll is answered as a keep-alive.
   */
  public void getSecSignIDSessionCommand () throws Exception
  {
    // The request is not read and no data is touched. The current time in milliseconds is all the
    // portal gets back.
    answer((ids, orgId, con) -> {
      PendingSessionsResponse response = new PendingSessionsResponse(0, "OK");
      response.setTimestamp(System.currentTimeMillis());
      return response;
    });
  }
}
