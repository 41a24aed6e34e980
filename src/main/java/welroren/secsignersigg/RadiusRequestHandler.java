package welroren.secsignersigg;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.ParseException;
import java.util.LinkedList;

/**
 * Processes a received RADIUS packet and responds to it.
 */
public class RadiusRequestHandler extends Thread {

	/**
	 * The server holding the RADIUS configuration, the sessions and the access decisions.
	 */
	private RadiusServer serverContext;

	/**
	 * A socket to send the reply RADIUS packet.
	 */
	private DatagramSocket socket;

	/**
	 * The request received from a RADIUS client.
	 */
	private DatagramPacket request;

	/**
	 * Creates the handler of a received RADIUS packet.
	 *
	 * @param serverContext The RADIUS server that received the packet.
	 * @param socket The server's socket, which sends the reply.
	 * @param request The received packet.
	 */
	public RadiusRequestHandler(RadiusServer serverContext, DatagramSocket socket, DatagramPacket request)
	{
		this.serverContext = serverContext;
		this.socket = socket;
		this.request = request;
	}

	/**
	 * Handles one datagram. It checks for duplicates, looks up the client secret and verifies the
	 * request authenticator. After that the request takes one of two paths. If it carries a state,
	 * it is the second round of a challenge, and the stored decision is returned. Otherwise it is
	 * a first request: the password is checked, a challenge is sent, and the SecSign ID log-in
	 * runs in this thread.
	 */
	@Override
	/**
	 * Processes the received RADIUS packet and responds to it.
	 */
	public void run()
	{
		// Every exception ends up in the catch below. The thread then ends without sending any
		// reply, so the client gets no answer at all.
		// The user of the log-in session that this request created, which the catch ends.
		String sessionUserName = null;
		try
		{
			// Parse the request packet.
			RadiusPacket requestPacket = new RadiusPacket(request, null);

			// Make sure to handle request packets only once.
			if (!serverContext.recordRequest(requestPacket)) {
				// Duplicates are detected through the RadiusPacket set held by the server. A
				// repeated datagram gets no reply, not even a repeat of an earlier reply.
				Logger.warning("Ignored a duplicate RADIUS packet from a client.");
				return;
			}

			// Find the client's name and shared secret based on the request sender's IP address.
			String clientIp = requestPacket.getAddress().getHostAddress();
			// Secrets are keyed by the textual sender IP. A client with no entry for its IP is
			// dropped without any reply.
			byte[] sharedSecret = serverContext.getSharedSecret(clientIp);
			if (null == sharedSecret)
			{
				Logger.error("Ignored the RADIUS access request from " + clientIp + " since no shared secret has been configured for this IP address.");
				return;
			}

			// Validate the request authenticator.
			requestPacket.parseAttributes(sharedSecret, null);

			// The client name may be null. In that case no challenge is sent, and the decision
			// reply goes out directly once the SecSign ID log-in ends.
			String clientName = serverContext.getClientName(clientIp);

			// Lookup the log-in session of the user.
			byte[] state = requestPacket.getState();
			String windowsUserName = requestPacket.getUserName();

			// A state is received, so this is a reply after we received an AccessChallenge.
			if (null != state)
			{
				// A state means this is the follow-up to our Access-Challenge. This path skips the
				// session check, because the session was created in the first round.
				Logger.info("Received a reply to an AccessChallenge for state " + HexUtil.toHex(state) + ".");

				// Determine the answer according to what the user provided.
				AccessDecision acceptDecision = serverContext.getDecision(state);
				byte[] replyData;
				// A null decision means the SecSign ID log-in for this state has not finished yet.
				// The client is sent the same challenge again so that it retries.
				if (null != acceptDecision)
				{
					// Return the stored decision.
					replyData = buildDecisionReply(acceptDecision, requestPacket, sharedSecret, state, windowsUserName);
				}
				else
				{
					// The decision is not available yet, so send an Access-Challenge again.
					Logger.info("There is no access decision for state " + HexUtil.toHex(state) + " yet. Returning an AccessChallenge again.");
					// The same state goes back unchanged, so the next request can still be matched
					// to the stored decision.
					replyData = RadiusPacket.buildChallenge(clientName, state, requestPacket.getRequestAuthenticator(), requestPacket.getProxyStates(), requestPacket.getIdentifier(), sharedSecret);
				}

				// Send the reply packet to the client who sent the request.
				sendReply(replyData);

				return;
			}

			// Make sure not to process the request from the client twice.
			if (!serverContext.addSession(windowsUserName))
			{
				// addSession returns false if a PendingSession with the same Windows user name
				// already exists. Sessions compare by name only.
				Logger.error("Ignored the RADIUS access request from " + clientIp + " for Windows user " + windowsUserName + " since there is a log-in session for this user already.");
				return;
			}
			sessionUserName = windowsUserName;

			// Map the Windows user name to a SecSign ID user name.
			String secSignIdUserName = mapUserName(requestPacket.getUserName());

			// Get the received RADIUS packet's fields to put them into a reply
			// to the initial request.
			int replyCode;
			LinkedList replyAttributes;

			// Do we have to forward the request to another RADIUS server?
			boolean forward = null != serverContext.getForwardAddress();
			// In forward mode, the reply code and attributes come from the forward RADIUS server
			// rather than from the SecSign ID Server password check.
			if (forward) {

				// Exchange RADIUS packets with a forward RADIUS server.
				RadiusPacket remoteReplyPacket = forwardToServer(requestPacket);
				// A null reply means the forward server's reply was a duplicate. No reply is sent
				// to the client in that case.
				if (null == remoteReplyPacket)
				{
					// The received reply packet was not accepted.
					serverContext.removeSession(windowsUserName, null);
					return;
				}

				replyCode = remoteReplyPacket.getCode();
				replyAttributes = remoteReplyPacket.getAttributes();
			} else {
				// There is no forward RADIUS server, so take the whole answer from the  
				// SecSign ID Server.

				// Validate the user's password at the SecSign ID Server.
				String password = requestPacket.getPassword();
				boolean bPassword = serverContext.validatePassword(secSignIdUserName, password);

				// Return a result for this access request to the client (2 = Access-Accept, 3 = Access-Reject).
				replyCode = !bPassword ? 3 : 2;
				replyAttributes = new LinkedList<>();
			}

			// Create the reply packet to be sent to the client.
			boolean requestSecSignIdLogIn = false;
			byte[] replyData = null;
			byte[] replyState = null;
			// Any code other than 2 or 3, which can only come from the forward server, throws.
			// That exception is caught in run and no reply is sent.
			switch (replyCode) 
			{

			case 2: // Access-Accept: do SecSign ID log-in.
				Logger.verbose((forward ? "The forward RADIUS server ACCEPTED the request." : "The user's password in the RADIUS request is OK."));
				// Even with an accept, the final answer is held back until the SecSign ID log-in
				// result is known.
				requestSecSignIdLogIn = true;

				// If a SecSign ID user name and a client name are known, return a challenge to the client.
				if ((null != secSignIdUserName) && (null != clientName))
				{
					// Create a new state for the challenge.
					replyState = serverContext.newState();

					// Create an Access-Challenge with a custom state reply to the user's 
					// password. 
					replyData = RadiusPacket.buildChallenge(clientName, replyState, requestPacket.getRequestAuthenticator(), requestPacket.getProxyStates(), requestPacket.getIdentifier(), sharedSecret);
				}
				// If either name is null, replyData stays null. Nothing is sent now, and the
				// decision reply is sent after the log-in step below.
				break;

			case 3: // Access-Reject
				Logger.verbose((forward ? "The forward RADIUS server REJECTED the request." : "The user's password in the RADIUS request is wrong."));
				requestSecSignIdLogIn = false;
				// Reply with an Access-Reject.
				replyData = RadiusPacket.buildReject(requestPacket.getRequestAuthenticator(), requestPacket.getProxyStates(), requestPacket.getIdentifier(), sharedSecret);
				// No further reply will be sent to this request, so its session ends here.
				serverContext.removeSession(windowsUserName, null);
				break;

			default:
				throw new SecSignerException("The forward RADIUS server sent a packet with code " + replyCode + ".");
			}

			// Send a challenge reply if the password was correct, or
			// an Access-Reject otherwise, immediately.
			if (null != replyData) 
				sendReply(replyData);

			// Log the user in based on SecSign ID.
			if (requestSecSignIdLogIn) {
				// Authenticate the SecSign ID user since the password check returned an Access-Accept.

				// Send an authentication request to the user and wait for a reply.
				boolean secsignIdAuthenticated = false;
				// A null SecSign ID user name means no SecSign ID log-in is required for this
				// user.
				if (null != secSignIdUserName) {

					// Get the value of the Calling-Station-Id attribute.
					String windowsDomainName = requestPacket.getCallingStationId();

					// Use the Called-Station-Id as the access context, denoting the log-in location.
					String nasIdentifier = requestPacket.getCalledStationId();
					if (null == nasIdentifier) {
						// Use the IP address as a fallback.
						InetAddress nasIp = requestPacket.getNasAddress();
						// InetAddress.toString yields the "hostname/address" form. The host name
						// part may be empty.
						nasIdentifier = (nasIp == null) ? null : nasIp.toString();
					}

					// Request a SecSign ID authentication for this user.
					secsignIdAuthenticated = serverContext.authenticateSecSignId(secSignIdUserName, nasIdentifier, windowsDomainName);

					// Log the result of the SecSign ID authentication.
					if (secsignIdAuthenticated)
					{
						Logger.info("SecSign ID log-in successful. " + (forward ? "Will forward the real RADIUS server's access decision." : "Will ACCEPT the log-in request."));
					}
					else
					{
						Logger.warning("SecSign ID log-in failed. Will REJECT this log-in request.");
					}
				}

				// Create the access decision from the reply attributes and the SecSign ID result.
				AccessDecision decision = new AccessDecision(replyAttributes, secsignIdAuthenticated || null == secSignIdUserName);

				// Store the decision in the session if we have challenged the user with 
				// a custom state. Otherwise send the reply now.
				if ((null == secSignIdUserName) || (null == clientName))
					// Send the reply packet to the client that sent the RADIUS request.
					sendReply(buildDecisionReply(decision, requestPacket, sharedSecret, state, windowsUserName));
				else
					// Save the decision for later retrieval after the state of the request is sent back.
					serverContext.storeDecision(replyState, decision);
			}
		}
		catch (Exception e)
		{
			// Log the error instead of throwing it.
			Logger.error("Could not process a RADIUS packet: " + e.getMessage());
			Logger.exception(e);
			// No decision will be sent to this request, so its session ends here.
			if (null != sessionUserName)
				serverContext.removeSession(sessionUserName, null);
		}

	} // run

	/**
	 * Forwards a RADIUS request from a client to a forward RADIUS server.
	 * 
	 * @param requestPacket A RADIUS request packet from a client.
	 * @return The reply packet from the forward RADIUS server, or null if that reply messgae is to be ignored.
	 * @throws IOException An I/O error occurred.
	 * @throws SecSignerException A SecSigner-related error occurred, such as invalid RADIUS packet data.
	 * @throws SocketException An I/O error occurred.
	 */
	private final RadiusPacket forwardToServer(RadiusPacket requestPacket) throws IOException, SecSignerException, SocketException {

		// Pass the client's request packet to the forward RADIUS server.
		byte[] requestData = requestPacket.getResponseAuthenticator();

		// Send the RADIUS request.
		Logger.debug("Forwarding the altered client's RADIUS packet to " + serverContext.getForwardAddress() + ":" + serverContext.getForwardPort());
		// Connect to a remote host and port.
		DatagramSocket forwardSocket = new DatagramSocket();
		// Send a copy of the authenticator bytes so that the packet's own array is not handed to
		// the socket.
		byte[] sendData = new byte[requestData.length];
		System.arraycopy(requestData, 0, sendData, 0, requestData.length);
		DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, serverContext.getForwardAddress(), serverContext.getForwardPort());
		forwardSocket.send(sendPacket); 

		// Receive the reply from the forward RADIUS server.
		byte[] receiveData = new byte[4096];
		DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length); 
		// No timeout is set on this socket, so receive blocks until a datagram arrives.
		forwardSocket.receive(receivePacket);
		forwardSocket.close();

		// Parse the reply packet from the forward RADIUS server.
		RadiusPacket replyPacket = new RadiusPacket(receivePacket, requestPacket.getRequestAuthenticator());

		// Skip duplicate RADIUS packets sent by a forward RADIUS server.
		if (!serverContext.recordRequest(replyPacket)) {
			Logger.warning("Ignored a duplicate RADIUS packet from the forward RADIUS server.");
			return null;
		}

		// Validate the response authenticator.
		replyPacket.parseAttributes(serverContext.getForwardSecret(), requestPacket.getRequestAuthenticator());

		return replyPacket;
	}

	/**
	 * Finds the SecSignID user name based on the RADIUS log-in name provided by the user.
	 * It the RADIUS log-in name cannot be mapped to a SecSign ID user, null is returned.
	 * 
	 * @param windowsUserName A user's log-in name in the RADIUS request.
	 * @return A SecSign ID user name or null if the SecSign ID user could not be found.
	 * @throws SecSignerException A SecSigner error occurred, such as an unavailable LDAP server.
	 * @throws ParseException Invalid data received from the LDAP server.
	 */
	private final String mapUserName(String windowsUserName) throws SecSignerException, ParseException
	{
		String secSignIdUserName;

		String userNameFormat = serverContext.getUserNameFormat();
		if (null != userNameFormat) {
			// Replace the SecSign ID user name pattern by the actual SecSign ID user name.

			// Create the SecSign ID user name as configured in the RADIUS parameters.
			secSignIdUserName = userNameFormat.replace("%username%", windowsUserName);
		} else {
			// The RADIUS log-in name in the request is not a formatted SecSign ID user name.
			// Let's use an optional LDAP group to map the Windows name to a SecSign ID.

			// Is the LDAP group configured?
			String groupDn = serverContext.getLdapGroup();
			if (null != groupDn) {

				// A group has been configured, so check the user's membership.
				boolean memberOfSecSignIdGroup = serverContext.isInLdapGroup(windowsUserName, groupDn);
				// A group member's Windows name is used unchanged as the SecSign ID.
				if (memberOfSecSignIdGroup) {
					// The user belongs to the correct user group, so let's use his Active Directory
					// user name as his SecSign ID user name.
					Logger.verbose("Will start a SecSign ID log-in for the user with Windows user name=\"" + windowsUserName + "\" mapped to SecSign ID user \"" + windowsUserName + "\" since he is a member of the LDAP user group '" + groupDn + "'.");
					return windowsUserName;
				} else {
					// The user does not belong to the group which requires SecSign ID log-in.
					// Let's allow him to log-in without SecSign ID.
					Logger.verbose("Will skip the SecSign ID log-in for the user with Windows user name=\"" + windowsUserName + "\" since he is not a member of the LDAP user group '" + groupDn + "'.");
					// Returning null here makes run accept the user after the password check
					// alone, without a SecSign ID log-in.
					return null;
				}
			} else {
				// The log-in name is not a formatted name and no LDAP user group has been configured,
				// so look up the SecSign ID user name at the Active Directory LDAP server.
				secSignIdUserName = serverContext.lookupSecSignId(windowsUserName);
			}
		}

		Logger.verbose("User with Windows user name=\"" + windowsUserName + "\" mapped to SecSign ID user \"" + secSignIdUserName + "\".");

		return secSignIdUserName;
	}

	/**
	 * Creates a reply packet to a client's RADIUS request based on the accept/reject decision.
	 * 
	 * @param challengeDecision An accept/reject decision.
	 * @param requestPacket The request packet received from the client.
	 * @param sharedSecret The RADIUS shared secret of the client.
	 * @param state The client state given by the server.
	 * @param windowsUserName The client's user name.
	 * @return A RADIUS packet data.
	 * @throws SecSignerException A SecSigner error occurred, such as invalid packet data.
	 */
	private final byte[] buildDecisionReply(AccessDecision challengeDecision, RadiusPacket requestPacket, byte[] sharedSecret, byte[] state, String windowsUserName) throws SecSignerException {

		// Log the decision.
		Logger.info("Returning the decision " + (challengeDecision.getCacheAttributes() ? "ACCEPT" : "REJECT") + " for state " + HexUtil.toHex(state) + ".");

		// Create the reply for the client.
		byte[] replyData = challengeDecision.getCacheAttributes()
				? RadiusPacket.buildAccept(requestPacket.getRequestAuthenticator(), challengeDecision.getAttributes(), requestPacket.getIdentifier(), sharedSecret)
						: RadiusPacket.buildReject(requestPacket.getRequestAuthenticator(), requestPacket.getProxyStates(), requestPacket.getIdentifier(), sharedSecret);

				// The needed information has been retrieved from the session. Now destroy the session, because no
				// further reply will be sent to it.
				serverContext.removeSession(windowsUserName, state);

				// Both the session and any decision stored for the state are removed. If the state
				// is null, only the session is removed.
				return replyData;
	}

	/**
	 * Sends a reply to the client that sent the RADIUS request.
	 * 
	 * @param replyData A RADIUS packet to be sent to the client that requested authentication.
	 * @throws IOException An I/O error occurred.
	 */
	private final void sendReply(byte[] replyData) throws IOException {

		byte[] sendData1 = new byte[replyData.length];
		System.arraycopy(replyData, 0, sendData1, 0, replyData.length);
		Logger.debug("Forwarding the answer from the forward RADIUS server to the client at " + request.getAddress() + ":" + request.getPort());
		// The reply goes to the source address and port of the original request datagram.
		DatagramPacket sendPacket = new DatagramPacket(sendData1, sendData1.length, request.getAddress(), request.getPort());
		socket.send(sendPacket);
	}

}
