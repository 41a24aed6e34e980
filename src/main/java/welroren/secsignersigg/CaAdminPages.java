/*
 * Drives the trust-center administration screens. createView maps a view name to a panel, and each
 * panel gets this object as its process manager. Each request method wraps one backend request,
 * sent through the SecPKI client or the controller's API client. Status 0 counts as success; a
 * non-zero status or an exception is reported through the owning AppController's showError. The
 * selected trust center feeds several requests. One trust center's certificate list is cached
 * between calls and is updated or dropped by importCaCerts and loadCaCert.
 */
package welroren.secsignersigg;

import java.util.Date;
import java.util.List;

import welroren.bo.Schedule;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.bo.CertStatChkType;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACerts;
import welroren.secpki.bo.TrustedCAURL;

public class CaAdminPages extends AbstractScreen {
	// trust center whose certificate list is held in cachedCaInfo
	private int cachedCaId = -1;
	/**
	 * Every loadCaInfo call for the cached id gets this same object back. importCaCerts and
	 * loadCaCert change it in place, so a caller still holding it sees those updates.
	 */
	private TrustedCaCertsListResponse cachedCaInfo = null;
	
	/**
	 * The trust center the admin screens work on. createNewCaPage and loadCaCert dereference it
	 * without a null check, while importCaCerts accepts null or a CA without an id.
	 */
	private TrustedCA selectedCa = null;
	/**
	 * Read and written only through getCaCerts and setCaCerts; none of the request methods in this
	 * class reads it.
	 */
	private TrustedCACerts caCerts = null;

	
	@Override
	public SecDialogPanel createView(String name) {
		// The guard is needed because a switch on a null String throws NullPointerException. Names
		// not listed in the switch also yield null.
		if (null == name)
			return null;
		
		// Every case except AdminMainMenu builds a new panel on each call, so reopening a view
		// starts from a freshly opened panel.
		switch (name) {
		case "AdminMainMenu":
			return createMainMenuPage();
		case "CASurvey":
			return createCaSurveyPage(name);
		case "CANew":
			return createNewCaPage(name);
		case "CAImportCertBatch":
			return createCaImportPage(name);
		case "CAMenu":
			return createCaMenuPage(name);
		case "CAAdminOCSP":
			return createCaOcspAdminPage(name);
		case "CAAdminLDAP1":
			return createCaLdapAdminPage(name);
		case "CAAdminAllgemein":
			return createCaGeneralAdminPage(name);
		case "CACertSurvey":
			return createCaCertSurveyPage(name);
		case "CACertEdit":
			return createCaCertEditPage(name);
		case "CACertNew":
			return createCaCertNewPage(name);
		case "CRLMenu":
			return createCrlMenuPage(name);
		case "CRLDateiImport":
			return createCrlFileImportPage(name);
		case "CRLOnlineImport":
			return createCrlOnlineImportPage(name);
		case "CRLHistory":
			return createCrlHistoryPage(name);
		case "CRList":
			return createCrlListPage(name);
		case "CRLSchedule":
			return createCrlSchedulePage(name);
		}
		
		return null;
	}
	
	public TrustedCA getSelectedCa() {
		return selectedCa;
	}
	
	public void setSelectedCa(TrustedCA value) {
		selectedCa = value;
	}
	
	protected MainMenuPanel createMainMenuPage() {
		// The owner must be an AppController or the cast throws ClassCastException, and the
		// controller's result is cast to MainMenuPanel the same way.
		return (MainMenuPanel)((AppController)getOwner()).showMainMenu(this);
	}

	/**
	 * Each page factory follows one order: attach this object as process manager, call onOpen,
	 * then set header, the AdminMainMenu selection, next and back view names, title and message.
	 * Here next is CAMenu and back is null, making the survey the root of the CA flow.
	 */
	public SecDialogPanel createCaSurveyPage(String name) {
		CaImportPage pnlCasurvey = new CaImportPage();
		pnlCasurvey.setProcessMgr(this);
		pnlCasurvey.onOpen();
		
		pnlCasurvey.setHeaderTitle("Übersicht aller CA Aliase");
		pnlCasurvey.setSecSelect("AdminMainMenu");
		pnlCasurvey.setNextAction("CAMenu");
		pnlCasurvey.setBackAction((String)null);
		pnlCasurvey.setTitle("ca");
		pnlCasurvey.setMessage("CASurvey");
		
		return pnlCasurvey;
	}
	
	public SecDialogPanel createNewCaPage(String name) {
		CaEditPanel pnlNewca = new CaEditPanel();
		pnlNewca.setProcessMgr(this);
		pnlNewca.onOpen();
		pnlNewca.setHeaderTitle("Einen neuen CA Alias anlegen");
		pnlNewca.setSecSelect("AdminMainMenu");
		pnlNewca.setNextAction((String)null);
		// Example: a selected CA whose id is still null has not been stored yet, so back leads to
		// the survey; once it has an id, back returns to CAMenu. Throws NullPointerException if no
		// CA is selected.
		if (null == getSelectedCa().getId())
			pnlNewca.setBackAction("CASurvey");
		else
			pnlNewca.setBackAction("CAMenu");
		return pnlNewca;
	}
	
	public SecDialogPanel createCaImportPage(String name) {
		CertBatchImportPanel pnlCaimport = new CertBatchImportPanel();
		pnlCaimport.setProcessMgr(this);
		pnlCaimport.onOpen();
		pnlCaimport.setHeaderTitle("Eine Stapel von CA- und Root-Zertifikaten importieren");
		pnlCaimport.setSecSelect("AdminMainMenu");
		pnlCaimport.setNextAction((String)null);
		pnlCaimport.setBackAction("CASurvey");
		return pnlCaimport;
	}
	
	/**
	 * CAMenu is the hub of the CA flow. The OCSP, LDAP, general, certificate survey and CRL menu
	 * pages all name it as their back action, and it goes back to CASurvey.
	 */
	public SecDialogPanel createCaMenuPage(String name) {
		CaMenuPanel pnlAdminInfo = new CaMenuPanel();
		pnlAdminInfo.setProcessMgr(this);
		pnlAdminInfo.onOpen();
		pnlAdminInfo.setHeaderTitle("Auswahlmenü");
		pnlAdminInfo.setSecSelect("AdminMainMenu");
		pnlAdminInfo.setNextAction((String)null);
		pnlAdminInfo.setBackAction("CASurvey");
		pnlAdminInfo.setTitle("ca");
		pnlAdminInfo.setMessage("CAMenu");
		return pnlAdminInfo;
	}
	
	public SecDialogPanel createCaOcspAdminPage(String name) {
		OcspUrlPanel pnlAdminocsp = new OcspUrlPanel();
		pnlAdminocsp.setProcessMgr(this);
		pnlAdminocsp.onOpen();
		pnlAdminocsp.setHeaderTitle("Administration OCSP");
		pnlAdminocsp.setSecSelect("AdminMainMenu");
		pnlAdminocsp.setNextAction((String)null);
		pnlAdminocsp.setBackAction("CAMenu");
		pnlAdminocsp.setTitle("ca");
		pnlAdminocsp.setMessage("CAAdminOCSP");
		return pnlAdminocsp;
	}

	/**
	 * Served for the view name CAAdminLDAP1, while the message key set on the panel is
	 * CAAdminLDAP.
	 */
	public SecDialogPanel createCaLdapAdminPage(String name) {
		CrlUrlPanel pnlAdminca = new CrlUrlPanel();
		pnlAdminca.setProcessMgr(this);
		pnlAdminca.onOpen();
		pnlAdminca.setHeaderTitle("Administration einer CA");
		pnlAdminca.setSecSelect("AdminMainMenu");
		pnlAdminca.setNextAction((String)null);
		pnlAdminca.setBackAction("CAMenu");
		pnlAdminca.setTitle("ca");
		pnlAdminca.setMessage("CAAdminLDAP");
		return pnlAdminca;
	}

	public SecDialogPanel createCaGeneralAdminPage(String name) {
		SecurityCheckSettingsPanel pnlAdminProfil = new SecurityCheckSettingsPanel();
		pnlAdminProfil.setProcessMgr(this);
		pnlAdminProfil.onOpen();
		pnlAdminProfil.setHeaderTitle("Administration einer CA");
		pnlAdminProfil.setSecSelect("AdminMainMenu");
		pnlAdminProfil.setNextAction((String)null);
		pnlAdminProfil.setBackAction("CAMenu");
		pnlAdminProfil.setTitle("ca");
		pnlAdminProfil.setMessage("CAAdminAllgemein");
		return pnlAdminProfil;
	}

	/**
	 * Next action CACertEdit opens the certificate detail page. That page and the certificate
	 * import page both name this survey as their back action.
	 */
	public SecDialogPanel createCaCertSurveyPage(String name) {
		CertListPage pnlCacertlist = new CertListPage();
		pnlCacertlist.setProcessMgr(this);
		pnlCacertlist.onOpen();
		pnlCacertlist.setHeaderTitle("Übersicht aller Zertifikate einer CA");
		pnlCacertlist.setSecSelect("AdminMainMenu");
		pnlCacertlist.setNextAction("CACertEdit");
		pnlCacertlist.setBackAction("CAMenu");
		pnlCacertlist.setTitle("ca");
		pnlCacertlist.setMessage("CACertSurvey");
		return pnlCacertlist;
	}

	public SecDialogPanel createCaCertNewPage(String name) {
		CaCertImportPage pnlCacertimport = new CaCertImportPage();
		pnlCacertimport.setProcessMgr(this);
		pnlCacertimport.onOpen();
		pnlCacertimport.setHeaderTitle("Import neuer CA Zertifikate");
		pnlCacertimport.setSecSelect("AdminMainMenu");
		pnlCacertimport.setNextAction((String)null);
		pnlCacertimport.setBackAction("CACertSurvey");
		pnlCacertimport.setTitle("ca");
		pnlCacertimport.setMessage("CACertNew");
		return pnlCacertimport;
	}

	public SecDialogPanel createCaCertEditPage(String name) {
		CrlDetailPanel pnlCacertdetail = new CrlDetailPanel();
		pnlCacertdetail.setProcessMgr(this);
		pnlCacertdetail.onOpen();
		pnlCacertdetail.setHeaderTitle("Ansicht eines CA Zertifikates");
		pnlCacertdetail.setSecSelect("AdminMainMenu");
		pnlCacertdetail.setNextAction((String)null);
		pnlCacertdetail.setBackAction("CACertSurvey");
		pnlCacertdetail.setTitle("ca");
		pnlCacertdetail.setMessage("CACertEdit");
		return pnlCacertdetail;
	}

	
	/**
	 * Root of the CRL pages. The file import, online import, history, list and schedule pages all
	 * go back to CRLMenu, and this menu goes back to CAMenu.
	 */
	public SecDialogPanel createCrlMenuPage(String name) {
		CrlMenuPanel pnlCrlbackup = new CrlMenuPanel();
		pnlCrlbackup.setProcessMgr(this);
		pnlCrlbackup.onOpen();
		pnlCrlbackup.setHeaderTitle("Sperrlisten Menü");
		pnlCrlbackup.setSecSelect("AdminMainMenu");
		pnlCrlbackup.setNextAction((String)null);
		pnlCrlbackup.setBackAction("CAMenu");
		pnlCrlbackup.setTitle("ca");
		pnlCrlbackup.setMessage("CACRLMenu");
		return pnlCrlbackup;
	}

	public SecDialogPanel createCrlFileImportPage(String name) {
		CrlImportPanel pnlCrlfileimport = new CrlImportPanel();
		pnlCrlfileimport.setProcessMgr(this);
		pnlCrlfileimport.onOpen();
		pnlCrlfileimport.setHeaderTitle("Import einer Sperrliste aus einer Datei");
		pnlCrlfileimport.setSecSelect("AdminMainMenu");
		pnlCrlfileimport.setNextAction((String)null);
		pnlCrlfileimport.setBackAction("CRLMenu");
		pnlCrlfileimport.setTitle("ca");
		pnlCrlfileimport.setMessage("CACRLDateiImport");
		return pnlCrlfileimport;
	}
	
	public SecDialogPanel createCrlOnlineImportPage(String name) {
		CrlFetchPanel pnlCrlfetch = new CrlFetchPanel();
		pnlCrlfetch.setProcessMgr(this);
		pnlCrlfetch.onOpen();
		pnlCrlfetch.setHeaderTitle("Import einer Sperrliste per LDAP");
		pnlCrlfetch.setSecSelect("AdminMainMenu");
		pnlCrlfetch.setNextAction((String)null);
		pnlCrlfetch.setBackAction("CRLMenu");
		pnlCrlfetch.setTitle("ca");
		pnlCrlfetch.setMessage("CACRLOnlineImport");
		return pnlCrlfetch;
	}
	
	public SecDialogPanel createCrlHistoryPage(String name) {
		CrlListPanel pnlCarolist = new CrlListPanel();
		pnlCarolist.setProcessMgr(this);
		pnlCarolist.onOpen();
		pnlCarolist.setHeaderTitle("Historie der Sperrlisten");
		pnlCarolist.setSecSelect("AdminMainMenu");
		pnlCarolist.setNextAction((String)null);
		pnlCarolist.setBackAction("CRLMenu");
		pnlCarolist.setTitle("ca");
		pnlCarolist.setMessage("CACRLHistory");
		return pnlCarolist;
	}

	/**
	 * Uses the same header text as the history page, but a different panel and the message key
	 * CACRList.
	 */
	public SecDialogPanel createCrlListPage(String name) {
		RevokedCertificatesPanel pnlCarolist = new RevokedCertificatesPanel();
		pnlCarolist.setProcessMgr(this);
		pnlCarolist.onOpen();
		pnlCarolist.setHeaderTitle("Historie der Sperrlisten");
		pnlCarolist.setSecSelect("AdminMainMenu");
		pnlCarolist.setNextAction((String)null);
		pnlCarolist.setBackAction("CRLMenu");
		pnlCarolist.setTitle("ca");
		pnlCarolist.setMessage("CACRList");
		return pnlCarolist;
	}
	
	
	public SecDialogPanel createCrlSchedulePage(String name) {
		SchedulePage pnlCrlschedule = new SchedulePage(true);
		pnlCrlschedule.setProcessMgr(this);
		pnlCrlschedule.onOpen();
		pnlCrlschedule.setHeaderTitle("Wiederholter Bezug von Sperrlisten");
		pnlCrlschedule.setSecSelect("AdminMainMenu");
		pnlCrlschedule.setNextAction((String)null);
		pnlCrlschedule.setBackAction("CRLMenu");
		pnlCrlschedule.setTitle("ca");
		pnlCrlschedule.setMessage("CACRLSchedule");
		return pnlCrlschedule;
	}

	/**
	 * Sends the CA, its URL list, the active flag and the fallback type in one update request. A
	 * non-zero status still returns the parsed response, so callers must check the status
	 * themselves. Null means no answer or an exception.
	 */
	public ArchiveResponse saveCaCheckSettings(TrustedCA trustedCa, List<TrustedCAURL> trustedCaURLs, boolean activeOcsp, CertStatChkType noOcspFallback) {
		ArchiveResponse response = null;
		boolean success = false;
		
		UpdateTrustedCARequest nextReq = new UpdateTrustedCARequest();
		nextReq.setTrustedCA(trustedCa);
		nextReq.setTrustedCAURLs(trustedCaURLs);
		nextReq.setActive(activeOcsp);
		// The fallback type's numeric id is sent in the sort-order field as an Integer. A null
		// fallback sends null instead of throwing.
		nextReq.setSortOrder(null == noOcspFallback ? null : Integer.valueOf(noOcspFallback.getId().intValue()));
		
		try {
			// getResponseStatic receives an empty ArchiveResponse as the target type, and its
			// result is cast back to that type. A ClassCastException would land in the catch
			// below.
			response = (ArchiveResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(nextReq, true), new ArchiveResponse());
			if (response != null) {
				// Status 0 is success; any other code is shown together with the server's message.
				// A null response shows nothing.
				if (0 != response.getStatusCode())
					((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
				else
					success = true;
			}
		}
		catch (Exception ex) {
			((AppController)getOwner()).showError(-1, ex.getMessage(), true);
			// Exceptions are shown with code -1, because there is no server status, and are then
			// logged.
			Logger.logException(ex);
		}

		// Settings are fetched again only after a confirmed success. The call sits outside the
		// try, so an exception from fetchSettings reaches the caller.
		if (success)
			((AppController)getOwner()).fetchSettings(true);
		
		return response;
	}

	/**
	 * Sends the trust centers and a two-dimensional array of certificate ids in one request.
	 * Returns true only when the server answers with status 0; a null answer returns false without
	 * showing an error.
	 */
	public boolean deleteTrustedCas(TrustedCA[] trustedCas, Integer[][] trustedCaIds) {
		boolean result = false;
		StatusResponse4 response = null;
		
		ReplaceTrustedCasRequest nextReq = new ReplaceTrustedCasRequest();
		nextReq.setTrustedCas(trustedCas);
		nextReq.setCertIds(trustedCaIds);
		
		try {
			response = (StatusResponse4)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(nextReq, true), new StatusResponse4());
			if (response == null)
				return false;
			
			if (0 != response.getStatusCode()) {
				((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
				return false;
			}
			
			result = true;
		}
		catch (Exception ex) {
			((AppController)getOwner()).showError(-1, ex.getMessage(), true);
			Logger.logException(ex);
		}

		return result;
	}

	/**
	 * Example: loadCaInfo(5) fetches and caches id 5. A second loadCaInfo(5) returns the same
	 * object without a request. loadCaInfo(7) then fetches, and on success replaces the cache.
	 */
	public TrustedCaCertsListResponse loadCaInfo(int caId) {
		TrustedCaCertsListResponse response = null;
		
		// Cache hits return from inside the try. An exception during the request leaves the
		// earlier cache intact and the method returns null.
		try {
			if ((null != cachedCaInfo) && (cachedCaId == caId))
				return cachedCaInfo;
			
			ReadTrustedCACertsRequest nextReq = new ReadTrustedCACertsRequest();
			nextReq.setTrustCenterId(caId);
			response = (TrustedCaCertsListResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(nextReq, true), new TrustedCaCertsListResponse());
			if (response != null) {
				// A failed status clears the cache completely, so the next call for any id goes to
				// the server. The failed response is still returned.
				if (0 != response.getStatusCode()) {
					cachedCaId = -1;
					cachedCaInfo = null;
					((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
				}
				else {
					cachedCaId = caId;
					cachedCaInfo = response;
				}
			}
		}
		
		catch (Exception ex) {
			((AppController)getOwner()).showError(-1, ex.getMessage(), true);
			Logger.logException(ex);
		}
		return response;
	}

	
	/**
	 * Sends both certificate collections, the CA name and the raw bytes. A trust center id is
	 * added only when the selected CA has an id; otherwise the request carries none.
	 */
	public TrustedCaCertsFlagsResponse importCaCerts(List<TrustedCACerts> caCerts2, TrustedCACerts[] caCertsAll,
			String caName, byte[] caData) {
		TrustedCaCertsFlagsResponse response = null;
		
		try {
			InsertTrustedCaCertsRequest nextReq = new InsertTrustedCaCertsRequest();
			nextReq.setCerts(caCerts2);
			nextReq.setCertArray(caCertsAll);
			nextReq.setCaName(caName);
			nextReq.setCaData(caData);
			if ((null != selectedCa) && (null != selectedCa.getId()))
				nextReq.setTrustCenterId(Integer.valueOf(selectedCa.getId().intValue()));
						
			response = (TrustedCaCertsFlagsResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(nextReq, true), new TrustedCaCertsFlagsResponse());
			if (response != null) {
				if (0 != response.getStatusCode()) {
					// Clearing only cachedCaInfo is enough, since loadCaInfo's cache test requires
					// a non-null entry.
					cachedCaInfo = null;
					((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
				}
				else {
					// On success the returned certificates replace the cached list in place when
					// it belongs to the selected trust center; otherwise the cache is dropped.
					if (null != cachedCaInfo) {
						if ((null != selectedCa) && (null != selectedCa.getId()) && (cachedCaId == selectedCa.getId().intValue()))
							cachedCaInfo.setCaCerts(response.getCaCerts());
						else {
							cachedCaId = -1;
							cachedCaInfo = null;
						}
					}
				}
			}
		}
		catch (Exception ex) {
			// Here the exception is logged before it is shown, and the cache is left as it was.
			Logger.logException(ex);
			((AppController)getOwner()).showError(-1, ex.getMessage(), true);
		}
		
		return response;
	}
	
	/**
	 * Needs a selected CA with an id: its id goes into the request's to-id and certId into its
	 * from-id. A missing selection raises NullPointerException inside the try, which ends in an
	 * error display and a null result.
	 */
	public TrustedCACertsResponse loadCaCert(int certId) {
		TrustedCACertsResponse response = null;
		
		try {
			DeleteTrustedCaCertsRequest nextReq = new DeleteTrustedCaCertsRequest();
			nextReq.setFromId(Integer.valueOf(certId));
			nextReq.setToId(getSelectedCa().getId().intValue());
			
			response = (TrustedCACertsResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(nextReq, true), new TrustedCACertsResponse());
			if (response != null) {
				if (0 != response.getStatusCode()) {
					cachedCaInfo = null;
					((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
				}
				else if (null != cachedCaInfo) {
					// On success the returned certificates replace the list inside the cached
					// response, if one exists.
					cachedCaInfo.setCaCerts(response.getTrustedCACerts());
				}
			}
		}
		catch (Exception ex) {
			((AppController)getOwner()).showError(-1, ex.getMessage(), true);
			Logger.logException(ex);
		}

		return response;
	}


	/**
	 * Fetches the CRL history list for the trust center whose id is passed as crlId. There is no
	 * caching, and a failed status is shown but still returned.
	 */
	public CrlHistoryListResponse loadCrlInfo(int crlId) {
		CrlHistoryListResponse response = null;
		
		try {
			ReadCrlHistoryListRequest nextReq = new ReadCrlHistoryListRequest();
			nextReq.setTrustCenterId(crlId);
			response = (CrlHistoryListResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(nextReq, true), new CrlHistoryListResponse());
			if (response != null) {
				if (0 != response.getStatusCode())
					((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
			}
		}
		
		catch (Exception ex) {
			((AppController)getOwner()).showError(-1, ex.getMessage(), true);
			Logger.logException(ex);
		}
		
		return response;
	}

	public CrlHistoryResponse readLastCrlHistory(int ctrId) {
		CrlHistoryResponse response = null;
		
		try {
			ReadLastCRLHistoryRequest nextReq = new ReadLastCRLHistoryRequest();
			nextReq.setTrustCenterId(ctrId);
			// This request goes through the controller's API client, which returns the typed
			// response directly instead of going through getResponseStatic.
			response = ((AppController)getOwner()).getApiClient().reqReadLastCRLHistory(nextReq);
			if (response != null) {
				if (0 != response.getStatusCode())
					((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
			}
		}
		
		catch (Exception ex) {
			((AppController)getOwner()).showError(-1, ex.getMessage(), true);
			Logger.logException(ex);
		}
		
		return response;
	}
	
	
	/**
	 * Uploads raw CRL bytes for one trust center. Returns true only on a status-0 answer, and
	 * false on a null answer, a non-zero status or an exception.
	 */
	public boolean importCrlFile(int trustedCAid, byte[] crlData) {
		boolean success = false;
		InsertCrlRequest nextReq;

		try {
			nextReq = new InsertCrlRequest();
			nextReq.setCrlData(crlData);
			nextReq.setTrustCenterId(Integer.valueOf(trustedCAid));
			
			ConfirmResponse response = (ConfirmResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(nextReq, true), new ConfirmResponse());
			if (response == null)
				return false;
			
			if (0 != response.getStatusCode()) {
				((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
				return false;
			}
			
			success = true;
			
		} catch (Exception e) {
			((AppController)getOwner()).showError(-1, e.getMessage(), true);
			Logger.logException(e);
		}
		
		return success;
	}
	

	public TimestampResponse downloadCrlOnline(int trustedCAid) {
		TimestampResponse response = null;
		
		try {
			// downloadCrl reports failure by returning a message text, shown here with code -1;
			// null means there is nothing to show.
			String showMsg = ((AppController)getOwner()).getApiClient().downloadCrl(trustedCAid);
			if (null != showMsg)
				((AppController)getOwner()).showError(-1, showMsg, true);
		}
		
		catch (Exception ex) {
			((AppController)getOwner()).showError(-1, ex.getMessage(), true);
			Logger.logException(ex);
		}
		
		return response;
	}

	/**
	 * Reads the schedule with the given id through a CRL schedule request. A non-zero status is
	 * shown, but the response is still returned.
	 */
	public ScheduleResponse loadOcspConfig(int ocspId) {
		ScheduleResponse retPage = null;
		
		try {
			ReadScheduleForCRLRequest nextReq = new ReadScheduleForCRLRequest();
			nextReq.setScheduleId(Integer.valueOf(ocspId));
			retPage = (ScheduleResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(nextReq, true), new ScheduleResponse());
			if (retPage != null) {
				if (0 != retPage.getStatusCode())
					((AppController)getOwner()).showError(retPage.getStatusCode(), retPage.getStatusMsg(), true);
			}
		}
		
		catch (Exception ex) {
			((AppController)getOwner()).showError(-1, ex.getMessage(), true);
			Logger.logException(ex);
		}
		
		return retPage;
	}

	/**
	 * Stores a schedule for one trust center and hands back the response so the caller can check
	 * its status. Null means no answer or an exception.
	 */
	public ConfirmResponse2 saveCrlSchedule(int trustCenterId, Schedule nextValue) {
		ConfirmResponse2 response = null;
		
		try {
			InsertScheduleForCrlRequest nextReq = new InsertScheduleForCrlRequest();
			nextReq.setTrustCenterId(Integer.valueOf(trustCenterId));
			nextReq.setCrlSchedule(nextValue);
			
			response = (ConfirmResponse2)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(nextReq, true), new ConfirmResponse2());
			if (response != null) {
				if (0 != response.getStatusCode())
					((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
			}
		}
		
		catch (Exception ex) {
			((AppController)getOwner()).showError(-1, ex.getMessage(), true);
			Logger.logException(ex);
		}
		
		return response;
	}

	public void setCaCerts(TrustedCACerts caCerts) {
		this.caCerts = caCerts;
	}
	
	public TrustedCACerts getCaCerts() {
		return caCerts;
	}

	/**
	 * Queries the revoked certificates of a trust center by update date and by the CRL id passed
	 * as fromId. A non-zero status is shown but still returned.
	 */
	public RevokedCertificatesResponse searchCrlHistory(int ctrId, Date dt, int fromId) {
		RevokedCertificatesResponse response = null;
		
		try {
			ReadCrlRequest nextReq = new ReadCrlRequest();
			nextReq.setTrustCenterId(Integer.valueOf(ctrId));
			nextReq.setUpdateDate(dt);
			nextReq.setCrlId(fromId);
			response = (RevokedCertificatesResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(nextReq, true), new RevokedCertificatesResponse());
			if (response != null) {
				if (0 != response.getStatusCode())
					((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
			}
		}
		
		catch (Exception ex) {
			((AppController)getOwner()).showError(-1, ex.getMessage(), true);
			Logger.logException(ex);
		}
		
		return response;
	}

	/**
	 * Returns the owner cast to AppController, which the methods below use to reach the
	 * controller's API client.
	 */
	public AppController getAdminContext() {
		return (AppController)getOwner();
	}

	
	/**
	 * Unlike the other request methods, this one rethrows SecPKIApiException after logging and
	 * showing it, so callers must handle it. A null or failed response gives null, and other
	 * exceptions are not caught here.
	 */
	public CaCertificatesPairResponse removeKnownCaCerts(TrustedCACerts[] allCaCerts, Integer[][] removeCaCertIds) throws SecPKIApiException {
		CaCertificatesPairResponse result = null; 
		try {
			RemoveKnownCaCertsRequest nextReq = new RemoveKnownCaCertsRequest();
			nextReq.setCertIds(removeCaCertIds);
			nextReq.setCaCerts(allCaCerts);

			result = getAdminContext().getApiClient().removeKnownCACertsFromList(nextReq);
			if (result == null)
				return null;

			if (0 != result.getStatusCode()) {
				((AppController)getOwner()).showError(result.getStatusCode(), result.getStatusMsg(), true);
				return null;
			}
		} catch (SecPKIApiException e) {
			Logger.logException(e);
			((AppController)getOwner()).showError(-1, e.getMessage(), true);
			throw e;
		}
		
		return result;
	}

	/**
	 * The id goes into the request's check-conf field. Returns the CA check configuration value,
	 * or null when the answer is missing, has a non-zero status, or the API client throws
	 * SecPKIApiException.
	 */
	public Integer getOrgCaCheckConfig(int orgId) {
		Integer result = null;
		OrgCaCheckConfRequest nextReq;
		
		try {
			nextReq = new OrgCaCheckConfRequest();
			nextReq.setCheckConfId(orgId);
			
			StatusCodeResponse response = getAdminContext().getApiClient().getOrgCaCheckConf(nextReq);
			if (response == null)
				return null;

			if (0 != response.getStatusCode()) {
				((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
				return null;
			}
			
			result = response.getCaCheckConf();
		} catch (SecPKIApiException e) {
			Logger.logException(e);
			((AppController)getOwner()).showError(-1, e.getMessage(), true);
			return null;
		}
		
		return result;
	}

	/**
	 * Asks for the last imported certificate batch and returns its string value. Null means no
	 * answer, a failed status or an exception; only the last two are also shown to the user.
	 */
	public String getDefaultCaName() {
		String result = null;
		StringResponse response = null;
		
		try {
			response = (StringResponse)SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(new LastImportedCertBatchRequest(), true), new StringResponse());
			if (response == null)
				return null;

			if (0 != response.getStatusCode()) {
				((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
				return null;
			}
				
			result = response.getValue();
		} catch (Exception ex) {
			((AppController)getOwner()).showError(-1, ex.getMessage(), true);
			Logger.logException(ex);
		}
		
		return result;
	}
}
