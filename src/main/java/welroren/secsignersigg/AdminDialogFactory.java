/*
 * Builds the tenant administration dialog panels by dialog id and runs the remote SecPKI calls
 * those panels need. createView maps each id to a factory method that attaches the panel to this
 * object, opens it, and sets its texts and the dialog ids used for navigation. The other methods
 * wrap one request each, sent either through getSecPkiClient with
 * SecPKIApiIntern.getResponseStatic or through the owner's API client, and report a non-zero
 * status or an exception through the owner's showError. Several fields carry state between calls:
 * the current org, the cached SecPKIAdmin, the selected person data type with its choices, and the
 * last created user group.
 */
package welroren.secsignersigg;

import java.io.Serializable;

import welroren.bo.Org;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.user.bo.OrgPersonData;
import welroren.user.bo.PersonDataChoice;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.ReqTransferUserCertExpWrn;
import welroren.user.bo.ReqTransferUserGroupAgent;
import welroren.user.bo.ResTransferUserCertExpWrn;
import welroren.user.bo.ResTransferUserGroupAgent;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * Creates the tenant administration dialogs and performs their SecPKI calls.
 */
public class AdminDialogFactory extends AbstractScreen
{
    /**
     * Current tenant. getSecPkiAdmin reads its id, so it must be set, through setOrg or a
     * successful loadOrgFilterNames, before that method runs.
     */
    private Org org;
    /**
     * Holds the array given to setFilterNames by reference and returns that same array from
     * getFilterNames.
     */
    private String[] filterNames;
    /**
     * Set by createUserGroup to the group the server returned, only when creation succeeds.
     */
    private UserGroup userGroup;

    public AdminDialogFactory()
    {

    }

    public Org getOrg()
    {
        return org;
    }

    public void setOrg(Org org)
    {
        this.org = org;
    }

    public void setFilterNames(String[] names)
    {
        filterNames = names;
    }

    public String[] getFilterNames()
    {
        return filterNames;
    }

    public UserGroup getUserGroup()
    {
        return userGroup;
    }

    public void setUserGroup(UserGroup userGroup)
    {
        this.userGroup = userGroup;
    }

    /**
     * Returns null for a null id and for any id that no case matches. The ids set as next and back
     * actions on the panels below are all cases of this switch.
     */
    @Override
    public SecDialogPanel createView(String dialogId)
    {
        if (null == dialogId)
            return null;
        switch (dialogId)
        {
            case "AdminMainMenu":
                return createAdminMainMenu();
            case "MandantSurvey":
                return createMandantSurveyDialog(dialogId);
            case "MandantMenu":
                return createMandantMenuDialog(dialogId);
            case "MandantNeu":
                return createMandantNewDialog(dialogId);
            case "MandantEdit":
                return createMandantEditDialog(dialogId);
            case "MandantSecPKIAdmin":
                return createMandantSecPkiAdminDialog(dialogId);
            case "MandantTrustcenterAccess":
                return createMandantTrustcenterAccessDialog(dialogId);
            case "UserGroupSurvey":
                return createUserGroupSurveyDialog(dialogId);
            case "AssignUserGroups":
                return createAssignUserGroupsDialog(dialogId);
            case "UserGroupEdit":
                return createUserGroupEditDialog(dialogId);
            case "UserGroupMembers":
                return createUserGroupMembersDialog(dialogId);
            case "PersonData":
                return createPersonDataDialog(dialogId);
            case "MandantStatistics":
                return createMandantStatisticsDialog(dialogId);
            case "PersonDataChoice":
                return createPersonDataChoiceDialog(dialogId);
            case "UserCertCheckExpWarn":
                return createUserCertCheckExpWarnDialog(dialogId);
            case "ImportUser":
                return createImportUserDialog(dialogId);
        }
        // An unknown id is only logged at info level. The caller gets null and must handle it.
        Logger.logInfo("Dialog-ID '"+dialogId+"' not defined in "+this);
        return null;
    }

    /**
     * The cast assumes the owner is an AppController and that showMainMenu returns a
     * MainMenuPanel. Otherwise a ClassCastException is thrown here.
     */
    protected MainMenuPanel createAdminMainMenu()
    {
        return (MainMenuPanel) ((AppController)this.getOwner()).showMainMenu(this);
    }

    /**
     * The tenant list is the entry dialog. It is the only panel here with a next action,
     * MandantMenu, and it has no back action.
     */
    public SecDialogPanel createMandantSurveyDialog(String dialogId)
    {
        ClientListPanel p=new ClientListPanel();
        // setProcessMgr runs before onOpen in every factory method, so the panel is already
        // attached to this object when it opens.
        p.setProcessMgr(this);
        p.onOpen();
        p.setTitle("mandant");
        p.setMessage("MandantSurvey");
        p.setHeaderTitle("Mandantenübersicht");
        // Every panel built here uses AdminMainMenu as its selection target.
        p.setSecSelect("AdminMainMenu");
        p.setNextAction("MandantMenu");
        p.setBackAction(null);
        return p;
    }

    /**
     * The tenant menu leads back to the tenant list. Most dialogs below lead back to this menu.
     */
    public SecDialogPanel createMandantMenuDialog(String dialogId)
    {
        MandantMenuDialog p=new MandantMenuDialog();
        p.setProcessMgr(this);
        p.onOpen();
        p.setTitle("mandant");
        p.setMessage("MandantSurvey");
        p.setHeaderTitle("Menu");
        p.setSecSelect("AdminMainMenu");
        p.setNextAction(null);
        p.setBackAction("MandantSurvey");
        return p;
    }

    /**
     * Uses the same message key as the edit dialog, but its back action returns to the tenant list
     * and not to the menu.
     */
    public SecDialogPanel createMandantNewDialog(String dialogId)
    {
        MandantNewDialog p=new MandantNewDialog();
        p.setProcessMgr(this);
        p.onOpen();
        p.setTitle("mandant");
        p.setMessage("MandantEdit");
        p.setHeaderTitle("Mandanten pflegen");
        p.setSecSelect("AdminMainMenu");
        p.setNextAction(null);
        p.setBackAction("MandantSurvey");
        return p;
    }

    public SecDialogPanel createMandantEditDialog(String dialogId)
    {
        MandantEditDialog p=new MandantEditDialog();
        p.setProcessMgr(this);
        p.onOpen();
        p.setTitle("mandant");
        p.setMessage("MandantEdit");
        p.setHeaderTitle("Mandanten pflegen");
        p.setSecSelect("AdminMainMenu");
        p.setNextAction(null);
        p.setBackAction("MandantMenu");
        return p;
    }

    /**
     * Opens the SecPKI settings panel. Its data goes through getSecPkiAdmin and
     * fetchSecPkiAdminInfo below.
     */
    public SecDialogPanel createMandantSecPkiAdminDialog(String dialogId)
    {
        ValidationSettingsPanel p=new ValidationSettingsPanel();
        p.setProcessMgr(this);
        p.onOpen();
        p.setTitle("mandant");
        p.setMessage("MandantSecPKIAdmin");
        p.setHeaderTitle("SecPKI Einstellungen");
        p.setSecSelect("AdminMainMenu");
        p.setNextAction(null);
        p.setBackAction("MandantMenu");
        return p;
    }

    /**
     * Opens the trust center assignment panel. Its reads and writes go through
     * readCertificateSettings and saveTrustedCaAccess below.
     */
    public SecDialogPanel createMandantTrustcenterAccessDialog(String dialogId)
    {
        TrustCenterAssignmentPanel p=new TrustCenterAssignmentPanel();
        p.setProcessMgr(this);
        p.onOpen();
        p.setTitle("mandant");
        p.setMessage("MandantTrustcenterAccess");
        p.setHeaderTitle("Trustcenter Zuordnungen");
        p.setSecSelect("AdminMainMenu");
        p.setNextAction(null);
        p.setBackAction("MandantMenu");
        return p;
    }

    public SecDialogPanel createUserGroupSurveyDialog(String dialogId)
    {
        GroupListPanel p=new GroupListPanel();
        p.setProcessMgr(this);
        p.onOpen();
        p.setTitle("mandant");
        p.setMessage("UserGroupSurvey");
        p.setHeaderTitle("Benutzergruppe Übersicht");
        p.setSecSelect("AdminMainMenu");
        p.setNextAction(null);
        p.setBackAction("MandantMenu");
        return p;
    }

    /**
     * Parent of the PersonDataChoice dialog, which leads back here.
     */
    public SecDialogPanel createPersonDataDialog(String dialogId)
    {
        OrgPersonDataPanel p=new OrgPersonDataPanel();
        p.setProcessMgr(this);
        p.onOpen();
        p.setTitle("mandant");
        p.setMessage("PersonDataEdit");
        p.setHeaderTitle("Erhobene Nutzerdaten");
        p.setSecSelect("AdminMainMenu");
        p.setNextAction(null);
        p.setBackAction("MandantMenu");
        return p;
    }

    public SecDialogPanel createMandantStatisticsDialog(String dialogId)
    {
        SignatureStatisticsPanel p=new SignatureStatisticsPanel();
        p.setProcessMgr(this);
        p.onOpen();
        p.setTitle("mandant");
        p.setMessage("MandantStatistics");
        p.setHeaderTitle("Signatur-Statistik");
        p.setSecSelect("AdminMainMenu");
        p.setNextAction(null);
        p.setBackAction("MandantMenu");
        return p;
    }

    /**
     * Backs out to PersonData rather than MandantMenu. It is the only panel nested under the
     * person data dialog.
     */
    public SecDialogPanel createPersonDataChoiceDialog(String dialogId)
    {
        PersonDataFieldsPage p=new PersonDataFieldsPage();
        p.setProcessMgr(this);
        p.onOpen();
        p.setTitle("mandant");
        p.setMessage("PersonDataEditChoice");
        p.setHeaderTitle("Erhobene Nutzerdaten");
        p.setSecSelect("AdminMainMenu");
        p.setNextAction(null);
        p.setBackAction("PersonData");
        return p;
    }

    public SecDialogPanel createImportUserDialog(String dialogId)
    {
        ImportUsersPanel p=new ImportUsersPanel();
        p.setProcessMgr(this);
        p.onOpen();
        p.setTitle("mandant");
        p.setMessage("ImportUser");
        p.setHeaderTitle("User-Import");
        p.setSecSelect("AdminMainMenu");
        p.setNextAction(null);
        p.setBackAction("MandantMenu");
        return p;
    }

    /**
     * Shares its header title with the group assignment dialog and differs only in panel class and
     * message key.
     */
    public SecDialogPanel createUserCertCheckExpWarnDialog(String dialogId)
    {
        UserCertExpWrnPanel p=new UserCertExpWrnPanel();
        p.setProcessMgr(this);
        p.onOpen();
        p.setTitle("mandant");
        p.setMessage("UserCertCheckExpWarn");
        p.setHeaderTitle("Nutzer-Zuordnung");
        p.setSecSelect("AdminMainMenu");
        p.setNextAction(null);
        p.setBackAction("MandantMenu");
        return p;
    }

    public SecDialogPanel createAssignUserGroupsDialog(String dialogId)
    {
        AssignGroupsPanel p=new AssignGroupsPanel();
        p.setProcessMgr(this);
        p.onOpen();
        p.setTitle("mandant");
        p.setMessage("AssignUserGroups");
        p.setHeaderTitle("Nutzer-Zuordnung");
        p.setSecSelect("AdminMainMenu");
        p.setNextAction(null);
        p.setBackAction("MandantMenu");
        return p;
    }

    /**
     * The group edit and group member dialogs both lead back to the group list, not to the tenant
     * menu.
     */
    public SecDialogPanel createUserGroupEditDialog(String dialogId)
    {
        GroupEditPanel p=new GroupEditPanel();
        p.setProcessMgr(this);
        p.onOpen();
        p.setTitle("mandant");
        p.setMessage("UserGroupEdit");
        p.setHeaderTitle("Benutzergruppe erfassen");
        p.setSecSelect("AdminMainMenu");
        p.setNextAction(null);
        p.setBackAction("UserGroupSurvey");
        return p;
    }

    public SecDialogPanel createUserGroupMembersDialog(String dialogId)
    {
        GroupMembersPanel p=new GroupMembersPanel();
        p.setProcessMgr(this);
        p.onOpen();
        p.setTitle("mandant");
        p.setMessage("UserGroupMembers");
        p.setHeaderTitle("Mitglieder der Benutzergruppe anzeigen");
        p.setSecSelect("AdminMainMenu");
        p.setNextAction(null);
        p.setBackAction("UserGroupSurvey");
        return p;
    }

    /**
     * Sends the given org wrapped in an InsertOrgRequest and returns the ResetResponse. It returns
     * null when the call throws or no response comes back.
     */
    public ResetResponse loadOrgData(Org org)
    {
        ResetResponse response = null;
        try
        {
            InsertOrgRequest request = new InsertOrgRequest();
            request.setOrg(org);
            Serializable call = getSecPkiClient().sendRequestToSecPKI(request, true);
            // The cast requires the result to be a ResetResponse. Any other type throws a
            // ClassCastException, which the catch below reports as error -1.
            response = (ResetResponse) SecPKIApiIntern.getResponseStatic(call, new ResetResponse());
            if (response != null)
            {
                // A non-zero status is shown to the user, but the response is still returned.
                // Callers must check getStatusCode themselves before using its data.
                if (0 != response.getStatusCode())
                {
                    ((AppController) this.getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                }
            }
        }
        catch (Exception e)
        {
            ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    /**
     * Same request pattern as loadOrgData. On status 0 it also replaces the org field with the org
     * from the response.
     */
    public OrgResponse loadOrgFilterNames(Org org)
    {
        OrgResponse response = null;
        try
        {
            UpdateOrgRequest request = new UpdateOrgRequest();
            request.setOrg(org);
            Serializable call = getSecPkiClient().sendRequestToSecPKI(request, true);
            response = (OrgResponse) SecPKIApiIntern.getResponseStatic(call, new OrgResponse());
            if (response != null)
            {
                if (0 != response.getStatusCode())
                {
                    ((AppController) this.getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                }
                else
                {
                    // Replacing org here changes the id that getSecPkiAdmin compares against, so a
                    // later call reloads the admin settings for this org.
                    setOrg(response.getOrg());
                }
            }
        }
        catch (Exception e)
        {
            ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    /**
     * Unlike the other wrappers, a non-zero status is not shown. It only makes the method return
     * false. Only exceptions reach showError.
     */
    public boolean createUserGroup(UserGroup group)
    {
        boolean success = false;
        try
        {
            InsertUserGroupRequest request = new InsertUserGroupRequest();
            request.setUserGroup(group);
            UserGroupResponse response = ((AppController) this.getOwner()).getApiClient().createUsergroup(request);
            // Success means status code exactly 0. Only then is the returned group stored in
            // userGroup.
            success = 0 == response.getStatusCode();
            if (success)
            {
                setUserGroup(response.getGroup());
            }
        }
        catch (Exception e)
        {
            ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return success;
    }

    /**
     * Fetches the SecPKI admin settings with a ReadSecPKIAdminRequest that carries no parameters,
     * following the same status and exception handling as loadOrgData.
     */
    public AdminResponse loadSecPkiAdmin()
    {
        AdminResponse response = null;
        try
        {
            ReadSecPKIAdminRequest request = new ReadSecPKIAdminRequest();
            Serializable call = getSecPkiClient().sendRequestToSecPKI(request, true);
            response = (AdminResponse) SecPKIApiIntern.getResponseStatic(call, new AdminResponse());
            if (response != null)
            {
                if (0 != response.getStatusCode())
                {
                    ((AppController) this.getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                }
            }
        }
        catch (Exception e)
        {
            ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    /**
     * Cache for getSecPkiAdmin. fetchSecPkiAdminInfo sends whatever this field holds, so
     * getSecPkiAdmin must fill it first.
     */
    private SecPKIAdmin secPkiAdmin;

    /**
     * Loads lazily and caches. It reloads when the cached org id differs from the current org's
     * id. For example, cached org id 3 with current org id 5 triggers a new loadSecPkiAdmin.
     */
    public SecPKIAdmin getSecPkiAdmin()
    {
        if (secPkiAdmin == null)
        {
            AdminResponse response = loadSecPkiAdmin();
            if (response != null)
            {
                secPkiAdmin = response.getAdmin();
            }
            // If the server returns no admin object, a new empty one is created and tagged with
            // the current org id, so the comparison below finds matching ids on the next call.
            if (secPkiAdmin == null)
            {
                secPkiAdmin = new SecPKIAdmin();
                secPkiAdmin.setOrgId(org.getId());
            }
        }
        else if (secPkiAdmin.getOrgId().intValue() != org.getId().intValue())
        {
            // On a reload, the cache takes whatever admin object the response holds. A null
            // response leaves the previous cached value in place.
            AdminResponse response = loadSecPkiAdmin();
            if (response != null)
            {
                secPkiAdmin = response.getAdmin();
            }
        }
        return secPkiAdmin;
    }

    /**
     * Sends the cached secPkiAdmin in a WriteSecPKIAdminRequest and returns the
     * HashRequestResponse. Status and exceptions are handled as in loadOrgData.
     */
    public HashRequestResponse fetchSecPkiAdminInfo()
    {
        HashRequestResponse response = null;
        try
        {
            WriteSecPKIAdminRequest request = new WriteSecPKIAdminRequest();
            request.setSecPKIAdmin(secPkiAdmin);
            Serializable call = getSecPkiClient().sendRequestToSecPKI(request, true);
            response = (HashRequestResponse) SecPKIApiIntern.getResponseStatic(call, new HashRequestResponse());
            if (response != null)
            {
                if (0 != response.getStatusCode())
                {
                    ((AppController) this.getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                }
            }
        }
        catch (Exception e)
        {
            ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    /**
     * Reads trusted CA access entries with a parameterless request and returns the list response,
     * or null on exception.
     */
    public TrustedCaAccessListResponse readCertificateSettings()
    {
        TrustedCaAccessListResponse response = null;
        try
        {
            ReadTrustedCAMandantAccessRequest request = new ReadTrustedCAMandantAccessRequest();
            Serializable call = getSecPkiClient().sendRequestToSecPKI(request, true);
            response = (TrustedCaAccessListResponse) SecPKIApiIntern.getResponseStatic(call, new TrustedCaAccessListResponse());
            if (response != null)
            {
                if (0 != response.getStatusCode())
                {
                    ((AppController) this.getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                }
            }
        }
        catch (Exception e)
        {
            ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    /**
     * Sends both id arrays unchanged in one request through the owner's API client. A non-zero
     * status is shown and the response still returned.
     */
    public CancelResponse2 saveTrustedCaAccess(Integer[] accessUserIds, Integer[] trustedCaIds)
    {
        CancelResponse2 response = null;
        try
        {
            InsertTrustedCaAccessRequest request = new InsertTrustedCaAccessRequest();
            request.setAccessUserIds(accessUserIds);
            request.setTrustedCaIds(trustedCaIds);
            response = ((AppController) this.getOwner()).getApiClient().insertTrustedCAAccess(request);
            if (response != null)
            {
                if (0 != response.getStatusCode())
                {
                    ((AppController) this.getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                }
            }
        }
        catch (Exception e)
        {
            ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    /**
     * Returns nothing. Every failure is reported only through showError with code -1.
     */
    public void triggerCrlDownloads(StartCRLDownloadsRequest request)
    {
        UploadResponse response = null;
        // This default text is shown when the call returns null without throwing.
        String errorMsg="Missing response object";
        try
        {
            // Only SecPKIApiException is caught here. Any other exception from startCRLDownloads
            // propagates to the caller.
            response = ((AppController) this.getOwner()).getApiClient().startCRLDownloads(request);
        }
		catch(SecPKIApiException e)
		{
			errorMsg=e.getMessage();
		}
        if (null==response || response.getStatusCode() != 0)
        {
            // Picks the text to show. With no response it uses the exception message or the
            // default. With a response whose status is non-zero it uses that response's status
            // message.
            String text = null==response?errorMsg:response.getStatusMsg();
			((AppController) this.getOwner()).showError(-1,text , true);
        }
    }

    /**
     * Returns null in three cases: no response, a non-zero status (shown to the user), or an
     * exception (shown and logged). Callers cannot tell these apart.
     */
    public PersonDataType[] getPersonDataTypes()
    {
        try
        {
            ReadAllPersonalDataTypesRequest request = new ReadAllPersonalDataTypesRequest();
            PersonDataTypesResponse response = ((AppController) this.getOwner()).getApiClient().readAllPersonalDataTypes(request);
            if (response == null)
            {
                return null;
            }
            if (0 != response.getStatusCode())
            {
                ((AppController) this.getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                return null;
            }
            return response.getTypes();
        }
        catch (Exception e)
        {
            ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Same null-on-failure contract as getPersonDataTypes, returning the id codes from the
     * response.
     */
    public Integer[] getUsedPersonDataTypeIds()
    {
        try
        {
            IntegerArrayResponse2 response = ((AppController) this.getOwner()).getApiClient().readUsedPersonDataTypeId();
            if (response == null)
            {
                return null;
            }
            if (0 != response.getStatusCode())
            {
                ((AppController) this.getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                return null;
            }
            return response.getCodes();
        }
        catch (Exception e)
        {
            ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Sends the given types in a single request and returns nothing. Failures are visible only
     * through showError.
     */
    public void adaptPersonDataTypes(PersonDataType[] personalDataTypes)
    {
        try
        {
            AdaptPersonDataTypesRequest request = new AdaptPersonDataTypesRequest();
            request.setPersonDataTypes(personalDataTypes);
            ConfirmationResponse response = ((AppController) this.getOwner()).getApiClient().adaptPersonalDataTypes(request);
            if (response != null)
            {
                if (0 != response.getStatusCode())
                {
                    ((AppController) this.getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                }
            }
        }
        catch (Exception e)
        {
            ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
    }


    /**
     * Returns the tenant's person data field definitions, or null under the same three failure
     * cases as getPersonDataTypes.
     */
    public OrgPersonData[] getOrgPersonDataFields()
    {
        try
        {
            ReadOrgPersonalDataFieldsRequest request = new ReadOrgPersonalDataFieldsRequest();
            OrgPersonDataResponse response = ((AppController) this.getOwner()).getApiClient().readOrgPersonalDataFields(request);
            if (response == null)
            {
                return null;
            }
            if (0 != response.getStatusCode())
            {
                ((AppController) this.getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                return null;
            }
            return response.getPersons();
        }
        catch (Exception e)
        {
            ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Requests the cert list for person id 1. Unlike the other wrappers it has no catch and shows
     * no error. A non-zero status just yields null.
     */
    public UserPersonCertListResponse readDefaultSettings()
    {
        GetUserPersonCertListRequest request = new GetUserPersonCertListRequest();
        request.setPersonId(1);
        UserPersonCertListResponse response = ((AppController) this.getOwner()).searchUserIds(request);
        if (0 != response.getStatusCode())
        {
            return null;
        }
        return response;
    }

    /**
     * Passes the id with five true flags to the owner's fetchUserId. A null response or an
     * exception yields null, and only the exception is shown.
     */
    public UserId getUserId(int id)
    {
        try
        {
            UserIdResponse response = ((AppController) this.getOwner()).fetchUserId(id, true, true, true, true, true);
            if (null==response)
            {
                return null;
            }
            return response.getUserId();
        }
        catch (Exception e)
        {
            ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Stamps every field with the logged-in user's org id before sending, so the caller does not
     * need to set it.
     */
    public void saveOrgPersonDataFields(OrgPersonData[] fields)
    {
        try
        {
            AdaptOrgPersonDataRequest request = new AdaptOrgPersonDataRequest();
            Long orgId = getSecPkiClient().getUserId().getOrgId();
            // A null array counts as 0 entries. Nothing is stamped and the null array is still
            // sent in the request.
            int count = null == fields ? 0 : fields.length;
            for (int i = 0; i < count; i++)
            {
                // Changes the caller's objects in place. For example, three fields all end up with
                // the same org id, such as 42, and keep it after the call.
                fields[i].setOrgId(orgId);
            }
            request.setOrgPersonDataFields(fields);
            SuccessResponse response = ((AppController) this.getOwner()).getApiClient().adaptOrgPersonalDataFields(request);
            if (response != null)
            {
                if (0 != response.getStatusCode())
                {
                    ((AppController) this.getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                }
            }
        }
        catch (Exception e)
        {
            ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
    }

    /**
     * Selection state set by selectPersonDataType. It is read by getPersonDataTypeName,
     * getPersonDataChoices and savePersonDataChoices.
     */
    private Long personDataTypeId;
    private String personDataTypeName;
    private PersonDataChoice[] personDataChoices;

    /**
     * Finds a type by description, ignoring case, then loads its choices. It returns true only
     * when a type matched and the choices loaded with status 0.
     */
    public boolean selectPersonDataType(String name)
    {
        PersonDataType[] types = getPersonDataTypes();
        int count = null == types ? 0 : types.length;
        // Clearing id and name first means a name that matches nothing also clears the previous
        // selection, so savePersonDataChoices does nothing afterwards.
        this.personDataTypeId = null;
        this.personDataTypeName = null;
        // The null check on personDataTypeId stops the loop at the first match, so for duplicate
        // descriptions the earliest type wins.
        for (int i = 0; i < count && null == personDataTypeId; i++)
        {
            PersonDataType type = types[i];
            if (type.getDescription().equalsIgnoreCase(name))
            {
                this.personDataTypeId = type.getId();
                // Stores the name as the caller passed it, not the type's own description. For
                // example, "email" stays lower case even if the description reads "EMail".
                this.personDataTypeName = name;
            }
        }
        if (null != personDataTypeId)
        {
            try
            {
                PersonDataChoiceRequest request = new PersonDataChoiceRequest();
                request.setPersonDataType(personDataTypeId.intValue());
                PersonDataChoicesResponse response = ((AppController) this.getOwner()).getApiClient().getPersonDataChoice(request);
                if (response == null)
                {
                    return false;
                }
                if (0 != response.getStatusCode())
                {
                    ((AppController) this.getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                    return false;
                }
                // personDataChoices is assigned only here. On any failure, choices from an earlier
                // selection remain readable through getPersonDataChoices.
                personDataChoices = response.getChoices();
                return true;
            }
            catch (Exception e)
            {
                ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
                Logger.logException(e);
            }
        }
        return false;
    }

    public String getPersonDataTypeName()
    {
        return personDataTypeName;
    }

    public PersonDataChoice[] getPersonDataChoices()
    {
        return personDataChoices;
    }

    /**
     * Does nothing unless a previous selectPersonDataType found a matching type. The choices are
     * saved for that type's id.
     */
    public void savePersonDataChoices(PersonDataChoice[] choices)
    {
        if (null != personDataTypeId)
        {
            try
            {
                SetPersonDataChoiceRequest request = new SetPersonDataChoiceRequest();
                request.setPersonDataType(personDataTypeId.intValue());
                request.setChoices(choices);
                ExtendedResponse response = ((AppController) this.getOwner()).getApiClient().setPersonDataChoice(request);
                if (response != null)
                {
                    if (0 != response.getStatusCode())
                    {
                        ((AppController) this.getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                    }
                }
            }
            catch (Exception e)
            {
                ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
                Logger.logException(e);
            }
        }
    }

    /**
     * Always asks for an initial PIN to be sent. API failures are rethrown as SecSignerException
     * instead of being shown, so the caller must handle them.
     */
    public UserPinResponse createUser(
            byte[] certificate,
            byte[] signingCert,
            byte[] encryptionCert,
            byte[] keyBackup,
            KeyValuePair[] attributes) throws SecSignerException
    {
        try
        {
            InsertUserRequest request = new InsertUserRequest();
            request.setSendInitialPin(true);
            request.setCertificate(certificate);
            request.setSigningCert(signingCert);
            request.setEncryptionCert(encryptionCert);
            request.setKeyBackup(keyBackup);
            request.setAttributes(attributes);
            return ((AppController) this.getOwner()).getApiClient().insertUser(request);
        }
        catch (SecPKIApiException e)
        {
            // The message keeps the API status from the exception, so the cause can be traced from
            // the rethrown SecSignerException.
            throw new SecSignerException("Could not create userId in SecPKI. Status: " + e.getStatus() + ", " + e);

        }
    }

    /**
     * Sends the full role array for one user and returns the response. A non-zero status is shown,
     * and null is returned on exception.
     */
    public KeyResponse updateUserRoles(int userId, String[] roles)
    {
        KeyResponse response = null;
        try
        {
            UpdateUserRoleRequest request = new UpdateUserRoleRequest();
            request.setUserId(userId);
            request.setRoles(roles);
            response = ((AppController) this.getOwner()).getApiClient().updateUserRoles(request);
            if (response != null)
            {
                if (0 != response.getStatusCode())
                {
                    ((AppController) this.getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                }
            }
        }
        catch (Exception e)
        {
            ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    /**
     * Passes the caller's request straight to the API client. Status and exceptions are handled as
     * in the other wrappers.
     */
    public ScheduledJobResponse loadSigHashCount(OrgSigHashCountRequest request)
    {
        ScheduledJobResponse response = null;
        try
        {
            response=((AppController) this.getOwner()).getApiClient().getOrgSigHashCount(request);
            if (response != null)
            {
                if (0 != response.getStatusCode())
                {
                    ((AppController) this.getOwner()).showError(response.getStatusCode(), response.getStatusMsg(), true);
                }
            }
        }
        catch (Exception e)
        {
            ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return response;
    }

    /**
     * Does not check the status code. The caller receives the response as is, or null after an
     * exception has been shown.
     */
    public ResVerifySignature verifySignature(ReqVerifySignature req)
    {
        try
        {
            return ((AppController) this.getOwner()).getApiClient().verifySignature(req);
        }
        catch(Exception e)
        {
            ((AppController) this.getOwner()).showError(-1, e.getMessage(), true);
            Logger.logException(e);
        }
        return null;
    }

    /**
     * Unlike most methods here, it shows no error and lets SecPKIApiException reach the caller.
     */
    public ResTransferUserGroupAgent transferUserGroupAgent(ReqTransferUserGroupAgent req) throws SecPKIApiException
    {
        return ((AppController) this.getOwner()).getApiClient().transferUserGroupAgent(req);
    }

    /**
     * Also lets SecPKIApiException reach the caller without showing an error.
     */
    public ResTransferUserCertExpWrn transferUserCertExpWrn(ReqTransferUserCertExpWrn req) throws SecPKIApiException
    {
        return ((AppController) this.getOwner()).getApiClient().transferUserCertExpWrn(req);
    }

}
