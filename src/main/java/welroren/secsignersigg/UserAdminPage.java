/*
 * Builds the screens of the user administration flow and carries out the server requests those
 * screens trigger. createView maps a screen name to a newly built panel. Each panel receives this
 * controller through setProcessMgr, so it can call the request methods further down. Each request
 * method builds a request object and sends it either through getSecPkiClient() with
 * SecPKIApiIntern.getResponseStatic or through the owner's API client. Most of them report a
 * nonzero status code, or an exception with code -1, through the owner's showError. The current
 * user id is kept on the owning AppController, while the account, the search criteria and the
 * cached search result, the selection, the mode and the read-only context are kept in fields that
 * panels set on one screen and read on later ones.
 */
package welroren.secsignersigg;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import welroren.bo.Contact;
import welroren.pintan.bo.ReqChangePinAdmin;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ReqGetPINErrorHistory;
import welroren.pintan.bo.ResChangePinAdmin;
import welroren.pintan.bo.ResCreateAccount;
import welroren.pintan.bo.ResGetPINErrorHistory;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.ExtSecSignId;
import welroren.user.bo.OrgPersonData;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.ReqExportAllUserData;
import welroren.user.bo.ReqGetUserStatusHistory;
import welroren.user.bo.ReqImportUserData;
import welroren.user.bo.ReqTransferUserGroupAgent;
import welroren.user.bo.ResExportAllUserData;
import welroren.user.bo.ResGetUserStatusHistory;
import welroren.user.bo.ResImportUserData;
import welroren.user.bo.ResTransferUserGroupAgent;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * Controller class for pages related to user administration.
 */
public class UserAdminPage extends AbstractScreen {
    
    /**
     * Account name that changePinAdmin and getPinErrorHistory send to the server; setAccount must
     * run before either of them.
     */
    private String account;
    private Long selectedId;
    /**
     * Certificate that initContext stores together with readOnly, so the two always come from the
     * same call.
     */
    private CertificateBase context;
    boolean readOnly;
    /**
     * Reset to null by init and on every entry to the user certificate screen, so a selection
     * never outlives one visit to that screen.
     */
    private DistinguishedName selectedUser;
    
    private int mode;

    private Contact contact;

    /**
     * Last successful search result, or null after a failed search or after consumeCachedStatus
     * has handed the result out.
     */
    private UserPersonCertListResponse cachedStatus;
    /**
     * Criteria from the most recent updateUserData call; fetchUserStatus and consumeCachedStatus
     * reuse them, so updateUserData must run before either of them.
     */
    private GetUserPersonCertListRequest pendingRequest;

    /**
     * Remembers whether the user menu was last entered from the group members screen or from the
     * survey, so the plain "UserIdMenu" target, used as the back action of several sub-screens,
     * rebuilds the menu in the same mode.
     */
    private boolean fromGroupMembers;

    
    private List userGroups;
    
    private String extAccountName;
    
    
    @Override
    public void init() {
        // The base initialisation runs first; the selection is cleared afterwards so that nothing
        // set during super.init() survives.
        super.init();
        selectedUser = null;
    }

    /**
     * The id is stored on the owning AppController rather than in this object, and getUserId and
     * every request built from the current user id read it back from there.
     */
    public void selectUserId(UserId userId) {
        ((AppController)getOwner()).setCurrentUserId(userId);
    }

    public UserId getUserId() {
        return ((AppController)getOwner()).getCurrentUserId();
    }

    public String getExtAccountName() {
        return extAccountName;
    }

    public void setExtAccountName(String extAccountName) {
        this.extAccountName = extAccountName;
    }
  
    public void setUserGroups(List userGroups) {
        this.userGroups = userGroups;
    }

    public List getUserGroups() {
        return userGroups;
    }
    
    public void setSelectedUser(DistinguishedName distinguishedName) {
        this.selectedUser = distinguishedName;
    }

    public DistinguishedName getSelectedUser() {
        return this.selectedUser;
    } 

    
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
    
    /**
     *  Sets the account for user administration.
     */
    public void setAccount(String account) {
            this.account = account;
    }
    
    /**
     * Returns the account for user administration.
     */
    public String getAccount() {
        return account;
    }

    
    /**
     * Sets the people key for user administration.
     *
     * @param selectedId
     */
    public void setSelectedId(Long selectedId) {
        this.selectedId = selectedId;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }
    
    
    // ----------------------------------------------------------------------------
    // Screen selection:    
    // ----------------------------------------------------------------------------
       
        
    @Override
    public SecDialogPanel createView(String screenName) {
        // A null screen name yields no panel instead of failing in the switch, which would throw a
        // NullPointerException on a null string.
        if (null == screenName) {
            return null;
        } else {
            // Unknown names fall through to the default branch and also return null.
            // "AdminMainMenu" is the only case that hands the call back to the owner instead of
            // building a panel here.
            switch (screenName) {
                case "AdminMainMenu":
                    return ((AppController)getOwner()).showMainMenu(this);
                case "UserIdSearch":
                    return createUserIdSearchPage(screenName);
                case "UserIdSurvey":
                    return createUserIdSurveyPage(screenName);
                case "AssignSeveralUserGroups":
                    return createAssignGroupsPage(screenName);
                case "UserIdMenu":
                    // Uses the stored flag. For example, after "UserIdMenuFromGroupMembers" a
                    // later "UserIdMenu" request again opens the menu with fromGroupMembers true.
                    return createUserIdMenuPage(screenName, fromGroupMembers);
                case "UserIdMenuFromSurvey":
                    // The flag is written before the menu is built, so later "UserIdMenu"
                    // requests, such as back actions from sub-screens, return to this survey-based
                    // variant.
                    fromGroupMembers = false;
                    return createUserIdMenuPage(screenName, false);
                case "UserIdMenuFromGroupMembers":
                    // Marks that the menu was reached from the group members screen, so later
                    // plain "UserIdMenu" requests rebuild the menu in this variant too.
                    fromGroupMembers = true;
                    return createUserIdMenuPage(screenName, true);
                case "UserIdGroupAccess":
                    return createGroupAccessPage(screenName);
                case "UserIdGroupAgents":
                    return createGroupAgentsPage(screenName);
                case "UserStatusHistorie":
                    return createStatusHistoryPage(screenName);
                case "UserIdAccountSurvey":
                    return createAccountSurveyPage(screenName);
                case "UserIdUserCertificate":
                    return createUserCertificatePage(screenName);
                case "UserIdCreatePINAccount":
                    return createPinAccountPage(screenName);
                case "UserIdPinAccountMenu":
                    return createPinAccountMenuPage(screenName);
                case "UserIdChangePin":
                    return createChangePinPage(screenName);
                case "UserIdPinError":
                    return createPinErrorPage(screenName);
                case "UserStatus":
                    return createChangeStatusPage(screenName);
                case "EditPerson":
                    return createEditPersonPage(screenName);
                case "EditExtendedPersonalData":
                    return createEditExtendedDataPage(screenName);
                case "ContactSurvey":
                    return createContactSurveyPage(screenName);
                case "PKIEditContact":
                    return createEditContactPage(screenName);
                case "UserIdOCSP":
                    return createRevocationPage(screenName, true);
                case "UserIdCRL":
                    return createRevocationPage(screenName, false);
                case "UserIdPinAccessSurvey":
                    return createPinAccessSurveyPage(screenName);
                case "UserIdExtSecSignID":
                    return createExtSecSignIdPage(screenName);
                default:
                    return null;
            }
        }
    }
    
    
    /**
     * Creates the certificate revocation check page (OCSP or CRL).
     */
    public SecDialogPanel createRevocationPage(String screenName, boolean ocsp) {
        // The flag given to the panel's constructor is the only difference between the OCSP and
        // CRL screens built here; the titles and the navigation targets below are the same for
        // both.
        CertificateCheckPanel dlg = new CertificateCheckPanel(ocsp);
        // Every builder in this class hands the panel this controller before onOpen and then sets
        // texts and navigation. All non-null targets passed to setSecSelect, setNextAction and
        // setBackAction are screen names that createView handles.
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdOCSP");
        dlg.setHeaderTitle("OCSP");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        dlg.setBackAction("UserIdUserCertificate");

        return dlg;
    }


    public SecDialogPanel createUserIdSearchPage(String screenName) {
        
        UserSearchPanel dlg = new UserSearchPanel();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdSearch");
        dlg.setHeaderTitle("Administratorübersicht");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        dlg.setBackAction(null);

        return dlg;
    }
    
      
    public SecDialogPanel createUserIdSurveyPage(String screenName) {
        
        UserListPanel dlg = new UserListPanel();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdSurvey");
        dlg.setHeaderTitle("Administratorübersicht");
        dlg.setSecSelect("AdminMainMenu");
        // Moving forward from the list goes through "UserIdMenuFromSurvey", which clears
        // fromGroupMembers before the menu is built.
        dlg.setNextAction("UserIdMenuFromSurvey");
        dlg.setBackAction("UserIdSearch");

        return dlg;
    }

    public SecDialogPanel createAssignGroupsPage(String screenName) {
        
        UserGroupAssignPage dlg = new UserGroupAssignPage();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("AssignSeveralUserGroups");
        dlg.setHeaderTitle("Administratorübersicht");
        dlg.setSecSelect("AdminMainMenu");
        // Shares the same forward and back targets as the survey list, so after assigning groups
        // the flow continues in the survey-based user menu.
        dlg.setNextAction("UserIdMenuFromSurvey");
        dlg.setBackAction("UserIdSearch");

        return dlg;
    }

    public SecDialogPanel createUserIdMenuPage(String screenName, boolean fromGroupMembers) {
        
        // The parameter hides the field of the same name. The panel receives the value passed by
        // createView, which has already stored it in the field for the two explicit menu entries.
        UserIdActionsPanel dlg = new UserIdActionsPanel(fromGroupMembers);
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdMenu");
        dlg.setHeaderTitle("Administratorübersicht");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        dlg.setBackAction("UserIdSurvey");

        return dlg;
    }
    
      
    public SecDialogPanel createAccountSurveyPage(String screenName) {
        
        AccountSurveyPage dlg = new AccountSurveyPage();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdAccountSurvey");
        dlg.setHeaderTitle("Administratorübersicht");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        // Going back uses the plain "UserIdMenu" name, so the menu is rebuilt with whatever
        // fromGroupMembers holds at that moment.
        dlg.setBackAction("UserIdMenu");

        return dlg;
    }
    
    public SecDialogPanel createStatusHistoryPage(String screenName) {
        
        StatusHistoryPage dlg = new StatusHistoryPage();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdStatusHistorie");
        dlg.setHeaderTitle("Administratorübersicht");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        dlg.setBackAction("UserIdMenu");

        return dlg;
    }
    
    
    public SecDialogPanel createChangeStatusPage(String screenName) {
        
        UserIdStatusPanel dlg = new UserIdStatusPanel();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdChangeAccountStatus");
        dlg.setHeaderTitle("Administratorübersicht");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        dlg.setBackAction("UserIdMenu");

        return dlg;
    }
    
    
    public SecDialogPanel createGroupAccessPage(String screenName) {
        
        UserGroupAssignmentPanel dlg = new UserGroupAssignmentPanel();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdGroupAccess");
        dlg.setHeaderTitle("Rechtevergabe über Benutzergruppenzuordnung");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        dlg.setBackAction("UserIdMenu");

        return dlg;
    }

    public SecDialogPanel createGroupAgentsPage(String screenName) {
        
        UserGroupAgentPanel dlg = new UserGroupAgentPanel();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdGroupAgents");
        dlg.setHeaderTitle("Agent für Benutzergruppen");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        dlg.setBackAction("UserIdMenu");

        return dlg;
    }

    public SecDialogPanel createPinAccountPage(String screenName) {
        
        PinAccountCreatePanel dlg = new PinAccountCreatePanel();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdCreatePINAccount");
        dlg.setHeaderTitle("Rechtevergabe über Benutzergruppenzuordnung");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        // Unlike the other user screens, going back from PIN account creation returns to the
        // search screen rather than to the user menu.
        dlg.setBackAction("UserIdSearch");

        return dlg;
    }

    public SecDialogPanel createPinAccountMenuPage(String screenName) {
        
        PinAccountStatusPanel dlg = new PinAccountStatusPanel();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdAccountSurvey");
        dlg.setHeaderTitle("Rechtevergabe über Benutzergruppenzuordnung");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        // This screen and the PIN error screen set no back target, while the PIN change screen
        // returns here through "UserIdPinAccountMenu".
        dlg.setBackAction(null);

        return dlg;
    }

    public SecDialogPanel createPinErrorPage(String screenName) {
        
        PinErrorHistoryPanel dlg = new PinErrorHistoryPanel();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdPinError");
        dlg.setHeaderTitle("Rechtevergabe über Benutzergruppenzuordnung");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        dlg.setBackAction(null);

        return dlg;
    }

    public SecDialogPanel createChangePinPage(String screenName) {
        
        PinChangePanel dlg = new PinChangePanel();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdChangePin");
        dlg.setHeaderTitle("Rechtevergabe über Benutzergruppenzuordnung");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        dlg.setBackAction("UserIdPinAccountMenu");

        return dlg;
    }

    public SecDialogPanel createUserCertificatePage(String screenName) {
        
        // Cleared before the panel is created, so the new certificate screen starts with no
        // distinguished name selected, even if an earlier visit left one.
        selectedUser = null;
        
        UserCertificatePanel dlg = new UserCertificatePanel();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdUserCertificate");
        dlg.setHeaderTitle("Benutzerdaten pflegen");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        dlg.setBackAction("UserIdMenu");

        return dlg;
    }

    
    public SecDialogPanel createEditPersonPage(String screenName) {
        EditPersonPage dlg = new EditPersonPage();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdEditPerson");
        dlg.setHeaderTitle("Persönliche Daten pflegen");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        dlg.setBackAction("UserIdMenu");

        return dlg;
    }
    
    public SecDialogPanel createEditExtendedDataPage(String screenName) {
        PersonDataPage dlg = new PersonDataPage();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdEditExtendedPersonalData");
        dlg.setHeaderTitle("Erweiterte persönliche Daten pflegen");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        // The extended data, contact list and address screens form a chain: the address screen
        // returns to the contact list, and the contact list and extended data screens return to
        // the person editor.
        dlg.setBackAction("EditPerson");

        return dlg;
    }

    public SecDialogPanel createContactSurveyPage(String screenName) {
        ContactListPage dlg = new ContactListPage();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdContactSurvey");
        dlg.setHeaderTitle("Adressen pflegen");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        dlg.setBackAction("EditPerson");

        return dlg;
    }
    
    public SecDialogPanel createEditContactPage(String screenName) {
        AddressPage dlg = new AddressPage();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdEditContact");
        dlg.setHeaderTitle("Adresse bearbeiten");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        dlg.setBackAction("ContactSurvey");

        return dlg;
    }
    public SecDialogPanel createPinAccessSurveyPage(String screenName) {
        PinAccessListPanel dlg = new PinAccessListPanel();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdPinAccessSurvey");
        dlg.setHeaderTitle("Adresse bearbeiten");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        dlg.setBackAction("UserIdMenu");

        return dlg;
    }

    public SecDialogPanel createExtSecSignIdPage(String screenName) {
        ExtSecSignIdPage dlg = new ExtSecSignIdPage();
        dlg.setProcessMgr(this);
        dlg.onOpen();
        dlg.setTitle("benutzer");
        dlg.setMessage("UserIdExtSecSignID");
        dlg.setHeaderTitle("Externe SecSign ID zuordnen");
        dlg.setSecSelect("AdminMainMenu");
        dlg.setNextAction(null);
        dlg.setBackAction("UserIdMenu");

        return dlg;
    }

    public ResCreateAccount createAccount(String pin,String account){
        // Stays null if sending or decoding throws, so callers get null on a transport failure and
        // the server's response, which may carry a nonzero status, otherwise.
        ResCreateAccount account1 = null;
        try {
            ReqCreateAccount pint = new ReqCreateAccount();
            pint.setPIN(pin);
            pint.setAccount(account);
            // The true flag passed to sendRequestToSecPKI is used the same way by every
            // getSecPkiClient() call in this class. getResponseStatic fills the empty response
            // object that is passed in and returns it, and the result is cast to the expected
            // type.
            account1 = (ResCreateAccount) SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(pint, true), new ResCreateAccount());
            // A nonzero status is shown to the user but the response is still returned, so callers
            // must check getStatusCode themselves before using the data.
            if (account1 != null && 0 != account1.getStatusCode()) {
                ((AppController)getOwner()).showError(account1.getStatusCode(), account1.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return account1;
    }
    
    /**
     * Stores the given search criteria and runs the user search.
     */
    public UserPersonCertListResponse updateUserData(
            Integer pid,
            Integer pageNumber,
            Integer pageSize,
            String firstName,
            String lastName,
            String email,
            String phone,
            String city,
            String street,
            String zipCode,
            String country,
            String department
            ){

        
        // A new request replaces the previous one, so criteria that are left null here are not
        // carried over from an earlier search.
        this.pendingRequest = new GetUserPersonCertListRequest();
        this.pendingRequest.setPersonId(pid);
        this.pendingRequest.setPageNumber(pageNumber);
        this.pendingRequest.setPageSize(pageSize);
        this.pendingRequest.setZipCode(zipCode);
        this.pendingRequest.setFirstName(firstName);
        this.pendingRequest.setLastName(lastName);
        this.pendingRequest.setEmail(email);
        this.pendingRequest.setPhone(phone);
        this.pendingRequest.setCity(city);
        this.pendingRequest.setStreet(street);
        this.pendingRequest.setCountry(country);
        this.pendingRequest.setDepartment(department);
        
        // The search runs immediately, and its result, or null on a nonzero status, is also stored
        // in cachedStatus for consumeCachedStatus.
        return fetchUserStatus();
    }

    public UserPersonCertListResponse fetchUserStatus() {

        // The search goes through the owner rather than through a request built here. The response
        // must not be null, because its status is read on the next line without a check.
        UserPersonCertListResponse users = ((AppController)getOwner()).searchUserIds(
                                                    pendingRequest);
        
        // No error dialog is shown here. For example, status 0 caches the response and returns it,
        // while any nonzero status caches null and returns null, which makes the next
        // consumeCachedStatus call search again.
        if (0 != users.getStatusCode()) {
            this.cachedStatus = null;
        } else {
            this.cachedStatus = users;
        }
        
        return this.cachedStatus;
    }

    public  KeyResponse updateUserRoles(int userId, String[] roles){

        KeyResponse keyResponse  = null;
        try {
			UpdateUserRoleRequest  updata =new UpdateUserRoleRequest();
			updata.setUserId(userId);
			updata.setRoles(roles);
			// Sent through the owner's API client, which returns a typed response directly,
			// instead of through getResponseStatic.
			keyResponse = ((AppController) getOwner()).getApiClient().updateUserRoles(updata);  
            // A null response is returned without any dialog; only a non-null response with a
            // nonzero status is reported.
            if (keyResponse != null && 0 != keyResponse.getStatusCode()) {
                ((AppController)getOwner()).showError(keyResponse.getStatusCode(), keyResponse.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return keyResponse;
    }


	public List<Contact> getContactsForPerson(Person person) {
    	
        try {
            ContactsOfPersonRequest request = new ContactsOfPersonRequest();
            request.setPerson(person);

            ContactListResponse response = (ContactListResponse) SecPKIApiIntern.getResponseStatic(
                getSecPkiClient().sendRequestToSecPKI(request, true),
                new ContactListResponse()
            );
            
            // On success the server's list is returned as it is, with no copy and no null check.
            return response.getContacts();
            
        } catch(Exception e) {
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            // On any failure the caller gets an empty list rather than null, so it can iterate
            // without checking; the error has already been shown and logged.
            return new ArrayList<Contact>();
        }
	}


	public SignResponse assignPerson(Person personSelected) {
		SignResponse resultPerson = null;
	try {
		UpdatePersonRequest updata = new UpdatePersonRequest();
		// The person is attached to the user currently held by the owner. The Long id is narrowed
		// with intValue, so it must fit in an int.
		updata.setPersonId(Integer.valueOf (getUserId().getId().intValue()));
		updata.setPerson(personSelected);
		resultPerson  = (SignResponse) SecPKIApiIntern.getResponseStatic(
				getSecPkiClient().sendRequestToSecPKI(updata, true), new SignResponse());

		if (resultPerson != null && 0 != resultPerson.getStatusCode()) {
            ((AppController)getOwner()).showError(resultPerson.getStatusCode(), resultPerson.getStatusMsg(), true);
		}
	} catch (Exception e) {
        ((AppController)getOwner()).showError(-1, e.getMessage(), true);
        Logger.logException(e);
    }
	return resultPerson;
}


    public boolean updateContact(Contact contactData) {
        boolean contactUpdated = false;
            
        try {
            InsertContactRequest updata = new InsertContactRequest();
            updata.setContact(contactData);

            // A null result throws on the status read below, inside the try, and is then reported
            // through the catch block with code -1 while the method returns false.
            CancelResponse result  = (CancelResponse) SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(updata, true), new CancelResponse());

            // The return value is true only when the server answered with status 0. An exception
            // or any nonzero status leaves it false.
            contactUpdated = (0 == result.getStatusCode());
            
            if (!contactUpdated) {
                ((AppController)getOwner()).showError(result.getStatusCode(), result.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }

        return contactUpdated;
    }




	public ResChangePinAdmin changePinAdmin(String newPin) {
            ResChangePinAdmin resultChangePinAdmin = null;
            try {
                ReqChangePinAdmin chang = new ReqChangePinAdmin();
                // The account comes from the field set by setAccount, not from a parameter, so the
                // PIN is changed for whichever account was selected last.
                chang.setAccount(getAccount());
                chang.setNewPIN(newPin);
                resultChangePinAdmin  = (ResChangePinAdmin) SecPKIApiIntern.getResponseStatic(
                                            getSecPkiClient().sendRequestToSecPKI(chang, true),
                                            new ResChangePinAdmin()
                );
                if (resultChangePinAdmin != null && 0 != resultChangePinAdmin.getStatusCode()) {
                    ((AppController)getOwner()).showError(resultChangePinAdmin.getStatusCode(), resultChangePinAdmin.getStatusMsg(), true);
                }
            } catch (Exception e) {
                ((AppController)getOwner()).showError(-1, e.getMessage(), true);
                Logger.logException(e);
            }
            return resultChangePinAdmin;
	}

	public ResGetUserStatusHistory getUserStatusHistory(int uid){
            ResGetUserStatusHistory resultuserStatus = null;
            try {
                ReqGetUserStatusHistory getUserStatusHistory = new ReqGetUserStatusHistory();
                // The uid is passed through unchanged; the other failure handling matches the
                // remaining request methods, with null on an exception and the response with its
                // status otherwise.
                getUserStatusHistory.setUserIdId(uid);
                resultuserStatus = (ResGetUserStatusHistory) SecPKIApiIntern.getResponseStatic(
                                        getSecPkiClient().sendRequestToSecPKI(getUserStatusHistory, true),
                                        new ResGetUserStatusHistory()
                );
                if (resultuserStatus != null && 0 != resultuserStatus.getStatusCode()) {
                    ((AppController)getOwner()).showError(resultuserStatus.getStatusCode(), resultuserStatus.getStatusMsg(), true);
                }
            } catch (Exception e) {
                ((AppController)getOwner()).showError(-1, e.getMessage(), true);
                Logger.logException(e);
            }
            return resultuserStatus;
	}

    public ArchiveSignatureResponse updateUserStatus(int userId, int status, String reason) {

        ArchiveSignatureResponse result = null;

        try {
            UpdateUserStatusRequest request = new UpdateUserStatusRequest();

            // The int id is widened to long for this request, so every int value is carried over
            // unchanged.
            request.setUserId((long) userId);
            request.setStatus(status);
            request.setReason(reason);

            // Returns the typed response directly from the owner's API client. A nonzero status is
            // shown below, but the response is still handed back to the caller.
            result = ((AppController) getOwner()).getApiClient().updateUserStatus(request);

            if (result != null && 0 != result.getStatusCode()) {
                ((AppController)getOwner()).showError(result.getStatusCode(), result.getStatusMsg(), true);
            }
            Logger.logTrace("Result for request to change a user's status: " + result.getStatusMsg());
        } catch(Exception e) {
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }

        return result;
    }

	public UserCertificatesResponse updateUserCertificate(Integer certificateId, byte[] cert,
			Integer keyUsage) {
		
        UserCertificatesResponse result = null;

        try {
            UpdateUserCertRequest certreq = new UpdateUserCertRequest();
            
            // The certificate id, bytes and key usage are forwarded as given, and the request is
            // sent with both renewed and revoked set to true.
            certreq.setCertificateId(certificateId);
            certreq.setCertificate(cert);
            certreq.setKeyUsage(keyUsage);
            certreq.setRenewed(true);
            certreq.setRevoked(true);
            
            result = ((AppController) getOwner()).getApiClient().updateUserCert(certreq);
            
            if (result != null) {
                if (0 != result.getStatusCode()) {
                    ((AppController)getOwner()).showError(result.getStatusCode(), result.getStatusMsg(), true);
                } else {
                    // Only on status 0 is the certificate list of the owner's current UserId
                    // replaced, so screens that later read getUserId() see the exchanged
                    // certificate without a new fetch.
                    getUserId().setUserCertificates(result.getCertificates());
                }
            }
            Logger.logTrace("Result for request to exchange user's signature certificate: " + result.getStatusMsg());
        } catch(Exception e) {
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
		
        return result;
	}
    
    public void initContext(CertificateBase cert, boolean flag) {
        // Context and read-only flag are set in one call, so a panel cannot change one without the
        // other.
        context = cert;
        readOnly = flag;
    }

    public CertificateBase getContext() {
        return context;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Returns the cached search result once and clears the cache; runs the search again if nothing is cached.
     */
    public UserPersonCertListResponse consumeCachedStatus() {
        UserPersonCertListResponse users;

        // Alternates between cache hits and fresh searches. After updateUserData caches result R,
        // the first call returns R and clears the cache. The second call reruns the stored
        // criteria, caches the new result R2 and returns it. The third call then returns R2 from
        // the cache and clears it again.
        if (null != this.cachedStatus) {
            users = this.cachedStatus;
            this.cachedStatus = null;
        } else {
            users = fetchUserStatus();
            // A failed search gives null here, so nothing is cached and the next call searches
            // once more.
            this.cachedStatus = users;
        }
        
        return users;
    }

    
    public ItemListResponse  getUserPinStatus(int account) {
    	ItemListResponse result = null;
    	 try {
             ReadAccountListRequest   rescount = new  ReadAccountListRequest();
             // The account id comes from the int parameter, which hides the String field named
             // account; the field is not used by this request.
             rescount.setAccountId(account); 
             result = (ItemListResponse ) SecPKIApiIntern.getResponseStatic(
                     getSecPkiClient().sendRequestToSecPKI(rescount, true),
                     new  ItemListResponse()
                     );
             if (result  != null && 0 != result.getStatusCode()) {
                 ((AppController)getOwner()).showError(result.getStatusCode(), result.getStatusMsg(), true);
             }
         } catch (Exception e) {
             ((AppController)getOwner()).showError(-1, e.getMessage(), true);
             Logger.logException(e);
         }
         return result;   
    }    
    
    public ResGetPINErrorHistory getPinErrorHistory() {
        
        ResGetPINErrorHistory pinError = null;
        try {
            ReqGetPINErrorHistory pintError = new ReqGetPINErrorHistory();
            // The external account name is taken from the account field via getAccount(), not from
            // the extAccountName field.
            pintError.setExtAccountName(getAccount());
            pinError = (ResGetPINErrorHistory) SecPKIApiIntern.getResponseStatic(getSecPkiClient().sendRequestToSecPKI(pintError, true), new ResGetPINErrorHistory());
            if (pinError != null && 0 != pinError.getStatusCode()) {
                ((AppController)getOwner()).showError(pinError.getStatusCode(), pinError.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return pinError;
    }
    
    
    public void deleteUserId(UserId userId) {
 
        try {
            DeleteUserIdRequest result = new DeleteUserIdRequest();
            // The id is narrowed to int. The method returns nothing, so callers learn about a
            // failure only through the dialog shown by showError.
            result.setUserId(Integer.valueOf (userId.getId().intValue()));
            AckOnlyResponse result1 = ((AppController) getOwner()).getApiClient().deleteUserId(result);
            if (result1 != null && 0 != result1.getStatusCode()) {
                ((AppController) getOwner()).showError(result1.getStatusCode(), result1.getStatusMsg(), true);
            }
        } catch(Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
    }

    public StringListResponse2 getExtAccountNames(){

        StringListResponse2 result = null;
        try {
            ReadExtAccountNamesRequest pintError = new ReadExtAccountNamesRequest();
            // The current user's id, narrowed to int, is sent as the external account id.
            pintError.setExtAccountId(getUserId().getId().intValue());
            result = ((AppController) getOwner()).getApiClient().readExtAccountNames(pintError);
            if (result != null && 0 != result.getStatusCode()) {
                ((AppController) getOwner()).showError(result.getStatusCode(), result.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return result;
    }
    

    public PersonDataType[] getPersonalDataTypes() {

        try {
            ReadAllPersonalDataTypesRequest types = new ReadAllPersonalDataTypesRequest();
            PersonDataTypesResponse response = ((AppController) getOwner()).getApiClient().readAllPersonalDataTypes(types);
            // Null is returned in three cases that the caller cannot tell apart: a missing
            // response without any dialog, a nonzero status, and an exception. Only the last two
            // show an error.
            if (response == null) return null;
            if (0 != response.getStatusCode()) {
                ((AppController) getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                return null;
            }
            return response.getTypes();
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return null;
        }
    }

    public OrgPersonData[] getOrgPersonalDataFields() {

        try {
            ReadOrgPersonalDataFieldsRequest orgData = new ReadOrgPersonalDataFieldsRequest();
            OrgPersonDataResponse response = ((AppController) getOwner()).getApiClient().readOrgPersonalDataFields(orgData);
            // Follows the same null rules as getPersonalDataTypes: a missing response returns null
            // silently, while a nonzero status or an exception shows an error and returns null.
            if (response == null) return null;
            if (0 != response.getStatusCode()) {
                ((AppController) getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                return null;
            }
            return response.getPersons();
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return null;
        }
    }

    public ExtPersonData[] getExtendedPersonalData(){

        try {
            ReadExtendedPersonalDataFieldsRequest extData = new ReadExtendedPersonalDataFieldsRequest();
            // The request carries the current user's person id, narrowed to int, so the current
            // UserId must have a person attached.
            extData.setPersonDataTypeId(getUserId().getPerson().getId().intValue());
            ExtPersonDataResponse response = ((AppController) getOwner()).getApiClient().readExtendedPersonalDataFields(extData);
            if (response == null) return null;
            if (0 != response.getStatusCode()) {
                ((AppController) getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                return null;
            }
            return response.getExtPersonData();
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return null;
        }
    }

    public void saveExtendedPersonalData(ExtPersonData[] extPersonData){
        
        try {
            AdaptExtendedPersonDataRequest request = new AdaptExtendedPersonDataRequest();
            Long id = getUserId().getPerson().getId();
            // The person id, narrowed to int, is sent as the request's mode, while the full Long
            // is stamped onto each field below.
            request.setMode(Integer.valueOf(id.intValue()));
            // A null array is treated as empty, so nothing is stamped and the request is still
            // sent with null fields. Any non-null array must contain no null entries, because each
            // entry is written to.
            int n = (null == extPersonData) ? 0 : extPersonData.length;
            for (int i = 0; i < n; i++) {
                // Every field is bound to the current person before sending, which overwrites any
                // person id the caller set. The caller's objects are changed in place.
                extPersonData[i].setPersonId(id);
            }
            request.setPersonDataFields(extPersonData);
            AckResponse2 response = ((AppController) getOwner()).getApiClient().adaptExtendedPersonalDataFields(request);
            if (response != null && 0 != response.getStatusCode()) {
                ((AppController) getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
    }

    public String[] getOrgUnits(){
        try {
            OrgUnitsRequest request = new OrgUnitsRequest();
            // If the response or its name list is null, the chained calls throw inside the try,
            // and the method reports the error with code -1 and returns null. toArray with a
            // zero-length array returns an array of exactly the list's size.
            return ((AppController) getOwner()).getApiClient().getOrgUnits(request).getNames().toArray(new String[0]);
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return null;
        }
     }    
 
    public String[] getCompanies(){
        try {
            CompaniesRequest request = new CompaniesRequest();
            // Same pattern as getOrgUnits: a list of names is turned into an array, and any
            // failure, including a null response, yields a dialog and null.
            return ((AppController) getOwner()).getApiClient().getCompanies(request).getNames().toArray(new String[0]);
        } catch (Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return null;
        }
    }


    public UserId findUserId(int selectedId) {
        try {
            // Fetched through the owner. A null response returns null without a dialog, while an
            // exception shows one and also returns null.
            UserIdResponse users = ((AppController) getOwner()).fetchUserId(selectedId, true, true, true, true, true);
            if (null == users) return null;
            return users.getUserId();
        } catch(Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return null;
        }
    }

    public List<UserGroup> getAllUserGroups() {
        try {
            // The group list comes from the owner's fetchStatus. A null response gives null
            // without a dialog, and an exception gives null with a dialog.
            UserGroupListResponse users = ((AppController) getOwner()).fetchStatus();
            if (null == users) return null;
            return users.getGroups();
        } catch(Exception e) {
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return null;
        }
    }

    public void importUsersFromDirectory(File dir, String[] groupNames, boolean activate) {
        // Builds the trace line. For example, groups {"A","B"} and dir /x give "Adding users from
        // dir '/x' to A, B."; with no groups it ends right after the quoted path.
        String msg = "Adding users from dir '"+dir.getAbsolutePath()+"'";
        // A null group array counts as zero groups, which also skips the role assignment for every
        // imported user.
        int chainLength = (groupNames == null) ? 0 : groupNames.length;
        for (int i = 0; i < chainLength; i++) {
            msg += ((i > 0) ? ", " : " to ") + groupNames[i];
        }
        Logger.logTrace(msg+".");
        
        int usersAdded = 0;
        // listFiles returns null when dir is not a readable directory. The length then becomes 0,
        // no file is processed, and the summary still reports 0 imported users.
        File[] files = dir.listFiles();
        int len = (files == null) ? 0 : files.length;
        for (int i = 0; i < len; i++) {
            String fname = files[i].getName();
            
            int fn = fname.indexOf("_QS.");
            // fn > 0 requires at least one character before "_QS.", so a name starting with "_QS."
            // is skipped. Subdirectories whose names match are skipped as well.
            if (fn > 0 && files[i].isFile()) {
                try {
                    byte[] qualifiedSignature = FileUtil.readFileBytes(files[i]);
                    byte[] signatureCertificate = null;
                    byte[] encryptionCertificate = null;
                    byte[] archiveCertificate = null;
                    // Starts at 1 for the _QS file itself and increases for each companion file
                    // found; it is used only in the success trace.
                    int nCerts = 1;

                    // Splits the part before "_QS." at the first underscore. For example,
                    // "Muster_Max_QS.cer" gives last name "Muster" and first name "Max",
                    // "A_B_C_QS.x" gives "A" and "B_C", and "Muster_QS.cer" gives "Muster" and an
                    // empty first name.
                    String username = fname.substring(0, fn);
                    int sep = username.indexOf('_');
                    String lastName = (sep > -1) ? username.substring(0, sep) : username;
                    String firstName = (sep > -1) ? username.substring(sep+1) : "";

                    // Read additional certificates, if present.
                    String fs = fname.replaceFirst("_QS.", "_FS.");
                    File f = new File(dir, fs);
                    if (f.exists() && f.isFile()) {
                        signatureCertificate = FileUtil.readFileBytes(f);
                        nCerts++;
                    }
                    String as = fname.replaceFirst("_QS.", "_AS.");
                    f = new File(dir, as);
                    if (f.exists() && f.isFile()) {
                        signatureCertificate = FileUtil.readFileBytes(f);
                        nCerts++;
                    }
                    String vs = fname.replaceFirst("_QS.", "_VS.");
                    f = new File(dir, vs);
                    if (f.exists() && f.isFile()) {
                        encryptionCertificate = FileUtil.readFileBytes(f);
                        nCerts++;
                    }
                    // The archive file uses the bare user name without any suffix. For example,
                    // "Muster_Max_QS.cer" looks for "Muster_Max.atz".
                    String atz = username + ".atz";
                    f = new File(dir, atz);
                    if (f.exists() && f.isFile()) {
                        archiveCertificate = FileUtil.readFileBytes(f);
                        nCerts++;
                    }

                    // The names are sent as two key/value attributes under the German keys the
                    // server receives. Companion certificates that were not found are sent as
                    // null.
                    KeyValuePair[] attrs = new KeyValuePair[]{new KeyValuePair("Nachname", lastName), new KeyValuePair("Vorname", firstName)};
                    InsertUserRequest request = new InsertUserRequest();
                    request.setAttributes(attrs);
                    request.setCertificate(qualifiedSignature);
                    request.setSigningCert(signatureCertificate);
                    request.setEncryptionCert(encryptionCertificate);
                    request.setKeyBackup(archiveCertificate);
                    SecPKIApiIntern intern = ((AppController) getOwner()).getApiClient();
                    UserPinResponse result = intern.insertUser(request);
                    // Every failure in this chain throws, which ends work on this file only. The
                    // catch below reports it and the loop continues with the next file.
                    if (null == result) {
                        throw new Exception("Insert user: No result object from server");
                    } else {
                        if (result.getStatusCode() != 0) {
                            throw new Exception(result.getStatusMsg());
                        } else {
                            Logger.logTrace("Successfully inserted user "+firstName+" "+lastName+" with "+nCerts+" certificates.");
                            // Counted as soon as the insert succeeds, before the UserId check, the
                            // group assignment and the activation. A user whose later step fails
                            // still counts in the summary.
                            usersAdded++;
                            UserId user = result.getUser();
                            if (null == user) {
                                throw new Exception("Insert user: Missing UserId in result object from server");
                            } else {
                                Long userId = user.getUserIdId();

                                Logger.logTrace("The corresponding userID is "+userId);
                                
                                // The same group names are applied to every imported user in a
                                // single role update per user.
                                if (chainLength > 0) {
                                    UpdateUserRoleRequest req = new UpdateUserRoleRequest();
                                    // The server's Long user id is narrowed to int for the role
                                    // request and for the activation below.
                                    req.setUserId(userId.intValue());
                                    req.setRoles(groupNames);
                                    
                                    KeyResponse r2 = intern.updateUserRoles(req);
                                    if (null == r2) {
                                        throw new Exception("Add user to groups: No result object from server");
                                    } else {
                                        if (0 != r2.getStatusCode()) {
                                            throw new Exception(r2.getStatusMsg());
                                        } else {
                                            Logger.logTrace("User "+userId+" has been successfully added to "+chainLength+" user groups.");
                                        }
                                    }
                                }
                                
                                // Activation reuses updateUserStatus, which reports its own
                                // errors through showError instead of throwing, so an activation
                                // failure does not reach the per-file error dialog.
                                if (activate) {
                                    final int newStatus = 1;
                                    this.updateUserStatus(userId.intValue(), newStatus, "Aktiviert nach Import aus Dateisystem");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                    // One message dialog per failed file, naming the file and the exception. Files
                    // after it are still processed.
                    new MessageDialog((Frame)getContentView().getWindow(), "Fehler beim Anlegen des Nutzers mit dem Signaturzertifikat "+fname+": "+e).setVisible(true);
                }
            }
        }
        // Always shown at the end, even when nothing was imported or the directory could not be
        // listed.
        new MessageDialog((Frame)getContentView().getWindow(), "Es wurden "+usersAdded+" Nutzer aus dem Verzeichnis '"+dir.getAbsolutePath()+"' importiert.").setVisible(true);
    }

    public Long[] getAgentGroupIds(Long userRef) throws SecPKIApiException {
        ReqTransferUserGroupAgent query = new ReqTransferUserGroupAgent();

        // The id is narrowed to int and widened back to long, so only values within the int range
        // are sent unchanged.
        query.setUserIdId((long) userRef.intValue());
        ResTransferUserGroupAgent groups = ((AppController)getOwner()).getApiClient().transferUserGroupAgent(query);
        // Only a missing response raises an exception here, and this method shows no dialog. The
        // status code is not checked before the array is returned.
        if (null == groups) {
            throw new SecPKIApiException("Did not receive result object from server");
        }

        return groups.getUserIdIdArray();
    }

    public boolean updateUserGroupAgents(Long userRef, List<Long> addGroups, List<Long> removeGroups) {
        boolean success = false;
        try {
            // All removals are sent before any addition. A null list skips its phase, so two null
            // lists return true without contacting the server.
            if (null != removeGroups) {
                for (Long remGrp: removeGroups) {
                    ReqTransferUserGroupAgent query = new ReqTransferUserGroupAgent();
                    query.setRemoveAgent(Boolean.TRUE);
                    query.setUserGroupId(remGrp);
                    query.setUserIdId((long) userRef.intValue());
                    ResTransferUserGroupAgent response = ((AppController)getOwner()).getApiClient().transferUserGroupAgent(query);
                    if (null != response && response.getStatusCode() == 0) {
                        Logger.logTrace("User "+userRef+" was removed as agent of user group "+remGrp);
                    } else {
                        // The first failure stops the whole method. Requests already sent stay
                        // applied, and later removals and additions are not sent, and the method
                        // returns false.
                        throw new SecSignerException("User "+userRef+" could not be removed as agent of user group "+remGrp
                            + (null == response ? "." : ": "+response.getStatusMsg()));
                    }
                }
            }
            if (null != addGroups) {
                for (Long addGrp: addGroups) {
                    ReqTransferUserGroupAgent query = new ReqTransferUserGroupAgent();
                    query.setUserGroupId(addGrp);
                    // Additions leave the remove flag unset, and the user id is passed as the Long
                    // itself rather than narrowed to int as in the removal loop.
                    query.setUserIdId(userRef);
                    ResTransferUserGroupAgent response = ((AppController)getOwner()).getApiClient().transferUserGroupAgent(query);
                    if (null != response && response.getStatusCode() == 0) {
                        Logger.logTrace("User "+userRef+" was made agent of user group "+addGrp);
                    } else {
                        throw new SecSignerException("User "+userRef+" could not be made agent of user group "+addGrp
                            + (null == response ? "." : ": "+response.getStatusMsg()));
                    }
                }
            }
            // Reached only when every request in both lists returned status 0.
            success = true;
        } catch (Exception e) {
            ((AppController)getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return success;
    }
    public String getExtendedPersonalDataFieldValue(int fieldid, String fieldname) {
        // The empty string is the result both for a failure and for a missing text, so callers
        // cannot tell an empty value from an error.
        String value = "";
        try {
            ReadExtendedPersonalDataFieldValueRequest request = new ReadExtendedPersonalDataFieldValueRequest();
            request.setFieldId(Integer.valueOf (fieldid));
            request.setFieldName(fieldname);
            TextResponse2 response = ((AppController)getOwner()).getApiClient().readExtendedPersonalDataFieldValue(request);
            if (null == response || response.getStatusCode() != 0) {
                // A missing or failed response is turned into an exception so that the single
                // catch below handles both cases; it only logs and shows no dialog.
                throw new SecSignerException((null == response) ? "missing response object" : ": "+response.getStatusMsg());
            }
            String v = response.getText();
            value = (null == v) ? "" : v;
        } catch (Exception e) {
            Logger.logError("Cannot retrieve value for personal data field "+fieldname+" for user "+fieldid+": "+e);
        }
        return value;
   }

    public Integer[] getUserIdsForPerson(int personId) {
        Integer[] userIds = null;
        try {
            GetUserIdsForPersonRequest request = new GetUserIdsForPersonRequest();
            request.setPersonId(personId);
            IntegerLevelsResponse ul = ((AppController)getOwner()).getApiClient().getUserIdsForPerson(request);
            // Null is returned for a missing response and, through the catch, for any exception,
            // which is only logged.
            userIds = (null == ul) ? null : ul.getLevels();
        } catch (Exception e) {
            Logger.logError("Cannot retrieve users for person "+personId+" from data base: "+e);
        }
        return userIds;
    }
    
    public ExtSecSignId[] getExtSecSignIds() {
        ExtSecSignIdsRequest request = new ExtSecSignIdsRequest();
        // The request is built before the try, so a failure while reading the current user id
        // reaches the caller instead of the error dialog.
        request.setUserId(getUserId().getId());
        try {
            ExtSecSignIdArrayResponse response = ((AppController)getOwner()).getApiClient().getExtSecSignIdsForUserId(request);
            // A missing response returns null silently, while a nonzero status or an exception
            // shows an error and also returns null.
            if (response == null) return null;
            if (0 != response.getStatusCode()) {
                ((AppController) getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                return null;
            }
            return response.getSecSignIds();
        } catch (Exception e) {
            Logger.logError("Cannot get the list of external SecSign ID servers from the SecPKI server: "+e);
            Logger.logException(e);
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
            return null;
        }
    }

    protected void insertExtSecSignId(Long personRef, String extId) {
        InsertExtSecSignIdRequest request = new InsertExtSecSignIdRequest();
        request.setExtSecSignId(extId);
        request.setPersonRef(personRef);
        // The current user's id is sent as the server reference, together with the given person
        // reference and external id.
        request.setServerRef(getUserId().getId());
        try {
            RefreshResponse response = ((AppController)getOwner()).getApiClient().insertExtSecSignId(request);
            if (response != null && 0 != response.getStatusCode()) {
                ((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            Logger.logError("Cannot insert the external SecSign ID into the SecPKI server's database: "+e);
            Logger.logException(e);
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
        }
    }
    
    protected void updateExtSecSignId(Long secSignId, String extId, Long newSecSignId, String newExtId) {
        UpdateExtSecSignIdRequest request = new UpdateExtSecSignIdRequest();
        request.setExtId(extId);
        request.setSecSignId(secSignId);
        request.setNewExtId(newExtId);
        // The old pair identifies the entry and the new pair replaces it. All four values are
        // forwarded as given.
        request.setNewSecSignId(newSecSignId);
        try {
            OpenResponse response = ((AppController)getOwner()).getApiClient().updateExtSecSignId(request);
            if (response != null && 0 != response.getStatusCode()) {
                ((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            Logger.logError("Cannot update the external SecSign ID in the SecPKI server's database: "+e);
            Logger.logException(e);
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
        }
    }
    
    protected void deleteExtSecSignId(Long extSecSignId, String secSignId) {
        DeleteExtSecSignIdRequest request = new DeleteExtSecSignIdRequest();
        // The request's string and Long fields get the parameters whose names look swapped: the
        // String secSignId goes to setSecSignId and the Long extSecSignId goes to setExtSecSignId,
        // so callers must pass them in exactly this order.
        request.setSecSignId(secSignId);
        request.setExtSecSignId(extSecSignId);
        try {
            MessageResponse response = ((AppController)getOwner()).getApiClient().deleteExtSecSignId(request);
            if (response != null && 0 != response.getStatusCode()) {
                ((AppController)getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
            }
        } catch (Exception e) {
            Logger.logError("Cannot delete the external SecSign ID from the SecPKI server's database: "+e);
            Logger.logException(e);
            ((AppController) getOwner()).showError(-1, e.getMessage(), true);
        }
    }

    public ResExportAllUserData exportAllUserData(int[] userIdTypeId, String path) {
        try {
            ReqExportAllUserData request = new ReqExportAllUserData();
            request.setFileName(path);
            request.setUserIdTypeId(userIdTypeId);
            // No dialog is shown here. The server's response, with its status, goes straight to
            // the caller, who decides how to report it.
            return ((AppController) getOwner()).getApiClient().exportAllUserData(request);
        } catch (Exception e) {
            Logger.logError("Cannot export all user data: "+e);
            // A failure is turned into a response with code -1, so callers handle errors through
            // the status code only. When the exception has no message, its toString, which starts
            // with the class name, is used instead.
            return new ResExportAllUserData(-1, (null == e.getMessage()) ? ""+e : e.getMessage());
        }
    }

    public ResImportUserData importUserData(String path) {
        try {
            ReqImportUserData request = new ReqImportUserData();
            request.setFileName(path);
            return ((AppController) getOwner()).getApiClient().importUserData(request);
        } catch (Exception e) {
            Logger.logError("Cannot import user data: "+e);
            // Mirrors exportAllUserData: the server's response is returned directly, and any
            // exception becomes a -1 response that carries the message or, when there is none, the
            // exception's toString.
            return new ResImportUserData(-1, (null == e.getMessage()) ? ""+e : e.getMessage());
        }
    }
}
