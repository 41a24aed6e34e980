package welroren.secsignersigg;

import java.awt.Frame;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Objects;

import welroren.bo.Org;
import welroren.http.TCPHostPort;
import welroren.sec.SecPKIRequestSender;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPkiApiOptions;
import welroren.user.bo.UserId;

/**
 * Client fuer die Kommunikation mit einem SecPKI-Server.
 */
public abstract class SecPkiClient extends AbstractSecSigner implements SecPKIRequestSender {

	private DirectSecPkiClient secCom;
	private UserId userId;

	/**
	 * Receives the status messages of this client. To change it, call
	 * {@link #setStatusCallback(MessageSink)}.
	 */
	protected MessageSink statusCallback;

	/**
	 * @param options configuration
	 * @param instanceName instance name
	 * @param configUrl configuration URL
	 * @param resourceJar resource jar
	 * @param guiFactory factory for the dialogs
	 */
	protected SecPkiClient(SecPkiApiOptions options, String instanceName, URL configUrl, String resourceJar,
	    final DialogFactory guiFactory)
	throws SecSignerException {
		super(options, instanceName, configUrl, resourceJar, guiFactory);
		Logger.logInfo("SecPKI client version " + SecSignerVersion.getMajorRelease());
	}

	/**
	 * Creates the communication with the SecPKI server.
	 */
	public void initSecCom() {
		try {
			// If creating the connection fails, the error is only logged and secCom stays unset,
			// so every later call that goes through getSecCom throws a NullPointerException.
			secCom = new DirectSecPkiClient(this, getSecPkiApiOptions());
		}
		catch (Exception e) {
			Logger.logError("No communication with a SecPKI server will be possible, because none was configured: " + e.getMessage());
			Logger.logException(e);
		}

		// The logger is created whether or not the connection could be set up.
		new Logger(this.getSecPkiApiOptions(), this.getTempDir(), 20);
	}

	public DirectSecPkiClient getSecCom() {
		// Fails fast with a clear message when initSecCom has not run or did not succeed.
		Objects.requireNonNull(secCom, "SecMgr: SecCom instance not initialized");
		return secCom;
	}

	public SecPkiApiOptions getSecPkiApiOptions() {
		return (SecPkiApiOptions) getOptions();
	}

	public abstract AbstractCard getCard()
	throws SecSignerException;

	public abstract void initialize()
	throws SecSignerException, IOException;

	public abstract X509Cert getCertificate()
	throws SecSignerException;

	public abstract boolean isReady();



	public UserId getUserId() {
		return userId;
	}

	// #####################################################################################
	// Methoden fuer die Kommunikation auf die Schnittstellen
	// #####################################################################################

	/**
	 * Sendet eine Anfrage an den SecPKI-Server.
	 * @param request Anfrage an den Server
	 * @return Antwort des Servers
	 * @throws SecPKIApiException bei Fehler in der Kommunikation
	 *         errorCode ist
	 *         <ul>
	 *         <li> 102 bei allgemeinem Fehler
	 *         <li> 15 bei fehlender Lizenz
	 *         </ul>
	 */
	@Override
	public Serializable sendRequest(final SecPKIRequest request) 	throws SecPKIApiException {
		// Always allows retries; use sendRequestToSecPKI to turn them off.
		return sendRequestToSecPKI(request, true);
	}

	/**
	 * Sendet eine Anfrage an den SecPKI-Server.
	 * @param request Anfrage an den Server
	 * @return Antwort des Servers
	 * @throws SecPKIApiException bei Fehler in der Kommunikation
	 *         errorCode ist
	 *         <ul>
	 *         <li> 102 bei allgemeinem Fehler
	 *         <li> 15 bei fehlender Lizenz
	 *         </ul>
	 */
	public Serializable sendRequestToSecPKI(SecPKIRequest request, boolean allowRetry) 	throws SecPKIApiException {
		try {
			return getSecCom().sendRequestWithRetry(request, allowRetry);
		}
		catch (SecSignerException e)
		{
			Logger.logException(e);
			// Status 15 is passed on as error code 15 (licence missing); every other signer status
			// becomes the general error code 102, as documented above.
			if (e.getStatus() == 15)
				throw new SecPKIApiException(15, "Licence missing: " + e.getMessage());
			else
				throw new SecPKIApiException(102, e.getMessage());
		}
	}

	/**
	 * Sendet eine Anfrage an den SecPKI-Server.
	 * @param request Anfrage an den Server
	 * @return Antwort des Servers
	 * @throws SecSignerException bei Fehler in der Kommunikation
	 */
	public Serializable sendRequestInternal(SecPKIRequest request, boolean allowRetry)
	throws SecSignerException {
		return getSecCom().sendRequestWithRetry(request, allowRetry);
	}

	/**
	 * Liefert das Server-Zertifikat der Verbindung.
	 */
	public X509Cert getConnectionState() {
		return getSecCom().getServerCertificate();
	}

	/**
	 * Liefert die Zahl der Server in der Konfiguration.
	 */
	public int getNumberOfConfiguredServers(){
		return getSecCom().getServerCount();
	}

	/**
	 * Liefert den ersten konfigurierten SecPKI-Server.
	 */
	public TCPHostPort getFirstConfiguredSecPkiServer(){
		return getSecCom().getFirstServer();
	}

	/**
	 * Setzt den angemeldeten Benutzer zurueck.
	 */
	@Override
	public void reset()
	{
		// The user is cleared before the superclass reset runs.
		userId = null;
		super.reset();
	}

	/**
	 * Benutzer anmelden.
	 * @param userNr Nummer des Benutzers
	 * @return OrgUserResponse mit dem Ergebnis; bei mehreren Organisationen
	 *         wird nach der Auswahl erneut angemeldet
	 */
	public OrgUserResponse login(final int userNr)
	throws SecSignerException, SecPKIApiException {
		notifyStatus("Communication: login");
		// login-Request-Daten
		LoginRequest loginRequest = new LoginRequest();
		loginRequest.setUserId(userNr);
		// Senden an den Server
		final Serializable loginRequestResponse = sendRequestInternal(loginRequest, true);
		// Anfrage auswerten
		OrgUserResponse loginRequestResults =
			(OrgUserResponse)
			SecPKIApiIntern.getResponseStatic(
				loginRequestResponse,
				new OrgUserResponse(),
				true);
		// A null result skips storing the user and goes straight to clearing the status.
		if (null != loginRequestResults) {
			// mehrere Orgs
			Org[] orgs = loginRequestResults.getOrgs();
			if (null != orgs &&
				orgs.length > 0)
			{
				Org curUserOrg = null;
				// Auswahl der Orgs, damit der Login korrekt geht
				if (orgs.length > 1) {
					// zeige Dialog zur Auswahl des Mandanten
					SelectionDialog selDlg =
						this.getGuiFactory().createProgressDialog(
							(Frame)getWindow(),
							"Bitte wählen Sie einen Mandanten aus.");
					selDlg.removeAll();
					selDlg.setItems(orgs);
					selDlg.setSelectedIndex(0);
					selDlg.show();
					if (selDlg.isConfirmed()) {
						curUserOrg = (Org)selDlg.getSelectedItem();
					}
				}
				else {
					// A single organisation is taken without asking.
					curUserOrg = orgs[0];
				}
				// Anfrage mit Org-Nr
				if (null != curUserOrg) {
					// setzen in Communication
					this.getSecCom().setOrgShortName(curUserOrg.getShortName());
					// und rekursiv
					return login(userNr);
				}
			}
			// angemeldeten Benutzer merken
			userId = loginRequestResults.getUser();
		}
		clearStatus();
		return loginRequestResults;
	}

	/**
	 * Registers a callback for displaying status messages during the
	 * communication with the server. Or disables it if set to null.
	 *
	 * @param sink instance of Java interface {@link MessageSink}. May be null.
	 */
	public void setStatusCallback(final MessageSink sink) {
		statusCallback = sink;
	}

	/**
	 * Passes a status message to the registered {@link MessageSink}, if any
	 * was set via {@link #setStatusCallback}. Exceptions of the callback are
	 * logged and otherwise ignored.
	 *
	 * @param message The text of the status information to be displayed.
	 */
	public void notifyStatus(String message) {
		try {
			// Callback errors are logged and never reach the caller, so a broken status display
			// cannot abort a request.
			if (null != statusCallback) statusCallback.showMessage(message);
		}
		catch (Exception ex) {
			Logger.logError("status callback problem: " + ex);
		}
	}

	/**
	 * Clears the displayed status information by passing an empty message.
	 */
	public void clearStatus() {
		// An empty message is how the display is cleared; sinks must accept "".
		notifyStatus("");
	}
}
