/*
 * Acts as the admin application's central controller: it lazily creates and caches screens and
 * menu panels, and wraps each request to the SecPKI server. Most request methods share one
 * pattern: build a request, send it through the SecPKI client or the lazily built API client, show
 * an error dialog through showError when the status code is non-zero, and show code -1 for
 * exceptions. Three server results are cached in fields and reused until they are reset or
 * overwritten: the PIN/TAN admin data, the admin organization list, and the SecPKIType lists. It
 * also handles smart card removal and picking and checking certificate files with a file chooser.
 */
package welroren.secsignersigg;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;

import welroren.bo.AlertAdmin;
import welroren.bo.Schedule;
import welroren.bo.SecPKIServer;
import welroren.http.TCPHostPort;
import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.ReqGetPinTanAdminAdmin;
import welroren.pintan.bo.ReqWritePinTanAdmin;
import welroren.pintan.bo.ResGetPinTanAdminAdmin;
import welroren.pintan.bo.ResWritePinTanAdmin;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.bo.ReqVerifyCertificate;
import welroren.secpki.bo.ResVerifyCertificate;
import welroren.smartcard.SmartCardRemovalListener;
import welroren.user.bo.ExtSecSignIdServ;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

/**
 * Application controller. It keeps track of which screens and menus have
 * already been initialized and wraps the requests to the server.
 */
public class AppController extends ScreenRegistry implements SmartCardRemovalListener, SecPKIServerSource {

	private MainMenuPanel mainMenu;

	private LoginMenuPanel orgMenu;

	private SuperAdminMenuPanel userMenu;
    
	private boolean smartCardEnabled;

	/**
	 * Maps a SecPKIType id to the list last loaded for it; once a key is present it is never
	 * requested again, even if its list is null.
	 */
	private Map<Integer, List<? extends BusinessObject>> secPKITypeCache = new HashMap<>();

	/**
	 * Last successful PIN/TAN admin response; it is reused only while its org id matches the
	 * logged-in user's org, and it is cleared before every write.
	 */
	private ResGetPinTanAdminAdmin pinTanAdminCache;

	/**
	 * Admin organization list reused by fetchAdminOrgList until setAdminOrgList replaces or clears
	 * it.
	 */
	private OrgListResponse adminOrgListCache;

	private boolean enabledFlag;

	/**
	 * Built on first use by getApiClient from the current SecPKI client, so later client calls go
	 * through the same instance.
	 */
	private SecPKIApiIntern apiClient;

	/**
	 * Directory the file chooser was in when the user last confirmed a file; the next chooser
	 * opens there.
	 */
	private File lastDirectory;

	private UserId currentUserId;

	public AppController(SecPkiServices services) {
		super(services);
	}

	public void setEnabledFlag(boolean enabledFlag) {
		this.enabledFlag = enabledFlag;
	}

	/**
	 * @return Returns the apiClient.
	 */
	public SecPKIApiIntern getApiClient() {
		// Lazy creation: the API client is built from whatever getSecPkiClient returns at the time
		// of the first call.
		if (null == this.apiClient) {
			this.apiClient = new SecPKIApiIntern(this.getSecPkiClient());
		}
		return this.apiClient;
	}

	/**
	 * Looks up the screen for the given process, creating it if necessary.
	 */
	@Override
	public AbstractScreen findScreen(String screenName) {
		AbstractScreen screen = null;
		// A null name skips the lookup entirely, so it reaches the "not found" log below and
		// returns null.
		if (null != screenName) {
			screen = this.getScreen(screenName);
			// Only names not yet registered get a new screen, and each new screen is attached to
			// this controller before use; an unknown name leaves screen null.
			if (null == screen) {		
				switch (screenName) {	
					case "login":
						screen = new PkiAdminSession();
						screen.attach(this) ;
						break;
					case "benutzer":
						screen = new UserAdminPage() ;
						screen.attach(this) ;
						break;
					case "dokumente":
						screen = new AdminPageProvider() ;
						screen.attach(this) ;
						break;
					case "rechte":
						screen = new RightsController() ;
						screen.attach(this) ;
						break;
					case "secappserver":
						screen = new SecPKIAdminPages() ;
						screen.attach(this) ;
						break;
					case "admin":
						screen = new ServerPageFactory() ;
						screen.attach(this) ;
						break;
					case "mandant":
						screen = new AdminDialogFactory() ;
						screen.attach(this) ;
						break;
					case "ca":
						screen = new CaAdminPages() ;
						screen.attach(this) ;
						break;
					case "emailsig":
						screen = new EmailAdminMenu() ;
						screen.attach(this) ;
						break;
					case "sigimport":
						screen = new ImportMediumController() ;
						screen.attach(this) ;
						break;
					case "masssig":
						screen = new SignerAdminPages() ;
						screen.attach(this) ;
						break;
					default:
				}
			}
		}
		// Cached screens are registered again under the same name, so the registry always holds
		// what this call returns.
		if (null != screen) {
			this.registerScreen(screenName, screen);
		}
		else {
			// Reached both for a null name and for a name with no matching case; the caller gets
			// null.
			Logger.logInfo("Dialog for process " + screenName + " not found !!!");
		}
		return screen;
	}

	public SecDialogPanel showMainMenu(AbstractScreen owner) {
		return this.showMainMenu(false, owner);
	}

	public SecDialogPanel showMainMenu(boolean reset, AbstractScreen owner) {
		// With reset the old panel is dropped and a fresh one is built and opened, which runs
		// onOpen again.
		if (reset) {
			this.mainMenu = null;
		}
		MainMenuPanel panel;
		if (this.mainMenu == null) {
			panel = new MainMenuPanel();
			panel.setProcessMgr(owner);
			panel.onOpen();
			this.mainMenu = panel;
		}
		else {
			panel = this.mainMenu;
		}
		// The server label and active flag are refreshed on every call, including when the cached
		// panel is reused.
		try {
			SignProfileResponse serverStateResponse = this.fetchServerState();
			String serverLabel = serverStateResponse.getLabel();
			boolean serverActiveFlag = serverStateResponse.getActive();
			panel.setServerInfo(serverLabel, serverActiveFlag);
		}
		catch (SecSignerException | SecPKIApiException ssex) {
			Logger.logError("Cannot get the SecPKI server's state for the main menu: " + ssex.getMessage());
			Logger.logException(ssex);
		}
		return panel;
	}

	public void resetMainMenu() {
		this.mainMenu = null;
	}

	public SecDialogPanel showOrgMenu(AbstractScreen owner) {
		if (this.orgMenu == null) {
			LoginMenuPanel panel = new LoginMenuPanel();
			panel.setProcessMgr(owner);
			panel.onOpen();
			this.orgMenu = panel;
			return panel;
		}
		else {
			return this.orgMenu;
		}
	}

	public SecDialogPanel showUserMenu(AbstractScreen owner) {
		if (this.userMenu == null) {
			SuperAdminMenuPanel panel = new SuperAdminMenuPanel();
			panel.setProcessMgr(owner);
			panel.onOpen();
			this.userMenu = panel;
			return panel;
		}
		else {
			return this.userMenu;
		}
	}

	public ResGetPinTanAdminAdmin fetchPinTanAdmin() {
		ResGetPinTanAdminAdmin response = null;
		// Cache hit only if the cached entry's org id equals the org of the client's current user;
		// after switching organizations the data is fetched again.
		if ((this.pinTanAdminCache != null)
			&& (this.pinTanAdminCache.getPinTanAdmin().getOrgId().intValue() == this.getSecPkiClient().getUserId().getOrgId().intValue())) {
			response = this.pinTanAdminCache;
		}
		else {
			ReqGetPinTanAdminAdmin request = new ReqGetPinTanAdminAdmin();
			try {
				response = (ResGetPinTanAdminAdmin) SecPKIApiIntern.getResponseStatic(this.getSecPkiClient().sendRequestToSecPKI(request, true), new ResGetPinTanAdminAdmin());
				if (response != null) {
					// A non-zero status shows the error and leaves the cache empty, but the failed
					// response is still returned to the caller.
					if (0 != response.getStatusCode()) {
						this.showError(response.getStatusCode(), response.getStatusMsg(), true);
						this.pinTanAdminCache = null;
					}
					else {
						this.pinTanAdminCache = response;
					}
				}
			}
			catch (Exception ex) {
				this.showError(-1, ex.getMessage(), true);
				Logger.logException(ex);
			}
		}
		return response;
	}

	public ResWritePinTanAdmin writePinTanAdmin(PinTanAdmin pinTanAdmin) {
		ResWritePinTanAdmin response = null;
		try {
			// The cache is cleared before sending, so the next fetchPinTanAdmin reloads from the
			// server whether or not the write succeeds.
			this.pinTanAdminCache = null;
			ReqWritePinTanAdmin request = new ReqWritePinTanAdmin();
			request.setPinTanAdmin(pinTanAdmin);
			response = (ResWritePinTanAdmin) SecPKIApiIntern.getResponseStatic(this.getSecPkiClient().sendRequestToSecPKI(request, true), new ResWritePinTanAdmin());
			if (response != null) {
				if (0 != response.getStatusCode()) {
					this.showError(response.getStatusCode(), response.getStatusMsg(), true);
				}
			}
		}
		catch (Exception e) {
			this.showError(-1, e.getMessage(), true);
			Logger.logException(e);
		}
		return response;
	}

	public void showError(int errorCode, String errorMsg, boolean showDialog) {
		// Status 0 means success and shows nothing; a few codes get fixed user-facing German texts
		// in place of the server message, and the rest, including -1 for exceptions, keep the
		// given message.
		switch (errorCode) {
			case 0:
				return;
			case 4005:
				errorMsg = "Es wurden noch keine Informationen eingebenen. Der von Ihnen gewünschte Vorgang kann nicht ausgeführt werden. Bitte administrieren Sie zuerst das Trustcenter. Danke.";
				break;
			case 4004:
				// Code 4004 reports that the imported revocation list already exists and nothing
				// new was saved.
				errorMsg = "Die von Ihnen eingelesene Sperrliste existiert bereits im System. Es wurden keine neuen Informationen gespeichert.";
				break;
			case 4003:
				errorMsg = "Die von Ihnen eingelesene Sperrliste kann keinem Trustcenter zugeordnet werden oder sie wurde geändert. Es wurden keine neuen Informationen gespeichert.";
				break;
			// Lizenz-Fehler
			case 15:
				// For code 15 (license error) the server's own message is kept and appended in
				// italics after the fixed license text.
				errorMsg = "Diese Funktion ist für die bestehende Installation nicht lizensiert.\n" +
						"Bitte wenden Sie sich an Examplesoft, um mehr über die Einsatzmöglichkeiten des SecPKIServers zu erfahren." +
						"\n<i> " + errorMsg + "</i>";
				break;
			default:
		}
		// A null message or showDialog false shows nothing; for code 15 the jump to the server
		// screen then does not happen either.
		if ((errorMsg != null) && showDialog) {
			MessageDialog m = new MessageDialog((Frame) this.getContentView().getWindow(), errorMsg);
			m.setVisible(true);
			// Für den Lizenz-Fehler 15 wird direkt auf den Server-Bereich gesprungen:
			if (errorCode == 15) {
				// After the dialog for code 15, the admin screen is created if needed and shows
				// its PKIMainInfoPage.
				this.findScreen("admin").display("PKIMainInfoPage");
			}
		}
	}

	/**
	 * Verify a certificate using the server.
	 * 
	 * @param certificate the PKC to be verified
	 * @param onlineChk selects the certificate status check type
	 * @param mandatoryChk whether the non-repudiation flag is required
	 * @return the <code>ResVerifyCertificate</code> object, or <code>null</code>
	 * in case of an error
	 */
	public ResVerifyCertificate verifyCertificate(CertificateBase certificate, boolean onlineChk, boolean mandatoryChk) {
		ResVerifyCertificate response = null;
		try {
			ReqVerifyCertificate request = new ReqVerifyCertificate();
			request.setCertificate(certificate.getEncoded());
			// onlineChk true sends check type 0, false sends 1.
			int checkType = onlineChk ? 0 : 1;
			request.setCertStatChkType(checkType);
			request.setRequireNonRepudiationFlag(mandatoryChk);
			response = this.getApiClient().verifyCertificate(request);
			Logger.logInfo("Status: " + response.getStatusCode() + " " + response.getStatusMsg());
			CertCheckResult ccRes = response.getCertCheckResult();
			if (null != ccRes) {
				Logger.logInfo("Certificate check result message: " + ccRes.getComment());
			}
		}
		catch (Exception error) {
			// Any failure, including a null response reaching the logging above, is reported as
			// code -1, and null is returned.
			this.showError(-1, error.getMessage(), true);
			Logger.logException(error);
		}
		return response;
	}

	public LongStringMapResponse readAccountList() {
		LongStringMapResponse response = null; 
		try {
			AccountListRequest request = new AccountListRequest();
			response = this.getApiClient().readAccountList(request);
			if (response != null) {
				if (0 != response.getStatusCode()) {
					this.showError(response.getStatusCode(), response.getStatusMsg(), true);
				}
			}
		}
		catch (Exception e) {
			this.showError(-1, e.getMessage(), true);
			Logger.logException(e);
		}
		return response;
	}

	/**
	 * @return a list of <code>AlertAdmin</code> objects, or <code>null</code> in case of an error
	 */
	public List<AlertAdmin> fetchAlertAdmins() {
		// Stays null unless the server answers with status 0, so null covers both transport errors
		// and server-side errors.
		List<AlertAdmin> alertAdminList = null; 
		try {
			AlertAdminListRequest request = new AlertAdminListRequest();
			AlertAdminListResponse response;
			response = (AlertAdminListResponse) SecPKIApiIntern.getResponseStatic(this.getSecPkiClient().sendRequestToSecPKI(request, true), new AlertAdminListResponse());
			if (response != null) {
				if (0 != response.getStatusCode()) {
					this.showError(response.getStatusCode(), response.getStatusMsg(), true);
				}
				else {
					alertAdminList = response.getAlerts();
				}
			}
		}
		catch (Exception e) {
			this.showError(-1, e.getMessage(), true);
			Logger.logException(e);
		}
		return alertAdminList;
	}

	/**
	 * Retrieves a list of organizations for which the current user is a system administrator.
	 * 
	 * @return an <code>OrgListResponse</code> object, or null in case of an error
	 */
	public OrgListResponse fetchAdminOrgList() {
		OrgListResponse response = null; 
		// A cached list is returned without contacting the server; only a successful response
		// (status 0) is stored.
		if (this.adminOrgListCache != null) {
			response = this.adminOrgListCache;
		}
		else {
			try {
				AdminOrgListRequest request = new AdminOrgListRequest();
				response = this.getApiClient().getAdminOrgList(request);
				if (response != null) {
					if (0 != response.getStatusCode()) {
						this.showError(response.getStatusCode(), response.getStatusMsg(), true);
						this.adminOrgListCache = null;
					}
					else {
						this.adminOrgListCache = response;
					}
				}
			}
			catch (Exception ex) {
				this.showError(-1, ex.getMessage(), true);
				Logger.logException(ex);
			}
		}
		return response;
	}

	/**
	 * Caches the list of organizations for which the current user is a system 
	 * administrator.
	 * 
	 * @param orgListResponse The organization list
	 */
	public void setAdminOrgList(OrgListResponse orgListResponse) {
		// Passing null clears the cache, so the next fetchAdminOrgList asks the server again.
		this.adminOrgListCache = orgListResponse;
	}

	public UserGroupListResponse fetchStatus() {
		// Starts with an empty response object, so an exception before the reply arrives returns
		// this empty object rather than null.
		UserGroupListResponse response = new UserGroupListResponse();
		try {
			UserGroupListOfSysAdminRequest request = new UserGroupListOfSysAdminRequest();
			response = (UserGroupListResponse) SecPKIApiIntern.getResponseStatic(this.getSecPkiClient().sendRequestToSecPKI(request, true), new UserGroupListResponse()) ;
			if (response != null) {
				if (0 != response.getStatusCode()) {
					this.showError(response.getStatusCode(), response.getStatusMsg(), true);
				}
			}
		}
		catch (Exception e) {
			this.showError(-1, e.getMessage(), true);
			Logger.logException(e);
		}
		return response;
	}

	/**
	 * Get a certain kind of data that is associated with <code>SecPKIType</code>
	 * entries and held in our cache.
	 * 
	 * @param typeId the ID denoting the specific element type
	 * @return a <code>List</code> object containing the specified entries,
	 * or <code>null</code> if the list is not available
	 */
	public List<? extends BusinessObject> getSecPKIType(Integer typeId) {
		List<Integer> typeIdList = new ArrayList<Integer>();
		typeIdList.add(typeId);
		// A single-id request goes through the same caching path as a batch request.
		Map<Integer, List<? extends BusinessObject>> typeMap = this.loadSecPKITypes(typeIdList);
		// Null if the server request failed, because the id was then never put into the cache.
		return typeMap.get(typeId);
	}

	/**
	 * Ensures that all <code>SecPKIType</code> lists referenced in the
	 * list are cached, and if necessary, tries to fetch them from the server.
	 * 
	 * @param typeIdList a <code>List</code> of <code>Integer</code> objects
	 * denoting the type of the respective entries requested
	 * @return a <code>Map</code> object containing the specified lists
	 */
	@SuppressWarnings("unchecked")
	public Map<Integer, List<? extends BusinessObject>> loadSecPKITypes(List<Integer> typeIdList) {
		List<Integer> newTypeIdList = new ArrayList<Integer>();
		for (Integer typeId : typeIdList) {
			// Only ids not yet cached are requested; for example, with 5 cached and [5, 7]
			// requested, only [7] is sent.
			if (this.secPKITypeCache.containsKey(typeId) == false) {
				newTypeIdList.add(typeId);
			}
		}
		// If every id is already cached, no request is made.
		if (newTypeIdList.isEmpty() == false) {
			GroupedEntriesResponse typesResponse = this.requestSecPKITypes(newTypeIdList);
			// On a failed request nothing is cached, so those ids are requested again on the next
			// call.
			if (typesResponse != null) {
				Map groupMap = typesResponse.getGroups();
				for (Integer typeId : newTypeIdList) {
					List<? extends BusinessObject> checkList = (List<? extends BusinessObject>) groupMap.get(typeId);
					// Whatever the group map holds is stored, null included, and a null entry is
					// then treated as loaded and not requested again.
					this.secPKITypeCache.put(typeId, checkList);
				}
			}
		}
		// The cache map itself is returned, so it holds all cached types and not only the
		// requested ones, and changes to it alter the cache.
		return this.secPKITypeCache;
	}

	/**
	 * Fetches all SecPKIType list associated with the respective ID.
	 *  
	 * @param typeIdList a <code>List</code> of <code>Integer</code> objects
	 * denoting the kind of entries requested
	 */
	public GroupedEntriesResponse requestSecPKITypes(List<Integer> typeIdList) {
		GroupedEntriesResponse response = null; 
		try {
			ReadTypeListRequest request = new ReadTypeListRequest();
			// The server request takes an array, so the list is converted in its order.
			request.setTypeIds(typeIdList.toArray(new Integer[0]));
			response = this.getApiClient().readSecPKITypes(request);
			if (response != null) {
				if (0 != response.getStatusCode()) {
					this.showError(response.getStatusCode(), response.getStatusMsg(), true);
				}
			}
		}
		catch (Exception e) {
			this.showError(-1, e.getMessage(), true);
			Logger.logException(e);
		}
		return response;
	}

	/**
	 * @return <code>TrustedCaListResponse</code> object, or <code>null</code> in case of an error
	 */
	public TrustedCaListResponse fetchSettings(boolean noRevokedC) {
		TrustedCaListResponse response = null;
		try {
			ReadTrustedCAListRequest request = new ReadTrustedCAListRequest();
			// The flag is only set when true; for false the request keeps its own default.
			if (noRevokedC) {
				request.setIncludeRevoked(noRevokedC);
			}
			response = (TrustedCaListResponse) SecPKIApiIntern.getResponseStatic(this.getSecPkiClient().sendRequestToSecPKI(request, true), new TrustedCaListResponse());
			if (response != null) {
				if (0 != response.getStatusCode()) {
					this.showError(response.getStatusCode(), response.getStatusMsg(), true);
				}
			}
		}
		catch (Exception e) {
			this.showError(-1, e.getMessage(), true);
			Logger.logException(e);
		}
		return response;
	}

	/**
	 * @return <code>UserIdResponse</code> object, or <code>null</code> in case of an
	 * error; a <code>StatusCode</code> value != 0 indicates an error
	 */
	public UserIdResponse fetchUserId(int userId, boolean withAddress, boolean withPhone, boolean withCompany, boolean withCert, boolean withEmail) {
		UserIdResponse response = null;
		try {
			ReadUserIdRequest request = new ReadUserIdRequest();
			// The address flag is passed boxed, while the other flags are passed as primitive
			// booleans.
			request.setUserId(Integer.valueOf(userId));
			request.setWithPhone(withPhone);
			request.setWithAddress(Boolean.valueOf(withAddress));
			request.setWithOrganization(withCompany);
			request.setWithCertificates(withCert);
			request.setWithEmail(withEmail);
			response = this.getApiClient().readUserId(request);
			// Status is only logged here, not shown; callers must check the status code
			// themselves, as the Javadoc says.
			Logger.logInfo("Status of readUserId " + response.getStatusCode() + " " + response.getStatusMsg());
		}
		catch (Exception error) {
			this.showError(-1, error.getMessage(), true);
			Logger.logException(error);
		}
		return response;
	}

	/**
	 * @param userListRequest
	 * @return List of user Ids meeting the search criteria, or null in case of an error
	 */
	public UserPersonCertListResponse searchUserIds(GetUserPersonCertListRequest userListRequest) {
		UserPersonCertListResponse response = null;
		try {
			response = this.getApiClient().searchUserId(userListRequest);
			if (response != null) {
				if (0 != response.getStatusCode()) {
					this.showError(response.getStatusCode(), response.getStatusMsg(), true);
				}
			}
		}
		catch (Exception error) {
			this.showError(-1, error.getMessage(), true);
			Logger.logException(error);
		}
		return response;
	}

	/**
	 * @param schedule
	 * @return <code>StatusErrorResponse</code> object, or <code>null</code> in case of an error
	 */
	public StatusErrorResponse fetchScheduleStatus(Schedule schedule) {
		StatusErrorResponse response = null;
		try {
			DeleteScheduleRequest request = new DeleteScheduleRequest();
			// The schedule's id is sent in a DeleteScheduleRequest, and the reply is read as a
			// plain status response.
			request.setScheduleId(schedule.getScheduleId().intValue());
			response = (StatusErrorResponse) SecPKIApiIntern.getResponseStatic(this.getSecPkiClient().sendRequestToSecPKI(request, true), new StatusErrorResponse());
			if (response != null) {
				if (0 != response.getStatusCode()) {
					this.showError(response.getStatusCode(), response.getStatusMsg(), true);
				}
			}
		}
		catch (Exception ex) {
			this.showError(-1, ex.getMessage(), true);
			Logger.logException(ex);
		}
		return response;
	}

	public void setSmartCardEnabled(boolean smartCardEnabled) {
		this.smartCardEnabled = smartCardEnabled;
	}

	@Override
	public void smartCardRemoved() {
		try {
			// A reset failure is only logged, so the login screen below is still shown.
			this.getSecPkiClient().reset();
		}
		catch (Exception _ex) {
			Logger.logException(_ex);
		}
		// After card removal the user is sent to the login screen's smart card initialization
		// page.
		this.findScreen("login").display("InitSmardCard");
	}

	public Object[] chooseCertificateFile(int certTypeId, DistinguishedName oldUserSubject, UserCertificate oldSignatureCert) {
		// Type 3 is checked against an existing signature certificate, so it cannot be read before
		// one is set; the user is told and null is returned.
		if ((certTypeId == 3) && (oldSignatureCert == null)) {
			new MessageDialog((Frame) this.getContentView().getWindow(), "Es kann kein Attributzertifikat eingelesen werden, bevor das Signaturzertifikat gesetzt wurde").setVisible(true);
			return null;
		}
		String fileName = null;
		Object[] result = null;
		JFileChooser certFileChooser = new JFileChooser();
		// Reuses the last confirmed directory; on the first call the chooser uses its default.
		if (null != this.lastDirectory) {
			certFileChooser.setCurrentDirectory(this.lastDirectory);
		}
		// The directory is only remembered when the user confirms the dialog; a cancel leaves
		// fileName null and the method returns null.
		if (certFileChooser.showOpenDialog(this.getContentView().getWindow()) == JFileChooser.APPROVE_OPTION) {
			if (certFileChooser.getSelectedFile() != null) {
				fileName = certFileChooser.getSelectedFile().getAbsolutePath();
			}
			this.lastDirectory = certFileChooser.getCurrentDirectory();
		}
		if (null != fileName) {
			FileInputStream certis = this.getSecPkiClient().openInputStream(fileName);
			X509Cert cert = null;
			AltCertificateParser attrCert = null;
			byte[] certBytes = null;
			try {
				// Type 3 is parsed as an attribute certificate, every other type as an X.509
				// certificate; in both cases the DER bytes are kept for the result.
				if (certTypeId == 3) {
					attrCert = new AltCertificateParser(certis);
					certBytes = attrCert.getEncoded();
				}
				else {
					cert = new X509Cert(certis);
					certBytes = cert.getEncoded();
				}
			}
			catch (Exception error) {
				// On a parse error both certificate variables stay null, so the user sees the
				// DER-format hint and the method returns null.
				Logger.logException(error);
				MessageDialog m = new MessageDialog((Frame) this.getContentView().getWindow(), "Das Zertifikat kann nicht gelesen werden. Ist es im DER-Format? " + error.getMessage());
				m.setVisible(true);
			}
			if ((cert != null) || (attrCert != null)) {
				String e = null;
				if (certTypeId == 3) {
					// Ist es zum Signaturzertifikat passend?
					String msg = "Das Attribut-Zertifikat gehört nicht zu diesem Signaturzertifikat.";
					// An attribute certificate matches only if its base serial number equals the
					// serial of the stored signature certificate; if that certificate cannot be
					// parsed, sigSn stays null and the comparison fails as well.
					BigInteger baseSn = attrCert.getBaseSerialNumber();
					BigInteger sigSn = null;
					try {
						X509Cert signatureCert = new X509Cert(oldSignatureCert.getCertificate());
						sigSn = signatureCert.getSerialNumber();
					}
					catch (Exception ex) {
						attrCert = null;
						Logger.logException(ex);
						e = msg + ex.getMessage();
					}
					if (!baseSn.equals(sigSn)) {
						attrCert = null;
						e = msg;
					}
				}
				else if ((null != oldUserSubject) && (oldUserSubject.equals(cert.getSubject()) == false)) {
					// A subject that differs is accepted unless both common names are present and
					// differ; a change only in other parts of the name is just logged.
					Logger.logInfo("Subject of new certificate=\"" + cert.getSubject().toDisplayString() + "\"");
					Logger.logInfo("Subject of old certificate=\"" + oldUserSubject.toDisplayString() + "\"");
					String oldCommonName = oldUserSubject.getCommonName();
					String newCommonName = cert.getSubject().getCommonName();
					// For example, old CN "A" and new CN "B" is rejected, while a missing CN on
					// either side lets the certificate pass this check.
					if ((null != oldCommonName) && (null != newCommonName) && (false == oldCommonName.equals(newCommonName))) {
						e = "Dieses Zertifikat für " + cert.getSubject().toDisplayString() + " kann nicht verwendet werden, da bereits ein Zertifikat für " + oldUserSubject.toDisplayString() + " eingelesen wurde.";
					}
				}
				// Key usage is only checked for X.509 certificates that passed the checks above; a
				// certificate without a key usage extension is accepted for any type.
				if ((null == e) && (null != cert)) {
					// Evtl. ist das Zertifikat nicht für die angeforderte Art von Zertifikat erlaubt.
					CertificateExtension[] exts = cert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_KEY_USAGE));
					if (null != exts) {
						// With several key usage extensions only the first is used, after a log
						// entry.
						if (exts.length != 1) {
							Logger.logInfo("several key usages found in cert");
						}
						CertificateExtension ce = exts[0];
						KeyUsage ku = (KeyUsage) ce;
						switch (certTypeId) {
							// Type 4 (encryption) needs data encipherment, key encipherment or key
							// agreement.
							case 4:
								if (!ku.isDataEncipherment()
									&& !ku.isKeyEncipherment()
									&& !ku.isKeyAgreement()) {
									e = "Dieses Zertifikat ist kein Verschlüsselungszertifikat";
									Logger.logInfo("keyUsage= " + ku);
								}
								break;
							// Type 1 (signature) needs non-repudiation or digital signature.
							case 1:
								if (!ku.isNonRepudiation()
									&& !ku.isDigitalSignature()) {
									e = "Dieses Zertifikat ist kein Signaturzertifikat";
								}
								break;
							// Type 2 (authentication) needs digital signature, key encipherment or
							// non-repudiation.
							case 2:
								if (!ku.isDigitalSignature()
									&& !ku.isKeyEncipherment()
									&& !ku.isNonRepudiation()) {
									e = "Dieses Zertifikat ist kein Authentifizierungszertifikat";
								}
								break;
							// Any other type id is rejected here, but only when the certificate
							// has a key usage extension.
							default:
								e = "unknown certtype " + certTypeId;
						}
					}
				}
				if (null != e) {
					MessageDialog m = new MessageDialog((Frame) this.getContentView().getWindow(), e);
					m.setVisible(true);
				}
				else {
					// Compute the cert id.
					UserCertificate userCert = new UserCertificate();
					// Result slot 0 is a UserCertificate with type, bytes and computed certificate
					// id; slot 1 is the parsed X.509 or attribute certificate.
					userCert.setCertificateTypeId((long) certTypeId);
					userCert.setCertificate(certBytes);
					PemUtils.computeCertificateId(userCert);
					result = new Object[2];
					result[0] = userCert;
					result[1] = (cert != null) ? cert : attrCert;
				}
			}
		}
		return result;
	}

	/**
	 * Set the ID of the currently logged in user
	 * 
	 * @param currentUserId a <code>UserId</code> object representing the current user
	 */
	public void setCurrentUserId(UserId currentUserId) {
		this.currentUserId = currentUserId;
	}

	/**
	 * Returns the ID of the currently logged in user
	 * 
	 * @return a <code>UserId</code> object representing the current user
	 */
	public UserId getCurrentUserId() {
		return this.currentUserId;
	}

	/**
	 * Fetch the customer trusted CA ID bounds.
	 * 
	 * @return an array containing the bounds of the IDs in the 
	 * trusted CA list, or null if an error has occurred.
	 */
	public Integer[] fetchCustomerTrustedCaIdBounds() {
		String errorMessage;
		try {
			CustomerTrustedCaIdBoundsRequest request = new CustomerTrustedCaIdBoundsRequest();
			IntegerArrayResponse response = this.getApiClient().getCustomerTrustedCAIdBounds(request);
			// Success requires a non-null response with status 0; every other outcome ends in the
			// dialog below and a null return.
			if ((null != response) && (response.getStatusCode() == 0)) {
				return response.getCounts();
			}
			// A null response adds an empty status text; the status message is appended directly
			// after "failed" with no separator.
			String statusMessage = (null == response) ? "" : response.getStatusMsg();
			errorMessage = "Customer trusted CA Id request failed" + statusMessage + ".";
		}
		catch (SecPKIApiException apiEx) {
			// Only SecPKIApiException is caught here; other runtime exceptions reach the caller.
			errorMessage = apiEx.getMessage();
		}
		new MessageDialog((Frame) this.getContentView().getWindow(), errorMessage).setVisible(true);
		return null;
	}

	/**
	 * Retrieve the SecPKIServer's state.
	 * 
	 * @return a <code>SignProfileResponse</code> object
	 */
	public SignProfileResponse fetchServerState() throws SecSignerException, SecPKIApiException {
		SecPKIServerStatusRequest request = new SecPKIServerStatusRequest();
		// Unlike the other requests this one passes false to sendRequestToSecPKI and an extra true
		// to getResponseStatic; errors are thrown to the caller, which showMainMenu catches and
		// logs.
		return (SignProfileResponse) SecPKIApiIntern.getResponseStatic(this.getSecPkiClient().sendRequestToSecPKI(request, false), new SignProfileResponse(), true);
	}

	/**
	 * Retrieve the external SecSign ID servers known to the SecPKIServer.
	 * 
	 * @return an array of <code>ExtSecSignIdServ</code> objects holding a 
	 * SecSign ID server's parameters respectively
	 */
	public ExtSecSignIdServ[] fetchExtSecSignIdServers() {
		ExtSecSignIdServArrayResponse response = null;
		ExtSecSignIdServersRequest request = new ExtSecSignIdServersRequest();
		try {
			response = this.getApiClient().getExtSecSignIdServers(request);
			// A null response returns null without any dialog; a non-zero status or an exception
			// shows an error and also returns null.
			if (response == null) {
				return null;
			}
			if (0 != response.getStatusCode()) {
				this.showError(response.getStatusCode(), response.getStatusMsg(), true);
				return null;
			}
			return response.getServIds();
		}
		catch (Exception ex) {
			Logger.logError("Cannot get the list of external SecSign ID servers from the SecPKI server: " + ex);
			Logger.logException(ex);
			this.showError(-1, ex.getMessage(), true);
			return null;
		}
	}

	/**
	 * Returns a list of the previous CRL download times for the given 
	 * customer trusted CA Ids.
	 * 
	 * @param customerTrustedCaIds an array of Longs denoting the CA IDs
	 */
	public DatesResponse fetchLastCrlDownloads(Long[] customerTrustedCaIds) {
		String errorMessage;
		try {
			ReadLastCRLDownloadListRequest request = new ReadLastCRLDownloadListRequest();
			request.setIds(customerTrustedCaIds);
			DatesResponse response = this.getApiClient().getLastCRLDownloadList(request);
			// Same pattern as fetchCustomerTrustedCaIdBounds, including the same error text.
			if ((null != response) && (response.getStatusCode() == 0)) {
				return response;
			}
			String statusMessage = (null == response) ? "" : response.getStatusMsg();
			errorMessage = "Customer trusted CA Id request failed" + statusMessage + ".";
		}
		catch (SecPKIApiException apiEx) {
			errorMessage = apiEx.getMessage();
		}
		new MessageDialog((Frame) this.getContentView().getWindow(), errorMessage).setVisible(true);
		return null;
	}

	/**
	 * Get the list of available SecPKIServers for a SecPKIAdmin.
	 * 
	 * @return an array of <code>SecPKIServer</code> object
	 */
	public SecPKIServer[] fetchSecPKIServers() {
		SecPKIServerListRequest request = new SecPKIServerListRequest();
		try {
			// Returns null for a null response, a non-zero status, or any exception; the last two
			// also show an error.
			ServerArrayResponse response = this.getApiClient().getSecPKIServerList(request);
			if (response == null) {
				return null;
			}
			if (0 != response.getStatusCode()) {
				this.showError(response.getStatusCode(), response.getStatusMsg(), true);
				return null;
			}
			return response.getServers();
		}
		catch (Exception ex) {
			this.showError(-1, ex.getMessage(), true);
			Logger.logException(ex);
			return null;
		}
	}

	/**
	 * Based on the host name and port number, try to find the list entry
	 * matching the SecPKIServer used for the connection.
	 * 
	 * @param servers an aray of <code>SecPKIServer</code> objects received 
	 * in a <code>ServerArrayResponse</code> object
	 * @return a <code>SecPKIServer</code> matching the one for the curent 
	 * connection, <code>null</code> otherwise
	 */
	public SecPKIServer findLocalServer(SecPKIServer[] servers) {
		// Only the first server configured on the connection is compared with the list.
		TCPHostPort hostPort = this.getSecPkiClient().getSecCom().getFirstServer();
		String hostName = hostPort.getHostName();
		int portNumber = hostPort.getPort();
		// Loopback names and addresses are replaced by the machine's host name so they can match
		// list entries; if that lookup fails, the loopback name stays.
		if (("localhost".equalsIgnoreCase(hostName) || ("127.0.0.1".equalsIgnoreCase(hostName))) || ("::1".equalsIgnoreCase(hostName))) {
			// Try to get the real host name for localhost.
			String hostName_ = null;
			try {
				hostName_ = InetAddress.getLocalHost().getHostName();
				hostName = hostName_;
			}
			catch (UnknownHostException ex1) {
				Logger.logInfo("Could not get the host name of localhost");
			}
		}
		InetAddress inetAddr = null;
		try {
			// If resolution fails inetAddr stays null, so entries can then only match by host name
			// or by their IP text.
			inetAddr = InetAddress.getByName(hostName);
		}
		catch (UnknownHostException ex2) {
			Logger.logInfo("Cannot resolve the server's host name to an IP address: " + ex2.getMessage());
		}
		// Entries must match the port first; the first entry that also matches the host is
		// returned.
		for (SecPKIServer server: servers) {
			if (portNumber == server.getPort().intValue()) {
				String serverHostName = server.getHostname();
				// A case-insensitive name match returns at once; for example, a connection to
				// "localhost":443 on a machine named "adminpc" matches an entry "ADMINPC":443.
				if (serverHostName.equalsIgnoreCase(hostName) == false) {
					boolean trouble = true;
					try {
						InetAddress serverInetAddr = InetAddress.getByName(serverHostName);
						// Otherwise the entry's host is resolved, and it matches if its address
						// equals the connection's address or its IP text equals the connection
						// host name.
						if (serverInetAddr.equals(inetAddr)
							|| serverInetAddr.getHostAddress().equalsIgnoreCase(hostName)) {
							trouble = false;
						}
					} catch (Exception ex3) {
						Logger.logInfo("SecPKI server list entry " + serverHostName + " cannot be resolved to an IP address.");
					}
					if (trouble == false) {
						return server;
					}
				}
				else {
					return server;
				}
			}
		}
		// No entry matched, or the array was empty.
		return null;
	}

}
