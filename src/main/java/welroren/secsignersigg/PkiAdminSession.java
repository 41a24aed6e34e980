/*
 * Drives the setup wizard of the SecPKI administration client and keeps its state between pages.
 * createView turns an action string into a newly built page and sets that page's next, back and
 * select actions, so the pages hand control to one another through this session. The pages read
 * and write the shared UserId, Person, Contact and Org through lazy getters that create missing
 * objects. The other methods send requests through getSecPkiClient and report failures through the
 * AppController owner, either in a dialog or by throwing.
 */
package welroren.secsignersigg;

import java.awt.Frame;
import java.util.Date;

import welroren.bo.Contact;
import welroren.bo.Org;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;

public class PkiAdminSession extends AbstractScreen
	{
	/**
	 * Created on demand by getUserId; init clears it so the next wizard run starts with a new id.
	 */
	private UserId userId;
	private DistinguishedName smartCard;
	private Org org;
	/**
	 * Filled by loadCertificates from the secondary list of the server state, while
	 * extraCertificates gets the primary list.
	 */
	private DatabaseInfo[] certificates;
	private DatabaseInfo[] extraCertificates;

	/**
	 * Clears the user, org and smart card but keeps the certificate arrays from the last
	 * loadCertificates call.
	 */
	@Override
	public void init()
		{
		userId = null;
		org = null;
		smartCard = null;
		}

	@Override
	public void attach(ScreenRegistry registry)
		{
		super.attach(registry);
		}


	/////////////////////////////////////////////////
	// UserSession access
	/////////////////////////////////////////////////

	public Org getOrg()
		{
		// Created lazily so the address page can fill the org's name and short name before
		// anything is sent to the server.
		if (null == org)
			org = new Org();
		return org;
		}

	public void setUserId(UserId userId)
		{
		this.userId = userId;
		}

	public UserId getUserId()
		{
		// A missing id is replaced by a new one with type id 1, so callers never get null;
		// registerUser sets the same type id on the id it sends.
		if(null==userId)
			{
			userId = new UserId();
			userId.setUserIdTypeId(1L);
			}
		return userId;
		}

	public Person getPerson()
		{
		// getUserId runs first, so the userId field is non-null by the time setPerson is called on
		// it below.
		Person person = getUserId().getPerson();
		if (person == null)
			{
			person = new Person();
			userId.setPerson(person);
			}
		return person;
		}

	public Contact getContact()
		{
		Person person = getPerson();
		Contact[] contacts = person.getContacts();
		// A null contact array counts as empty; a new Contact is then added to the person, so
		// later calls return that same first contact.
		int numContacts = null == contacts ? 0 : contacts.length;
		if (numContacts > 0)
			{
			return contacts[0];
			}
		Contact contact = new Contact();
		person.addContact(contact);
		return contact;
		}

	public void setSmartCard(DistinguishedName smartCard)
		{
		this.smartCard = smartCard;
		}

	public DistinguishedName getSmartCard()
		{
		return smartCard;
		}
	
	/**
	 * Unlike getUserId, these checks create no id: with none set each reports false.
	 */
	public boolean hasUserCertificate1()
		{
		if(null == userId)
			return false;
		return null != userId.getUserCertificate(1);
		}

	public boolean hasUserCertificate2()
		{
		if(null == userId)
			return false;
		return null != userId.getUserCertificate(2);
		}

	public boolean hasUserCertificate4()
		{
		if(null == userId)
			return false;
		return null != userId.getUserCertificate(4);
		}

	public boolean hasUserCertificate3()
		{
		if(null == userId)
			return false;
		return null != userId.getUserCertificate(3);
		}


	/////////////////////////////////////////////////
	// private: UserSession access
	/////////////////////////////////////////////////

	@Override
	public SecDialogPanel createView(String action)
		{
		// Stays null for a null action and for any action not listed below.
		SecDialogPanel screen = null;
		
		if(null != action)
			{
			switch(action)
				{
				case "InitSmardCard":
					{
					// Opening the init page also disables the buttons of the org menu panel
					// fetched through the owner.
					screen = createInitPage(action);
					LoginMenuPanel selectPage = getSelectPage();
					selectPage.setButtonsEnabled(false);
					return screen;
					}
				case "PKISelect":
					return getSelectPage();
				case "PKISelectSuper":
					return getSelectSuperPage();
				case "PKIIndentifikation":
					return createIdentificationPage(action);

				case "PKIAdresse":
					return createAddressPage(action);
					
				case "PKINewAdmin":
					// Both actions build the certificate import page; PKINewAdminPrev, the back
					// target of PKINewAdmin2, passes false for isNext.
					return createNewAdminPage(action, true);
				case "PKINewAdminPrev":
					return createNewAdminPage(action, false);
				case "PKINewAdmin2":
					return createNewAdmin2Page(action);

				case "CreateDbUser":
					// The flag picks the DatabaseSetupPanel mode: true for CreateDbUser, false for
					// CreateDbTables.
					return createDbPage(action, true);
				case "CreateDbTables":
					return createDbPage(action, false);
				}
			}
		
		return screen;
		}

	protected LoginMenuPanel getSelectPage()
		{
		return (LoginMenuPanel) ((AppController) getOwner()).showOrgMenu(this);
		}

	protected SuperAdminMenuPanel getSelectSuperPage()
		{
		return (SuperAdminMenuPanel) ((AppController) getOwner()).showUserMenu(this);
		}


	public SecDialogPanel createInitPage(String action)
		{
		ServerAdminPanel initPage = new ServerAdminPanel();
		initPage.setProcessMgr(this);
		initPage.onOpen();

		String title = "SecPKI Administrationsanwendung";
		initPage.setHeaderTitle(title);

		initPage.setSecSelect("PKISelect");
		initPage.setTitle("login");
		initPage.setMessage("Welcome");

		// The init page starts the flow and has no back action; the database and new-admin pages
		// all lead back to it.
		initPage.setBackAction((String)null);

		return initPage;
		}

	public SecDialogPanel createDbPage(String action, boolean createUserMode)
		{
		DatabaseSetupPanel setupPage = new DatabaseSetupPanel(createUserMode);
		setupPage.setProcessMgr(this);
		setupPage.onOpen();

		String title = "SecPKI Administrationsanwendung";
		setupPage.setHeaderTitle(title);

		setupPage.setSecSelect("PKISelect");

		setupPage.setBackAction("InitSmardCard");

		return setupPage;
		}

	public SecDialogPanel createAddressPage(String action)
		{
		SuperAdminDataPage adminPage = new SuperAdminDataPage();
		adminPage.setProcessMgr(this);
		adminPage.onOpen();

		String title = "Super Admin: Persönliche Angaben";
		adminPage.setHeaderTitle(title);

		adminPage.setTitle("login");
		adminPage.setMessage("PKIAdresse");
		adminPage.setSecSelect("PKISelectSuper");
		adminPage.setNextAction((String)null);
		// Identification and address form a two-step chain: identification goes forward to
		// PKIAdresse and the address page back to PKIIndentifikation, with no next action because
		// its create button ends the step.
		adminPage.setBackAction("PKIIndentifikation");

		return adminPage;
		}

	public SecDialogPanel createIdentificationPage(String action)
		{
		SuperAdminIdentificationPage adminPage = new SuperAdminIdentificationPage();
		adminPage.setProcessMgr(this);
		adminPage.onOpen();
	
		String title = "Super Administrator: Identifikation";
		adminPage.setHeaderTitle(title);
		adminPage.setTitle("login");
		adminPage.setMessage("PKIIndentifikation");
		adminPage.setSecSelect("PKISelectSuper");
		adminPage.setNextAction("PKIAdresse");
		return adminPage;
		}


	public SecDialogPanel createNewAdminPage(String action, boolean isNext)
		{
		CertificateImportPanel adminPage = new CertificateImportPanel(isNext);
		adminPage.setProcessMgr(this);
		adminPage.onOpen();
	
		String title = "Neuen Zugang beantragen";
		adminPage.setHeaderTitle(title);
		
		adminPage.setTitle("login");
		adminPage.setMessage("PKINewAdmin");
		adminPage.setSecSelect("PKISelect");
		adminPage.setNextAction("PKINewAdmin2");
		adminPage.setBackAction("InitSmardCard");

		adminPage.setIndex(0);

		return adminPage;
		}

	public SecDialogPanel createNewAdmin2Page(String action)
		{
		UserCreatePanel createPage = new UserCreatePanel();
		createPage.setProcessMgr(this);
		createPage.onOpen();
	
		String title = "Neuen Zugang beantragen";
		createPage.setHeaderTitle(title);

		createPage.setTitle("login");
		createPage.setMessage("PKINewAdmin2");
		createPage.setSecSelect("PKISelect");
		createPage.setNextAction((String)null);
		createPage.setBackAction("PKINewAdminPrev");
		createPage.setIndex(0);

		return createPage;
		}

	public void doLogin() throws SecPKIApiException
		{
		try
			{
			((AppController) getOwner()).setAdminOrgList(null); // reset org list
			// A null response is handled like status 0 and opens the PKIMainInfoPage of the admin
			// screen; any other status goes to the owner's error display.
			OrgUserResponse response = getSecPkiClient().login(1);
			if ((null == response) || (0 == response.getStatusCode()))
				{
				getOwner().findScreen("admin").display("PKIMainInfoPage");
				}
			else
				{
				((AppController) getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
				}
			}
		catch(SecSignerException ex)
			{
			Logger.logInfo("Login Exception: "+ex);
			Logger.logException(ex);
			// Exception status 2 gets its own message; any other status shows the exception text
			// in a general message.
			if(ex.getStatus() == 2)
				{
				new MessageDialog((Frame) getContentView().getWindow(), "Für diese SmartCard existiert keine Zugangsberechtigung auf diesem System.")
						.setVisible(true);
				}
			else
				new MessageDialog((Frame) getContentView().getWindow(), "Bei der Anmeldung ist ein Fehler aufgetreten: "+ex.getMessage()).setVisible(true);
			}
		}


	/////////////////////////////////////////////////
	// Datenzugriff
	/////////////////////////////////////////////////

	public UserPinResponse registerUser(UserId userId, Person person, String orgShortName, boolean isActive)
		{
		UserPinResponse result = null;
		try
			{
			// The type id is set on the caller's UserId object itself before it goes into the
			// request.
			userId.setUserIdTypeId(1L);
			InsertUserRequest request = new InsertUserRequest();
			request.setUserId(userId);
			request.setPerson(person);
			request.setOrgShortName(orgShortName);
			request.setSendInitialPin(true);
			request.setActive(isActive);
			result = (UserPinResponse) SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestInternal(request, false), new UserPinResponse());
			// A null result shows nothing and is returned as null; after an exception the message
			// is shown with code -1 and null is returned as well.
			if(null != result)
				{
				// 323: Zugang angelegt, Zertifikate noch nicht freigeschaltet
				if((0 == result.getStatusCode()) || (323 == result.getStatusCode()))
					{
					// Example: status 323 with isDone true shows the warning dialog and still
					// counts as success; status 0 with isDone false shows nothing.
					if(result.isDone())
						{
						
						new MessageDialog((Frame) getContentView().getWindow(), 
							"Die importierten Zertifikate sind im Trustcenter nicht freigeschaltet (OCSP-Status \"unbekannt\"). "
								+ "Der Zugang in SecPKI wurde angelegt, kann aber bis zur Freischaltung im Trustcenter nur eingeschränkt verwendet werden. "
								+ "Der Benutzer sollte umgehend seine Signaturkarten-Empfangsbestätigung an das Trustcenter senden.").setVisible(true);
						}
					}
				else
					((AppController) getOwner()).showError(result.getStatusCode(), result.getStatusMsg(), true);
				}
			}
		catch (Exception ex)
			{
			((AppController) getOwner()).showError(-1, ex.getMessage(), true);
			Logger.logException(ex);
			}
		return result;
		}

	public DeleteResponse registerOrg(UserId userId, Org org)
		{
		// Non-zero statuses and exceptions are reported here, so a caller only tests for status 0
		// to know the org was registered.
		DeleteResponse result = null;
		try
			{
			RootAdminRequest request = new RootAdminRequest();
			request.setRootUserId(userId);
			request.setRootOrg(org);
			result = (DeleteResponse) SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestInternal(request, true), new DeleteResponse());
			if ((null != result) && (0 != result.getStatusCode()))
				{
				((AppController) getOwner()).showError(result.getStatusCode(), result.getStatusMsg(), true);
				}
			}
		catch (Exception ex)
			{
			((AppController) getOwner()).showError(-1, ex.getMessage(), true);
			Logger.logException(ex);
			}
		return result;
		}


	public SignProfileResponse loadCertificates() throws SecSignerException, SecPKIApiException
		{
		// Exceptions from fetchServerState propagate; on a null response both arrays keep their
		// previous values.
		SignProfileResponse response = ((AppController) getOwner()).fetchServerState();
		if(null != response)
			{
			certificates = response.getSecondary();
			extraCertificates = response.getPrimary();
			}
		return response;
		}

	public DatabaseInfo[] getExtraCertificates()
		{
		return extraCertificates;
		}
	
	public DatabaseInfo[] getCertificates()
		{
		return certificates;
		}
	
	
	/////////////////////////////////////////////////
	// Datenbank-Funktionen
	/////////////////////////////////////////////////
	
	public void updateAddress(String dbName, String userName, String userPwd, String dbOrg, String hostUrl)  throws SecSignerException, SecPKIApiException
		{
		CreateDbUserRequest request = new CreateDbUserRequest();
		request.setUserName(dbName);
		request.setPassword(userName);
		request.setFirstName(userPwd);
		request.setLastName(dbOrg);
		request.setEmail(hostUrl);
		StatusResponse response = (StatusResponse) SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestInternal(request, false), new StatusResponse());
		// A non-zero status becomes a ServiceException carrying the status message; a null
		// response returns without error.
		if ( (null != response) && (0 != response.getStatusCode()) )
			{
			throw new ServiceException(response.getStatusMsg());
			}
		}

	public void updateAttributes(String [] names)  throws SecSignerException, SecPKIApiException
		{
		CreateDbTablesRequest request = new CreateDbTablesRequest();
		request.setNames(names);
		AckResponse response = (AckResponse) SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestInternal(request, false), new AckResponse());
		// Same status handling as updateAddress.
		if ( (null != response) && (0 != response.getStatusCode()) )
			{
			throw new ServiceException(response.getStatusMsg());
			}
		}

	
	/////////////////////////////////////////////////
	// Signatur-Funktionen
	/////////////////////////////////////////////////


	public int getDaysUntilExpiry()
		{
		try
			{
			long today = new Date().getTime();
			CertificateBase[] signatures =((SignatureService) getSecPkiClient()).listSignatures();
			// Only the first entry from listSignatures counts; a null array gives -1, and an empty
			// one makes the index throw, which the catch also turns into -1.
			CertificateBase signature = null == signatures ? null : signatures[0];
			if(null == signature)
				{
				return -1;
				}
			long expireMillis = signature.getNotAfter().getTime() - today;
			// An expired certificate is only logged here; the negative value still goes through
			// the conversion below.
			if(expireMillis < 0)
				{
				// signature certificate already expired
				Logger.logInfo(lookupMessage(90000041));
				}
			// Integer division truncates toward zero: 36 hours left is 129600000 ms, 129600 s, 36
			// h, so 1 day; an expiry 12 hours ago gives -12 h and 0 days, the same as 12 hours
			// ahead.
			return (int) ((expireMillis / 1000) / 3600 / 24);
			}
		catch(Exception ex)
			{
			Logger.logException(ex);
			return -1;
			}
		}

	}
