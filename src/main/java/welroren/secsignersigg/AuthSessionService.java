package welroren.secsignersigg;

import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.util.Date;
import java.util.List;

import welroren.mobile.bo.MobileDevice;

/**
 * defines a service handling authentication sessions for SecSign IDs
 */
public interface AuthSessionService {

   /** close open resources used
    * 
    */
   public void close();

   /** open a mobile client connector session on a given connection
    * 
    * @param connection connection providing binary I/O streams 
    * @return created mobile portal connector
    */
   public MobileThread openSession(Socket connection);

   /** Requests an authentication session for the given SecSign ID.
    * 
    * @param email The SecSign ID to be used to authenticate a user.
    * @return A lookup result holding the created authentication session.
    * @throws AuthSessionException if the authentication session could not be requested
    */
   public SessionLookupResult requestAuthSession(String email, Long orgId, String friendlyName, InetAddress serviceAddress,
         String lastName, String firstName, InetAddress userAddress, String requestToken, String language,
         boolean requireConfirm, boolean allowAnonymous, boolean fake, AuthMessage message, int mode, List<String> QRLines,
         List<SecSignAction> actions, Connection db) throws AuthSessionException;

   /**
    * gets the state of an authentication session
    * 
    * @param sessionID ID of the authentication session
    * @return status of the authentication session
    * @throws AuthSessionException
    */
   public TransactionStatusResponse getSessionState(long sessionID, Long orgId) throws AuthSessionException;
   
   /**
    * cancels a single request that was previously initiated using a {@link #requestAuthSession} call.
    * 
    * @param sessionID ID of the authentication session
    * @param connectorAddr Connector address of the ID Connector calling this method.
    * @param requestToken Unique token for the pending request to cancel.
    * @return flag to indicate success
    * @throws AuthSessionException 
    */
   public boolean cancelAuthSession(long sessionID, InetAddress connectorAddr, String requestToken,
         Long orgId, Connection db) throws AuthSessionException;
   
   /**
    * Cancels a session identified by a customer ID; implementations may route this to
    * cancelAuthSession.
    */
   public boolean cancelSession(long sessionId, InetAddress connectorAddress, String customerId,
		   						Long orgId, Connection db) throws AuthSessionException;

   /**
	 * Validates given secsign id and returns whether the secsign id exists or not
	 * 
	 * @param secSignId SecSign ID
	 * @return flag returning <code>true</code> if the SecSign ID exists, <code>false</code> otherwise
	 *         
	 * @throws AuthSessionException
	 */
   public boolean validateSecSignId(String secSignId, Long orgId, Connection db) throws AuthSessionException;

   /**
    * Updates the last accessed date.
    * @param orgId Org id
    * @param date Last Accessed Date
    * @throws AuthSessionException 
    */
   public void touchSession( Long orgId, Date date, Connection db) throws AuthSessionException;
   
   /**
    * Returns the token of the given org.
    * @param orgId The orgId
    * @return The token or null if none is available.
    */
   public String getOrgToken(Long orgId, String orgName, Connection db);

   /**
    * Checks the authentication token that a mobile device sent against the one stored for it.
    * @return <code>true</code> if both tokens are set and equal
    */
   public static boolean isAuthTokenValid(MobileDevice mobileDevice, byte[] authToken) {
      return mobileDevice != null && authToken != null && mobileDevice.getAuthToken() != null
            && mobileDevice.getAuthToken().compareTo(new ByteKey(authToken)) == 0;
   }
}
