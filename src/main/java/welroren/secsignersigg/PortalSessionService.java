/*
 * Maps Portal Desktop and Portal API sessions to SecSign IDs and forwards folder, document,
 * message, draft, sharing, address book and profile requests to a DocumentFolderService. An
 * authentication session is requested first (loginPortalDesktop or loginPortalApi). Once it is
 * approved, login creates a random 32-byte session ID, maps it in secSignIdBySession and, for API
 * logins, moves the pending application into appBySession. Most request methods resolve the
 * session through getSecSignIdForSession and fail with code 9000003 when it is unknown. They then
 * log, call the backend and wrap the outcome in a response built with result code 0. Logout
 * removes both session entries.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import welroren.mobile.portal.bo.AddressBookEntry;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.MessageDraft;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.PortalApiApp;
import welroren.mobile.portal.bo.PortalOptions;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.user.bo.UserCertificate;

/**
 * Session state lives in instance fields: three maps from session or transaction keys to SecSign
 * IDs and applications. A session therefore exists only in the instance that created it.
 */
public class PortalSessionService {

    private RequestContext context;

    /**
     * The backend service
     */
    private DocumentFolderService portalBackend;

    private FolderCache sessionHelper;

    /**
     * Carries the outcome of login: the status read from the authentication session, plus the
     * SecSign ID and the new 32-byte session ID. Both of those stay null unless the status is 3.
     */
    class LoginResult {
        private int status;
        private String secSignId;
        private byte[] sessionId;

        public LoginResult(final int status, final String secSignId, final byte[] sessionId) {
            this.status = status;
            this.secSignId = secSignId;
            this.sessionId = sessionId;
        }

        public int getStatus() {
            return status;
        }

        public String getSecSignId() {
            return secSignId;
        }

        public byte[] getSessionId() {
            return sessionId;
        }
    }

    /**
     * The mapping of Portal Desktop session IDs to SecSign IDs.
     */
    private HashMap<ByteKey, String> secSignIdBySession = new HashMap<ByteKey, String>();

    /**
     * Pending Portal API applications
     */
    private HashMap<Long, PortalApiApp> pendingApps = new HashMap<Long, PortalApiApp>();

    /**
     * The mapping of Portal Desktop session IDs to portal API apps.
     */
    private HashMap<ByteKey, PortalApiApp> appBySession = new HashMap<ByteKey, PortalApiApp>();

    /**
     * The FolderCache is sized from the data-process permission cache time limit in the context
     * settings. It goes through getContext, so the context field must be assigned first, as it is
     * here; in the other order getContext would still return null.
     */
    public PortalSessionService(final RequestContext context, final DocumentFolderService portalBackend) {
        this.context = context;
        this.portalBackend = portalBackend;
        this.sessionHelper = new FolderCache(getContext().getSettings().getDataProcessPermissionCacheTimeLimit());
    }

    /**
     * Log in users of the Portal Api.
     * @param sourceIP the IP of the app
     * @param timeOutInSecs the timeout
     * @param accessKey the access key
     * @return the transaction status response
     * @throws AuthSessionException
     */
    public SessionLookupResult loginPortalApi(final String sourceIP,
            final Long timeOutInSecs,
            String accessKey,
            final String hostName,
            final InetAddress authHost,
            final String authHostSecSignId,
            final String hostCountryCode,
            final java.net.InetAddress hostIpAddress,
            final Connection conn) throws AuthSessionException {

        // Both device labels passed to requestAuthSession are the fixed text "Portal Api", as
        // loginPortalDesktop uses "Portal Desktop". The access key serves only to look up the
        // application.
        String hostFirebaseDeviceId = "Portal Api";
        String hostDeviceId = "Portal Api";
        PortalApiApp app = null;
        // A backend lookup failure and an unknown access key end the same way, as an
        // AuthSessionException with code 27. Callers therefore cannot tell the two apart; the
        // backend exception is only logged.
        try {
            app = portalBackend.getPortalApiApp(accessKey, conn);
        } catch (SecResultException e) {
            Logger.logException(e);
            throw new AuthSessionException("Application does not exist", 27);
        }
        if (app == null) {
            throw new AuthSessionException("Application does not exist", 27);
        } else {
            // Requests the authentication session with the same fixed flags and null or zero
            // trailing arguments as loginPortalDesktop; only the two device labels differ.
            SessionLookupResult tr = portalBackend.getAuthSessionService().requestAuthSession(sourceIP,
                    timeOutInSecs,
                    hostName,
                    authHost,
                    authHostSecSignId,
                    hostCountryCode,
                    hostIpAddress,
                    hostFirebaseDeviceId,
                    hostDeviceId,
                    true,
                    true,
                    false,
                    null,
                    0,
                    null,
                    null,
                    null);
            // The pending application is keyed by the new authentication session's ID, and login
            // later removes it by its transactionId. The app is therefore bound only when that
            // transaction ID equals this session ID. The application ID is also stamped onto the
            // session before it is returned.
            pendingApps.put(tr.getSession().getId(), app);
            tr.getSession().setApplicationId(app.getApplicationId());
            return tr;
        }
    }

    /**
     * Log in users of the Portal Desktop.
     * @param sourceIP the IP of the desktop
     * @param timeOutInSecs the timeout
     * @return the transaction status response
     * @throws AuthSessionException
     */
    public SessionLookupResult loginPortalDesktop(final String sourceIP,
            final Long timeOutInSecs,
            final String hostName,
            final InetAddress authHost,
            final String authHostSecSignId,
            final String hostCountryCode,
            final java.net.InetAddress hostIpAddress) throws AuthSessionException {

        // Starts a desktop login by requesting an authentication session labelled "Portal
        // Desktop". No portal session ID exists yet; login later takes this authentication
        // session's transaction ID and creates one once it is approved.
        return portalBackend.getAuthSessionService().requestAuthSession(sourceIP,
                timeOutInSecs,
                hostName,
                authHost,
                authHostSecSignId,
                hostCountryCode,
                hostIpAddress,
                "Portal Desktop",
                "Portal Desktop",
                true,
                true,
                false,
                null,
                0,
                null,
                null,
                null);
    }

    /**
     * Once the login request for the Desktop has been approved, this method retrieves the
     * signed in user.
     * @throws AuthSessionException
     */
    public LoginResult login(final long transactionId, final Connection conn) throws AuthSessionException {

        // Reads the authentication session state. Its status is returned unchanged in LoginResult,
        // and its status text is taken as the SecSign ID only when the status is 3.
        TransactionStatusResponse resp = portalBackend.getAuthSessionService().getSessionState(transactionId, null);

        int status = resp.getStatus();
        String secSignId = null;
        byte[] sessionId = null;

        // Every other status leaves all three maps untouched and returns a null SecSign ID and
        // session ID, so no session is created.
        if (status == 3) {
            secSignId = resp.getStatusText();
            // Create a new Portal Desktop session
            Random rand = RequestContext.getRandom();
            // The ID is 32 bytes because getSecSignIdForSession rejects any other length with code
            // 9000004. Changing one size requires changing the other.
            sessionId = new byte[32];
            do {
                rand.nextBytes(sessionId);
                // In this loop we fill sessionId with a random value that is not
                // part of secSignIdBySession, i.e. that is *not* contained.
                // That's why = if it *doesn't* contain the randomly chosen key, we exit
            } while (secSignIdBySession.containsKey(new ByteKey(sessionId)));

            Logger.info("Assigning a new Portal Desktop session ID to SecSign ID '"
                    + secSignId + "'.");

            // Assign this ID/session to the SecSign ID
            secSignIdBySession.put(new ByteKey(sessionId), secSignId);

            // Bind a pending app to the new session before any folder work, so the session is an
            // app session even if that work fails.
            PortalApiApp pendingApp = pendingApps.remove(transactionId);
            // The pendingApps entry is removed whether or not it held an app. A second login for
            // the same transaction therefore finds no app and creates a plain desktop session.
            if (pendingApp != null) {
                appBySession.put(new ByteKey(sessionId), pendingApp);
            }

            // Failures in folder, app folder and profile setup are logged and swallowed. The
            // session mapped above stays valid, and login still returns status 3 with the new ID.
            try {
                // This is needed to add all system folder immediately to the db
                Logger.info("SecSign ID '" + secSignId + "' will be logged in. Check if portal system folders exist for user.");
                portalBackend.createSystemFolders(secSignId, conn);

                // Reuses the app taken from pendingApps above. A null app means a desktop login,
                // so the app folder step is skipped.
                PortalApiApp app = pendingApp;
                if (app != null) {
                    Logger.info("Assigning the Portal Api session ID to Application ID '"
                            + app.getApplicationId() + "' with the name '" + app.getName() + "'.");
                    appBySession.put(new ByteKey(sessionId), app);
                    pendingApps.remove(transactionId);

                    // The application's folder for this user is created only when getAppFolder
                    // finds none. Later logins of the same app and user reuse it.
                    Folder appFolder = portalBackend.getAppFolder(app.getApplicationId(), secSignId, conn);
                    if (appFolder == null) {
                        portalBackend.createAppFolder(secSignId, app.getApplicationId(), conn);
                    }
                }

                Logger.info("Check whether a profile entry exists for SecSign ID '" + secSignId + "'.");
                // A missing profile row gets default options: all fifteen flags true except the
                // fourth, and language "en". These are the same defaults updateDetails applies to
                // null flags.
                UserProfile user = portalBackend.getUser(secSignId, conn);
                if (user  == null) {
                    Logger.info("SecSign ID '" + secSignId + "' has no profile entry in database yet. Create an empty entry.");
                    PortalOptions options = portalBackend.savePortalOptions(secSignId, true, true, true, false,
                            true, true, true, true, true, true, true, true, true, true, true, "en", conn);

                    UserProfile tmpUser = new UserProfile();
                    tmpUser.applyOptions(options);
                }

            } catch (Exception e) {
                Logger.error("Cannot check and create default directories for secsignid '" +
                        secSignId  + "' : " + e.getMessage());
                Logger.logException(e);
            }

        }

        // The returned session ID is the only key into secSignIdBySession, so the caller must pass
        // it to every later request.
        return new LoginResult(status, secSignId, sessionId);
    }

    /**
     * Verifies the login transaction of a Portal Desktop.
     * @throws AuthSessionException
     */
    public boolean verifyLogin(final long transactionId, InetAddress bindAddress) throws AuthSessionException {
        // Delegates to cancelAuthSession with the "Portal Desktop" label and the bind address, and
        // returns its boolean as is; no session map is touched.
        return portalBackend.getAuthSessionService().cancelAuthSession(transactionId, bindAddress, "Portal Desktop", null, null);
    }

    /**
     * Logs out of the given portal desktop session.
     * @throws SecResultException
     */
    public PortalLogoutResponse logout(byte[] sessionId, final Connection conn) throws SecResultException {

        // Removing the mapping is what ends the session. Every later getSecSignIdForSession call
        // for these bytes returns null, and the request methods answer with code 9000003.
        ByteKey sessionKey = new ByteKey(sessionId);
        String secSignId = secSignIdBySession.remove(sessionKey);

        if (null == secSignId)
        {
            // If secSignId is null, because key param does not exist
            // throw exception that the portal offline session wasn't found
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        // Remove in case we find an app
        appBySession.remove(sessionKey);

        Logger.info("Logout for the SecSign ID '" + secSignId + "'.");

        // Code 0 is returned only when a SecSign ID entry existed. The appBySession entry is
        // removed whether or not one was present.
        return new PortalLogoutResponse(0);
    }

    /**
     * Convert the given session to a SecSign ID string.
     *
     * @param sessionId The session whose SecSign ID string is to be retrieved.
     * @return the SecSign ID string.
     * @throws SecResultException
     */
    protected String getSecSignIdForSession(byte[] sessionId) throws SecResultException {
        // Null and wrong-length IDs throw code 9000004, while a well-formed but unknown ID returns
        // null. Callers turn that null into code 9000003 themselves, and checkSession reports it
        // as an invalid session.
        if (sessionId == null) {
            throw new SecResultException("Portal Desktop/Api session is null", 9000004);
        } else {
            if (sessionId.length != 32) {
                throw new SecResultException("Portal Desktop/Api session has wrong length (" + sessionId.length + ")", 9000004);
            }
            // A fresh ByteKey is built from the bytes for the lookup, just as login and logout
            // build one when storing and removing the entry.
            return secSignIdBySession.get(new ByteKey(sessionId));
        }
    }

    /**
     * Provides a list of the folders in the user's storage area.
     *
     * @param sessionId The session ID.
     * @param folderType For application sessions, the folder type to list;
     *     if not given, the application folder and its subfolders are returned.
     * @param conn The database connection.
     * @return the folders that match the search criteria.
     * @throws SecResultException
     */
    public GetFoldersResponseMsg listFolders(byte[] sessionId,
            final Integer folderType,
            final Connection conn) throws SecResultException {
        // Most request methods below repeat this pattern: resolve the SecSign ID and, for an
        // unknown session, throw code 9000003 with the session ID in hex.
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        GetFoldersResponseMsg result = new GetFoldersResponseMsg(0);

        // A bound application selects the application branch. Its listing has no shared access
        // links, and backend errors there are only logged, so the result holds whatever folders
        // were added before the failure.
        PortalApiApp app = appBySession.get(new ByteKey(sessionId));
        if (app != null) {
            Logger.info("Retrieving the Portal folders accessible for the application with ID '"
                    + app.getApplicationId() + "' for the SecSign ID '" + secSignId + "'.");
            // A missing folderType defaults to 9. Type 9 returns the application folder and all
            // its descendants; any other value returns the user's root folders after filtering.
            long folderTypeToUse = (folderType != null) ? folderType.intValue() : 9L;

            try {
                if (folderTypeToUse == 9L) {
                    Folder appFolder = portalBackend.getAppFolder(app.getApplicationId(), secSignId, conn);
                    result.addFolder(appFolder);
                    // getSubfolders walks the whole tree below the application folder, so
                    // grandchildren are returned too, appended after the application folder
                    // itself.
                    List<Folder> subFolders = getSubfolders(secSignId, appFolder.getId().longValue(), conn);
                    if (subFolders != null) {
                        for (Folder subFolder : subFolders) {
                            result.addFolder(subFolder);                            
                        }
                    }
                } else {
                    // Root folders are requested with false here and with true in the desktop
                    // branch below; both lists pass through addVisibleFolders.
                    Folder[] folders = portalBackend.getRootFolders(secSignId, null, false, conn);
                    addVisibleFolders(result, folders);
                }
            } catch (SecResultException e) {
                Logger.logException(e);
            }
        } else {

            Logger.info("Retrieving the Portal folders accessible for the SecSign ID '" + secSignId + "'.");

            // Desktop sessions get the filtered root folders followed by all shared access links.
            // Here backend errors are not caught and reach the caller.
            Folder[] folders = portalBackend.getRootFolders(secSignId, null, true, conn);

            addVisibleFolders(result, folders);

            SharedAccess[] sharedAccesses = portalBackend.getSharedAccessLinks(secSignId, true, conn);

            if (sharedAccesses != null) {
                for (SharedAccess sharedAccess : sharedAccesses) {
                    result.addSharedAccess(sharedAccess);
                }
            }
        }

        return result;
    }

    /**
     * Filters folders for display in one of two modes. With a result message it adds the kept
     * folders to it and returns null. With a null result it collects them into a new list and
     * returns that list, which is empty when folders is null.
     */
    private static List<Folder> addVisibleFolders(GetFoldersResponseMsg result, Folder[] folders) {
        List<Folder> returnList = null;
        if (result == null) {
            returnList = new ArrayList<Folder>();
        }

        if (folders != null) {
            // The map holds only the folders in the given array. An ancestor outside the array
            // therefore ends the parent walk exactly like a missing parent.
            HashMap<Long, Folder> folderMap = new HashMap<Long, Folder>();
            for (Folder folder : folders) {
                folderMap.put(folder.getId(), folder);                
            }
            
            // Folders of type 8, 9 and 10 are skipped; a folder of type 10 is
            // only listed if none of its ancestors is of type 8 or 9.
            for (Folder folder : folders) {
                int folderType = folder.getFolderTypeId().intValue();
                if ((folderType != 8L)
                        && (folderType != 9L)
                        && (folderType != 10L)) {
                    if (result == null) {
                        returnList.add(folder);
                    } else {
                        result.addFolder(folder);
                    }
                }
                
                // Example: folders 1 (type 9), 2 (type 10, parent 1), 3 (type 7, parent 5) and 4
                // (type 10, parent 3). Folder 1 is skipped. Folder 2 stops at ancestor 1 and stays
                // hidden. Folder 3 passes the first test. Folder 4 walks to 3, then to 5, which is
                // absent, so it is listed.
                if (folderType == 10L) {
                    Folder parentFolder = folderMap.get(folder.getParentId());
                    // descendentFileFound ends true when the walk meets an ancestor of type 8 or
                    // 9, and false when the parent chain runs out. Only false lists the folder.
                    boolean descendentFileFound = true;
                    boolean keepGoing = true;
                    while (keepGoing) {
                        if (parentFolder == null) {
                            keepGoing = false;
                            descendentFileFound = false;
                        } else {
                            if ((parentFolder.getFolderTypeId().longValue() == 8L)
                                    || (parentFolder.getFolderTypeId().longValue() == 9L)) {
                                keepGoing = false;                                    
                            } else {
                                parentFolder = folderMap.get(parentFolder.getParentId());
                            }
                        }
                    }
                    if (!descendentFileFound) {
                        if (result == null) {
                            returnList.add(folder);
                        } else {
                            result.addFolder(folder);
                        }
                    }
                }
            }
        }
        return returnList;
    }

    public FolderContentMsg listFolderContents(final long folderId,
            final byte[] sessionId,
            final boolean includeSubFolders,
            final Connection conn) throws SecResultException {

        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Retrieving the documents and messages in the folder with ID " + folderId + " requested by SecSign ID '"
                + secSignId + "'.");

        // Documents are read with subfolder documents, thumbnails and user names but without older
        // versions. Messages are read without deleted-only filtering and without older versions.
        boolean getAllVersions = false;
        boolean includeDocsFromSubfolders = true;
        boolean includeThumbnails = true;
        boolean includeUserName = true;
        boolean getDeletedOnly = false;

        SdeDocument[] documents = portalBackend.getFolderDocuments(folderId, secSignId, null,
                null, getAllVersions, includeDocsFromSubfolders,
                includeThumbnails, includeUserName, null, conn);

        // The result carries documents first, then messages, then, if requested, the direct
        // subfolders.
        FolderContentMsg result = new FolderContentMsg(0);
        result.setFolderId(folderId);
        if (documents != null) {

            for (SdeDocument doc : documents) {
                result.addDocument(doc);
            }
        }

        SdeMessage[] messages = portalBackend.getFolderMessages(folderId, secSignId, null,
                null, getDeletedOnly, getAllVersions, null, conn);

        if (messages != null) {
            for (SdeMessage msg : messages) {
                result.addMessage(msg);
            }
        }

        if (includeSubFolders) {

            // Only direct subfolders are requested. Unlike listFolders this does not recurse, and
            // the type 8, 9 and 10 filter of addVisibleFolders is applied in list mode.
            Folder[] folders = portalBackend.getSubFolders(folderId,
                    secSignId,
                    getDeletedOnly,
                    true,
                    false,
                    null,
                    null,
                    null, conn);

            // Passing null selects the list mode of addVisibleFolders, which returns a list even
            // for a null array, so folders is never null after this point.
            folders = addVisibleFolders(null, folders).toArray(new Folder[0]);
            if (folders != null) {
                for (Folder folder : folders) {
                    result.addFolder(folder);
                }
            }
        }

        return result;
    }

    public FolderMsg createFolder(byte[] sessionId,
            final String folderName,
            final long parentId,
            final Connection conn) throws SecResultException {

        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        // The name is shortened only for the log. A 150-character name becomes its first 100
        // characters plus "[...]" (105 characters), and each newline becomes a space. The full
        // name still goes to the backend.
        String shrPattern = (folderName.length() > 100 ? folderName.substring(0, 100) + "[...]" : folderName);
        shrPattern = shrPattern.replaceAll("\\n", " ");

        boolean includeDocuments = true;
        boolean includeSubFolders = true;
        boolean getDeletedOnly = false;
        // Desktop sessions create type 7 folders with no application ID; application sessions
        // create type 10 folders tagged with their application ID.
        long folderType = 7L;
        String appId = null;
        PortalApiApp app = appBySession.get(new ByteKey(sessionId));
        if (app != null) {
            Logger.info("Creating Folder " + shrPattern + " in app with ID "
                    + app.getApplicationId() + " and name '" + app.getName()
                    + "' for the SecSign ID '" + secSignId + "'.");
            folderType = 10L;
            appId = app.getApplicationId();
        } else {
            Logger.info("Creating Folder " + shrPattern + " for the SecSign ID '"
                    + secSignId + "'.");
        }

        long newFolderId = portalBackend.createFolder(secSignId, folderName, folderType, parentId, appId, conn);

        // Re-reads the new folder with its documents and subfolders. If the backend returns null,
        // the response still has code 0 but carries no folder.
        Folder newFolder = portalBackend.getFolder(newFolderId, secSignId,
                null, getDeletedOnly, includeDocuments, includeSubFolders,
                null, null, null, conn);

        FolderMsg result = new FolderMsg(0);
        if (newFolder != null) {
            result.setFolder(newFolder);
        }
        return result;
    }

    public ItemSelectionMsg deleteItems(final byte[] sessionId, boolean allFiles,
            final List<Long> ids, final List<Integer> typesOfItems, final Connection conn)
    throws SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        // The two lists must line up entry by entry, since ids.get(i) is typed by
        // typesOfItems.get(i). A length mismatch is rejected with code 1000010 before anything is
        // deleted. With allFiles both lists are ignored for selection.
        if (!allFiles && ids != null && typesOfItems != null && ids.size() != typesOfItems.size()) {
            throw new SecResultException("Size of item list is different from size of typeOfItem list", 1000010);
        }

        List<Long> documentIds = new LinkedList<Long>();
        List<Long> messageIds = new LinkedList<Long>();
        List<Long> folderIds = new LinkedList<Long>();

        // allFiles empties the trash: every deleted folder, document and message of the user is
        // gathered, with null backend arrays treated as empty.
        if (allFiles) {

            Logger.info("Deleting all files in trash for the SecSign ID '" + secSignId + "'.");

            Folder[] delFolders = portalBackend.getDeletedFolders(secSignId, conn);
            if (delFolders == null) {
                delFolders = new Folder[0];
            }
            SdeDocument[] delDocuments = portalBackend.getDeletedDocuments(secSignId, conn);
            if (delDocuments == null) {
                delDocuments = new SdeDocument[0];
            }
            SdeMessage[] delMessages = portalBackend.getDeletedMessages(secSignId, conn);
            if (delMessages == null) {
                delMessages = new SdeMessage[0];
            }

            for (Folder folder : delFolders) {
                folderIds.add(folder.getId());
            }

            for (SdeDocument doc : delDocuments) {
                documentIds.add(doc.getId());
            }

            for (SdeMessage msg : delMessages) {
                messageIds.add(msg.getId());
            }
        } else {

            Logger.info("Deleting " + ids.size() + " items for the SecSign ID '" + secSignId + "'.");

            for (int i = 0; i < ids.size(); i++) {
                // Type 0 is a folder, 1 a message and 2 a document. Any other type is silently
                // skipped but is still echoed in the response.
                switch (typesOfItems.get(i)) {
                case 0:
                    folderIds.add(ids.get(i));
                    break;
                case 1:
                    messageIds.add(ids.get(i));
                    break;
                case 2:
                    documentIds.add(ids.get(i));
                    break;
                default:
                    // do nothing.
                }
            }
        }

        // Deletion runs documents, then messages, then folders. A document or message failure
        // throws at once and leaves the remaining items undeleted; nothing here rolls back what
        // was already deleted.
        Logger.info("Deleting " + documentIds.size() + " documents.");
        for (Long id : documentIds) {
            portalBackend.deleteDocument(id.longValue(), true, secSignId, null, null, null, conn);
        }

        Logger.info("Deleting " + messageIds.size() + " messages.");
        for (Long id : messageIds) {
            portalBackend.deleteMessage(id.longValue(), true, secSignId, null, null, null, conn);
        }

        Logger.info("Deleting " + folderIds.size() + " folders.");
        for (Long id : folderIds) {
            try {
                portalBackend.deleteFolder(id.longValue(), secSignId, null, null, null, conn);
            } catch (SecResultException e) {
                // Code 1040000 from a folder delete is logged and skipped so the remaining folders
                // are still processed. Any other code stops the loop and is rethrown.
                if (e.getCode() == 1040000) {
                    Logger.info("Couldn't delete the folder with the id " + id.longValue()
                            + ". The parent folder was probably deleted before and deleted this as well.");
                } else {
                    throw e;
                }
            }
        }

        // The response echoes the request: allFiles goes into the isDocument field, and ids and
        // types go in as given, which may be null for an allFiles call.
        ItemSelectionMsg response = new ItemSelectionMsg(0);
        response.setIsDocument(allFiles);
        response.setItemIds(ids);
        response.setTypeOfItems(typesOfItems);

        return response;
    }

    public RenameFolderResponseMsg renameFolder(byte[] sessionId,
            final long folderId, final String newName, final Connection conn)
    throws SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        String appId = null;
        PortalApiApp app = appBySession.get(new ByteKey(sessionId));
        if (app != null) {
            Logger.info("Renaming Folder " + folderId + " to '" + newName
                    + "' for the SecSign ID '" + secSignId + "' in app "
                    + "with ID " + app.getApplicationId() + " and name '" + app.getName()
                    + "'.");
        } else {
            Logger.info("Renaming Folder " + folderId + " to '" + newName
                    + "' for the SecSign ID '" + secSignId + "'.");
        }
        portalBackend.renameFolder(folderId, secSignId, appId, newName, conn);

        // The response echoes the requested folder ID and new name; no value from the backend's
        // rename is read into it.
        RenameFolderResponseMsg response = new RenameFolderResponseMsg(0);
        response.setFolderId(folderId);
        response.setNewName(newName);

        return response;
    }

    public MoveFolderRequest moveFolder(byte[] sessionId,
            final long folderId, final long newParentId, final Connection conn)
    throws SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        String appId = null;
        PortalApiApp app = appBySession.get(new ByteKey(sessionId));
        if (app != null) {
            Logger.info("Moving Folder " + folderId + " to new parent folder '" + newParentId
                    + "' for the SecSign ID '" + secSignId + "' in app with ID "
                    + app.getApplicationId() + " and name '" + app.getName() + "'.");
            appId = app.getApplicationId();
        } else {
            Logger.info("Moving Folder " + folderId + " to new parent folder '" + newParentId
                    + "' for the SecSign ID '" + secSignId + "'.");
        }
        // Moves a single folder by wrapping its ID in a one-element array. Application sessions
        // pass their application ID, desktop sessions null.
        portalBackend.moveFolders(new long[]{folderId}, secSignId, appId, newParentId, true, conn);

        MoveFolderRequest response = new MoveFolderRequest(0);
        response.setFolderId(folderId);
        response.setNewParentFolderId(newParentId);

        return response;
    }

    public RenameDocumentResponseMsg renameDocument(byte[] sessionId, final long docId,
            final String newName, final Connection conn) throws SecResultException {

        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Renaming document " + docId + " to '" + newName
                + "' for the SecSign ID '" + secSignId + "'.");
        // Document renames carry no application ID, even for application sessions. The null
        // arguments are passed as they stand.
        portalBackend.renameDocument(docId, secSignId, null, null, newName, null, conn);

        RenameDocumentResponseMsg response = new RenameDocumentResponseMsg(0);
        response.setDocId(docId);
        response.setNewName(newName);

        return response;
    }

    public SetItemStateMsg setDeletedFlag(byte[] sessionId, final long itemId,
            final boolean isDeleted, final int typeOfItem, final Connection conn)
    throws AuthSessionException, SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Setting the isDeleted Flag of " + itemId + " (type=" + typeOfItem + ") to '"
                + isDeleted + "' for the SecSign ID '" + secSignId + "'.");

        try {
            // The type codes match deleteItems: 0 folder, 1 message, 2 document. Folders are
            // flagged one at a time; messages and documents go through one-element arrays.
            switch (typeOfItem) {
            case 0:
                portalBackend.markFolderDeleted(itemId, isDeleted, secSignId, null, null, null, conn);
                break;
            case 1:
                portalBackend.markMessagesDeleted(new long[]{itemId}, isDeleted, secSignId, null, null, null, conn);
                break;
            case 2:
                portalBackend.markDocumentsDeleted(new long[]{itemId}, isDeleted, secSignId, null, null, null, conn);
                break;
            default:
                throw new AuthSessionException("SetDeletedFlag Type " + typeOfItem
                        + " is unknown by SecSign ID '" + secSignId, 10);
            }
        } catch (SecResultException e) {
            throw new AuthSessionException("Could not set isDeleted Flag for item " + itemId
                    + " and type " + typeOfItem + " by SecSign ID '" + secSignId + "': "
                    + e.getMessage(), 10);
        } catch (SecSignerException e) {
            throw new AuthSessionException("Could not set isDeleted Flag for item " + itemId
                    + " and type " + typeOfItem + " by SecSign ID '" + secSignId + "': "
                    + e.getMessage(), 10);
        }

        SetItemStateMsg response = new SetItemStateMsg(0);
        response.setItemId(itemId);
        response.setType(typeOfItem);
        response.setFlag(isDeleted);

        return response;
    }

    public DeletedItemsResultMsg listDeletedItems(byte[] sessionId, final Connection conn)
    throws AuthSessionException, SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }
        Logger.info("Getting deleted items for the SecSign ID '" + secSignId + "'.");

        // docList gathers every document shown in the trash: attachments of deleted messages
        // first, then deleted standalone documents. Example: two deleted messages with one and two
        // attachments plus three deleted documents give six entries, with the three attachments
        // first.
        List<SdeDocument> docList = new LinkedList<SdeDocument>();

        Folder[] folders = null;
        SdeDocument[] documents = null;
        SdeMessage[] messages = null;
        try {
            folders = portalBackend.getDeletedFolders(secSignId, conn);
            if (folders == null) {
                folders = new Folder[0];
            }
            documents = portalBackend.getDeletedDocuments(secSignId, conn);
            if (documents == null) {
                documents = new SdeDocument[0];
            }
            messages = portalBackend.getDeletedMessages(secSignId, conn);
            if (messages == null) {
                messages = new SdeMessage[0];
            }

            for (SdeMessage msg : messages) {
                SdeDocument[] msgDocs = msg.getDocuments();
                if (msgDocs != null && msgDocs.length > 0) {
                    Collections.addAll(docList, msgDocs);
                }
            }

            docList.addAll(Arrays.asList(documents));

        } catch (SecResultException e) {
            throw new AuthSessionException("Could not get the deleted items for SecSign ID '"
                    + secSignId + "': " + e.getMessage(), 10);
        }

        DeletedItemsResultMsg response = new DeletedItemsResultMsg(0);
        response.setDocuments(docList);
        // Folders and messages are returned as fixed-size list views of the arrays. The null
        // checks above keep Arrays.asList from receiving null.
        response.setFolders(Arrays.asList(folders));
        response.setMessages(Arrays.asList(messages));
        return response;
    }

    public CopyItemsMsg copyOrMoveItems(byte[] sessionId, final List<Long> itemIds,
            final boolean copyDocuments, final long sourceFolderId, final long destinationFolderId,
            final boolean isCopy, final Connection conn) throws AuthSessionException, SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info((isCopy ? "Copying " : "Moving ") + (copyDocuments ? "Documents" : "Messages")
                + " (" + itemIds.size() + " items) to new parent folder '" + destinationFolderId
                + "' for the SecSign ID '" + secSignId + "'.");

        // The ID list is unboxed into a long array because the backend copy and move calls take
        // arrays. A null element would throw here, before any backend call.
        long itemIdArr[] = new long[itemIds.size()];
        for (int i = 0; i < itemIds.size(); i++) {
            itemIdArr[i] = itemIds.get(i).longValue();
        }

        long[] newIds = null;
        try {
            // copyDocuments chooses between documents and messages, and isCopy chooses copy or
            // move within that call. Any exception becomes code 10.
            if (copyDocuments) {
                newIds = portalBackend.copyOrMoveDocuments(itemIdArr, destinationFolderId, secSignId,
                        null, null, isCopy, true, null, conn);
            } else { // Copy Messages
                newIds = portalBackend.copyOrMoveMessages(itemIdArr, destinationFolderId, secSignId,
                        null, null, isCopy, true, null, conn);
            }
        } catch (Exception e) {
            throw new AuthSessionException("Could not " + (isCopy ? "copy" : "move")
                    + " the Portal " + (copyDocuments ? "Documents" : "Messages")
                    + " (" + itemIds.size() + " items) to new parent folder "
                    + destinationFolderId + " by SecSign ID '" + secSignId + "': "
                    + e.getMessage(), 10);
        }

        List<Long> newIdList = new LinkedList<Long>();
        // The backend's new IDs become the newItemIds list, which stays empty when the array is
        // null. The request's itemIds are echoed unchanged.
        if (newIds != null) {
            for (long id : newIds) {
                newIdList.add(Long.valueOf(id));
            }
        }

        CopyItemsMsg response = new CopyItemsMsg(0);
        response.setItemIds(itemIds);
        response.setDocument(copyDocuments);
        response.setTargetFolderId(destinationFolderId);
        response.setCopy(isCopy);
        response.setNewItemIds(newIdList);

        return response;

    }

    public SharedAccessMsg createSharedAccessLink(
            final byte[] sessionId,
            final long folderId,
            final int linkType,
            final String password,
            final int numberOfUsers,
            final Long expirationTime,
            final Connection conn
            ) throws AuthSessionException, SecResultException {

        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Creating a shared access link for " + folderId
                + " (type=" + linkType + ") for the SecSign ID '" + secSignId + "'.");

        SharedAccess access = null;
        try {
            // linkType selects which of the first three backend arguments carries the folder ID:
            // type 2 fills the first, type 1 the second and type 0 the third, leaving the other
            // two null. Example: linkType 1 with folderId 42 passes null, 42, null.
            switch (linkType) {
            case 0:
                // All three link types pass the same fixed values true, false, false, false and 1,
                // plus the caller's password, user count and expiration time.
                access = portalBackend.createSharedAccess(null, null, Long.valueOf(folderId), password,
                        true, false, false, false, 1, numberOfUsers, secSignId,
                        null, expirationTime, conn);
                break;
            case 1:
                access = portalBackend.createSharedAccess(null, Long.valueOf(folderId), null, password,
                        true, false, false, false, 1, numberOfUsers, secSignId,
                        null, expirationTime, conn);
                break;
            case 2:
                access = portalBackend.createSharedAccess(Long.valueOf(folderId), null, null, password,
                        true, false, false, false, 1, numberOfUsers, secSignId,
                        null, expirationTime, conn);
                break;
            default:
                throw new AuthSessionException("createSharedAccessLink Type " + linkType
                        + " is unknown by SecSign ID '" + secSignId, 10);
            }
        } catch (SecResultException e) {
            throw new AuthSessionException("Could not create a shared access link for item " + folderId
                    + " and type " + linkType + " by SecSign ID '" + secSignId + "': "
                    + e.getMessage(), 10);
        }

        SharedAccessMsg response = new SharedAccessMsg(0);
        response.setSharedAccess(access);

        return response;
    }

    public SharedAccessIdMsg deleteSharedAccessLink(final byte[] sessionId,
            final long accessId, final Connection conn) throws AuthSessionException,
            SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Deleting shared access link " + accessId + " for the SecSign ID '" + secSignId + "'.");

        try {
            portalBackend.deleteSharedAccess(accessId, secSignId, conn);
        } catch (SecResultException e) {
            throw new AuthSessionException("Could not delete the Portal shared access link "
                    + accessId + " by SecSign ID '" + secSignId + "': " + e.getMessage(),
                    10);
        }

        SharedAccessIdMsg deleteSharedAccessLinkResponse =
            new SharedAccessIdMsg(0);
        deleteSharedAccessLinkResponse.setSharedAccessId(accessId);
        return deleteSharedAccessLinkResponse;
    }

    public UpdateSharedAccessMsg updateSharedAccessLink(
            final byte[] sessionId,
            final long accessId,
            final String password,
            final int numberOfUsers,
            final boolean downloadAllowed,
            final boolean deleteAllowed,
            final boolean printAllowed,
            final Connection conn) throws AuthSessionException,
            SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Updating shared access link " + accessId + " for the SecSign ID '" + secSignId + "'.");

        String passwordToSend = null;
        // An empty password is sent to the backend as null, while the response still echoes the
        // empty string.
        if (!password.isEmpty()) {
            passwordToSend = password;
        }

        try {
            portalBackend.updateSharedAccess(accessId, secSignId, passwordToSend,
                    downloadAllowed, deleteAllowed, printAllowed, false, 1, numberOfUsers, conn);
        } catch (SecResultException e) {
            throw new AuthSessionException("Could not update the Portal shared access link "
                    + accessId + " by SecSign ID '" + secSignId + "': " + e.getMessage(),
                    10);
        }

        // The response maps numberOfUsers to the retention period field, and the download, delete
        // and print permissions to the first, second and third flags, all copied from the request.
        UpdateSharedAccessMsg resp = new UpdateSharedAccessMsg(0);
        resp.setSharedAccessId(accessId);
        resp.setPassword(password);
        resp.setRetentionPeriod(numberOfUsers);
        resp.setFirstFlag(Boolean.valueOf(downloadAllowed));
        resp.setSecondFlag(Boolean.valueOf(deleteAllowed));
        resp.setThirdFlag(Boolean.valueOf(printAllowed));
        return resp;
    }

    public FolderInvitationMsg acceptFolderInvitation(final byte[] sessionId,
            final long folderId, final long groupId, final Connection conn)
    throws AuthSessionException, SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        String appId = null;
        PortalApiApp app = appBySession.get(new ByteKey(sessionId));
        if (app != null) {
            Logger.info("Accepting folder access invitation for folder " + folderId
                    + " for application '" + app.getApplicationId() + "' with name '" + app.getName() + "'"
                    + " and group " + groupId + " for the SecSign ID '" + secSignId + "'.");
            appId = app.getApplicationId();
        } else {
            Logger.info("Accepting folder access invitation for folder " + folderId
                    + " and group " + groupId + " for the SecSign ID '" + secSignId + "'.");
        }

        try {
            Long groupIdToSubmit = null;
            // Group ID 0 means no group and is sent as null; any other value is boxed and sent as
            // is. The response still echoes the raw groupId, 0 included.
            if (groupId != 0) {
                groupIdToSubmit = groupId;
            }
            portalBackend.acceptFolderAccess(secSignId, appId, groupIdToSubmit, folderId, conn);
        } catch (SecResultException e) {
            throw new AuthSessionException("Could not accept the folder access invitation for folder "
                    + folderId + " and group " + groupId + " by SecSign ID '" + secSignId + "': "
                    + e.getMessage(), 10);
        }

        FolderInvitationMsg response = new FolderInvitationMsg(0);
        response.setFolderId(folderId);
        response.setSecSignIdGroupId(groupId);

        return response;
    }

    public UpdateFolderAccessMsg createOrUpdateFolderAccess(final byte[] sessionId, final long folderId,
            final String comment, final long groupId, final boolean read,
            final boolean write, final boolean delete,
            final Long groupFolderId, final Connection conn)
    throws AuthSessionException, SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Creating/Updating folder access for folder " + folderId
                + " and group " + groupId + " for the SecSign ID '" + secSignId + "'.");

        try {
            Long groupIdToSubmit = null;
            if (groupId != 0) {
                groupIdToSubmit = groupId;
            }
            String commentToSubmit = null;
            // An empty comment becomes null for the backend; the response below still echoes the
            // original comment.
            if (!comment.isEmpty()) {
                commentToSubmit = comment;
            }

            String appId = null;
            PortalApiApp app = appBySession.get(new ByteKey(sessionId));
            if (app != null) {
                Logger.info("Creating/Updating folder access for folder " + folderId
                        + " for application '" + app.getApplicationId() + "' with name '" + app.getName() + "'.");
                appId = app.getApplicationId();
            }

            // Grants or updates read, write and delete rights on the folder; the trailing true and
            // null are fixed. Any exception, not only SecResultException, is rethrown as code 10.
            portalBackend.setFolderAccess(folderId, commentToSubmit, groupIdToSubmit, secSignId, appId, read, write,
                    delete, true, null, conn);
        } catch (Exception e) {
            throw new AuthSessionException("Could not create or update the folder access for folder "
                    + folderId + " and group " + groupId + " by SecSign ID '" + secSignId + "': "
                    + e.getMessage(), 10);
        }

        UpdateFolderAccessMsg response = new UpdateFolderAccessMsg(0);
        response.setFolderId(folderId);
        response.setComment(comment);
        response.setRcvSecSignIdGroupId(groupId);
        response.setCanRead(read);
        response.setCanWrite(write);
        response.setCanDelete(delete);
        // groupFolderId is only converted by DocumentFolderService.toFolderPath for the response;
        // it is not passed to setFolderAccess.
        response.setGroupFolderPath(DocumentFolderService.toFolderPath(groupFolderId));
        return response;
    }

    public DeleteFolderAccessRequest deleteFolderAccess(final byte[] sessionId,
            final long folderId, final String comment, final long groupId,
            final Connection conn)
    throws SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Deleting folder access for folder " + folderId
                + " and group " + groupId + " for the SecSign ID '" + secSignId + "'.");

        Long groupIdToSubmit = null;
        if (groupId != 0) {
            groupIdToSubmit = groupId;
        }
        String commentToSubmit = null;
        if (!comment.isEmpty()) {
            commentToSubmit = comment;
        }
        // Uses the same 0-to-null and empty-to-null conversions as createOrUpdateFolderAccess.
        // Backend errors are not wrapped here and reach the caller as SecResultException.
        portalBackend.removeFolderAccess(secSignId, commentToSubmit, groupIdToSubmit, folderId, conn);

        DeleteFolderAccessRequest folderAccessRequest = new DeleteFolderAccessRequest(0);
        folderAccessRequest.setFolderId(folderId);
        // The comment argument is echoed in the secSignIdToRemove field of the response.
        folderAccessRequest.setSecSignIdToRemove(comment);
        folderAccessRequest.setSecSignIdGroupId(groupId);
        return folderAccessRequest;
    }

    public AckMsg sendEmail(byte[] sessionId, String receiver, String emailSubject,
            String message, Connection conn) throws AuthSessionException,
            SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Sending Email to " + receiver + " for the SecSign ID '" + secSignId + "'.");

        try {
            // sendMail always gets true for the portal accept email flag, and the connection is
            // not passed to it. Any exception becomes code 10.
            boolean sendPortalAcceptEmail = true;
            portalBackend.sendMail(receiver,
                    sendPortalAcceptEmail,
                    secSignId,
                    emailSubject,
                    message);
        } catch (Exception e) {
            throw new AuthSessionException("Could not send an email to " + receiver + " with subject "
                    + emailSubject + " by SecSign ID '" + secSignId + "': "
                    + e.getMessage(), 10);
        }

        return new AckMsg(0);
    }

    public SecSignIdValidityMsg validateSecSignId(final byte[] sessionId,
            final String id, final Connection conn)
    throws AuthSessionException, SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Validating SecSign ID " + id + " for the SecSign ID '" + secSignId + "'.");

        boolean validSecSignId = false;
        try {
            // The validity answer comes straight from the authentication session service. The
            // requesting user's SecSign ID is used only in the log and the error text.
            validSecSignId = portalBackend.getAuthSessionService().validateSecSignId(id, null, conn);

        } catch (AuthSessionException e) {
            throw new AuthSessionException("Could not validate SecSign ID " + id + " by SecSign ID '"
                    + secSignId + "': " + e.getMessage(), 10);
        }

        SecSignIdValidityMsg response = new SecSignIdValidityMsg(0);
        response.setValid(validSecSignId);
        response.setSecSignId(id);

        return response;
    }

    public SendMessageMsg getMessage(final byte[] sessionId, final long messageId,
            final Connection conn) throws AuthSessionException, SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Getting message " + messageId + " for the SecSign ID '" + secSignId + "'.");

        SdeMessage msg = null;

        try {
            boolean includeReceivers = true;
            msg = portalBackend.getMessage(secSignId,
                    null,
                    null,
                    messageId,
                    includeReceivers,
                    null,
                    conn);

            // Reading the message also marks it read. If marking fails, the message already
            // fetched is discarded and the call fails with code 10.
            portalBackend.setMessageRead(messageId, true, false, secSignId, null, conn);

        } catch (SecResultException e) {
            throw new AuthSessionException("Could not get the message with id " + messageId
                    + " by SecSign ID '" + secSignId + "': " + e.getMessage(),
                    10);
        }

        SendMessageMsg response = new SendMessageMsg(0);
        response.setMessage(msg);

        return response;
    }

    public GetFoldersMsg listAcceptedFolders(final byte[] sessionId, final boolean allApps,
            final Connection conn) throws AuthSessionException,
            SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        List<Folder> folders = null;

        PortalApiApp app = appBySession.get(new ByteKey(sessionId));
        if (app != null) {
            Logger.info("Getting accepted Folders for the application with ID '" + app.getApplicationId()
                    + "' for the SecSign ID '" + secSignId + "'.");

            try {
                // allApps lifts the application filter by passing a null application ID, which the
                // cast types as String. The file count is not retrieved in either branch.
                if (allApps) {
                    boolean retrieveFilecount = false;
                    folders = portalBackend.getAcceptedFolders(secSignId, (String) null, retrieveFilecount, conn);
                } else {
                    folders = portalBackend.getAcceptedFolders(secSignId, app.getApplicationId(), false, conn);
                }
            } catch (SecResultException e) {
                throw new AuthSessionException("Could not get the accepted folders for SecSign ID '"
                        + secSignId + "': " + e.getMessage(), 10);
            }
        } else {
            Logger.info("Getting accepted Folders for the SecSign ID '" + secSignId + "'.");

            try {
                boolean retrieveFilecount = false;
                folders = portalBackend.getAcceptedFolders(secSignId, (String) null, retrieveFilecount, conn);
            } catch (SecResultException e1) {
                // Only the desktop branch logs the exception before wrapping it; both branches
                // rethrow with code 10.
                Logger.logExceptionWithMessage(e1, "Could not get the accepted folders for SecSign ID: " + e1.getMessage());
                throw new AuthSessionException("Could not get the accepted folders for SecSign ID '"
                        + secSignId + "': " + e1.getMessage(), 10);
            }
        }

        GetFoldersMsg response = new GetFoldersMsg(0);
        response.setFolders(folders);

        return response;
    }

    public FoldersListMsg listDonoredFolders(final byte[] sessionId, final boolean allApps,
            final Connection conn) throws AuthSessionException,
            SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Getting donored Folders for the SecSign ID '" + secSignId + "'.");

        String appId = null;
        PortalApiApp app = appBySession.get(new ByteKey(sessionId));
        if (app != null) {
            Logger.info("Getting donored Folders for the application with ID '" + app.getApplicationId()
                    + "' for the SecSign ID '" + secSignId + "'.");
            appId = app.getApplicationId();
        }

        List<Folder> folders = new ArrayList<Folder>();
        try {
            Folder[] tempFolders = null;
            // allApps clears the application filter. For desktop sessions appId is null already,
            // so both branches send null.
            if (allApps) {
                tempFolders = portalBackend.getDonoredFolders(secSignId, null, conn);
            } else {
                tempFolders = portalBackend.getDonoredFolders(secSignId, appId, conn);
            }
            if (tempFolders != null) {
                Collections.addAll(folders, tempFolders);
            }
        } catch (SecResultException e) {
            throw new AuthSessionException("Could not get the accepted folders for SecSign ID '"
                    + secSignId + "': " + e.getMessage(), 10);
        }

        FoldersListMsg response = new FoldersListMsg(0);
        response.setFolders(folders);

        return response;
    }

    public ObjectKeyResponse startDocumentUpload(final byte[] sessionId, final String filename,
            final long size, final long parentId, final long origId, final String tempDir,
            final int parts) throws SecResultException {

        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Initiating a document upload for '" + filename + "' with size "
                + size + " to folder " + parentId + " in " + parts + " parts for the SecSign ID '"
                + secSignId + "'.");

        // initUpload takes the file metadata and part count and returns the object key that
        // uploadDocumentPart and completeUpload later use. A null key sets result code -1 in the
        // response.
        String objectKey = portalBackend.initUpload(filename,
                size,
                parentId,
                origId,
                tempDir,
                parts);

        ObjectKeyResponse objectKeyResponse = new ObjectKeyResponse(0);
        if (objectKey == null) {
            objectKeyResponse.setResultCode(-1);
        }
        objectKeyResponse.setObjectKey(objectKey);
        return objectKeyResponse;
    }

    public NoPayloadMsg uploadDocumentPart(byte[] sessionId, final String objectKey,
            final int part, final byte[] data, final Connection conn) throws SecResultException {

        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        // Parts are passed on by object key and part number; this method performs no ordering or
        // size checks of its own.
        portalBackend.uploadPart(objectKey, part, data);

        return new NoPayloadMsg(0);
    }

    public DocumentMsg completeUpload(byte[] sessionId, final String objectKey,
            final Connection conn) throws SecResultException {

        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Completing upload for objectkey '" + objectKey + "' and SecSign ID '" + secSignId + "'.");

        // The DocumentMsg that completeUpload builds for this SecSign ID is returned directly,
        // without its own wrapping.
        return portalBackend.completeUpload(secSignId, objectKey,
                conn);
    }

    public DocumentMsg uploadSmallDocument(byte[] sessionId,
            final String filename, final long size, final long parentId,
            final long origId, final String tempDir, final byte[] fileData,
            final Connection conn) throws SecResultException {

        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        PortalApiApp app = appBySession.get(new ByteKey(sessionId));
        if (app != null) {
            Logger.info("Uploading a small document '" + filename + "' with size "
                    + size + " to folder " + parentId + " in app with ID "
                    + app.getApplicationId() + " and name '" + app.getName() + "' for the SecSign ID '"
                    + secSignId + "'.");
        } else {
            Logger.info("Uploading a small document '" + filename + "' with size "
                    + size + " to folder " + parentId + " for the SecSign ID '"
                    + secSignId + "'.");
        }
        // Runs the three-step upload in one call with a single part: initialise with a part count
        // of 1, upload all the data as part 1, then complete. The order matters, since each later
        // step uses the object key from initUpload.
        String objectKey = portalBackend.initUpload(filename,
                size,
                parentId,
                origId,
                tempDir,
                1);

        portalBackend.uploadPart(objectKey, 1, fileData);

        return portalBackend.completeUpload(secSignId, objectKey, conn);
    }

    public UploadContentMsg downloadSmallDocument(byte[] sessionId,
            final long docId, final Connection conn) throws SecResultException {

        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Downloading a small document with doc id " + docId + " for the SecSign ID '"
                + secSignId + "'.");

        // Fetches the document content with the fixed value 13 and null arguments as they stand. A
        // null result throws code 1000002.
        DocumentContent docData = portalBackend.getDownload(docId, secSignId,
                null, null, 13, null, conn);
        if (docData == null) {
            throw new SecResultException("Could not download document.", 1000002);
        } else {
            UploadContentMsg response = new UploadContentMsg(0);
            // Streamed content is copied into memory, at most getSize() bytes, so the whole
            // document ends up in one byte array. A copy failure becomes code 1000002 with the
            // cause attached.
            if (docData instanceof StreamDocument) {
                InputStream streamDoc = ((StreamDocument) docData).getStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    StreamUtils.copyStreamLimited(streamDoc, baos, docData.getSize());
                } catch (IOException e) {
                    throw new SecResultException("Could not download document:" + e.getMessage(),
                            1000002, e);
                }
                // The stream is closed first, then the S3 object if one is present. Close failures
                // are only logged as warnings, so the content already read is still returned.
                try {
                    streamDoc.close();
                } catch (IOException e) {
                    Logger.warn("Can't close input stream for small download: " + e.getMessage());
                }
                if (((StreamDocument) docData).getS3Object() != null) {
                    try {
                        ((StreamDocument) docData).getS3Object().close();
                    } catch (IOException e) {
                        Logger.warn("Can't close S3Object: " + e.getMessage());
                    }
                }
                response.setContent(baos.toByteArray());
            } else {
                // Non-streamed documents already hold their content, which is returned as is.
                response.setContent(docData.getContent());
            }
                    
            return response;
        }
    }

    public ObjectUploadMsg cancelTransfer(byte[] sessionId, final String objectKey,
            final boolean isUpload, final Connection conn) throws AuthSessionException,
            SecResultException

    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Canceling a " + (isUpload ? "upload" : "download") + " with object key "
                + objectKey + " for the SecSign ID '" + secSignId + "'.");

        try {
            // isUpload chooses between cancelling an upload and a download for the same object
            // key. SecSignerException becomes code 10.
            if (isUpload) {
                portalBackend.cancelUpload(objectKey);
            } else {
                portalBackend.cancelDownload(objectKey);
            }
        } catch (SecSignerException e) {
            throw new AuthSessionException("Could not cancel a " + (isUpload ? "upload" : "download")
                    + " with object key " + objectKey + " for the SecSign ID '" + secSignId + "': "
                    + e.getMessage(), 10);
        }

        ObjectUploadMsg response = new ObjectUploadMsg(0);
        response.setObjectKey(objectKey);
        response.setUpload(isUpload);
        return response;
    }

    public ObjectKeyRequest startDocumentDownload(final byte[] sessionId, final long docId,
            final int parts, final int sizeToCheck, final Connection conn)
            throws SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Initiating a document download for doc id " + docId + " in " + parts + " parts for the SecSign ID '"
                + secSignId + "'.");

        // initDownload receives the SecSign ID, document ID, part count and sizeToCheck. As in
        // startDocumentUpload, a null object key sets result code -1.
        String objectKey = portalBackend.initDownload(secSignId,
                docId,
                parts,
                sizeToCheck, conn);

        ObjectKeyRequest objectKeyReq = new ObjectKeyRequest(0);
        if (objectKey == null) {
            objectKeyReq.setResultCode(-1);
        }
        objectKeyReq.setObjectKey(objectKey);
        return objectKeyReq;
    }

    public DocumentContentMsg downloadDocumentPart(byte[] sessionId, final String objectKey,
            final int part, final Connection conn) throws AuthSessionException,
    SecResultException {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        byte[] data = null;
        try {
            // Returns the raw bytes of one part for the given object key. SecSignerException
            // becomes code 10.
            data = portalBackend.downloadPart(objectKey, part);
        } catch (SecSignerException e) {
            throw new AuthSessionException("Could not download document part " + part
                    + " for objectkey '" + objectKey + "' for the SecSign ID '"
                    + secSignId + "': " + e.getMessage(), 10);
        }

        DocumentContentMsg response = new DocumentContentMsg(0);
        response.setContent(data);
        return response;
    }

    /**
     * Unlike the request methods, this takes no session ID and does no session check; it only
     * forwards the object key.
     */
    public int getDownloadPartCount(String objectKey) throws AuthSessionException {
        try {
            return portalBackend.getDownloadPartCount(objectKey);
        } catch (SecSignerException e) {
            throw new AuthSessionException("Could not get the number of download parts for objectkey '"
                    + objectKey + "': " + e.getMessage(), 10);
        }
    }

    public ObjectKeyMsg sendMessageWithUploads(byte[] sessionId,
            final List<String> to, final List<String> cc, final List<String> bcc,
            final String subject, final byte[] encryptedPayload,
            final List<Long> docIds, final Long templateId,
            final long executionDate, int numberOfUploads, final Connection conn)
            throws AuthSessionException, SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        // The attachment ID list is unboxed into a long array, and to, cc and bcc are converted to
        // arrays below, so none of these lists may be null.
        long[] docIdArr = new long[docIds.size()];
        for (int i = 0; i < docIds.size(); i++) {
            docIdArr[i] = docIds.get(i).longValue();
        }
        Logger.debug("Sending message with " + docIds.size() + " local attached docs and "
                + numberOfUploads + " uploads from disk for the SecSign ID '"
                + secSignId + "'.");

        String draftSdeId = null;
        try {
            // The backend returns a draft SDE ID, which is sent back in the object key field.
            // numberOfUploads is passed through along with the attached document IDs.
            draftSdeId = portalBackend.sendMessageWithUploads(secSignId,
                    to.toArray(new String[0]),
                    cc.toArray(new String[0]),
                    bcc.toArray(new String[0]),
                    subject,
                    encryptedPayload,
                    docIdArr,
                    templateId,
                    executionDate,
                    numberOfUploads,
                    conn);
        } catch (Exception e) {
            throw new AuthSessionException("Could not send message for the SecSign ID '"
                    + secSignId + "': " + e.getMessage(), 10);
        }

        ObjectKeyMsg response = new ObjectKeyMsg(0);
        response.setObjectKey(draftSdeId);

        return response;
    }

    public PingMsg sendMessage(byte[] sessionId, final List<String> to,
            final List<String> cc, final List<String> bcc,
            final String subject, final byte[] encryptedPayload,
            final List<Long> docIds, final Long templateId,
            final long executionDate, final Connection conn) throws AuthSessionException,
            SecResultException {

        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.debug("Sending message with " + docIds.size()
                + " local attached docs for the SecSign ID '" + secSignId + "'.");

        long[] docIdArr = new long[docIds.size()];
        for (int i = 0; i < docIds.size(); i++) {
            docIdArr[i] = docIds.get(i).longValue();
        }
        try {
            // Sends with the fixed arguments null, 1, true and null in their places. Any exception
            // becomes code 10, and the response carries no message ID.
            portalBackend.sendMessage(secSignId,
                    to.toArray(new String[0]),
                    cc.toArray(new String[0]),
                    bcc.toArray(new String[0]),
                    subject,
                    encryptedPayload,
                    null,
                    docIdArr,
                    1,
                    templateId,
                    true,
                    executionDate,
                    null,
                    conn);
        } catch (Exception e) {
            throw new AuthSessionException("Could not send message for the SecSign ID '"
                    + secSignId + "': " + e.getMessage(), 10);
        }
        return new PingMsg(0);
    }

    public SetDraftsMsg listDrafts(byte[] sessionId, final Connection conn)
    throws AuthSessionException, SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.debug("Getting draft list for the SecSign ID '" + secSignId + "'.");

        MessageDraft[] drafts = null;
        try {
            drafts = portalBackend.getDrafts(secSignId,
                    conn);
            if (drafts != null) {
                // Each listed draft has its text note set to null, so the list carries no draft
                // text. getDraft does not strip it.
                for (MessageDraft draft : drafts) {
                    draft.setTextNote((byte[]) null);
                }
            }
        } catch (Exception e) {
            throw new AuthSessionException("Could not get draft list for the SecSign ID '"
                    + secSignId + "': " + e.getMessage(), 10);
        }

        SetDraftsMsg response = new SetDraftsMsg(0);
        response.setDrafts(drafts);

        return response;
    }

    public SetDraftMsg getDraft(byte[] sessionId, final long draftId,
            final Connection conn) throws AuthSessionException,
            SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.debug("Getting draft with id " + draftId + " for the SecSign ID '" + secSignId + "'.");

        MessageDraft draft = null;
        try {
            draft = portalBackend.getDraft(secSignId,
                    draftId,
                    conn);
        } catch (Exception e) {
            throw new AuthSessionException("Could not get draft for the SecSign ID '"
                    + secSignId + "': " + e.getMessage(), 10);
        }

        SetDraftMsg response = new SetDraftMsg(0);
        response.setDraft(draft);

        return response;
    }

    public DraftIdMsg storeDraft(byte[] sessionId, final long draftId, final long templateId,
            final List<String> to, final List<String> cc, final List<String> bcc,
            final List<Long> docIds, final String subject, final byte[] encryptedPayload,
            final Connection conn) throws AuthSessionException, SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.debug("Storing/updating a draft with " + docIds.size()
                + " local attached docs for the SecSign ID '" + secSignId + "'.");

        long[] docIdArr = new long[docIds.size()];
        for (int i = 0; i < docIds.size(); i++) {
            docIdArr[i] = docIds.get(i).longValue();
        }

        long outDraftId = 0;
        try {
            // The ID returned by saveDraft is what the response carries, so callers take the draft
            // ID for later calls from the response.
            outDraftId = portalBackend.saveDraft(secSignId,
                    draftId,
                    templateId,
                    to.toArray(new String[0]),
                    cc.toArray(new String[0]),
                    bcc.toArray(new String[0]),
                    docIdArr,
                    subject,
                    encryptedPayload,
                    conn);
        } catch (Exception e) {
            throw new AuthSessionException("Could not store/update draft for the SecSign ID '"
                    + secSignId + "': " + e.getMessage(), 10);
        }

        DraftIdMsg response = new DraftIdMsg(0);
        response.setDraftId(outDraftId);

        return response;

    }

    public DeleteDraftRequest deleteDraft(final byte[] sessionId, final long draftId,
            final Connection conn) throws AuthSessionException,
            SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.debug("Deleting draft with id " + draftId + " for the SecSign ID '" + secSignId + "'.");

        try {
            // Any exception from deleteDraft becomes code 10; the response echoes the requested
            // draft ID.
            portalBackend.deleteDraft(secSignId, draftId, conn);
        } catch (Exception e) {
            throw new AuthSessionException("Could not delete draft for the SecSign ID '"
                    + secSignId + "': " + e.getMessage(), 10);
        }

        DeleteDraftRequest response = new DeleteDraftRequest(0);
        response.setDraftId(draftId);

        return response;
    }

    /**
     * Collects every folder below startFolderId breadth first, one backend call per visited
     * folder, leaving out the start folder itself. Example: start A with children B and C, where B
     * has child D, yields B, C, D.
     */
    private final List<Folder> getSubfolders(final String secSignId,
            final long startFolderId,
            final Connection conn)
    throws SecResultException
    {
        List<Folder> allFolders = new LinkedList<Folder>();
        List<Long> startFolders = new LinkedList<Long>();
        List<Long> visitedFolders = new LinkedList<Long>();
        startFolders.add(Long.valueOf(startFolderId));

        boolean getDeletedOnly = false;
        boolean includeDocuments = false;
        boolean includeSubFolders = false;
        while (!startFolders.isEmpty()) {
            // Taking from the front and appending at the back gives level-by-level order. The loop
            // ends when no folder is left to visit.
            Long currentFolderId = startFolders.remove(0);
            visitedFolders.add(currentFolderId);
            Folder[] currentSubFolders = portalBackend.getSubFolders(currentFolderId.longValue(),
                    secSignId,
                    getDeletedOnly,
                    includeDocuments,
                    includeSubFolders,
                    null,
                    null,
                    null,
                    conn);
            if (currentSubFolders != null) {
                for (Folder sf : currentSubFolders) {
                    startFolders.add(sf.getId());
                    allFolders.add(sf);
                }
            }
        }
        return allFolders;
    }

    public FolderDocumentsMsg listRecursiveDocuments(byte[] sessionId,
            final long folderId,
            final Connection conn) throws SecResultException {

        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.debug("Getting recursive doc list for folderId " + folderId + " for the SecSign ID '" + secSignId + "'.");

        FolderDocumentsMsg response = new FolderDocumentsMsg(0);
        response.setFolderId(folderId);

        // The response gets the descendants from getSubfolders, without the start folder.
        List<Folder> allFolders = getSubfolders(secSignId, folderId, conn);
        response.setFolders(allFolders);

        boolean getAllVersions = false;
        boolean includeDocsFromSubfolders = false;
        boolean includeThumbnails = false;
        boolean includeUserName = true;
        boolean getDeletedOnly = false;

        Folder folder = portalBackend.getFolder(folderId,
                secSignId,
                null,
                getDeletedOnly,
                includeDocsFromSubfolders,
                includeThumbnails,
                null,
                null,
                null,
                conn);
        // The start folder is appended only so the loop below also collects its own documents. It
        // is removed afterwards, leaving only the descendants in the list.
        allFolders.add(folder);

        for (Folder f : allFolders) {
            long fid = f.getId();
            SdeDocument[] docs = portalBackend.getFolderDocuments(fid,
                    secSignId,
                    null,
                    null,
                    getAllVersions,
                    includeDocsFromSubfolders,
                    includeThumbnails,
                    includeUserName,
                    null,
                    conn);
            if (docs != null) {
                for (SdeDocument d : docs) {
                    // Only documents whose base document ID is null are added; documents pointing
                    // to a base document are left out.
                    if (d.getBaseSdeDocumentId() == null) {
                        response.addDocument(d);
                    }
                }
            }
        }

        allFolders.remove(folder);
        Logger.debug("Read " + allFolders.size() + " folders and " + response.getDocuments().size()
                + " documents.");

        return response;
    }

    public FolderListMsg createFolderHierarchy(byte[] sessionId, final long parentFolderId,
            final List<String> pathList, final Connection conn)
    throws AuthSessionException, SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Creating folder hierarchy under parent folder " + parentFolderId
                + " for the SecSign ID '" + secSignId + "'.");

        List<Folder> allFolders = new LinkedList<Folder>();

        try {
            // Maps each full path from pathList to its folder, so later entries can find their
            // parent by path prefix.
            Map<String, Folder> existingFolders = new HashMap<String, Folder>();

            // Check if top folder exists.
            boolean deletedOnly = false;
            boolean includeDocuments = false;
            boolean includeSubFolders = false;
            Folder startFolder = null;
            Folder[] subFolders = portalBackend.getSubFolders(parentFolderId, secSignId,
                    deletedOnly, includeDocuments, includeSubFolders, null, null, null, conn);
            if (subFolders != null) {
                for (Folder subFolder : subFolders) {
                    // pathList.get(0) is the top folder name. An existing direct subfolder of the
                    // parent with exactly that name is reused; otherwise a type 7 folder is
                    // created and read back.
                    if (subFolder.getName().equals(pathList.get(0))) {
                        startFolder = subFolder;
                        break;
                    }
                }
            }
            if (startFolder == null) {
                long newTopFolderId = portalBackend.createFolder(secSignId, pathList.get(0),
                        7L, Long.valueOf(parentFolderId), null, conn);
                startFolder = portalBackend.getFolder(newTopFolderId, secSignId,
                        null, false, true, true, null, null, null, conn);
            }

            allFolders.add(startFolder);
            existingFolders.put(pathList.get(0), startFolder);

            // Each later entry is a slash path whose parent prefix must be an earlier entry.
            // Example: for "A", "A/B", "A/B/C", the entry "A/B/C" looks up parent "A/B" and folder
            // name "C".
            for (int i = 1; i < pathList.size(); i++) {

                Folder parentFolder = existingFolders.get(pathList.get(i).substring(0,
                        pathList.get(i).lastIndexOf('/')));
                String subfolderName = pathList.get(i).substring(pathList.get(i).lastIndexOf('/')+1);

                Folder subFolder = null;
                Folder[] subFolders2 = portalBackend.getSubFolders(parentFolder.getId().longValue(),
                        secSignId, deletedOnly, includeDocuments, includeSubFolders, null, null, null, conn);
                if (subFolders2 != null) {
                    for (Folder f : subFolders2) {
                        if (f.getName().equals(subfolderName)) {
                            subFolder = f;
                            break;
                        }
                    }
                }

                // Missing folders are created as type 7 without an application ID, even in
                // application sessions. They are read back so the response holds full folder
                // objects in pathList order.
                if (subFolder == null) {
                    long newSubFolderId = portalBackend.createFolder(secSignId, subfolderName,
                            7L, parentFolder.getId(), null, conn);
                    subFolder = portalBackend.getFolder(newSubFolderId, secSignId,
                            null, false, true, true, null, null, null, conn);
                }

                allFolders.add(subFolder);
                existingFolders.put(pathList.get(i), subFolder);
            }

        } catch (SecResultException e) {
            throw new AuthSessionException("Could not create folder hierarchy under parentFolderId "
                    + parentFolderId + " requested by SecSign ID '" + secSignId + "': "
                    + e.getMessage(), 10);
        }

        FolderListMsg response = new FolderListMsg(0);
        response.setFolders(allFolders);
        return response;
    }

    public QuotaMsg getPortalQuota(final byte[] sessionId, final Connection conn)
    throws AuthSessionException, SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Getting Portal Quota for the SecSign ID '" + secSignId + "'.");

        QuotaInfo quotaInfo = null;
        try {
            // The quota is read with the flag false; errors become code 10.
            quotaInfo = portalBackend.getQuotaInfo(secSignId,
                    false,
                    conn);
        } catch (SecResultException e) {
            throw new AuthSessionException("Could not get the portal quota requested by SecSign ID '"
                    + secSignId + "': " + e.getMessage(), 10);
        }

        QuotaMsg response = new QuotaMsg(0);
        if (quotaInfo != null) {
            // the message carries the quota in the fields of StorageQuota
            StorageQuota quota = new StorageQuota();
            quota.setStorageLimit(quotaInfo.getQuotaBytes());
            quota.setStorageUsed(quotaInfo.getUsedBytes());
            quota.setDocumentLimit(quotaInfo.getDocumentLimit());
            quota.setDocumentCount(quotaInfo.getStoredDocuments());
            quota.setMaxUploadSize(quotaInfo.getUploadVolume());
            quota.setMaxDownloadSize(quotaInfo.getDownloadVolume());
            // limitReached is true only when the available value is exactly 0; the other fields
            // are copied one to one. A null QuotaInfo leaves the response without a quota.
            quota.setLimitReached(quotaInfo.getAvailable() == 0L);
            response.setQuota(quota);
        }
        return response;
    }

    public AddressBookEntriesMsg getAddressBook(final byte[] sessionId,
            final Connection conn) throws SecResultException {

        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Getting Address Book for the SecSign ID '" + secSignId + "'.");

        AddressBookEntry[] addressBook = portalBackend.getAddressBookEntries(secSignId, conn);

        AddressBookEntriesMsg abem = new AddressBookEntriesMsg(0);
        List<AddressBookEntry> list = Arrays.asList(addressBook);
        // An empty address book leaves the entries unset rather than setting an empty list.
        if (!list.isEmpty()) {
            abem.setEntries(list);
        }
        return abem;
    }

    public AddressBookEntryMsg createOrUpdateAddressBookEntry(final byte[] sessionId,
            final String contactId, final String contactName, final Connection conn) throws AuthSessionException,
            SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Creating/Updating Address Book Entry for the SecSign ID '" + secSignId + "'.");

        // The entry is built from the request values before the backend calls, so the response
        // echoes contactId and contactName as sent.
        AddressBookEntry addressBookEntry = new AddressBookEntry();
        addressBookEntry.setSecSignId(contactId);
        addressBookEntry.setName(contactName);

        try {
            // Updates the entry when the contact is already in this user's address book and adds
            // it otherwise; both paths pass false and the given name.
            if (portalBackend.hasAddressBookEntry(secSignId,
                    contactId,
                    conn)) {
                portalBackend.updateAddressBookEntry(contactId,
                        secSignId,
                        false,
                        contactName,
                        conn);
            } else {
                portalBackend.addContact(secSignId,
                        contactId,
                        false,
                        contactName,
                        conn);
            }

            // Attaches a copy of the contact's profile made by UserProfile.copy, or null when the
            // contact has no profile.
            UserProfile profile = portalBackend.getUser(contactId, conn);
            UserProfile stripped = null;
            if (profile != null) {
                stripped = profile.copy();
            }

            addressBookEntry.setContact(stripped);
        } catch (SecResultException e) {
            throw new AuthSessionException("Could not create/update the address book entry requested by SecSign ID '"
                    + secSignId + "': " + e.getMessage(), 10);
        }

        AddressBookEntryMsg response = new AddressBookEntryMsg(0);
        response.setEntry(addressBookEntry);
        return response;

    }

    public DeleteAddressBookEntryRequest deleteAddressBookEntry(final byte[] sessionId,
            final String contactId, final Connection conn) throws AuthSessionException,
            SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Deleting Address Book Entry for the SecSign ID '" + secSignId + "'.");

        try {
            portalBackend.deleteContact(contactId, secSignId, conn);
        } catch (SecResultException e) {
            throw new AuthSessionException("Could not delete the address book entry requested by SecSign ID '"
                    + secSignId + "': " + e.getMessage(), 10);
        }

        DeleteAddressBookEntryRequest deleteAddressBookEntryRequest =
            new DeleteAddressBookEntryRequest(0);
        deleteAddressBookEntryRequest.setSecSignId(contactId);

        return deleteAddressBookEntryRequest;
    }

    public UserProfilesMsg findSecSignIds(byte[] sessionId,
            final List<String> searchItems, final Connection conn)
    throws AuthSessionException, SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Finding SecSignIDs that match " + searchItems.size()
                + " search phrases for the SecSign ID '" + secSignId + "'.");

        UserProfile[] usersFound = null;
        try {
            // Asks the backend for up to 250 profiles, with the search phrases copied into an
            // array.
            int numUsers = 250;

            String[] searchItemsArr = new String[searchItems.size()];
            searchItems.toArray(searchItemsArr);
            usersFound = portalBackend.searchProfiles(searchItemsArr, numUsers, conn);
        } catch (SecResultException e) {
            throw new AuthSessionException("Could not find secsign ids like search phrases requested by SecSign ID '"
                    + secSignId + "': " + e.getMessage(), 10);
        }

        UserProfilesMsg response = new UserProfilesMsg(0);
        response.setUsers(Arrays.asList(usersFound));
        return response;
    }

    public NoteMsg manageNote(byte[] sessionId, final boolean delete, final Long parentId,
            final Long owningFolderId, final Long noteId, final byte[] encryptedText,
            final Connection conn) throws AuthSessionException, SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Deleting/Updating/Creating a note for the SecSign ID '" + secSignId + "'.");

        NoteMsg response = new NoteMsg(0);
        response.setDelete(delete);

        try {
            // delete removes the note. Otherwise a non-null noteId updates that note and a null
            // noteId creates a new one, and each branch fills a different part of the response.
            if (delete) {
                portalBackend.deleteNote(secSignId, noteId, parentId, owningFolderId, null, conn);
                response.setParentId(parentId);
                response.setFolderId(owningFolderId);
                response.setNoteId(noteId);
            } else {
                if (noteId != null) {
                    portalBackend.updateNote(secSignId, noteId, parentId, owningFolderId, encryptedText, null, conn);
                    response.setParentId(parentId);
                    response.setFolderId(owningFolderId);
                    response.setNoteId(noteId);
                    response.setNoteContent(encryptedText);
                } else {
                    // The note returned by createNote is placed in the response, and the encrypted
                    // text is then set on it.
                    Note note = portalBackend.createNote(secSignId, parentId, owningFolderId, encryptedText, null, conn);
                    response.setNote(note);
                    note.setTextNote(encryptedText);
                }
            }
        } catch (SecResultException e) {
            throw new AuthSessionException("Could not create/update/delete note requested by SecSign ID '"
                    + secSignId + "': " + e.getMessage(), 10);
        }

        return response;
    }

    public SecSignIDDetailsMsg updateDetails(byte[] sessionId,
            final UserProfile userDetails,
            final Connection conn) throws AuthSessionException, SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Updating Details for the SecSign ID '" + secSignId + "'.");

        SecSignIDDetailsMsg response = new SecSignIDDetailsMsg(0);

        try {

            // Profile fields are saved first, then the option flags. If saving the options fails,
            // the profile update has already happened.
            portalBackend.updateProfile(secSignId, userDetails, conn);

            // Null flags default to true except flag 4, which is true only when explicitly TRUE,
            // and a null option text defaults to "en". These match the defaults login writes for a
            // new profile.
            PortalOptions profileStatsResult = portalBackend.savePortalOptions(secSignId,
                    userDetails.getOptionFlag1() == null || userDetails.getOptionFlag1(),
                    userDetails.getOptionFlag2() == null || userDetails.getOptionFlag2(),
                    userDetails.getOptionFlag3() == null || userDetails.getOptionFlag3(),
                    Boolean.TRUE.equals(userDetails.getOptionFlag4()),
                    userDetails.getOptionFlag5() == null || userDetails.getOptionFlag5(),
                    userDetails.getOptionFlag6() == null || userDetails.getOptionFlag6(),
                    userDetails.getOptionFlag7() == null || userDetails.getOptionFlag7(),
                    userDetails.getOptionFlag8() == null || userDetails.getOptionFlag8(),
                    userDetails.getOptionFlag9() == null || userDetails.getOptionFlag9(),
                    userDetails.getOptionFlag10() == null || userDetails.getOptionFlag10(),
                    userDetails.getOptionFlag11() == null || userDetails.getOptionFlag11(),
                    userDetails.getOptionFlag12() == null || userDetails.getOptionFlag12(),
                    userDetails.getOptionFlag13() == null || userDetails.getOptionFlag13(),
                    userDetails.getOptionFlag14() == null || userDetails.getOptionFlag14(),
                    userDetails.getOptionFlag15() == null || userDetails.getOptionFlag15(),
                    userDetails.getOptionText() == null ? "en" : userDetails.getOptionText(),
                    conn);

            UserProfile tmpProfile;
            // The response profile is a clone with the saved options applied. If cloning is not
            // supported, the caller's own object is modified instead.
            try  {
                tmpProfile = (UserProfile) userDetails.clone();
            } catch (CloneNotSupportedException e) {
                tmpProfile = userDetails;
            }
            tmpProfile.applyOptions(profileStatsResult);

            response.setDetail(tmpProfile);
        } catch (SecResultException e) {
            throw new AuthSessionException("Could not update secsign id details requested by SecSign ID '"
                    + secSignId + "': " + e.getMessage(), 10);
        }

        return response;
    }

    public EmptyRequestMsg sendEmailConfirmLink(byte[] sessionId, final String email,
            final Connection conn) throws AuthSessionException, SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Sending Email Confirm Link for the SecSign ID '" + secSignId + "'.");

        EmptyRequestMsg response = new EmptyRequestMsg(0);
        try {
            UserProfile pr = portalBackend.getUser(secSignId, conn);
            String newEmail = pr.getEmailAddress();
            // Options are saved again when the stored profile has no email address, or when a
            // non-null given email differs from it. Otherwise the confirmation mail is sent.
            // Example: a stored address with an equal given email, or with a null given email,
            // takes the mail branch.
            if (newEmail == null || (email != null && !email.equals(newEmail))) {
                // The stored profile's own flags are written back with the same defaults as
                // updateDetails; the given email is not passed in this branch.
                portalBackend.savePortalOptions(secSignId,
                        pr.getOptionFlag1() == null || pr.getOptionFlag1(),
                        pr.getOptionFlag2() == null || pr.getOptionFlag2(),
                        pr.getOptionFlag3() == null || pr.getOptionFlag3(),
                        Boolean.TRUE.equals(pr.getOptionFlag4()),
                        pr.getOptionFlag5() == null || pr.getOptionFlag5(),
                        pr.getOptionFlag6() == null || pr.getOptionFlag6(),
                        pr.getOptionFlag7() == null || pr.getOptionFlag7(),
                        pr.getOptionFlag8() == null || pr.getOptionFlag8(),
                        pr.getOptionFlag9() == null || pr.getOptionFlag9(),
                        pr.getOptionFlag10() == null || pr.getOptionFlag10(),
                        pr.getOptionFlag11() == null || pr.getOptionFlag11(),
                        pr.getOptionFlag12() == null || pr.getOptionFlag12(),
                        pr.getOptionFlag13() == null || pr.getOptionFlag13(),
                        pr.getOptionFlag14() == null || pr.getOptionFlag14(),
                        pr.getOptionFlag15() == null || pr.getOptionFlag15(),
                        pr.getOptionText() == null ? "en" : pr.getOptionText(),
                        conn);
            } else {
                // In this branch the given email either equals the stored address or is null.
                portalBackend.sendConfirmationMail(secSignId, email, conn);
            }
        } catch (SecResultException e) {
            throw new AuthSessionException("Could not send email confirmation link requested by SecSign ID '"
                    + secSignId + "': " + e.getMessage(), 10);
        }

        return response;
    }

    public FolderSortingMsg changeFolderSorting(byte[] sessionId,
            final long folderId,
            final long sortType,
            final long sortOrder,
            final Connection conn)
    throws SecResultException, AuthSessionException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Changing the Sorting for Folder " + folderId + " to sortType "
                + sortType + " and sortOrderType " + sortOrder + " for the SecSign ID '"
                + secSignId + "'.");

        try {
            // sortType is narrowed to int for the backend while sortOrder stays long; the response
            // echoes both as long.
            portalBackend.updateSortType(secSignId,
                    folderId,
                    (int) sortType,
                    sortOrder,
                    conn);

        } catch (SecResultException e) {
            throw new AuthSessionException("Could not change the sorting for folder " + folderId
                    + " by SecSign ID '" + secSignId + "': " + e.getMessage(), 10);
        }
        FolderSortingMsg response = new FolderSortingMsg(0);
        response.setFolderId(folderId);
        response.setSortType(sortType);
        response.setSortOrderType(sortOrder);

        return response;
    }

    public SessionValidMsg checkSession(final byte[] sessionId, final Connection conn)
            throws SecResultException
    {
        // An unknown session makes isValid false instead of throwing, but a null or wrong-length
        // ID still throws code 9000004 from getSecSignIdForSession.
        String secSignId = getSecSignIdForSession(sessionId);
        boolean isValid = (null != secSignId);

        Logger.info("Checking Session: " + (isValid
                ? "valid session for the SecSign ID '" + secSignId + "'"
                : HexUtil.toHex(sessionId) + " is not valid"));

        SessionValidMsg response = new SessionValidMsg(0);
        response.setSessionValid(isValid);

        return response;
    }

    public AddDocumentsMsg getDocumentVersions(byte[] sessionId, final long docId,
            final Connection conn)
            throws SecResultException
    {

        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Retrieving the document versions for base document id " + docId
                + " requested by SecSign ID '" + secSignId + "'.");

        // Each version the backend returns for the document is added in the backend's order; a
        // null array yields an empty result with code 0.
        SdeDocument[] docs = portalBackend.getDocumentVersions(docId, secSignId,
                null, null, null, conn);
        AddDocumentsMsg result = new AddDocumentsMsg(0);
        if (docs != null) {
            for (SdeDocument doc : docs) {
                result.addDocument(doc);
            }
        }
        return result;
    }

    public GetUserHistoryResponse getUserHistory(byte[] sessionId,
            final Date newerThanDate, final boolean isCompleteHistory, final Connection conn)
            throws SecResultException {

        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        // newerThanDate must not be null, since its toString runs in the log line. The
        // isCompleteHistory flag is also stored in the userActions field of the response.
        Logger.info("Retrieving the user history newer than " + newerThanDate.toString() + " requested by SecSign ID '"
                + secSignId + "'.");

        List historyEntries = portalBackend.getHistory(secSignId,
                newerThanDate,
                isCompleteHistory, conn);

        GetUserHistoryResponse response = new GetUserHistoryResponse(0);
        response.setUserActions(isCompleteHistory);
        if (historyEntries != null) {
            response.setStatusHistory(historyEntries);
        }
        return response;
    }

    public SearchResultListMsg searchItems(byte[] sessionId, String[] searchTerms,
            final Connection conn) throws SecResultException {

        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        Logger.info("Searching for items requested by SecSign ID '"
                + secSignId + "'.");

        List<BusinessObject> searchResult = portalBackend.searchItems(searchTerms,
                secSignId,
                conn);

        SearchResultListMsg response = new SearchResultListMsg(0);
        response.setKeyWords(Arrays.asList(searchTerms));
        if (searchResult != null) {
            List<Folder> folders = new LinkedList<Folder>();
            List<SdeMessage> messages = new LinkedList<SdeMessage>();
            List<SdeDocument> documents = new LinkedList<SdeDocument>();

            // Splits the mixed search result by runtime type into folders, messages and documents;
            // objects of any other type are dropped. With a null result the response carries only
            // the search terms.
            for (BusinessObject bo : searchResult) {
                if (bo instanceof Folder) {
                    folders.add((Folder) bo);
                } else if (bo instanceof SdeMessage) {
                    messages.add((SdeMessage) bo);
                } else if (bo instanceof SdeDocument) {
                    documents.add((SdeDocument) bo);
                }
            }
            response.setDocuments(documents);
            response.setFolders(folders);
            response.setMessages(messages);
        }
        return response;
    }

    public GetEncryptionCertificatesResultMsg getEncryptionCertificates(byte[] sessionId,
            final List<String> secSignIds, final Connection conn)
    throws SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }
        // A null or empty list is rejected with code 1000010 before any certificate lookup.
        if (secSignIds == null || secSignIds.isEmpty()) {
            throw new SecResultException("No SecSignIDs supplied to get certs for.", 1000010);
        }

        Logger.info("Getting " + secSignIds.size() + " Encryption Certificates requested by SecSign ID '"
                + secSignId + "'.");

        GetEncryptionCertificatesResultMsg response = new GetEncryptionCertificatesResultMsg(0);

        List<String> secSignIdsWithCerts = new LinkedList<String>();
        List<String> secSignIdsWithoutCerts = new LinkedList<String>();
        List<UserCertificate> certs = new LinkedList<UserCertificate>();
        for (String s : secSignIds) {
            UserCertificate[] userCerts = portalBackend.getUserCertificates(s);
            // Only a null result counts as having no certificate; an empty array puts the ID among
            // those with certificates. Example: for IDs x and y where only x has certificates, x
            // and its certificates go to secSignIds and certificates, and y goes to otherIds.
            if (userCerts != null) {
                secSignIdsWithCerts.add(s);
                certs.addAll(Arrays.asList(userCerts));
            } else {
                secSignIdsWithoutCerts.add(s);
            }
        }

        response.setSecSignIds(secSignIdsWithCerts);
        response.setCertificates(certs);
        response.setOtherIds(secSignIdsWithoutCerts);
        return response;
    }

    public SetEncryptionCertificateResultMsg setEncryptionCertificate(byte[] sessionId,
            final byte[] cert, final Connection conn) throws SecResultException
    {
        String secSignId = getSecSignIdForSession(sessionId);
        if (null == secSignId) {
            throw new SecResultException("Portal Desktop session "
                    + HexUtil.toHex(sessionId) + " not found.", 9000003);
        }

        // A null cert is logged as a deletion and any other value as a setting; both go to
        // setEncryptionCertificate unchanged.
        Logger.info((cert == null?"Deleting":"Setting") + " Encryption Certificate for SecSign ID '" + secSignId + "'.");

        portalBackend.setEncryptionCertificate(secSignId, cert);

        UserCertificate[] certs = portalBackend.getUserCertificates(secSignId);

        SetEncryptionCertificateResultMsg response = new SetEncryptionCertificateResultMsg(0);
        // After the change, the first certificate now stored for the user is returned; with none
        // left, the response has no certificate.
        if (certs != null && certs.length > 0) {
            response.setCertificate(certs[0]);
        }
        return response;
    }

    /**
     * Returns the context given to the constructor, which reads its settings through this getter.
     */
    protected RequestContext getContext() {
        return context;
    }
}
