package welroren.secsignersigg;

import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.util.Date;
import java.util.List;

import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;

/**
 * Authentication session service that forwards its requests to the remote SecSign ID Server through the SecPKI API.
 */
public class RemoteAuthSessionService implements AuthSessionService {
   
   private RequestContext settings;
   private SecPKIApiIntern authApi;

   /**
    * create a new remote mobile authentication service instance
    * 
    * @param initSettings the current thread's request context
    * @throws SecSignerException if no SecPKI API is available
    */
   public RemoteAuthSessionService(RequestContext initSettings) throws SecSignerException
   {
      // remember the context for later
      this.settings = initSettings;
      
      // setup to access the SecSign ID Server
      Logger.logInfo("Will use SecPKI API to contact the remote SecSign ID Server.");
      // The SecPKI API is required; construction fails here rather than at the first request.
      this.authApi = initSettings.getSecPkiApi();
      if (this.authApi == null) {
         throw new SecSignerException("Cannot start the remote mobile authentication service since no SecPKI API to contact the SecSign ID Server is available.");
      }      
   }

   @Override
   public void close() {
      // nothing to close
   }

   /**
    * Remote mode does not serve mobile connections, so callers must handle a null result.
    */
   @Override
   public MobileThread openSession(Socket connection) {
      // method not supported
      return null;
   }

   @Override
   public SessionLookupResult requestAuthSession(String email, Long orgId, String mobileContext,
                                                 InetAddress userAddr,
                                                 String customerId,
                                                 String displayName,
                                                 InetAddress connectorAddr,
                                                 String requestToken, String language,
                                                 boolean requireConfirm,
                                                 boolean allowAnonymous,
                                                 boolean fake,
                                                 AuthMessage message, int style, List<String>QRLines,
                                                 List<SecSignAction> actions, Connection db) throws AuthSessionException
   {
      AuthSession session;
      RequestAuthSessionRequest sessionRequest;
      DataBlobResponse authResp;
      long sessionID;
      int timeoutSeconds;
      byte[] orgSignature;
      
      // log this session request
      Logger.logInfo("Requesting an authentication session for SecSign ID '" + email + "'.");
            
      // create a new request for authentication session from the SecPKI API
      sessionRequest = new RequestAuthSessionRequest();
      sessionRequest.setEmail(email);
      // The phone field carries the customer ID.
      sessionRequest.setPhone(customerId);
      sessionRequest.setDeviceName(displayName);
      sessionRequest.setPushToken(requestToken);
      sessionRequest.setLanguage(language);
      // The request's name fields are reused as transport fields: the last name carries the user's
      // IP address and the first name carries the mobile context.
      sessionRequest.setLastName(userAddr.getHostAddress());
      sessionRequest.setFirstName(mobileContext);
      sessionRequest.setRequireConfirmation(requireConfirm);
      
      // access
      try {
         authResp = authApi.requestAuthSession(sessionRequest);
         SecPKIApiIntern.getResponseStatic(authResp, null, true);
         sessionID = authResp.getFileSize();
         timeoutSeconds = authResp.getChunkIndex();
         orgSignature = authResp.getContent();
         Logger.logVerbose("Received the authentication session with ID \"" + sessionID + "\" for SecSign ID user ID \"" + email + "\" with a timeout of " + timeoutSeconds + "sec.");
      }
      
      // problem requesting the authentication session
      catch (SecPKIApiException sessionRequestError) {
         Logger.logException(sessionRequestError);
         String errMsg = sessionRequestError.getMessage();
         // The SecPKI status is converted to a local error code so callers see the same codes as
         // with the local service.
         throw new AuthSessionException("Error when requesting an authentication session for SecSign ID user ID \""
                                         + email + "\": " + sessionRequestError.getStatus()
                                         + ": " + errMsg, mapStatusToCode(sessionRequestError.getStatus()));
      }
      
      // create session instance with the data we just found
      session = new AuthSession(orgId, sessionID, -1, customerId, displayName, connectorAddr, requestToken, email, false, fake, mobileContext, userAddr, orgSignature, requireConfirm, timeoutSeconds);
      // A null message keeps whatever default AuthSession holds.
      if (message != null) {
         session.setAuthMessage(message);
      }
      session.setMode(style);
      session.setOptions(QRLines);
     
      // return session result marked to not contain any existing mobile user info
      return new SessionLookupResult(session, false, null, null);
   }

   @Override
   public TransactionStatusResponse getSessionState(long sessionID, Long orgId) throws AuthSessionException
   {
      GetAuthSessionStateRequest stateRequest;
      TransactionStatusResponse status;
      
      // create request for session state
      stateRequest = new GetAuthSessionStateRequest();
      stateRequest.setAuthSessionId(sessionID);
      
      // access status from remote SecSign ID Server
      try {
         status = authApi.getAuthSessionState(stateRequest);
         SecPKIApiIntern.getResponseStatic(status, null, true);
      }
      
      // problem getting the session state
      catch (SecPKIApiException sessionStateError)
      {
         // Unlike requestAuthSession, this error is not logged before being rethrown.
         String errMsg = sessionStateError.getMessage();
         throw new AuthSessionException("Error when getting status of the authentication session with ID \"" + sessionID + "\": " + sessionStateError.getStatus() + ": " + errMsg, mapStatusToCode(sessionStateError.getStatus()));
      }
      
      // return status response received
      return status;
   }

   @Override
   public boolean cancelAuthSession(long sessionID, InetAddress connectorAddr, String requestToken,
                                    Long orgId, Connection db)
         throws AuthSessionException
   {
      CancelAuthSessionRequest cancelRequest;
      
      // create request to cancel authentication
      cancelRequest = new CancelAuthSessionRequest();
      cancelRequest.setAuthSessionId(sessionID);
      
      // access API to cancel the authentication session
      try {
         SecPKIApiIntern.getResponseStatic(authApi.cancelAuthSession(cancelRequest), null, true);
      }
      
      // problem canceling the authentication session
      catch (SecPKIApiException cancelError)
      {
         String errMsg = cancelError.getMessage();
         throw new AuthSessionException("Error when canceling the authentication session with ID \"" + sessionID + "\": " + cancelError.getStatus() + ": " + errMsg, mapStatusToCode(cancelError.getStatus()));
      }
      
      Logger.logVerbose("Authentication session with ID \"" + sessionID + "\" canceled.");
      
      // Returns true whenever the remote call did not throw.
      return true;
   }
   
   @Override
   public boolean cancelSession(long sessionId, InetAddress connectorAddress, String customerId,
		   						Long orgId, Connection db) throws AuthSessionException {
	   // for the remote auth service, canceling a session is the same as canceling an auth session
	   return cancelAuthSession(sessionId, connectorAddress, customerId, orgId, db);
   }

   @Override
   public boolean validateSecSignId(String secSignId, Long orgId, Connection db) throws AuthSessionException
   {
      ValidateSecSignIdRequest validateRequest;
      SecSignFlagResponse validateResponse;
      boolean secSignIDExists;
      
      // create request for validate SecSignID call
      validateRequest = new ValidateSecSignIdRequest();
      validateRequest.setSecSignId(secSignId);
      
      // validate SecSign ID from remote SecSign ID Server
      try {
         validateResponse = authApi.validateSecSignID(validateRequest);
         SecPKIApiIntern.getResponseStatic(validateResponse, null, true);
      }
      
      // problem validating the SecSign ID
      catch (SecPKIApiException validateSecSignIDError)
      {
         String errMsg = validateSecSignIDError.getMessage();
         throw new AuthSessionException("Error when validating the SecSign ID \"" + secSignId + "\": " + validateSecSignIDError.getStatus() + ": " + errMsg, mapStatusToCode(validateSecSignIDError.getStatus()));
      }
      
      // check existence flag
      secSignIDExists = validateResponse.getFlag();
      Logger.logVerbose("SecSign ID user ID \"" + secSignId + ((secSignIDExists) ? "\" exists." : "\" does not exist."));
      
      // Returns the same flag that was logged above.
      return validateResponse.getFlag();
   }

   /**
    * map status from SecPKI API to error code from local web service methods
    * 
    * @param secPKIStatus status code returned by SecPKI API
    * @return local error code
    */
   public static int mapStatusToCode(int secPKIStatus)
   {
      // Several statuses (4204, 4206, 4207, 4210) share code 19, which is also the default for any
      // status not listed.
      switch (secPKIStatus)
      {
         case 4208: return 11;
         case 4200: return 2;
         case 4214: return 37;
         case 4204: return 19;
         case 4206: return 19;
         case 4201: return 5;
         case 4203: return 14;
         case 4207: return 19;
         case 4210: return 19;
         case 4212: return 9;
         case 4209: return 18;
         case 4211: return 22;
         
         // all other statuses map to the generic code
         default: return 19;
      }
   }
   
	/**
	 * Remote mode keeps no local sessions to refresh.
	 */
	@Override
	public void touchSession(Long orgId, Date date, Connection db) {
		// do nothing
	}
	
	/**
	 * Returns null, which matches the interface contract of "null if none is available".
	 */
	@Override
	public String getOrgToken(Long orgId, String secSignId, Connection db) {
		// no org token in remote mode
		return null;
	}
}
