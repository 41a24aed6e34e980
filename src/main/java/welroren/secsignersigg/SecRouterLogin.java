package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.swing.SwingUtilities;

import welroren.cryptolib.SoftKey;

/**
 * Handles the SecAuthenticator log-in communication with the SecRouter.
 */
public class SecRouterLogin extends AbstractSecSigner implements SignatureService, KeyStoreSource {

	/**
	 * Options of this SecAuthenticator program, returned by getSettings() and read by the dialog
	 * pages while they build their layout.
	 */
	private SecSignOptions settings;
	
	/**
	 * The SecRouter's port to send the secAuthenticator login message to.
	 */
	private int port;
	
	/**
	 * The SecRouter's host address to send the log-in message to.
	 */
	private String host;
	
	/**
	 * The SecSign ID username with which we authenticate the user, if we could get the secRouter's OK.
	 */
	private String secSignId;
	
	/**
	 * The trusted HTTPS certificates of the SecRouter to check the SecRouter certificate.<br/>
	 * If there is at least one entry in this set, no CA validation of the SecRouter HTTPS server certificate is done.<br/>
	 * If this set is <code>null</code> or empty, we do the CA validation of the SecRouter HTTPS certificate.
	 */
	private HashSet<ByteKey> trustedCertificates;

	/**
	 * The CA cert validator to check the SecRouter https certificate.
	 */
	private CertificateChainValidator certValidator;
	
	/**
	 * The smart card manager to access the smart card.
	 */
	private SmartCardManager client;
	
	
	/**
	 * Callback class to tell the parent window that the log-in ended and SecAuthenticator has to go (again) 
	 * in a wait state and wait for the next log-in request from the SecRouter.
	 */
	private ParentWindowWatcher loginCallback;
	
	/**
	 * The SecAuthenticator log-in to SecRouter session ID, with which it belongs to the log-in session.
	 */
	private String sessionId;
	
	/**
	 * <code>true</code> if the {@link #sessionId} is valid and if it should be sent in the next request to the SecRouter.<br/>
	 * <code>false</code> if it is not valid or if it should not be sent.
	 */
	private boolean sessionIdValid;
	

	/**
	 * Creates the log-in to the SecRouter at host:port, signing with the sign units of the given
	 * smart card manager; loginCallback puts SecAuthenticator back into the wait state.
	 */
	public SecRouterLogin(SecSignOptions settings, String installDir, DialogFactory guiFactory, SmartCardManager client,
			ParentWindowWatcher loginCallback, String host, int port) throws SecSignerException {
		super(settings, installDir, null, null, guiFactory);
		this.settings = settings;
		this.client = client;
		this.loginCallback = loginCallback;
		this.host = host;
		this.port = port;
	}


	@Override
	protected void loadResourceJar() {
	}


	/**
	 * @return <code>true</code> while a log-in session with the SecRouter is open.
	 */
	public boolean isLoginPending() {
		return null != this.sessionId;
	}


	/**
	 * @return <code>true</code> unless the PIN of the first sign unit is already verified.
	 */
	public boolean isPinRequired() {
		try {
			return !this.client.getSignUnit(0).isPinVerified();
		} catch (ServiceException ex) {
			return true;
		}
	}
	

	/**
	 * Get the options of this SecAuthenticator program.
	 * 
	 * @return the options.
	 */
	public final SecSignOptions getSettings() {
		return settings;
	}
	
	
	@Override
	public void closeTls() {
		this.client.resetSignUnits();
	}
	

	public AbstractCard getCertificate() throws SecSignerException {
		return this.client.getFirstUnitCard();
	}
	

	/**
	 * Searches the smart card sign units; all the other search parameters are fixed here. With a
	 * null expectedPin the user name comes from the reader configuration in the config directory,
	 * otherwise expectedPin itself is passed on.
	 */
	public void connect(boolean randomUuid, String expectedPin) throws SecSignerException, IOException {
		boolean flag = false; 
		boolean checkCard = false; 
		boolean nothing = false; 
		boolean checkPin = true; 
		String expected = null; 
		boolean secApp = true; 
		SigningNotifier signingNotifier = null; 
		CardReaderCallbacks cardReaderCallbacks = null; 
		CaLoader caLoader = null; 
		CardSearchState cardSearch = null; 
		String readUserName = null == expectedPin ? SmartCardManager.readReaderConf(getConfigDir()) : expectedPin.toString(); 
		this.client.searchSignUnits(cardSearch, 
				randomUuid, readUserName, nothing, secApp, checkPin, 
				flag, checkCard, expected, signingNotifier, cardReaderCallbacks, caLoader, this);
	}
	

	public String getUserName() {
		return this.client.getDefaultReaderConfig();
	}
	
	
	public boolean isLoggedIn() {
		return this.client.isConnectorConfigured();
	}
	
	
	public ConnectorSession[] getCertificates() throws SecSignerException {
		return this.client.listAvailableCards();
	}
	
	
	/**
	 * @see welroren.secsignersigg.KeyStoreSource#getKeyStore()
	 */
	@Override
	public ConnectorConfig getKeyStore() {
		return this.client.getConnectorProperties();
	}
	
	
	/**
	 * @see welroren.secsignersigg.KeyStoreSource#release()
	 */
	@Override
	public void release() {
		this.client.saveConnectorProperties();
	}
	
	
	public void loginWithKey(SoftKey key, String alias) throws SignerException {
		this.client.initFromSoftKey(key, alias, null, null);
	}
	
	
	public void loginWithSecSignId(String secSignIdUserName) throws SecSignerException, SignerException {
		// Only the first sign unit, index 0, gets the SecSign ID selected.
		SignUnit connectorInterface = this.client.getSignUnit(0);
		connectorInterface.verifyAuthOrDecryptPin(true, secSignIdUserName, false);
	}
	
	
	/**
	 * Signs using the authentication key.
	 */
	@Override
	public byte[] signWithAuthenticationKey(byte[] toBeSignBytes, byte[] initHashValue, HashAlgorithm digest, boolean signValue, boolean singleDigest) 
			throws SecSignerException {
		// Only toBeSignBytes and singleDigest reach the card; initHashValue, digest and signValue
		// are ignored, so callers may pass null for them.
		return this.client.signWithAuthKey(toBeSignBytes, singleDigest);
	}
	

	@Override
	public X509Cert[] listSignatures() throws SignerException {
		// Always a one-element array holding the authentication certificate, never null or empty.
		return new X509Cert[] { this.client.getAuthCert() };
	}
	

	@Override
	public boolean hasEcKey() throws SignerException {
		// Available only if the authentication certificate carries an EC public key.
		return null != this.client.getAuthCert().getEcPublicKey(); 
	}
	
	
	/**
	 * Whole days until the certificate's notAfter date, or -1 if there is no certificate or on any
	 * error. Integer division truncates toward zero: 36 hours left gives 1, 12 hours after expiry
	 * gives 0, and a certificate expired two days ago gives -2, which cannot be told apart from
	 * the error value only by sign.
	 */
	public int getCertificateDaysLeft() {
		try {
			long nowMs = (new Date()).getTime();
			X509Cert[] certs = listSignatures();
			X509Cert cert = null == certs ? null : certs[0]; 
			if (null == cert) return -1;
			Date dt = cert.getNotAfter();
			long dtMsLong = dt.getTime();
			long diff = (dtMsLong - nowMs) / 1000 / 3600/ 24;
			int dtDays = (int) diff;
			return dtDays;
		} catch (Exception ex) {
			Logger.logException(ex);
			return -1;
		}
	}
	

	/**
	 * Log-in with a user name and show an error message box on failure.
	 * 
	 * @param secSignyIdUserName
	 *   the SecSign ID username or <code>null</code>.
	 * @return
	 *   <code>true</code> if the log-in failed.
	 */
	public boolean loginShowingErrors(String secSignyIdUserName) {
		// Stays null on success; any non-null value both triggers the dialog and makes the method
		// return true.
		String errorMessage = null;
		try {
			// send a secAuthenticator log-in request message to SecRouter and try to sign the challenge value from the response 
			performLogin(secSignyIdUserName, false);
			
			// in case of an error, show the message box
		} catch (SecSignerException ex) {
			errorMessage = ex.getMessage();
			Logger.logError("tlsConnectAndShowNextPage failed: " + errorMessage);
			// Status 9 is treated as a user cancel: the SecRouter is told and the caller goes back
			// to the wait state, instead of the stack trace being logged.
			if (ex.getStatus() == 9) {
				// user cancel -> respond to the SecRouter that the log-in was cancelled by the user
				cancelLogin();
			} else
				Logger.logException(ex);
		}
		if (null != errorMessage) {
			String title;
			if (null == secSignyIdUserName)
				title = "Anmeldefehler";
			else
				title = "SecSign ID Zuordnungsfehler";
			MessageDialog infoDlg;
			if (null == secSignyIdUserName) {
				infoDlg = getGuiFactory().createMessageDialog(getWindow(), title, 
						"Ihre Anmeldung konnte nicht durchgeführt werden: " + errorMessage);
			} else {
				infoDlg = getGuiFactory().createMessageDialog(getWindow(), title, 
						"Ihre SecSign ID \"" + secSignyIdUserName + "\" konnte nicht zugeordnet werden: " + errorMessage);
			}
			// close this error message box automatically after a while.
			ErrorDialogCloser closerThread = new ErrorDialogCloser(infoDlg);
			// The closer thread is started before setVisible so that it can hide the dialog after
			// its delay, even if setVisible blocks for a modal dialog.
			closerThread.start();
			infoDlg.setVisible(true);
		}
		return null != errorMessage;
	}

	
	/**
	 * Send the SecAuthenticator log-in request message to SecRouter, sign the challenge received from the SecRouter 
	 * and send it back.<br/>
	 * There are total two HTTPS request/response messages sent:<br/>
	 * 1. SecAuthenticator log-in request<br/>
	 * 2. response with the signed challenge
	 * 
	 * 
	 * @param secSignIdUsername
	 *   the SecSign ID username to be stored as the previously used one or <code>null</code>.
	 * @param localHost
	 *    passed on to the signing of the challenge value.
	 * 
	 * @return
	 *   the session cookie from SecRouter or <code>null</code> if none was received.
	 */
	public String performLogin(String secSignIdUsername, boolean localHost) throws SecSignerException {
		// The whole exchange depends on the order: the challenge response sets sessionId, and the
		// verify request then reuses that same sessionId.
		Logger.logInfo("Start login at SecRouter " + this.host + ":" + this.port);
		byte[] authCertBytes = null;
		X509Cert authCert = client.getAuthCert();
		authCertBytes = authCert.getEncoded();
		Logger.logInfo("Sending the authentication certificate SN=" + authCert.getSerialNumber() + 
				" of " + authCert.getSubject().getCommonName() + " to SecRouter.");
		
		// initiate the SecAuthenticator-SecRouter session.
		SRMessage response1 = sendMessage(new SRGetChallengeRequest(this.sessionIdValid ? this.sessionId : null, authCertBytes));
		
		// get the challenge and the assigned SecAuthenticator session ID.
		byte[] challengeBytes = ((SRGetChallengeResponse) response1).getChallenge();
		// The session ID is overwritten with the one the SecRouter assigns, whatever was sent.
		this.sessionId = ((SRGetChallengeResponse) response1).getName();
		
		// log-in request message accepted, received the SecAuthenticator session ID
		Logger.logInfo("SecAuthenticator session ID set by SecRouter to " + this.sessionId);

		// sign the challenge value with the smart card and send it back to SecRouter
		byte[] signedChallengeBytes;
		// Any signing failure, including a card or user error, is wrapped so that the caller sees
		// one SecSignerException with the cause's message.
		try {
			signedChallengeBytes = signWithAuthenticationKey(challengeBytes, null, null, false, localHost);
		} catch (Exception ex) {
			Logger.logException(ex);
			throw new SecSignerException("Cannot sign the session ID from SecRouter: " + ex.getMessage());
		}
		// The username is saved only after the challenge was signed, so a failed signature leaves
		// the previous value on disk.
		if (null != secSignIdUsername) {
			saveSecSignId(secSignIdUsername);
		}

		// send the session ID and the signed challenge value
		Logger.logInfo("Returning the signed challenge value to SecRouter.");
		String cookie = null;
		SRMessage cookieMessage = sendMessage(new SRVerifySignedChallengeRequest(this.sessionId, signedChallengeBytes, this.secSignId));
		// Any other response type, such as a plain success result code, leaves the cookie null
		// without an error.
		if (cookieMessage instanceof SRCookieResponse) {
			cookie = ((SRCookieResponse) cookieMessage).getCookie();
			Logger.logInfo("Received the session cookie from SecRouter: \"" + cookie + "\"");
		}
		return cookie;
	}

	
	/**
	 * Start a SecSign ID user log-in session.
	 * 
	 * @param secSignIdUsername
	 *   the SecSign user name of the user to be identified.
	 * @param secSignIdServerName
	 *   the SecSign ID server name with which the user is identified.
	 * @param secSignIdServerPort
	 *   the SecSign ID server port number with which to access the SecSign ID server.
	 * 
	 * @return
	 *   the response message from SecRouter if the SecSign ID login could be started or <code>null</code> if an error occurred.
	 */
	public SRCreateSecSignIdAuthSessionResponse startSecSignIdLogin(String secSignIdUsername, String secSignIdServerName, Integer secSignIdServerPort) {
		// Any exception, including failed parameter checks and a response of the wrong type, shows
		// a dialog and returns null.
		try {
			Logger.logInfo("Start SecSign ID login at SecRouter " + this.host + ":" + this.port + 
					" with SecSign ID \"" + secSignIdUsername + "\" of SecSign ID server " + secSignIdServerName + ":" + secSignIdServerPort);
			
			// check all parameters
			if (null == secSignIdUsername || secSignIdUsername.isEmpty()) {
				throw new SecSignerException("SecSign ID login not possible since no SecSign ID given.");
			}
			if (null == secSignIdServerName || secSignIdServerName.isEmpty()) {
				throw new SecSignerException("SecSign ID login not possible since no SecSign ID server name given.");
			}
			if (null == secSignIdServerPort) {
				throw new SecSignerException("SecSign ID login not possible since no SecSign ID server port given.");
			}
			
			// send the message to SecRouter.
			SRCreateSecSignIdAuthSessionResponse response = (SRCreateSecSignIdAuthSessionResponse) 
					sendMessage(new SRCreateSecSignIdAuthSessionRequest(
					this.sessionId, secSignIdUsername, secSignIdServerName, secSignIdServerPort.intValue()));
			
			// The username is saved only once the SecRouter accepted the request.
			saveSecSignId(secSignIdUsername);
			return response;
		} catch (Exception ex) {
			Logger.logException(ex);
			MessageDialog infoDialog = getGuiFactory().createMessageDialog(getWindow(), "SecSign ID login error", 
				"SecSign ID login could not be started: " + ex.getMessage());
			infoDialog.show();
			return null;
		}
	}
	
	
	/**
	 * Query the state of the SecSign ID login session at SecRouter.
	 * 
	 * @param waitForAccept
	 *   the wait flag sent to SecRouter with the request.
	 * 
	 * @return
	 *   the response message from SecRouter. On an error the error is shown and the program exits.
	 */
	public SRGetSecSignIdAuthSessionStateResponse queryLoginState(boolean waitForAccept) {
		try {
			Logger.logInfo("Querying the state of the SecSign ID login session " + this.sessionId + " at SecRouter " + this.host + ":" + this.port + ".");

			SRGetSecSignIdAuthSessionStateResponse response = (SRGetSecSignIdAuthSessionStateResponse) 
					sendMessage(new SRGetSecSignIdAuthSessionStateRequest(this.sessionId, waitForAccept, this.secSignId));
			
			return response;
		} catch (Exception ex) {
			Logger.logException(ex);
			MessageDialog infoDialog = getGuiFactory().createMessageDialog(getWindow(), "SecSign ID login error", 
					"SecSign ID login failed: " + ex.getMessage());
			infoDialog.show();
			// Any failure ends the whole program right after the dialog is shown; the return below
			// is only reached if exit does not happen.
			System.exit(0);
			return null;
		}
	}

	
	/**
	 * Cancel the SecSign ID user log-in session.
	 */
	public void cancelLoginSession() {
		try {
			// Failures are only logged; cancelling never throws to the caller.
			Logger.logInfo("Canceling the SecSign ID login session " + this.sessionId + " at SecRouter " + this.host + ":" + this.port + ".");
			sendMessage(new SRCancelSecSignIdAuthSessionRequest(this.sessionId));
		} catch (Exception ex) {
			Logger.logException(ex);
			Logger.logError("Could not cancel the SecSign ID login session " + this.sessionId + " at SecRouter " + this.host + ":" + this.port + ": " + ex.getMessage());
		}
	}

	
	/**
	 * Thread helper class to close the error message dialog after 10 seconds.
	 */
	class ErrorDialogCloser extends Thread {
		
		private MessageDialog dialog;
		
		public ErrorDialogCloser(MessageDialog dialog) {
			this.dialog = dialog;
		}
		
		@Override
		public void run() {
			try {
				// The dialog is hidden after 10000 ms, or earlier if the sleep is interrupted.
				sleep(10000);
			} catch (InterruptedException ex) {
				Logger.logError("Sleep interrupted before closing SecAuthenticator's error message dialog: " + ex.getMessage());
			}
			Logger.logInfo("Closing SecAuthenticator's error message dialog.");
			// Hiding is posted to the event dispatch thread, because Swing components must only be
			// changed there.
			SwingUtilities.invokeLater(new Thread(() -> dialog.setVisible(false)));
		}
		
	}

	
	/**
	 * Send an {@link SRMessage} to SecRouter and get the response message from it.
	 * 
	 * @param message
	 *   the message to send to SecRouter.
	 * 
	 * @return
	 *   the response message from SecRouter.
	 * 
	 * @throws SecSignerException
	 *   if an error occurred while sending the POST message, reading or parsing the response.
	 */
	public SRMessage sendMessage(SRMessage message) throws SecSignerException {
		Logger.logTrace("Sending a message of type " + message.getTypeName() + " to SecRouter " + this.host + ":" + this.port);

		HttpClient connection;
		try {
			// Timeout 60 and the fixed path are used for every message type; the body is the
			// message's own encoding.
			connection = new UrlConnectionHttpConnection("https://" + this.host + ":" + this.port + "/~~~SecRouterMsg~~~", 
					60, null, message.getBytes(), "application/octet-stream", null);
			connection.sendRequest();
		} catch (IOException ex) {
			throw new SecSignerException("Could not send a message to SecRouter: " + ex.getMessage());
		}
		
		try {
			// The certificate is checked after the request was already sent, so the request bytes
			// reach the server before it is verified; only the response is rejected.
			checkTlsCertificate(this.host, connection.getCertificates());
		} catch (Exception ex) {
			String msg = "Could not get SecRouter's HTTPS certificate: " + ex;
			Logger.logException(ex);
			Logger.logError(msg);
			throw new SecSignerException(msg);
		}
		
		SRMessage response;
		try {
			response = SRMessage.parse(connection.getResponse(false).getContent());
		} catch (Exception ex) {
			String msg = "Could not read or parse the response message from SecRouter: " + ex;
			Logger.logException(ex);
			Logger.logError(msg);
			throw new SecSignerException(msg);
		}
		
		Logger.logTrace("Received a message of type " + response.getTypeName() + " from SecRouter.");
		if (response instanceof SRResultCodeResponse) {
			SRResultCodeResponse rcMessage = (SRResultCodeResponse) response; 
			// Only result code 1 counts as success; any other code is thrown with the SecRouter's
			// message text.
			if (rcMessage.getCode() != 1) {
				String msg = "SecRouter returned an error message. Return code " + rcMessage.getCode() + ": " + rcMessage.getMessage();
				Logger.logError(msg);
				throw new SecSignerException(rcMessage.getMessage());
			}
		}
		return response;
	}

	
	/**
	 * Validate the SecRouter https certificate by using the entries in the {@link #trustedCertificates} table, if there 
	 * are some entries there. Otherwise do a SSL best practices validation.
	 * 
	 * @param hostName
	 *   the remote host name to which this https connection is made. It has to match one of the
	 *   subject names of the certificate.
	 * 
	 * @param certChain
	 *   the certificate chain as sent by the https server. This can be get from {@link HttpClient#getCertificates() here}.
	 * 
	 * @throws SecSignerException
	 *   if the certificate is not valid or on any other error.
	 */
	private final void checkTlsCertificate(String hostName, X509Cert[] certChain) throws SecSignerException {
		// A null or empty chain is always rejected. certChain[0] is the server certificate and the
		// rest are the intermediates.
		if (null != certChain &&  certChain.length >= 1) {
			X509Cert cert;
			X509Cert[] intermediates;
			try {
				cert = certChain[0];
				intermediates = new X509Cert[certChain.length - 1];
				System.arraycopy(certChain, 1, intermediates, 0, certChain.length - 1);
			} catch (Exception ex) {
				Logger.logException(ex);
				throw new SecSignerException("Could not parse SecRouter's TLS certificates: " + ex.getMessage());
			}

			// check if the first HTTPS certificate is equal to one of the configured trusted certificates.
			if (null != this.trustedCertificates && this.trustedCertificates.contains(new ByteKey(certChain[0].getEncoded()))) {
				Logger.logInfo("SecRouter's certificate of " + cert.getSubject().getCommonName() + " is identical to a configured trusted certificate.");
				
				// if no trusted certificates are configured, do the best practices SSL certificate check.
			} else {
				// Once a whitelist is set, CA validation is never used as a fallback; a
				// certificate that is not in the list is rejected.
				boolean useWhitelist = null != trustedCertificates && !trustedCertificates.isEmpty();
				if (!useWhitelist) {
					// get or create the CA certificate validator.
					CertificateChainValidator validator = getCertValidator();
					// With no resources there is no validator, and the code falls through to the
					// rejection below.
					if (null != validator) {
						List<String> errorText = new ArrayList<String>();
						List<String> trustedChain = new ArrayList<String>();
						boolean access = false;
						// do a best practices validation.
						boolean bestPractices = true; 
						boolean crlValid = false; 
						boolean ocspValid = false; 
						// setup this validator with the found intermediate certificates of the additionally sent certificates from the TLS connection.
						validator.addCaCerts(intermediates);
						// Only return value 1 means valid. After it, the host name must also match
						// one of the certificate's DNS names, otherwise the certificate is
						// rejected.
						if (1 != validator.validate(cert, new Date(), errorText, trustedChain,
								access, bestPractices, crlValid, ocspValid)) {
							Logger.logWarning("SecRouter certificate of " + cert.getSubject().getCommonName() + " not accepted during certificate chain validation.");
							for (String msg : errorText) Logger.logWarning(msg);
						} else {
							String[] allowedHosts = cert.getDnsNames();
							for (String host : allowedHosts) {
								if (SslOptions.matchesHostName(hostName, host)) {
									Logger.logTrace("SecRouter certificate of " + cert.getSubject().getCommonName() + " contains the subject name \"" + host + 
											"\" which matches the connected host name \"" + hostName + "\".");
									return;
								}
							}
							Logger.logWarning("SecRouter certificate of " + cert.getSubject().getCommonName() + " does not contain a subject name matching the connected host name \"" + hostName + "\".");
						}
					}
				}
				
				// in case of an error print a warning message and throw a SecSignerException.
				String msg = trustedCertificates != null && trustedCertificates.size() > 0 ?
					"SecRouter sent untrusted certificate " : 
						"SecRouter's certificate not accepted, because no trusted certificate was configured or the configured URL failed. See above in the log.";
				Logger.logError(msg + (trustedCertificates != null && trustedCertificates.size() > 0 ? cert.toString() : ""));
				throw new SecSignerException(msg);
			}

		} else throw new SecSignerException("No SecRouter https certificate to check.");
	}

	
	/**
	 * Get the CA cert validator. Creates it on the first call if the resources are available.
	 * 
	 * @return
	 *   the CA cert validator or <code>null</code> if no resources are available.
	 */
	private final CertificateChainValidator getCertValidator() {
		// get the resources to load the CA certificates from.
		ResourceJar jar = getResources();
		// Created lazily once and then cached; while no resources are available, every call tries
		// again.
		if (null == certValidator && null != jar) {
			CertStackLoader storage = new CertStackLoader(jar);
			CaCertStore caCertTable = storage.loadCaCertStore();
			certValidator = new CertificateChainValidator(caCertTable);
		}
		return certValidator;
	}
	
	
	/**
	 * Cancel the log-in session.<br/>
	 * Informs the SecRouter that the user cancelled the log-in session, if a session ID is known.
	 * Then the {@link #loginCallback} notifier is called to
	 * put SecAuthenticator into the wait state for the next log-in request.
	 */
	public void cancelLogin() {
		Logger.logInfo("SecAuthenticator cancelled");
		
		// Without a session ID the SecRouter cannot be told, but the wait-state callback below
		// still runs.
		if (null == this.sessionId) {
			Logger.logError("Could not inform the SecRouter that the user cancelled the log-in.");
		} else {
			// tell the SecRouter that the user cancelled the action.
			try {
				// The true flag marks a user cancel; reportError sends false together with the
				// error text.
				sendMessage(new SRAbortLoginRequest(this.sessionId, true, null));
			} catch (Exception ex) {
				Logger.logError("Could not inform the SecRouter that the user cancelled the log-in: " + ex.getMessage());
			}
		}
			
		// put SecAuthenticator into the wait state for the next log-in request
		this.loginCallback.startAuthenticator();
	}
	
	
	/**
	 * Inform the SecRouter about an error that occurred in SecAuthenticator.
	 * 
	 * @param errorMessage
	 *   the error message from the SecAuthentictor to inform the SecRouter about.
	 */
	public void reportError(String errorMessage) {
		Logger.logInfo("SecAuthenticator error: " + errorMessage);
		
		if (null == this.sessionId) {
			Logger.logError("Could not inform the SecRouter about the error occurred here in SecAuthenticator since no session ID is known.");
		} else {
			// tell the SecRouter about the error.
			try {
				sendMessage(new SRAbortLoginRequest(this.sessionId, false, errorMessage));
			} catch (Exception ex) {
				Logger.logError("Could not inform the SecRouter about the error occurred here in SecAuthenticator: " + ex.getMessage());
			}
		}
	}

	
	/**
	 * Get the path of the file for the previously used SecSign ID user name.
	 * 
	 * @return
	 *   the file path.
	 */
	private final String getPrevSecSignIdPath() {
		return getConfigDir() + File.separator + "secAuthPrevSecSignID.txt";
	}
	
	
	private final void saveSecSignId(String secSignId) {
		this.secSignId = secSignId;
		String path = getPrevSecSignIdPath();
		try {
			// Overwrites the single file, so only the last username is kept.
			FileUtils.writeFile(new File(path), secSignId.getBytes(StandardCharsets.UTF_8));
		} catch (Exception ex) {
			Logger.logError("Could not read or decode the previously used SecSign ID username stored in " + path + ": " + ex.getMessage());
		}
	}

	
	/**
	 * Load and get the previously used SecSign ID user name.
	 * 
	 * @return
	 *   the previously used SecSign ID user name or <code>null</code> if none is known, <br/>
	 *   the file was not found or and error occurred.
	 */
	public String loadSecSignId() {
		File file = new File(getPrevSecSignIdPath());
		if (file.exists()) {
			try {
				// Returns the file content as it is, trailing newline included if there is one.
				return new String(FileUtil.readFileBytes(file), StandardCharsets.UTF_8);
			} catch (Exception ex) {
				Logger.logError("Could not read or decode the previously used SecSign ID username stored in " + file.getAbsolutePath() + ": " + ex.getMessage());
			}
		}
		return null;
	}

}
