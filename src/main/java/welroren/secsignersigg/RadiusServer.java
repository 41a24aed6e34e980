package welroren.secsignersigg;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import welroren.common.PropertyUtil;
import welroren.secpki.api.SecPKIApi;
import welroren.secpki.api.SecPkiApiOptions;

/**
 * A RADIUS proxy server implementation.
 */
public class RadiusServer implements TlsSessionCacheHolder, Downloader {

	/**
	 * The length of the state information send to clients proactively among the Access-Challenge packet.
	 */
	private static int STATE_LENGTH = 8;

	/**
	 * A cache of incoming RADIUS requests for avoiding processing the same
	 * request multiple times.
	 */
	private HashSet<RadiusPacket> requests;

	/**
	 * Created log-in sessions, identified by their Windows user name. 
	 */
	private HashSet<PendingSession> sessions;

	/**
	 * created access decisions keyed by the state field of a RADIUS packet.
	 */
	private HashMap<ByteKey, AccessDecision> decisions;

	/**
	 * RADIUS shared secrets keyed by their client IP addresses.
	 */
	private HashMap<String, String> sharedSecrets;

	/**
	 * RADIUS client names keyed by their IP addresses.
	 */
	private HashMap<String, String> clientNames;

	/**
	 * The RADIUS shared secret to be used for communicating with a forward RADIUS server (e.g. a Windows NPS).
	 * It is null if no forward RADIUS server is to be used.
	 */
	private String forwardSecret;
	/**
	 * The IP address of the forward RADIUS server (e.g. a Windows NPS).
	 * It is null if no forward RADIUS server is to be used.
	 */
	private InetAddress forwardAddress;
	/**
	 * The port of the forward RADIUS server (e.g. a Windows NPS).
	 */
	private int forwardPort;

	/**
	 * The URL, bind user, bind password and base DN of the Active Directory LDAP server.
	 */
	private String ldapUrl, ldapUser, ldapPassword, ldapBaseDn;

	/**
	 * An optional AD LDAP group for finding users who require SecSign ID log-in.
	 */
	private String ldapGroup;

	/**
	 * An optional Active Directory LDAP server.
	 */
	private LdapConnector userDirectory;

	/**
	 * An optional string containing a SecSign ID user name pattern ("%username%"). It is null if the Windows user name maps to a SecSign ID user name.
	 */
	private String userNameFormat;

	/**
	 * A client connection to the SecSign ID Server.
	 */
	private SecPKIApi secPkiApi;

	/**
	 * The SecSign ID Server URL.
	 */
	private String serverUrl;

	/**
	 * A SecSign ID PIN user name and password to pass to send to the SecSign ID Server, or null if none.
	 */
	private String pinUser, pinPassword;

	/**
	 * Options for the HTTP client for accessing the SecSign ID Server.
	 */
	private SslOptions sslOptions;

	/**
	 * A thread-safe secure source for random values.
	 */
	private SecureRandomSource random;

	/**
	 * A HTTP client session cache.
	 */
	private TlsClientSessionCache httpSettings;

	/**
	 * An HTTP client setting, also returned by getMinVersion().
	 */
	private int connectTimeout;

	/**
	 * An HTTP client setting, also returned by getMaxVersion().
	 */
	private int readTimeout;

	/**
	 * Creates the RADIUS proxy of the settings (secappserver.radius.*): the clients' IP addresses with
	 * their shared secrets and names, an optional forward RADIUS server, an optional Active Directory
	 * LDAP server, the SecSign ID user name pattern, and the SecSign ID Server that checks the passwords
	 * (its URL) and logs the users in (the SecPKI server of secpki.properties).
	 *
	 * @param settings The server's settings.
	 * @throws IOException A client or forward address cannot be resolved.
	 * @throws SecSignerException The random source cannot be created.
	 */
	public RadiusServer(ServerConfig settings) throws IOException, SecSignerException
	{
		requests = new HashSet<>();
		sessions = new HashSet<>();
		decisions = new HashMap<>();
		sharedSecrets = new HashMap<>();
		clientNames = new HashMap<>();
		for (int i = 0; null != settings.getRadiusClientAddress(i); i++)
		{
			String clientIp = InetAddress.getByName(settings.getRadiusClientAddress(i).trim()).getHostAddress();
			sharedSecrets.put(clientIp, settings.getRadiusClientSecret(i));
			clientNames.put(clientIp, settings.getRadiusClientName(i));
		}
		if (null != settings.getRadiusForwardAddress())
		{
			forwardAddress = InetAddress.getByName(settings.getRadiusForwardAddress());
			forwardPort = settings.getRadiusForwardPort();
			forwardSecret = settings.getRadiusForwardSecret();
		}
		ldapUrl = settings.getRadiusLdapUrl();
		ldapUser = settings.getRadiusLdapUser();
		ldapPassword = settings.getRadiusLdapPassword();
		ldapBaseDn = settings.getRadiusLdapBaseDn();
		ldapGroup = settings.getRadiusLdapGroup();
		if (null != ldapUrl)
			userDirectory = new LdapConnector(null, ldapUrl, ldapUser, ldapPassword, ldapBaseDn, null, null, false, null);
		userNameFormat = settings.getRadiusUserNameFormat();
		serverUrl = settings.getRadiusSecSignIdServerUrl();
		pinUser = settings.getRadiusPinUser();
		pinPassword = settings.getRadiusPinPassword();
		random = new SecureRandomSource(RequestContext.getRandom());
		httpSettings = new TlsClientSessionCache(random);
		try
		{
			// The SecPKI client of the SecSign ID Server, and its trusted TLS certificates for the password checks.
			SecPkiApiOptions apiOptions = new SecPkiApiOptions();
			apiOptions.initWithProperties(new PropertyUtil(SecPKIApi.PROPERTIES_FILE));
			sslOptions = new SslOptions(this, apiOptions, null);
			secPkiApi = new SecPKIApi();
		}
		catch (Exception e)
		{
			Logger.warning("The RADIUS server has no SecSign ID Server for its log-ins: " + e.getMessage());
		}
	}

	/**
	 * Receives the RADIUS packets on a UDP socket and answers each in a thread of its own.
	 *
	 * @param socket The bound UDP socket of the RADIUS server.
	 * @return The thread that receives the packets.
	 */
	public Thread listen(DatagramSocket socket)
	{
		Thread thread = new Thread("RADIUS") {
			@Override
			public void run()
			{
				while (!socket.isClosed())
				{
					DatagramPacket request = new DatagramPacket(new byte[4096], 4096);
					try
					{
						socket.receive(request);
						new RadiusRequestHandler(RadiusServer.this, socket, request).start();
					}
					catch (SocketException e)
					{
						Logger.info("The RADIUS server socket is closed: " + e.getMessage());
					}
					catch (IOException e)
					{
						Logger.error("Could not receive a RADIUS packet: " + e.getMessage());
					}
				}
			}
		};
		thread.setDaemon(true);
		return thread;
	}

	/**
	 * Finds the SecSign ID user name for a Windows user name.
	 * 
	 * @param windowsUserName A Windows user name from a client's RADIUS request.
	 * @return The SecSign ID user's name, or null if no SecSign ID user account is found for the provided Windows user.
	 * @throws SecSignerException Invalid data has been received from the server.
	 */
	final String lookupSecSignId(String windowsUserName) throws SecSignerException
	{
		// This is a precondition for every lookup. Without a base DN, no search is attempted.
		if (null == ldapBaseDn)
			throw new SecSignerException("Cannot look up users at the Active Directory LDAP server, because no base DN was configured.");

		// Create a connection object.
		Url url;
		try 
		{
			url = new Url(ldapUrl);
		}
		catch (Exception e)
		{
			Logger.exception(e);
			throw new SecSignerException("LDAP URL \"" + ldapUrl +"\" is not a valid URL");
		}

		// Log the server's IP.
		Logger.info("Opening an LDAP connection to the Active Directory server " + url.getHost() + " at port " + url.getPort());

		// Connect to the LDAP server.
		LdapClient ldapClient;
		try
		{
			// A new connection is opened for each lookup and closed in the finally block below.
			ldapClient = new LdapClient(url, true, this);
		}
		catch (Exception e)
		{
			Logger.exception(e);
			throw new SecSignerException("Connection to Active Directory LDAP server " + url.getHost() + ":" + url.getPort() + " failed: " + e.getMessage());
		}

		try
		{
			// Log in to the LDAP server.
			ldapClient.modifyAttribute(ldapUser, ldapPassword);
	
			String sAMAccountNameAttribute = "sAMAccountName", secSignIdAttribute = "secSignID";
		    EqualityFilter sAMAccountNameFilter = new EqualityFilter(sAMAccountNameAttribute, windowsUserName);
		    List lSAMAccountNameFilter = new ArrayList<>();
		    lSAMAccountNameFilter.add(sAMAccountNameFilter);

		    // Perform an LDAP query at the Active Directory LDAP server to
		    // find the user with the given account name.
			List rsUsers;
			try {
				rsUsers = ldapClient.searchWithFilters(ldapBaseDn, new String [] { secSignIdAttribute }, 2, 3, 30, lSAMAccountNameFilter);
			}
			catch (Exception e) 
			{
				Logger.exception(e);
				throw new SecSignerException("Active Directory LDAP query from " + url + " failed due to " + e);
			}

			// Get the SecSign ID user, retrieved from the LDAP server.
			if (null==rsUsers)
				throw new SecSignerException("No LDAP users found with " + sAMAccountNameAttribute + "=\"" + windowsUserName + "\" in base DN=\"" + ldapBaseDn + "\" at LDAP URL " + url);
			else if (rsUsers.size() != 1)
				throw new SecSignerException("Found " + rsUsers.size() + " users  with " + sAMAccountNameAttribute + "=\"" + windowsUserName + "\" in base DN=\"" + ldapBaseDn + "\" at LDAP URL " + url);
			else
			{
				// The entry must hold exactly one secSignID value, and its raw bytes are decoded
				// as UTF-8.
				List lSecSignIds = ((SearchResultEntry)rsUsers.get(0)).getValues(secSignIdAttribute);
				if (null==lSecSignIds)
					throw new SecSignerException("No SecSign ID user name found at Active Directory LDAP URL \"" + url + "\" in DN \"" + ((SearchResultEntry)rsUsers.get(0)).getDn() + "\" in attribute \"" + secSignIdAttribute + "\".");
				else if (lSecSignIds.size() != 1)
					throw new SecSignerException("Found " + lSecSignIds.size() + " SecSign ID user names at Active Directory LDAP URL \"" + url + "\" in DN \"" + ((SearchResultEntry)rsUsers.get(0)).getDn() + "\".");
				else
					// Return the user name.
					return new String((byte[]) lSecSignIds.get(0), StandardCharsets.UTF_8);
			}
		}
		catch (Exception e)
		{
			// Exceptions thrown above, including the SecSignerExceptions, are wrapped again here.
			// The message therefore nests the inner one.
			Logger.exception(e);
			throw new SecSignerException("Active Directory LDAP retrieval failed: " + e);
		}
		finally
		{
			// The connection is closed on every path, whether the method returns or throws.
			ldapClient.disconnect();
		}
	}

	/**
	 * Requests a log-in session fpr a user.
	 * 
	 * @param secSignIdUserName A SecSign ID user name.
	 * @param context An access context that is displayed to the user, such as a server name or server group.
	 * @param windowsUser A description of the user on business-related wording.
	 * @return True if the user had a successful log-in session, otherwise false;
	 * @throws SecSignerException A SecSigner error occurred, such as invalid service data. 
	 */
	final boolean authenticateSecSignId(String secSignIdUserName, String context, String windowsUser) throws SecSignerException
	{  
		try
		{
			// Request an authentication session.
			Logger.verbose("Requesting an authentication session for SecSign ID \"" + secSignIdUserName + "\".");

			RequestAuthSessionRequest authSessionRequest = new RequestAuthSessionRequest();
			authSessionRequest.setEmail(secSignIdUserName);
			authSessionRequest.setDeviceName("SecSign ID RADIUS proxy");

			// Set the log-in notes.
			authSessionRequest.setUserDescription(windowsUser);
			authSessionRequest.setLoginTitle("SecSign RADIUS log-in");

			// Set the access context, such as the place of origin.
			authSessionRequest.setFirstName(null==context ? "RADIUS called station ID not set" : context);

			authSessionRequest.setClientEmulation(false);

			// Send the authentication message.
			DataBlobResponse authSessionResponse = secPkiApi.requestAuthSession(authSessionRequest);
			Logger.debug("SecSign ID log-in session request result: " + authSessionResponse.getStatusMsg());
			// A non-zero status code means the session was not created, and no polling takes
			// place.
			if (0 != authSessionResponse.getStatusCode())
				// The transaction failed, so report an error message.
				throw new SecSignerException("Could not create an authentication session for SecSign ID \"" + secSignIdUserName + "\". Status=" + authSessionResponse.getStatusCode() + ": " + authSessionResponse.getStatusMsg());

			// Read the authentication session ID.
			long sessionId = authSessionResponse.getFileSize();

			// Wait for the authentication response.
			boolean result = false;
			// The state is polled once per second. The loop ends only when a terminal state is
			// reported or an exception is thrown. This code sets no upper bound on the number of
			// rounds.
			for (boolean wait=true; wait;)
			{
				Thread.sleep(1000);

				GetAuthSessionStateRequest authSessionStateRequest = new GetAuthSessionStateRequest();
				authSessionStateRequest.setAuthSessionId(sessionId);

				TransactionStatusResponse authSessionStateResponse = secPkiApi.getAuthSessionState(authSessionStateRequest);
				if (authSessionStateResponse.getStatusCode() != 0)
				{
					// The status polling transaction failed, so exit.
					throw new SecSignerException("Could not determine the state of the authentication session with ID " + sessionId + " for SecSign ID \"" + secSignIdUserName + "\". Status=" + authSessionStateResponse.getStatusCode() + ": " + authSessionStateResponse.getStatusMsg());
				}

				// Check for the authentication session state.
				int state = authSessionStateResponse.getStatus();
				// Only state 3 gives true. States 1 and 7 keep polling, and every other value ends
				// the loop with false.
				switch (state)
				{
				case 3:
					// The authentication was successfully completed.
					wait = false;
					result = true;

					Logger.verbose("SecSign ID \"" + secSignIdUserName + "\" has been authenticated.");
					break;
				case 4:
					// The user has denied the authentication request.
					wait = false;
					result = false;

					Logger.error("SecSign ID \"" + secSignIdUserName + "\" user has denied login for this session.");
					break;
				case 1:
					// The authentication session has been neither denied nor authenticated, yet.
					Logger.debug("Waiting for SecSign ID \"" + secSignIdUserName + "\" to select his SecSign ID in the SecSignApp on his phone.");

					// Just keep waiting.
					break;

				case 7:
					// The session requires the user to select the correct icon.
					Logger.debug("Waiting for SecSign ID \"" + secSignIdUserName + "\" to select the correct icon in the SecSignApp on his phone.");

					// Just keep waiting.
					break;

				case 2:
					// The session has expired.
					wait = false;
					result = false;

					Logger.error("The SecSign ID log-in session of SecSign ID \"" + secSignIdUserName + "\" expired.");
					break;

				case 5:
					// The session has been suspended by the server, because another
					// authentication request was received while this session was pending.
					wait = false;
					result = false;

					Logger.warning("The server suspended this session of SecSign ID \"" + secSignIdUserName + "\" because another authentication request was received while this session was still pending.");
					break;

				case 6:
					// The session has been cancelled by this authentication service.
					wait = false;
					result = false;

					Logger.warning("Session of SecSign ID \"" + secSignIdUserName + "\" cancelled by this service.");
					break;

				case 8:
					// The session state is invalid.
					wait = false;
					result = false;

					Logger.error("Invalid state of SecSign ID \"" + secSignIdUserName + "\" log-in session.");
					break;

				default:
					// We don't know the server's answer.
					wait = false;
					result = false;

					Logger.error("Unkown state " + state + " of SecSign ID \"" + secSignIdUserName + "\" log-in session.");
					break;
				}
			}

			// Return the result of the authentication session.
			if (result)
				Logger.info("SecSign ID  \"" + secSignIdUserName + "\" is authenticated.");
			else
				Logger.warning("SecSign ID  \"" + secSignIdUserName + "\" is NOT authenticated.");

			return result;
		}
		catch (Exception e)
		{
			Logger.exception(e);
			// An interrupted sleep or a failed poll is also reported as a SecSignerException.
			throw new SecSignerException("SecSign ID login for \"" + secSignIdUserName + "\" failed: " + e.getMessage());
		}
	}

	/**
	 * Sends the RADIUS user name and password to the SecSign ID Server  and fetches the result.
	 * 
	 * @param secSignIdUserName A RADIUS user name.
	 * @param password A user's RADIUS password.
	 * @return True if the password matched the password sent by the RADIUS client, otherwise false.
	 * @throws ParseException Invalid data received from the SecSign ID Server.
	 * @throws UnsupportedEncodingException The connection does not support parsing the data.
	 */
	final boolean validatePassword(String secSignIdUserName, String password) throws ParseException, UnsupportedEncodingException
	{
		// A password is needed to validate the user name/password at the SecSign ID Server.
		if (null==password)
		{
			Logger.error("Can not validate the user's password at the SecSign ID Server since the password has not been specified in the RADIUS access request received from the client.");
			return false;
		}

		// Compose the URL that validates the password for a SecSign ID user.
		String strUrl = serverUrl + "/rest/v1/PasswordAuthenticator/" + encodePathSegment(String.valueOf(secSignIdUserName));

		// Set the JSON encoding as the response.
		Map headerFields = new HashMap<>();
		headerFields.put("Accept", "application/json");

		// Check for additional PIN authentication needed if a service user name and password have been set.
		if ((null!=pinUser) && (null!=pinPassword))
		{
			Logger.info("Adding PIN auth to the password validation request to the SecSign ID Server.");
			String userNameAndPassword = pinUser + ":" + pinPassword;
			// This is HTTP Basic authentication: "user:password" is Base64-encoded from its UTF-8
			// bytes.
			headerFields.put("Authorization", "Basic " + new String(Base64Codec.encode(userNameAndPassword.getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8));
		}

		// Create a hash table holding the password to be posted to the SecSign ID Server.
		Map jsonMap = new HashMap<>();
		jsonMap.put("password", password);

		// Create the byte data to be posted to the SecSign ID Server.
		byte[] sendData = Json.toJson(jsonMap, true, true).getBytes(StandardCharsets.UTF_8);

		// Do a HTTP POST request to pass the user name and password to the 
		// SecSign SecSign ID Server.
		DocumentContent responseContent;
		try 
		{
			responseContent = HttpClient.httpRequest(strUrl, "POST", headerFields, sendData, "application/json",
					false, true, null, this.connectTimeout, this.readTimeout, this.sslOptions, false);
		}
		catch (Exception e)
		{
			Logger.exception(e);
			Logger.error("Could not send a login request to the SecSign ID Server: " + e.getMessage());
			// A transport failure is treated as a wrong password (false) rather than thrown. The
			// client therefore gets an Access-Reject.
			return false;
		}
		String responseText = null;
		try
		{
			// Return the JSON encoded state stored in the content.
			String contentEncoding = responseContent.getEncoding();
			// If the response states no encoding, UTF-8 is assumed.
			responseText = new String(responseContent.getContent(), contentEncoding == null ? "UTF-8" : contentEncoding);


			// Parse the password validity of the JSON response.
			String secSignJsonPwdCorrect = JsonParser.parse(responseText).getString("pwdcorrect");
			if (null == secSignJsonPwdCorrect)
				throw new ParseException("pwdcorrect missing in the login response from the SecSign ID Server: " + responseText, 0);

			// parseBoolean returns true only for "true" in any letter case. Any other value counts
			// as a wrong password.
			return Boolean.parseBoolean(secSignJsonPwdCorrect);
		}
		catch (JsonException e)
		{
			String errorMessage = "Unparseable SecSign ID Server login response: " + responseText;
			Logger.error(errorMessage);
			Logger.exception(e);
			throw new ParseException(errorMessage + ": " + e.getMessage(), 0);
		}
	}

	/**
	 * Encodes a value so that it forms a single segment of a URL path.
	 * 
	 * @param segment The value to be placed in the URL path.
	 * @return The percent-encoded path segment.
	 * @throws UnsupportedEncodingException The UTF-8 encoding is not supported.
	 */
	private static String encodePathSegment(String segment) throws UnsupportedEncodingException
	{
		// URLEncoder uses form encoding and turns a space into "+", which a path would read
		// literally. Replacing it gives "a b" -> "a%20b". URLEncoder also leaves "." unencoded.
		String encoded = URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
		// A segment of "." or ".." would be taken as a path step. Encoding the dots gives "%2E%2E"
		// for "..".
		if (".".equals(encoded) || "..".equals(encoded))
			encoded = encoded.replace(".", "%2E");
		return encoded;
	}

	/**
	 * Returns the IP address of the forward RADIUS server.
	 * It returns null if no forward RADIUS server is to be used.
	 * 
	 * @return The forward server's IP address.
	 */
	final InetAddress getForwardAddress() {
		return forwardAddress;
	}

	/**
	 * Returns the port of the forward RADIUS server.
	 * 
	 * @return The forward server's port.
	 */
	final int getForwardPort() {
		return forwardPort;
	}

	/**
	 * Returns the RADIUS shared secret to be used for communicating with a forward RADIUS server.
	 * It returns null if no forward RADIUS server is to be used.
	 * 
	 * @return The forward server shared secret.
	 */
	final byte[] getForwardSecret() {
		return toBytes(forwardSecret);
	}

	/**
	 * Returns the RADIUS shared secret of the client with a given IP address, or null
	 * if none has been configured.
	 * 
	 * @param clientIp The client IP address.
	 * @return The RADIUS shared secret configured using the RADUIS administration page.
	 */
	final byte[] getSharedSecret(String clientIp) {
		// The secret is stored as a string and used as its UTF-8 bytes. A null result means no
		// client is configured for that IP.
		return toBytes(sharedSecrets.get(clientIp));
	}

	/**
	 * Returns a byte array holding a string's characters.
	 * 
	 * @param text Some text.
	 * @return A byte array.
	 */
	static byte[] toBytes(String text)
	{
		return null==text ? null : text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Returns the client name of the client with a given IP address.
	 * 
	 * @param clientIp The client IP address.
	 * @return The client name configured using the RADUIS administration page.
	 */
	final String getClientName(String clientIp) {
		return clientNames.get(clientIp);
	}

	/**
	 * Stores a RADIUS request that has been processed by the RADIUS server.
	 * 
	 * @param request A processed request packet.
	 * @return Returns true if the packet has just been be stored, so that the server can continue processing it. Returns false otherwise.
	 */
	final synchronized boolean recordRequest(RadiusPacket request) {
		// This relies on RadiusPacket's equals and hashCode. A Set.add result of false marks a
		// packet as already seen.
		return requests.add(request);
	}

	/**
	 * Creates a new session for a user for which no session exists yet.
	 * If a session exists already, nothing is changed.
	 * 
	 * @param windowsUserName A Windows user name.
	 * @return Returns true if a new session has just been be created, and the processing of the RADIUS access request can continue. Returns false otherwise.
	 */
	final synchronized boolean addSession(String windowsUserName) {
		// A PendingSession equals another by name only. So this fails while any session for the
		// same user exists, however old it is.
		return sessions.add(new PendingSession(windowsUserName));
	}

	/**
	 * Destroys the session of a RADIUS client. Nothing is done if the session has been destroyed
	 * already.
	 * 
	 * @param windowsUserName The Windows user name of the client.
	 * @param state Some state given to the client which must be reported back in the client's AccessChallenge.
	 * @return Returns true if a session for windowsUserName has just been destroyed. Returns false otherwise.
	 */
	final synchronized boolean removeSession(String windowsUserName, byte[] state) {

		// Remove the RADIUS access decision.
		if (null!=state)
			decisions.remove(new ByteKey(state));

		// The removal matches on the user name alone.
		return sessions.remove(new PendingSession(windowsUserName));
	}

	/**
	 * Creates a new state of STATE_LENGTH bytes.
	 * 
	 * @return A new state.
	 */
	final byte[] newState() {

		byte[] newState = new byte [STATE_LENGTH];
		// The 8 random bytes make states hard to predict, so a client cannot pick up another
		// session's decision.
		random.nextBytes(newState);

		return newState;
	}

	/**
	 * Stores a decision for a state sent back by a RADIUS client in an
	 * Access-Challenge. The stored decision is returned when the client sends
	 * an Access-Request with a matching state.
	 * 
	 * @param state An AccessChallenge's state parameter.
	 * @param decision The access decision for a RADIUS Access-Challenge.
	 */
	public synchronized void storeDecision (byte[] state, AccessDecision decision) {
		// ByteKey makes the state arrays compare by content. A raw byte[] key would compare by
		// identity and never match a later request.
		decisions.put(new ByteKey(state), decision);
	}

	/**
	 * Retrieves the AccessChallenge's decision for a given state from the previously recorded ones.
	 *
	 * @param state An AccessChallenge's state parameter.
	 * @return The RADIUS decision that to be given to the RADIUS client, or null
	 * if this decision is not available yet.
	 */
	public synchronized AccessDecision getDecision(byte[] state) {

		// Retrieve the decision with the given state, or null if not available.
		AccessDecision decision = decisions.get(new ByteKey(state));
		return decision;
	}

	/**
	 * Returns the name of the LDAP group for SecSign ID users.
	 * It returns null if all users are SecSign ID users.
	 * @return The LDAP group for SecSign ID users, otherwise null.
	 */
	public String getLdapGroup(){

		return ldapGroup;
	}

	/**
	 * Checks if a user belongs to the user group retrieved from the Active Directory LDAP server.
	 * 
	 * @param windowsUserName A Windows user name.
	 * @param groupDn The distinguished name of an LDAP group.
	 * @return True if user belongs to the user group retrieved from the Active Directory LDAP server.
	 * @throws ParseException A structural error occurred in a user DN.
	 * @throws SecSignerException An goup membership. error occurred during LDAP queries (e.g. wrong credentials).
	 */
	public boolean isInLdapGroup(String windowsUserName, String groupDn) throws SecSignerException, ParseException
	{
		// Query the Active Directory LDAP connector using the windowsUserName.
		boolean isInLdapGroup = userDirectory.isUserInGroup(windowsUserName, null, groupDn);
		// The directory connection is closed after every membership check.
		userDirectory.closeConnection();

		return isInLdapGroup;
	}

	/**
	 * Returns the user name format for SecSign ID users.
	 * It returns null if the Windows user name is the SecSign ID user name ("%username%" pattern).
	 * @return A format string for creating SecSign ID user names.
	 */
	public String getUserNameFormat() {

		return userNameFormat;
	}

	@Override
	public TlsClientSessionCache getSessionCache() {
		// Return the cache.
		return httpSettings;
	}

	@Override
	public int getMinVersion() {
		// The interface's getMinVersion method is served with the connect timeout.
		return connectTimeout;
	}

	@Override
	public int getMaxVersion() {
		// The interface's getMaxVersion method is served with the read timeout.
		return readTimeout;
	}

	@Override
	public byte[] download(String url) throws IOException {
		return FileUtil.readFileBytes(url);
	}
}
