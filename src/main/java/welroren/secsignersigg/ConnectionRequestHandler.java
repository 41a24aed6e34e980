/*
 * Serves one client socket of the portal service. handleMessage turns an incoming type code and
 * parsed Sequence into a typed request object. processRequest then checks that object, renames the
 * worker thread, refuses work in maintenance mode, opens a portaldb connection with auto-commit
 * off and dispatches on the type code to one private handler. The portal handlers forward the
 * request fields, and the organisation id where needed, to PortalSessionService and write the
 * returned message; on a failure they catch, they send a result to the client and rethrow, so
 * processRequest rolls back and raises a ServiceException. Type codes 1000 and 1002 come from the
 * starter app instead: they read an encrypted key share from disk or pool a decrypted share, and
 * pooling can e-mail every starter.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;

import welroren.http.TCPHostPort;

/**
 * Request handler for a single connection of the SecSign ID Portal Service.
 * It processes the requests of the Portal Desktop and Portal Api clients
 * as well as the requests of the starter app.
 */
public class ConnectionRequestHandler extends MobileThread {
    
    /**
     * Message version of the latest PortalRequestMessage, assigned in processRequest from
     * getVersionNumber. An unsupported message class sets it to 0, while starter-app messages
     * leave it as it was. It is a different number from the frame version checked in
     * handleMessage, whose parameter shadows this field.
     */
    private int version;
    /**
     * Run-time service that every portal handler delegates to for sessions, folders, documents,
     * transfers, drafts, notes and the address book. Only the constructor assigns it.
     */
    private PortalSessionService portalManager; 
    /**
     * Organisation this connection serves. It selects the base URL and the mobile host/port, and
     * it is passed to the login, shared-link and folder-access calls. Only the constructor assigns
     * it, so it is fixed for the handler's lifetime.
     */
    private Long orgId;
    
    /**
     * Create a Request Handler for Portal client connections.
     * @param portalManager The run-time object of the SecSign ID Portal.
     * @param socket The socket to listen to.
     * @param orgId The organisation id.
     */
    public ConnectionRequestHandler(PortalSessionService portalManager, Socket socket, Long orgId) {
        // The socket goes to the superclass, which supplies the socket field read in
        // processRequest for the client address; the second argument is passed as null.
        super(socket, null);

        // Stored before any request arrives, because every handler path except the two
        // starter-share handlers dereferences it.
        this.portalManager = portalManager;
        // clientName is an inherited field; this sets a fixed label for this kind of connection.
        clientName = "portal client";
        // The organisation id is kept as a Long object and handed through unchanged to
        // OrgConfigDao, the server settings and the service calls.
        this.orgId = orgId;    
    }
	
    /**
     * Maps a decoded frame to a typed request. The type code picks a message class, the object is
     * built with the same type and version, and parseAll then fills it from the sequence. Any
     * version above 1 is rejected before the switch. An unlisted type code, such as 2001 or 2063,
     * throws ParseException. Example: type 2051 with version 1 yields an UploadPartMsg parsed from
     * the given sequence and returned to the caller.
     */
    @Override   
    public AsnMessage handleMessage(int type, int version, Sequence sequence)   
      throws ParseException {
        // This checks the frame version parameter, not the field. For example, version 2 throws
        // here, while versions 0 and 1 go on to the switch. The ParseException offset is always 0,
        // because the failure is not tied to a position in the input.
        if(version > 1)
            throw new ParseException("Unsupported message version " + version, 0);
        // Assigned in every case that breaks, and the default throws, so the compiler sees it as
        // definitely assigned at parseAll.
        AsnMessage request;
        switch (type) {
            // Codes 1000 and 1002 are the two starter-app messages. processRequest routes them to
            // the share handlers rather than to PortalSessionService, and it never logs them on
            // receipt.
            case 1000: {
                request = new ModulusFingerprintMessage(type, version);
                break;
            }
            case 1002: {
                // DecryptionShare is built the same way as the portal messages, but processRequest
                // does not treat it as a PortalRequestMessage.
                request = new DecryptionShare(type, version); 
                break;
            }
            //Portal Desktop request messages
            case 2000: {
                // From 2000 on, each code here must have a matching case in the processRequest
                // switch. A code present only here reaches that switch's default and is answered
                // with result code 101.
                request = new RequestAuthSessionMsg(type, version);
                break;
            }
            case 2002: {
                request = new GetAuthSessionStateMsg(type, version);
                break;
            }
            case 2006: {
                request = new CancelAuthSessionMsg(type, version);
                break;
            }
            case 2009: {
                request = new GetFoldersRequestMsg(type, version);
                break;
            }
            case 2011: {
                request = new GetFolderContentMsg(type, version);
                break;
            }
            case 2013: {
                request = new CreateFolderMsg(type, version);
                break;
            }
            case 2015: {
                request = new DeleteItemMsg(type, version);
                break;
            }
            case 2017: {
                request = new RenameFolderMsg(type, version);
                break;
            }
            case 2019: {
                request = new MoveFolderMsg(type, version);
                break;
            }
            case 2021: {
                request = new RenameDocumentMsg(type, version);
                break;
            }
            case 2023: {
                request = new SetDeletedFlagMsg(type, version);
                break;
            }
            case 2025: {
                request = new GetDeletedItemsMsg(type, version);
                break;
            }
            case 2027: {
                request = new MoveItemsMsg(type, version);
                break;
            }
            case 2029: {
                request = new CreateSharedAccessLinkMsg(type, version);
                break;
            }
            case 2031: {
                request = new DeleteSharedAccessLinkMsg(type, version);
                break;
            }
            case 2033: {
                request = new UpdateSharedAccessLinkMsg(type, version);
                break;
            }
            case 2035: {
                request = new AcceptFolderAccessInvitationMsg(type, version);
                break;
            }
            case 2037: {
                request = new CreateUpdateFolderAccessMsg(type, version);
                break;
            }
            case 2039: {
                request = new DeleteFolderAccessMsg(type, version);
                break;
            }
            case 2041: {
                request = new SendEmailMsg(type, version);
                break;
            }
            case 2043: {
                request = new ValidateSecSignIdMsg(type, version);
                break;
            }
            case 2045: {
                request = new GetMessageMsg(type, version);
                break;
            }
            case 2047: {
                request = new GetAcceptedFoldersMsg(type, version);
                break;
            }
            case 2049: {
                // Codes 2049 to 2060 are the transfer messages. processRequest gives several of
                // them a return value other than the default true, so adding a transfer type means
                // checking both switches.
                request = new InitiateUploadMsg(type, version);
                break;
            }
            case 2051: {
                request = new UploadPartMsg(type, version);
                break;
            }
            case 2053: {
                request = new CompleteUploadMsg(type, version);
                break;
            }
            case 2055: {
                request = new UploadSmallDocMsg(type, version);
                break;
            }
            case 2056: {
                // 2056 breaks the odd-number spacing of its neighbours; the value has to match
                // what the client sends, not the pattern of nearby codes.
                request = new CancelTransferMsg(type, version);
                break;
            }
            case 2058: {
                request = new InitiateDownloadMsg(type, version);
                break;
            }
            case 2060: {
                request = new DownloadPartMsg(type, version);
                break;
            }
            case 2062: {
                request = new SendMessageRequestMsg(type, version);
                break;
            }
            case 2065: {
                request = new GetDraftListMsg(type, version);
                break;
            }
            case 2067: {
                request = new GetDraftMsg(type, version);
                break;
            }
            case 2069: {
                request = new StoreUpdateDraftMsg(type, version);
                break;
            }
            case 2071: {
                request = new DeleteDraftMsg(type, version);
                break;
            }
            case 2073: {
                request = new GetRecursiveDocListMsg(type, version);
                break;
            }
            case 2075: {
                request = new CreateFolderHierarchyMsg(type, version);
                break; 
            }
            case 2077: {
                request = new GetQuotaMsg(type, version);
                break;
            }
            case 2079: {
                request = new GetAddressBookMsg(type, version);
                break;
            }
            case 2081: {
                request = new CreateUpdateAddressBookEntryMsg(type, version);
                break;
            }
            case 2083: {
                request = new DeleteAddressBookEntryMsg(type, version);
                break;
            }
            case 2085: {
                request = new FindSecSignIdLikeMatchMsg(type, version);
                break;
            }
            case 2087: {
                request = new CreateUpdateDeleteNoteMsg(type, version);
                break;
            }
            case 2089: {
                request = new UpdateSecSignIDDetailsMsg(type, version);
                break;
            }
            case 2091: {
                request = new SendConfirmEmailMsg(type, version);
                break;
            }
            case 2093: {
                request = new LogoutMsg(type, version);
                break;
            }
            case 2095: {
                request = new GetDonoredFoldersMsg(type, version);
                break;
            }
            case 2097: {
                request = new ChangeFolderSortingMsg(type, version);
                break;
            }
            case 2099: {
                request = new CheckSessionMsg(type, version);
                break;
            }
            case 2101: {
                request = new DownloadSmallDocMsg(type, version);
                break;
            }
            case 2103: {
                request = new GetDocumentVersionsMsg(type, version);
                break;
            }
            case 2105: {
                request = new GetUserHistoryMsg(type, version);
                break;
            }
            case 2107: {
                request = new SearchMsg(type, version);
                break;
            }
            case 2109: {
                request = new GetEncryptionCertificatesMsg(type, version);
                break;
            }
            case 2111: {
                request = new SetEncryptionCertificateMsg(type, version);
                break;
            }
            case 3000: {
                // Code 3000 is the Portal Api login. Unlike 2000, its handler gets the request
                // connection and an application id.
                request = new RequestApplicationAuthSessionMsg(type, version);
                break;
            }
            default: {
                // Unknown codes are reported as a ParseException, so no request object exists and
                // processRequest is not reached with a half-built message.
                throw new ParseException("Unknown Portal Desktop/Api message type id " + type, 0);
            }
        }
        // Parsing happens only after a class is chosen, so each message class decodes its own
        // fields from the sequence. Any ParseException from parseAll propagates unchanged.
        request.parseAll(sequence);
        // The returned object is the same instance that processRequest later inspects with
        // instanceof and getTypeCode.
        return request;
    }
	
    
    /**
     * Runs one parsed request. First it classifies the request as a portal message, a starter
     * message or an unsupported class, and renames the thread to match. It then logs receipt,
     * refuses work in maintenance mode, and opens one portaldb transaction around a dispatch on
     * the type code. A handler exception leads to logging, rollback and a ServiceException.
     * Otherwise the transaction commits and the handler's boolean, true by default, is returned.
     * Early refusals return true without touching the database.
     */
    @Override
    public boolean processRequest(AsnMessage request)
            throws ServiceException {
        // Stays 0 except in the default branch, where it carries 101 to sendResultCode.
        int status = 0;
        // Derived below from the low version bit. For starter-app and unsupported messages it
        // stays false, so their log lines read "Desktop".
        boolean api = false;
        if(request instanceof PortalRequestMessage) {
            PortalRequestMessage requestMsg = (PortalRequestMessage)request;
            // Stored in the field before the version check, so a rejected message still leaves its
            // version there.
            version = requestMsg.getVersionNumber();
            String tempName = getName();
            // Cuts everything up to and including the first '-' so only the suffix survives.
            // "Thread-7" becomes "7" and then "PortalApiReq-7". A name without '-' is kept whole,
            // because indexOf returns -1 and the substring starts at 0.
            tempName = tempName.substring(tempName.indexOf('-') + 1);
            // The lowest version bit selects the client kind. 0x10001 gives subVersion 1, so the
            // request counts as Api; 0x10000 gives 0, a Desktop request.
            int subVersion = version & 1;
            api = subVersion == 1;
            if(api)
                setName("PortalApiReq-" + tempName);
            else
                setName("PortalDesktopReq-" + tempName);
            // Any message version below 0x10000, such as 0x0001, is refused with result code 200.
            // The thread has already been renamed by this point, and returning true skips all
            // database work.
            if(version < 0x10000) {
                Logger.logError("Unsupported PortalDesktopMsg version " + version + "!");
                sendResultCode(200);
                return true;
            }
        } else if((request instanceof ModulusFingerprintMessage) || (request instanceof DecryptionShare)) {
            // Same suffix extraction as above, with a fixed starter prefix. Starter messages skip
            // the version check entirely and keep the previous version field.
            String tempName = getName();
            tempName = tempName.substring(tempName.indexOf('-') + 1);
            setName("PortalStartd-" + tempName);
        } else {
            // Reset so the field does not keep the version of an earlier portal message on this
            // connection.
            version = 0;
            Logger.logError("Message is not a subclass of 'PortalDesktopMsg' or from the Starter App but '"
                    + request.getClass() + "'!");
            // Any class that is neither a portal message nor one of the two starter messages gets
            // result code 101 before a connection is opened.
            sendResultCode(101);
            return true;
        }
        // The per-part transfer messages 2060 and 2051 and both starter messages get no receipt
        // line. Every other type logs one line with the message name and the SecSign ID behind its
        // session.
        if((request.getTypeCode() != 2060) 
           && (request.getTypeCode() != 2051)
           && (request.getTypeCode() != 1000)
           && (request.getTypeCode() != 1002)) {
            // Fallback label used when the request is not a portal message or its name lookup
            // fails.
            String msgName = "MobileDeviceMessage";
            String secSignId = null;
            if(request instanceof PortalRequestMessage) {
                PortalRequestMessage requestMsg = (PortalRequestMessage)request;
                // Both lookups share one try. If getMessageName throws, msgName stays
                // "MobileDeviceMessage" and secSignId stays null. If only the session lookup
                // throws, the real name is logged with SecSign ID 'null'. The exception is
                // swallowed, so a failed lookup only affects the log line.
                try {
                    msgName = requestMsg.getMessageName();
                    secSignId = portalManager.getSecSignIdForSession(requestMsg.getSessionId());
                } catch(SecResultException ex) {
                    // ignore
                }
            }
            // String concatenation prints a null secSignId as the text null inside the quotes.
            Logger.logInfo("Received Portal " + (api ? "Api" : "Desktop") + " message '" + msgName
                        + "' of type '" + request.getTypeCode() + "' for SecSign ID '" + secSignId + "'.");
        }
        // The client address is read only for the maintenance-mode log line below.
        InetAddress clientAddress = socket.getInetAddress();
        
        // In maintenance mode no request is processed. Result code 28 goes out and true is
        // returned before any connection is opened.
        if(getServerContext().isMaintenanceMode()) {
            Logger.logError("Portal " + (api ? "Api" : "Desktop")
                         + " of class '" + request.getClass()
                         + "' from client " + clientAddress
                         + " will not be processed during maintenance mode!");
            sendResultCode(28);
            return true;
        } 
        // Start the timer and do what you have to do:
        long start = System.currentTimeMillis();
        // Initialised to null so it is definitely assigned for the catch and finally blocks, even
        // when openConnection throws.
        Connection conn = null;
        try {
            // One connection per request. Every handler that takes conn works on this same
            // connection.
            conn = getServerContext().getDatabase("portaldb").openConnection();
            // Auto-commit is off, so all database changes a handler makes join one transaction. It
            // is committed after the switch or rolled back in the catch, and a failing handler
            // leaves none of its changes behind.
            conn.setAutoCommit(false);
            // Default return value. Only the starter cases and the transfer cases 2049, 2051,
            // 2053, 2058, 2060 and 2062 assign it; every other case returns true.
            boolean blockedRef = true;
            switch (request.getTypeCode()) {
                case 1000: {
                    Logger.logInfo("Processing mobile device get encrypted share message");
                    // Neither starter handler receives conn. handleDecryptionShare opens its own
                    // portaldb connection and commits it separately.
                    blockedRef = handleModulusFingerprint((ModulusFingerprintMessage)request);
                    break;
                }
                case 1002: {
                    Logger.logInfo("Processing mobile device pool decrypted token message");    
                    blockedRef = handleDecryptionShare((DecryptionShare)request);
                    break;
                }
                //Portal Desktop request messages
                case 2000: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " request authentication session message.");
                    // This handler, 2006 and 2049 are the portal cases that receive no connection.
                    // Their work goes through PortalSessionService without this transaction.
                    handleRequestAuthSession((RequestAuthSessionMsg) request);
                    break;
                }
                case 2002: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " get authentication session state message.");
                    // Session-state lookups run inside the transaction, so whatever login writes
                    // is committed together with the rest of the request.
                    handleGetAuthSessionState((GetAuthSessionStateMsg) request, conn);
                    break;
                }
                case 2006: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " cancel authentication session message.");
                    handleCancelAuthSession((CancelAuthSessionMsg) request);
                    break;
                }
                case 2009: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " get folders message.");
                    handleGetFolders((GetFoldersRequestMsg) request, conn);
                    break;
                }
                case 2011: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " get folder content message.");
                    handleGetFolderContent((GetFolderContentMsg) request, conn);
                    break;
                }
                case 2013: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " create folder message.");
                    handleCreateFolder((CreateFolderMsg) request, conn);
                    break;
                }
                case 2015: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " delete item message.");
                    handleDeleteItem((DeleteItemMsg) request, conn);
                    break;
                }
                case 2017: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " rename folder message.");
                    handleRenameFolder((RenameFolderMsg) request, conn);
                    break;
                }
                case 2019: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " move folder message.");
                    handleMoveFolder((MoveFolderMsg) request, conn);
                    break;
                }
                case 2021: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " rename doc message.");
                    handleRenameDocument((RenameDocumentMsg) request, conn);
                    break;
                }
                case 2023: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " set deleted flag message.");
                    handleSetDeletedFlag((SetDeletedFlagMsg) request, conn);
                    break;
                }
                case 2025: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " get deleted items message.");
                    handleGetDeletedItems((GetDeletedItemsMsg) request, conn);
                    break;
                }
                case 2027: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " move item message.");
                    handleMoveItems((MoveItemsMsg) request, conn);
                    break;
                }
                case 2029: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " create shared access link message.");
                    handleCreateSharedAccessLink((CreateSharedAccessLinkMsg) request, conn);
                    break;
                }
                case 2031: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " delete shared access link message.");
                    handleDeleteSharedAccessLink((DeleteSharedAccessLinkMsg) request, conn);
                    break;
                }
                case 2033: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " update shared access link message.");
                    handleUpdateSharedAccessLink((UpdateSharedAccessLinkMsg) request, conn);
                    break;
                }
                case 2035: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " accept folder access invitation message.");
                    handleAcceptFolderAccessInvitation((AcceptFolderAccessInvitationMsg) request, conn);
                    break;
                }
                case 2037: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " create update folder access message.");
                    handleCreateUpdateFolderAccess((CreateUpdateFolderAccessMsg) request, conn);
                    break;
                }
                case 2039: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " delete folder access message.");
                    handleDeleteFolderAccess((DeleteFolderAccessMsg) request, conn);
                    break;
                }
                case 2041: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " send email message.");
                    handleSendEmail((SendEmailMsg) request, conn);
                    break;
                }
                case 2043: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " validate secsign id message.");
                    handleValidateSecSignId((ValidateSecSignIdMsg) request, conn);
                    break;
                }
                case 2045: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " get message message.");
                    handleGetMessage((GetMessageMsg) request, conn);
                    break;
                } 
                case 2047: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " get accepted folders message.");
                    handleGetAcceptedFolders((GetAcceptedFoldersMsg) request, conn);
                    break;
                }
                case 2049: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " initiate upload message.");
                    handleInitiateUpload((InitiateUploadMsg) request);
                    // Set only after a successful upload start; if the handler throws, control
                    // jumps to the catch and this line is not reached.
                    blockedRef = false;
                    break;
                }
                case 2051: {
                    // No info line for upload parts, matching the skipped receipt and timing logs,
                    // so a many-part upload does not log a line per part.
                    handleUploadPart((UploadPartMsg) request, conn);
                    // Each successfully stored upload part returns false.
                    blockedRef = false;
                    break;
                }
                case 2053: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " complete upload message.");
                    // Takes the handler's answer: false when completion replies with an
                    // ObjectKeyMsg, true otherwise.
                    blockedRef = handleCompleteUpload((CompleteUploadMsg) request, conn);
                    break;
                }
                case 2055: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " upload small doc message.");
                    handleUploadSmallDocument((UploadSmallDocMsg) request, conn);
                    break;
                }
                case 2056: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " cancel upload/download message.");
                    handleCancelTransfer((CancelTransferMsg) request, conn);
                    break;
                }
                case 2058: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " initiate download message.");
                    handleInitiateDownload((InitiateDownloadMsg) request, conn);
                    // Starting a download returns false once its handler succeeded.
                    blockedRef = false;
                    break;
                }
                case 2060: {
                    // The handler returns true only when the requested part number equals the
                    // reported part count for the object key.
                    blockedRef = handleDownloadPart((DownloadPartMsg) request, conn);
                    break;
                }
                case 2062: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " send msg message.");
                    // True when the message has no following uploads, false when uploads are
                    // announced.
                    blockedRef = handleSendMessage((SendMessageRequestMsg) request, conn);
                    break;
                }
                case 2065: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " get draft list message.");
                    handleGetDraftList((GetDraftListMsg) request, conn);
                    break;
                }
                case 2067: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " get draft message.");
                    handleGetDraft((GetDraftMsg) request, conn);
                    break;
                }
                case 2069: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " store update draft message.");
                    handleStoreUpdateDraft((StoreUpdateDraftMsg) request, conn);
                    break;
                }
                case 2071: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " delete draft message.");
                    handleDeleteDraft((DeleteDraftMsg) request, conn);
                    break;
                }
                case 2073: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " get recursive doc list message.");
                    handleGetRecursiveDocList((GetRecursiveDocListMsg) request, conn);
                    break;
                }
                case 2075: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " create folder hierarchy message.");
                    handleCreateFolderHierarchy((CreateFolderHierarchyMsg) request, conn);
                    break;
                }
                case 2077: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " get quota message.");
                    handleGetQuota((GetQuotaMsg) request, conn);
                    break;
                }
                case 2079: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " get address book message.");
                    handleGetAddressBook((GetAddressBookMsg) request, conn);
                    break;
                }
                case 2081: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " create update address book entry message.");
                    handleCreateUpdateAddressBookEntry((CreateUpdateAddressBookEntryMsg) request, conn);
                    break;
                }
                case 2083: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " delete address book entry message.");
                    handleDeleteAddressBookEntry((DeleteAddressBookEntryMsg) request, conn);  
                    break;
                }
                case 2085: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " find secsignid like match message.");
                    handleFindSecSignIds((FindSecSignIdLikeMatchMsg) request, conn);
                    break;
                }
                case 2087: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " create update delete note message.");
                    handleCreateUpdateDeleteNote((CreateUpdateDeleteNoteMsg) request, conn);
                    break;
                }
                case 2089: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " update SecSignID Details message.");
                    handleUpdateSecSignIdDetails((UpdateSecSignIDDetailsMsg) request, conn);
                    break;
                }
                case 2091: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " send confirm email message.");
                    handleSendConfirmEmail((SendConfirmEmailMsg) request, conn);
                    break;
                }
                case 2093: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " logout message.");
                    handleLogout((LogoutMsg) request, conn);
                    break;
                }
                case 2095: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " get donored folders message.");
                    handleGetDonoredFolders((GetDonoredFoldersMsg) request, conn);
                    break;
                }
                case 2097: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " change folder sorting.");
                    handleChangeFolderSorting((ChangeFolderSortingMsg) request, conn);
                    break;
                }
                case 2099: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " check session.");
                    handleCheckSession((CheckSessionMsg) request, conn);
                    break;
                }
                case 2101: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " download small document message.");
                    handleDownloadSmallDocument((DownloadSmallDocMsg) request, conn);
                    break;
                }
                case 2103: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " get document versions.");
                    handleGetDocumentVersions((GetDocumentVersionsMsg) request, conn);
                    break;
                }
                case 2105: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " get user history.");
                    handleGetUserHistory((GetUserHistoryMsg) request, conn);
                    break;
                }
                case 2107: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " search.");
                    handleSearch((SearchMsg) request, conn);
                    break;
                }
                case 2109: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " get encryption certificates.");
                    handleGetEncryptionCertificates((GetEncryptionCertificatesMsg) request, conn);
                    break;
                }
                case 2111: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " set encrytion certificate.");
                    handleSetEncryptionCertificate((SetEncryptionCertificateMsg) request, conn);
                    break;
                }
                case 3000: {
                    Logger.logInfo("Processing Portal " + (api ? "Api" : "Desktop") + " request authentication session message.");
                    // The Api login gets conn, so its session writes commit or roll back with this
                    // request.
                    handleRequestApplicationAuthSession((RequestApplicationAuthSessionMsg) request, conn);
                    break;
                }    
                default: {
                    // Reached only for a type code missing from this switch. It answers 101 and
                    // then still falls through to the commit below.
                    status = 101;
                    Logger.logError("Unknown Portal " + (api ? "Api" : "Desktop")
                                 + " message type ID: " + request.getTypeCode());
                    sendResultCode(status);
                    break;
                }
            }
            // Commits everything the handler wrote. This is the only commit on the success path,
            // and it runs after the response has already been written by the handler.
            conn.commit();
            long end = System.currentTimeMillis(); 
            // Elapsed wall-clock time in milliseconds, covering the handler and the commit.
            long delta = end - start;
            // Timing lines are skipped for download and upload parts, the same two types that get
            // no receipt or processing log.
            if((request.getTypeCode() != 2060) 
               && (request.getTypeCode() != 2051)) {
                Logger.logTrace("Portal " + (api ? "Api" : "Desktop") + " request in "
                             + delta + " milliseconds processed.");
            }
            // Returns the value chosen above, true unless a case changed it.
            return blockedRef;
        } catch(Exception ex) {
            Logger.logException(ex);
            Logger.logError("Rollback the SecSign ID Portal database during a Portal " + (api ? "Api" : "Desktop")
                            + " request due to: " + ex.getMessage());
            // Only RuntimeException from the rollback is caught. It is logged and swallowed, so
            // the ServiceException below still carries the original failure's message.
            try {
                getServerContext().rollback(conn,ex);
            } catch (RuntimeException e1) {
                Logger.logException(e1);
                Logger.logError("Rollback the SecSign ID Portal database during a Portal " + (api ? "Api" : "Desktop")
                            + " request failed due to: " + e1.getMessage());
            } 
            // Wraps the failure in a ServiceException whose message names the client kind and the
            // original message; the original exception object itself is not attached.
            throw new ServiceException("Portal " + (api ? "Api" : "Desktop") + " request failed: " + ex.getMessage());
        } finally {
            // Runs on success, refusal after opening and failure alike. closeConnections runs
            // first, then the portaldb connection from above goes back through closeConnection;
            // conn is passed even when it is still null because opening failed.
            closeConnections();
            getServerContext().getDatabase("portaldb").closeConnection(conn);
        }
    }

    /**
     * Connections are released in the finally blocks of processRequest and handleDecryptionShare,
     * and the fields need no release, so this override does no work.
     */
    @Override
    public void cleanUp() {
        // nothing to clean up
    }

    //Handle the Portal Desktop request to create an authentication session.
    private final void handleRequestAuthSession(RequestAuthSessionMsg requestMsg) 
                                                throws AuthSessionException {
        // The base URL is looked up per organisation on every login request rather than cached in
        // this handler.
        String baseUrl = OrgConfigDao.getBaseUrl(this.orgId);
        // This throw sits outside the try below. No result message is written by this method, and
        // processRequest's catch handles the code-14 exception.
        if (null == baseUrl) {
            throw new AuthSessionException("SecSign ID Portal Desktop base URL not set in the properties file.", 
                                                    14);
        }
        // Built with status 0 but only written after the login succeeded and the session fields
        // were copied in.
        AuthSessionResponseMsg responseMsg = new AuthSessionResponseMsg(0);
        // Cope with Portal Desktop auth session failures:
        try {
            // The login receives the user id from the request, the organisation, a fixed client
            // label and session name, the remote and local addresses and the base URL, but no
            // database connection.
            SessionLookupResult lookupSession = this.portalManager.loginPortalDesktop(
                                                    requestMsg.getUserId(), this.orgId, "Portal Desktop client", 
                                                    getRemoteAddress(), "Portal Desktop", baseUrl, getLocalAddress());
            // A lookup error is turned into an AuthSessionException with code 22 inside the try.
            // It therefore reaches the catch below, which sends the error text to the client
            // before rethrowing.
            if(lookupSession.isError()) {
                String errorMsgText = lookupSession.getErrorMessage();
                Logger.logError(errorMsgText);
                throw new AuthSessionException(errorMsgText, 22);
            }
            // get auth session data to write result
            AuthSession authSession = lookupSession.getSession();
            // The expiration date is logged as returned by the session, with no formatting applied
            // here.
            Logger.logInfo("Portal Desktop got authentication session '" + authSession.getId() + " which will expire at "
                    + authSession.getExpirationDate() + ".");
            // Expiration date, session id and icon data are the fields taken from the session;
            // nothing else from it reaches the client.
            responseMsg.setExpirationDate(authSession.getExpirationDate());
            responseMsg.setAuthSessionId(authSession.getId());
            responseMsg.setPassIcons(authSession.getIconData());
        } catch(AuthSessionException ex) {
            // Error code and message of the exception become the result sent to the client.
            int status = ex.getErrorCode();
            Logger.logError("Could not create an authentication session for the Portal Desktop of the SecSign ID '" + 
                         requestMsg.getUserId() + "': " + ex.getMessage() + ", status = " + status);
            // The result message goes out first, then the exception is rethrown so processRequest
            // rolls back. The writeResult call below is skipped on this path.
            sendResultMessage(status, ex.getMessage());
            throw ex;
        }     
        // Reached only on success, so the client gets exactly one reply: this response or the
        // result message above.
        writeResult(responseMsg);
    }
    
    //Handle the Portal Api request to create an authentication session.
    private final void handleRequestApplicationAuthSession(RequestApplicationAuthSessionMsg requestMsg, Connection conn)
            throws AuthSessionException {
        // Settings are read up front because the mobile host/port lookup below needs them.
        ServerConfig config = getServerContext().getSettings();
        String baseUrl = OrgConfigDao.getBaseUrl(this.orgId);
        // As in the Desktop login, this throw and the code-14 throw after it are outside the try,
        // so no result message is written by this method for them.
        if (null == baseUrl) {
            throw new AuthSessionException("SecSign ID Portal Desktop base URL not set in the properties file.", 
                                                    14);
        }
        TCPHostPort mobileHostPort;
        try {
            // Host and port are resolved per organisation. A MalformedURLException is turned into
            // an AuthSessionException with code 14 and the original message.
            mobileHostPort = config.getMobileHostPort(this.orgId);
        } catch (MalformedURLException ex) {
            throw new AuthSessionException("Could not create an authentication session for the Portal API call" + 
                                                    " because the mobile host and port is not set: " + ex.getMessage(), 
                                                    14);
        }
        // Api response with status 0, filled only on success.
        ApplicationAuthSessionResponseMsg responseMsg = new ApplicationAuthSessionResponseMsg(0);
        // Cope with Portal Api auth session failures:
        try {
            // Combines a fixed prefix with the application name; the application "Sync" gives
            // "Portal Api - Sync". The same string is passed for both name parameters.
            String authSessionName = "Portal Api - " + requestMsg.getApplicationName();
            // Unlike the Desktop login, this call gets the application id and the transaction's
            // connection, so its database work commits or rolls back with the request.
            SessionLookupResult lookupSession = this.portalManager.loginPortalApi(
                                                    requestMsg.getUserId(), this.orgId,
                                                    requestMsg.getApplicationId(), 
                                                    authSessionName, getRemoteAddress(), 
                                                    authSessionName, baseUrl, getLocalAddress(), conn);
            // An error in the lookup result becomes code 22 inside the try, so the catch below
            // reports it to the client.
            if(lookupSession.isError()) {
                String errorMsgText = lookupSession.getErrorMessage();
                Logger.logError(errorMsgText);
                throw new AuthSessionException(errorMsgText, 22);
            }
            // get auth session data to write result
            AuthSession authSession = lookupSession.getSession();
            Logger.logInfo("Portal Api Call got authentication session '" + authSession.getId() + " which will expire at "
                        + authSession.getExpirationDate() + ".");
            responseMsg.setExpirationDate(authSession.getExpirationDate());
            responseMsg.setAuthSessionId(authSession.getId());
            responseMsg.setPassIcons(authSession.getIconData());
            // The mobile host/port, as text, goes into the response's user id field.
            responseMsg.setUserId(mobileHostPort.toString());
            // The application id is taken from the created session, not echoed from the request.
            responseMsg.setApplicationId(authSession.getApplicationId());
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not create an authentication session for the Portal API call of the SecSign ID '" + 
                         requestMsg.getUserId() + "': " + ex.getMessage() + ", status = " + status);
            // Result message before rethrow, as in the Desktop login; the response below is not
            // written on this path.
            sendResultMessage(status, ex.getMessage());
            throw ex;
        }     
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to get a certain authentication session's state.
    private final void handleGetAuthSessionState(GetAuthSessionStateMsg requestMsg, Connection conn) 
                                                 throws AuthSessionException {
        // Response built with status 0; the state itself travels in the state field set below.
        AuthSessionStateMsg responseMsg = new AuthSessionStateMsg(0);
        // Cope with login errors:
        try {
            // login resolves the auth session id inside the request transaction into a status, a
            // SecSign ID name and the session id bytes.
            PortalSessionService.LoginResult loginResult = this.portalManager.login(requestMsg.getAuthSessionId(), conn);
            int status = loginResult.getStatus();
            String secSignIdName = loginResult.getSecSignId();
            byte[] guid = loginResult.getSessionId();
            Logger.logInfo("Portal Desktop got authentication session state " + status + " for session ID "
                        + requestMsg.getAuthSessionId() + ", real user name is " + secSignIdName);
            // The status from login is passed through unchanged, so the client reads the outcome
            // of the authentication from it rather than from the result code.
            responseMsg.setAuthSessionState(status);
            responseMsg.setSecSignIdUserName(secSignIdName);
            // The session id bytes from login go to the client in the portal session id field.
            responseMsg.setPortalDesktopSessionId(guid);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not query the authentication session state for the Portal Desktop auth session " + 
                         requestMsg.getAuthSessionId() +  "': " + ex.getMessage() + ", status = " + status);
            // Only AuthSessionException is caught here. Its code and message go to the client
            // before the rethrow.
            sendResultMessage(status, ex.getMessage());
            throw ex;
        }
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to cancel a certain authentication session.
    private final void handleCancelAuthSession(CancelAuthSessionMsg requestMsg)
                                               throws AuthSessionException {
        // The reply is a SimpleRequestMsg built with 0; it carries no session data.
        SimpleRequestMsg responseMsg = new SimpleRequestMsg(0);
        // Cope with login errors:
        try {
            // verifyLogin is called with the auth session id and the local address and no
            // connection. Whatever it changes is outside the request transaction.
            this.portalManager.verifyLogin(requestMsg.getAuthSessionId(), getLocalAddress());
            // Logged only when verifyLogin returned without throwing.
            Logger.logInfo("Canceled the Portal Desktop authentication session state with ID " + requestMsg.getAuthSessionId() + ".");
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not cancel the authentication session for the Portal Desktop auth session " + 
                         requestMsg.getAuthSessionId() +  "': " + ex.getMessage() + ", status = " + status);
            // The client gets the exception's code and message, then processRequest rolls back and
            // wraps the exception.
            sendResultMessage(status, ex.getMessage());
            throw ex;
        }
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to list folders.
    private final void handleGetFolders(GetFoldersRequestMsg requestMsg, Connection conn) 
                                        throws AuthSessionException, SecResultException {
        // Shared pattern of the handlers below: call PortalSessionService with the session id and
        // request fields. On a caught exception, log it, send an error result with its code to the
        // client and rethrow so processRequest rolls back. On success, write the returned message.
        GetFoldersResponseMsg responseMsg;
        try {
            // Session id and folder id select the listing, read through the request transaction.
            responseMsg = this.portalManager.listFolders(requestMsg.getSessionId(), requestMsg.getFolderId(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            // Logged as a warning, while most handlers log errors. The session id bytes are
            // printed as hex.
            Logger.logWarning("Could not retrieve the accessible folders of Portal Desktop session " + 
                        HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            // sendErrorResult gets both the code and the exception, whereas AuthSessionException
            // paths elsewhere send just the message text.
            sendErrorResult(status, ex);
            throw ex;
        }
        // A null listing writes nothing, so this handler sends no reply for the request, and the
        // transaction still commits.
        if (responseMsg != null) {
            writeResult(responseMsg);
        }
    }

    //Handle the Portal Desktop request to list folder content.
    private final void handleGetFolderContent(GetFolderContentMsg requestMsg, Connection conn) 
                                              throws AuthSessionException, SecResultException {
        FolderContentMsg responseMsg;
        try {
            // The folder id comes first here, then the session id and the recursive flag; this
            // order differs from most calls, which start with the session id.
            responseMsg = this.portalManager.listFolderContents(requestMsg.getFolderId(), 
                                            requestMsg.getSessionId(), requestMsg.getRecursive(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            // The log names the folder id as well as the hex session id, so failed listings can be
            // matched to a folder.
            Logger.logError("Could not retrieve the content of the folder " + requestMsg.getFolderId() 
                    + " queried in the Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId())
                    + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        // Written without a null check, unlike handleGetFolders.
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to create a folder.
    private final void handleCreateFolder(CreateFolderMsg requestMsg, Connection conn)   
                                          throws AuthSessionException, SecResultException {
        FolderMsg responseMsg;
        try {
            // Name and parent folder id come straight from the request; any checks on them are up
            // to createFolder.
            responseMsg = this.portalManager.createFolder(requestMsg.getSessionId(), requestMsg.getFolderName(), 
                                                    requestMsg.getParentFolderId(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            // Error status taken from getCode, as in the other handlers that catch only
            // SecResultException.
            Logger.logError("Could not create folder of Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId())
                    + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }

    //Handle the Portal Desktop request to delete an item (folder or doc).
    private final void handleDeleteItem(DeleteItemMsg requestMsg, Connection conn) 
                                        throws AuthSessionException, SecResultException {
        ItemSelectionMsg responseMsg;
        try {
            // One call covers folders and documents. isDocument, the list of item ids and the item
            // type travel together, so several items can be removed in one request.
            responseMsg = this.portalManager.deleteItems(requestMsg.getSessionId(), requestMsg.isDocument(), 
                                    requestMsg.getItemIds(), requestMsg.getTypeOfItems(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not delete item of Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId())
                    + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        // The ItemSelectionMsg returned by deleteItems is the reply.
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to rename a folder.
    private final void handleRenameFolder(RenameFolderMsg requestMsg, Connection conn)
                                          throws AuthSessionException, SecResultException {
        RenameFolderResponseMsg responseMsg;
        try {
            // Folder id and new name; the response type is specific to folder renames.
            responseMsg = this.portalManager.renameFolder(requestMsg.getSessionId(), requestMsg.getFolderId(), 
                                        requestMsg.getNewName(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not rename folder of Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId())
                    + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to move a folder into another folder.
    private final void handleMoveFolder(MoveFolderMsg requestMsg, Connection conn)   
                                        throws AuthSessionException, SecResultException {
       MoveFolderRequest responseMsg;
        try {
            // The folder and its new parent id are passed on; whether the target is valid is
            // decided by moveFolder.
            responseMsg = this.portalManager.moveFolder(requestMsg.getSessionId(), requestMsg.getFolderId(), 
                                    requestMsg.getNewParentFolderId(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not move folder of Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId())
                    + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        // Only written when moveFolder returned without an exception.
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to rename a document.
    private final void handleRenameDocument(RenameDocumentMsg requestMsg, Connection conn)   
                                            throws AuthSessionException, SecResultException {
       RenameDocumentResponseMsg responseMsg;
        try {
            // Document renames go through a separate service call from folder renames and use the
            // document id.
            responseMsg = this.portalManager.renameDocument(requestMsg.getSessionId(), requestMsg.getDocId(), 
                                                    requestMsg.getNewName(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not rename doc of Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId())
                    + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        // The RenameDocumentResponseMsg is written only on success.
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to set the deleted flag at a folder or doc.
    private final void handleSetDeletedFlag(SetDeletedFlagMsg requestMsg, Connection conn) 
                                            throws AuthSessionException, SecResultException {
        SetItemStateMsg responseMsg;
        try {
            // Handlers catching both exception kinds answer AuthSessionException with a
            // plain result message, and RestException with an error result built from the
            // exception.
            responseMsg = this.portalManager.setDeletedFlag(requestMsg.getSessionId(), requestMsg.getItemId(), 
                                            requestMsg.getFlag(), requestMsg.getType(), conn);
        } catch(AuthSessionException ex) {
            // AuthSessionException provides its status through getErrorCode, unlike the getCode of
            // SecResultException.
            int status = ex.getErrorCode();
            Logger.logError("Could not set the deleted flag of Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId())
                    + ": " + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not set the deleted flag of Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId())
                    + ": " + ex.getMessage() + ", status = " + status);
            // The SecResultException branch sends the code together with the exception.
            sendErrorResult(status, ex);
            throw ex;
        }
        // The SetItemStateMsg is written only when neither catch ran.
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to list deleted items.
    private final void handleGetDeletedItems(GetDeletedItemsMsg requestMsg, Connection conn)
                                             throws AuthSessionException, SecResultException {
        DeletedItemsResultMsg responseMsg;
        try {
            // Only the session id is needed; the deleted items are looked up for that session.
            responseMsg = this.portalManager.listDeletedItems(requestMsg.getSessionId(), conn);
        } catch(AuthSessionException ex) {
            // Both exception kinds are caught here, each with its own result call, then rethrown.
            int status = ex.getErrorCode();
            Logger.logError("Could not get the deleted items of Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId())
                    + ": " + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not get the deleted items of Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId())
                    + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }

    //Handle the Portal Desktop request to move items.
    private final void handleMoveItems(MoveItemsMsg requestMsg, Connection conn) 
                                       throws AuthSessionException, SecResultException {
        CopyItemsMsg responseMsg;
        try {
            // One call serves move and copy. isCopy chooses between them, and the item ids, their
            // kind and the source and target folders come with it.
            responseMsg = this.portalManager.copyOrMoveItems(requestMsg.getSessionId(), requestMsg.getItemIds(), 
                                            requestMsg.isDocument(), requestMsg.getSrcFolderId(), 
                                            requestMsg.getTargetFolderId(), requestMsg.isCopy(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not move items of Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId())
                    + ": " + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            // This branch reads getResultCode, while earlier handlers use getCode; keep the
            // accessor each handler already uses.
            int status = ex.getResultCode();
            Logger.logError("Could not move items of Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId())
                    + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }    
    
    //Handle the Portal Desktop request to create a shared access link.
    private final void handleCreateSharedAccessLink(CreateSharedAccessLinkMsg requestMsg, Connection conn) 
                                                    throws AuthSessionException, SecResultException {
        SharedAccessMsg responseMsg;
        try {
            // Password, retention period and the organisation id go with the item. The
            // organisation comes from this handler, not from the request.
            responseMsg = this.portalManager.createSharedAccessLink(requestMsg.getSessionId(), requestMsg.getItemId(), 
                                            requestMsg.getTypeOfItem(), requestMsg.getPassword(), 
                                            requestMsg.getRetentionPeriod(), this.orgId, conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not create a shared access link for Portal Desktop session " 
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not create a shared access link for Portal Desktop session " 
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }    
    
    //Handle the Portal Desktop request to delete a shared access link.
    private final void handleDeleteSharedAccessLink(DeleteSharedAccessLinkMsg requestMsg, Connection conn) 
                                                    throws AuthSessionException, SecResultException {
        SharedAccessIdMsg responseMsg;
        try {
            // A link is identified by its shared access id alone, together with the session.
            responseMsg = this.portalManager.deleteSharedAccessLink(requestMsg.getSessionId(), 
                                                requestMsg.getSharedAccessId(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not delete a shared access link for Portal Desktop session " 
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            // The AuthSessionException branch sends only the exception message with its code.
            sendResultMessage(status, ex.getMessage());
            throw ex;
       } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not delete a shared access link for Portal Desktop session " 
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
           throw ex;
        }
        writeResult(responseMsg);
    }    
    
    //Handle the Portal Desktop request to update a shared access link.
    private final void handleUpdateSharedAccessLink(UpdateSharedAccessLinkMsg requestMsg, Connection conn) 
                                                    throws AuthSessionException, SecResultException {
        UpdateSharedAccessMsg responseMsg;
        try {
            // Flag defaults: a null first flag counts as true, while a null second or third flag
            // counts as false. Boolean.FALSE for the first flag gives false, and Boolean.TRUE for
            // the second gives true.
            responseMsg = this.portalManager.updateSharedAccessLink(requestMsg.getSessionId(), 
                                            requestMsg.getSharedAccessId(), requestMsg.getPassword(), 
                                            requestMsg.getRetentionPeriod(), 
                                            ((null == requestMsg.getFirstFlag()) || requestMsg.getFirstFlag()),
                                            Boolean.TRUE.equals(requestMsg.getSecondFlag()),
                                            Boolean.TRUE.equals(requestMsg.getThirdFlag()), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not update a shared access link for Portal Desktop session " 
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not update a shared access link for Portal Desktop session " 
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }    
    
    //Handle the Portal Desktop request to accept a folder access invitation for this user.
    private final void handleAcceptFolderAccessInvitation(AcceptFolderAccessInvitationMsg requestMsg, Connection conn)
                                                          throws AuthSessionException, SecResultException {
        FolderInvitationMsg responseMsg;
        try {
            // Accepting needs the folder id and the group id of the SecSign ID from the request.
            responseMsg = this.portalManager.acceptFolderInvitation(requestMsg.getSessionId(), 
                                            requestMsg.getFolderId(), requestMsg.getSecSignIdGroupId(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not accept a folder access invitation for Portal Desktop session " 
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not accept a folder access invitation for Portal Desktop session " 
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }    
    
    //Handle the Portal Desktop request to create or update a folder access.
    private final void handleCreateUpdateFolderAccess(CreateUpdateFolderAccessMsg requestMsg, Connection conn) 
                                                      throws AuthSessionException, SecResultException {
        UpdateFolderAccessMsg responseMsg;
        try {
            // Read, write and delete permissions, the receiver's SecSign ID and group id, and this
            // handler's organisation id are passed through in one call.
            responseMsg = this.portalManager.createOrUpdateFolderAccess(requestMsg.getSessionId(), 
                                    requestMsg.getFolderId(), requestMsg.getRcvSecSignId(), 
                                    requestMsg.getRcvSecSignIdGroupId(), requestMsg.getCanRead(), 
                                    requestMsg.getCanWrite(), requestMsg.getCanDelete(), this.orgId, conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            // The log names the folder id in both catch branches, so failures can be traced per
            // folder.
            Logger.logError("Could not create or update a folder access for Folder " + requestMsg.getFolderId() 
                    + " for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                    + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not create or update a folder access for Folder " + requestMsg.getFolderId() 
                    + " for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                    + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }    
    
    //Handle the Portal Desktop request to delete a folder access link.
    private final void handleDeleteFolderAccess(DeleteFolderAccessMsg requestMsg, Connection conn) 
                                                throws AuthSessionException, SecResultException {
        DeleteFolderAccessRequest responseMsg;
        try {
            // Removing access names the folder, the SecSign ID to remove and its group id. Only
            // SecResultException is caught here.
            responseMsg = this.portalManager.deleteFolderAccess(requestMsg.getSessionId(), requestMsg.getFolderId(), 
                                            requestMsg.getSecSignIdToRemove(), requestMsg.getSecSignIdGroupId(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            // Status comes from getCode in this handler.
            Logger.logError("Could not delete a folder access for Folder " + requestMsg.getFolderId() 
                    + " for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                    +  ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }    
    
    //Handle the Portal Desktop request to send an email.
    private final void handleSendEmail(SendEmailMsg requestMsg, Connection conn)  
                                       throws AuthSessionException, SecResultException {
        AckMsg responseMsg;
        try {
            // Receiver, subject and text go to sendEmail together with the request connection.
            responseMsg = this.portalManager.sendEmail(requestMsg.getSessionId(), requestMsg.getReceiver(),
                                    requestMsg.getSubject(), requestMsg.getMailText(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            // The log includes the receiver as given in the request.
            Logger.logError("Could not send an email to " + requestMsg.getReceiver() 
                    + " for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not send an email to " + requestMsg.getReceiver() 
                    + " for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }    
    
    //Handle the Portal Desktop request to validate a SecSign ID.
    private final void handleValidateSecSignId(ValidateSecSignIdMsg requestMsg, Connection conn) 
                                               throws AuthSessionException, SecResultException {
        SecSignIdValidityMsg responseMsg;
        try {
            // The SecSign ID to check is passed as given, together with the session.
            responseMsg = this.portalManager.validateSecSignId(requestMsg.getSessionId(), 
                                            requestMsg.getSecSignId(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not validate SecSign ID " + requestMsg.getSecSignId() 
                        + " for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not validate SecSign ID " + requestMsg.getSecSignId() 
                        + " for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }    
    
    //Handle the Portal Desktop request to get a message.
    private final void handleGetMessage(GetMessageMsg requestMsg, Connection conn) 
                                        throws AuthSessionException, SecResultException {
        SendMessageMsg responseMsg;
        try {
            // A message is fetched by its message id within the caller's session.
            responseMsg = this.portalManager.getMessage(requestMsg.getSessionId(), 
                                            requestMsg.getMsgId(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not get message with id=" + requestMsg.getMsgId() 
                        + " for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not get message with id=" + requestMsg.getMsgId() 
                        + " for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }  
    
    //Handle the Portal Desktop request to get the folders accepted by this user.
    private final void handleGetAcceptedFolders(GetAcceptedFoldersMsg requestMsg, Connection conn) 
                                                throws AuthSessionException, SecResultException {
        GetFoldersMsg responseMsg;
        try {
            // The acceptedOnly flag from the request is passed through to narrow the listing.
            responseMsg = this.portalManager.listAcceptedFolders(requestMsg.getSessionId(), 
                                                    requestMsg.getAcceptedOnly(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not get accepted folders for Portal Desktop session " 
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() 
                    + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not get accepted folders for Portal Desktop session " 
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    } 
    
    //Handle the Portal Desktop request to list donored folders.
    private final void handleGetDonoredFolders(GetDonoredFoldersMsg requestMsg, Connection conn) 
                                               throws AuthSessionException, SecResultException {
        FoldersListMsg responseMsg;
        try {
            // The request's donored flag is passed straight to listDonoredFolders.
            responseMsg = this.portalManager.listDonoredFolders(requestMsg.getSessionId(), 
                                                            requestMsg.getDonored(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not get donored folders for Portal Desktop session " 
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not get donored folders for Portal Desktop session " 
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    } 
    
    //Handle the Portal Desktop request to initiate an upload.
    private final void handleInitiateUpload(InitiateUploadMsg requestMsg) 
                                            throws AuthSessionException, SecResultException {
        ObjectKeyResponse responseMsg;
        try {
            // Starting an upload gets no connection. File name, size, target folder, base document
            // id, attachment identifier and number of parts go along, and processRequest returns
            // false afterwards.
            responseMsg = this.portalManager.startDocumentUpload(requestMsg.getSessionId(), 
                                            requestMsg.getFilename(), requestMsg.getFilesize(), 
                                            requestMsg.getFolderId(), requestMsg.getBaseSdeDocumentId(), 
                                            requestMsg.getMsgAttachmentIdentifier(), requestMsg.getNoOfParts());
        } catch(SecResultException ex) {
            int status = ex.getCode();
            // Logged with the hex session id only; the file name is not included.
            Logger.logError("Could not initiate an upload for Portal Desktop session " 
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() 
                    + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    } 
    
    //Handle the Portal Desktop request to upload a part.
    private final void handleUploadPart(UploadPartMsg requestMsg, Connection conn) 
                                        throws AuthSessionException, SecResultException {
        NoPayloadMsg responseMsg;
        try {
            // The object key and part number identify the piece, and the content bytes are stored
            // through the request connection.
            responseMsg = this.portalManager.uploadDocumentPart(requestMsg.getSessionId(), 
                                    requestMsg.getObjectKey(), requestMsg.getPartNo(), 
                                    requestMsg.getContent(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not upload a doc part for Portal Desktop session " 
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() 
                    + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        // A payload-less reply acknowledges each stored part.
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to complete an upload.
    private final boolean handleCompleteUpload(CompleteUploadMsg requestMsg, Connection conn)
                                               throws AuthSessionException, SecResultException {
        // True unless completion answers with an ObjectKeyMsg.
        boolean blockedRef = true;
        PortalDesktopResultCodeMsg responseMsg;
        try {
            // Completion is keyed by the object key returned when the upload was started.
            responseMsg = this.portalManager.completeUpload(requestMsg.getSessionId(), 
                                                requestMsg.getObjectKey(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not complete upload for Portal Desktop session " 
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() 
                    + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        // An ObjectKeyMsg reply makes the return value false; any other PortalDesktopResultCodeMsg
        // keeps it true.
        if(responseMsg instanceof ObjectKeyMsg) {
            blockedRef = false;
        }
        // The reply is written before the return value reaches processRequest.
        writeResult(responseMsg);
        return blockedRef;
    }
    
    //Handle the Portal Desktop request to upload a small document.
    private final void handleUploadSmallDocument(UploadSmallDocMsg requestMsg, Connection conn) 
                                                 throws AuthSessionException, SecResultException {
        PortalDesktopResultCodeMsg responseMsg;
        try {
            // A small upload carries its whole content in one message, with the same metadata as
            // an upload start, and runs on the request connection.
            responseMsg = this.portalManager.uploadSmallDocument(requestMsg.getSessionId(), 
                                            requestMsg.getFilename(), requestMsg.getFilesize(), 
                                            requestMsg.getFolderId(), requestMsg.getBaseSdeDocumentId(), 
                                            requestMsg.getMsgAttachmentIdentifier(), requestMsg.getContent(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not complete the small doc upload for Portal Desktop session "
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to cancel an upload or download.
    private final void handleCancelTransfer(CancelTransferMsg requestMsg, Connection conn)
                                            throws AuthSessionException, SecResultException {
        ObjectUploadMsg responseMsg;
        try {
            // isUpload picks the direction to cancel. It is also used to word the log line below
            // as "upload" or "download".
            responseMsg = this.portalManager.cancelTransfer(requestMsg.getSessionId(), 
                                            requestMsg.getObjectKey(), requestMsg.isUpload(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not cancel the " + (requestMsg.isUpload() ? "upload" : "download") 
                    + " for object key " + requestMsg.getObjectKey() + " and Portal Desktop session "
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                    + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not cancel the " + (requestMsg.isUpload() ? "upload" : "download") 
                    + " for object key " + requestMsg.getObjectKey() + " and Portal Desktop session "
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                    + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to initiate a download.
    private final void handleInitiateDownload(InitiateDownloadMsg requestMsg, Connection conn) 
                                              throws AuthSessionException, SecResultException {
        ObjectKeyRequest responseMsg;
        try {
            // The number and size of parts come from the client and are passed unchanged to the
            // download start.
            responseMsg = this.portalManager.startDocumentDownload(requestMsg.getSessionId(), 
                                requestMsg.getDocId(), requestMsg.getNoOfParts(), 
                                requestMsg.getSizeOfParts(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not initiate the download for doc id " + requestMsg.getDocId() 
                + " with " + requestMsg.getNoOfParts() + " parts for Portal Desktop session "
                + HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to download a part.
    private final boolean handleDownloadPart(DownloadPartMsg requestMsg, Connection conn) 
                                             throws AuthSessionException, SecResultException {
        // False unless the part check below matches.
        boolean blockedRef = false;
        DocumentContentMsg responseMsg;
        try {
            // The count is compared before the part is fetched. With a reported count of 4,
            // requesting part 4 returns true and part 2 returns false. If getDownloadPartCount
            // throws, the part is not downloaded.
            if(this.portalManager.getDownloadPartCount(requestMsg.getObjectKey()) == requestMsg.getPartNo()) {
                blockedRef = true;
            }
            // The part is read through the request connection and returned as document content.
            responseMsg = this.portalManager.downloadDocumentPart(requestMsg.getSessionId(), 
                                        requestMsg.getObjectKey(), requestMsg.getPartNo(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not download part " + requestMsg.getPartNo()
                    + " with object key " + requestMsg.getObjectKey() + " for Portal Desktop session "
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                    + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not download part " + requestMsg.getPartNo()
                    + " with object key " + requestMsg.getObjectKey() + " for Portal Desktop session "
                    + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                    + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
        return blockedRef;
    }
    
    //Handle the Portal Desktop request to download a small document.
    private final void handleDownloadSmallDocument(DownloadSmallDocMsg requestMsg, Connection conn) 
                                                   throws AuthSessionException, SecResultException {
        UploadContentMsg responseMsg;
        try {
            // The whole document is returned in one reply, read through the request connection.
            responseMsg = this.portalManager.downloadSmallDocument(requestMsg.getSessionId(), 
                                    requestMsg.getDocId(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            boolean mapStatus = false;
            // Code 9000000 is mapped to 1000002 for the client. For example, a failure with
            // 9000000 sends 1000002, while a failure with 300 sends 300 unchanged.
            if(status == 9000000) {
                status = 1000002;
                mapStatus = true;
            }
            Logger.logError("Could not download small document '" + requestMsg.getDocId() 
                    + "' for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            // With a mapped code, a new RestException carrying 1000002 and the original message is
            // thrown instead of the original exception, so the rethrown error matches what the
            // client received.
            if(mapStatus) {
                throw new RestException(ex.getMessage(), 1000002);
            } else {
                throw ex;
            }
        }
        // Written only when downloadSmallDocument returned without an exception.
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to send a SecSign ID message.
    private final boolean handleSendMessage(SendMessageRequestMsg requestMsg, Connection conn) 
                                            throws AuthSessionException, SecResultException {
        boolean blockedRef = false;
        PortalDesktopResultCodeMsg responseMsg;
        try {
            // Zero following uploads sends at once through sendMessage and returns true. With 2
            // following uploads, sendMessageWithUploads receives the count 2 and false is
            // returned.
            if(requestMsg.getNoOfFollowingFileUploads() == 0) {
                blockedRef = true;
                // On both paths two new empty lists fill the list parameters after the recipients,
                // so only the recipients from the request are used.
                responseMsg = this.portalManager.sendMessage(requestMsg.getSessionId(), requestMsg.getRecipients(), 
                                                new ArrayList<String>(), new ArrayList<String>(), 
                                                requestMsg.getSubject(), requestMsg.getTextNote(), requestMsg.getDocIds(), 
                                                requestMsg.getInReplyToMsgId(), requestMsg.getDraftId(), conn);
            } else {
                // The count of following uploads is passed on so the service knows how many
                // uploads belong to this message.
                responseMsg = this.portalManager.sendMessageWithUploads(requestMsg.getSessionId(), requestMsg.getRecipients(), 
                                                new ArrayList<String>(), new ArrayList<String>(), 
                                                requestMsg.getSubject(), requestMsg.getTextNote(), requestMsg.getDocIds(), 
                                                requestMsg.getInReplyToMsgId(), requestMsg.getDraftId(), 
                                                requestMsg.getNoOfFollowingFileUploads(), conn);
            }
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not send message for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not send message for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
        return blockedRef;
    }
   
    //Handle the Portal Desktop request to retrieve the draft list.
    private final void handleGetDraftList(GetDraftListMsg requestMsg, Connection conn) 
                                          throws AuthSessionException, SecResultException {
        SetDraftsMsg responseMsg;
        try {
            // Only the session id is needed to list the drafts.
            responseMsg = this.portalManager.listDrafts(requestMsg.getSessionId(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not get the draft list for Portal Desktop session " 
                        + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not get the draft list for Portal Desktop session " 
                        + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to retrieve a draft.
    private final void handleGetDraft(GetDraftMsg requestMsg, Connection conn) 
                                      throws AuthSessionException, SecResultException {
        SetDraftMsg responseMsg;
        try {
            // A draft is fetched by its draft id within the caller's session.
            responseMsg = this.portalManager.getDraft(requestMsg.getSessionId(), 
                                    requestMsg.getDraftId(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not get the draft with draftId " + requestMsg.getDraftId() 
                        + " for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not get the draft with draftId " + requestMsg.getDraftId() 
                        + " for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to store or update a draft.
    private final void handleStoreUpdateDraft(StoreUpdateDraftMsg requestMsg, Connection conn) 
                                              throws AuthSessionException, SecResultException {
        DraftIdMsg responseMsg;
        try {
            // Store and update share one call. The draft id, message id, recipients, document ids,
            // subject and text go along, and two empty lists fill the list parameters after the
            // recipients.
            responseMsg = this.portalManager.storeDraft(requestMsg.getSessionId(), requestMsg.getDraftId(), 
                                                    requestMsg.getMessageId(), requestMsg.getRecipients(), 
                                                    new ArrayList<String>(), new ArrayList<String>(), requestMsg.getDocIds(), 
                                                    requestMsg.getSubject(), requestMsg.getTextNote(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not store/update draft with draftId " + requestMsg.getDraftId() 
                        + " and msgId " + requestMsg.getMessageId() + " for Portal Desktop session " 
                        + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not store/update draft with draftId " + requestMsg.getDraftId() 
                        + " and msgId " + requestMsg.getMessageId() + " for Portal Desktop session " 
                        + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to delete a draft.
    private final void handleDeleteDraft(DeleteDraftMsg requestMsg, Connection conn)
                                         throws AuthSessionException, SecResultException {
        DeleteDraftRequest responseMsg;
        try {
            // Deletion needs only the session and the draft id.
            responseMsg = this.portalManager.deleteDraft(requestMsg.getSessionId(), 
                                requestMsg.getDraftId(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not delete draft with draftId " + requestMsg.getDraftId() 
                        + " for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not delete draft with draftId " + requestMsg.getDraftId() 
                        + " for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to get a recursively collected doc list.
    private final void handleGetRecursiveDocList(GetRecursiveDocListMsg requestMsg, Connection conn) 
                                                 throws AuthSessionException, SecResultException {
        FolderDocumentsMsg responseMsg;
        try {
            // Only the session and the start folder id are passed; how deep the collection goes is
            // up to the service.
            responseMsg = this.portalManager.listRecursiveDocuments(requestMsg.getSessionId(), 
                                                    requestMsg.getFolderId(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not get the recursive doc list for folderId " + requestMsg.getFolderId() 
                        + " for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }

    //Handle the Portal Desktop request to create a folder hierarchy.
    private final void handleCreateFolderHierarchy(CreateFolderHierarchyMsg requestMsg, Connection conn) 
                                                   throws AuthSessionException, SecResultException {
        FolderListMsg responseMsg;
        try {
            // The folder sequence from the request is created below the given parent folder in one
            // call, on the request connection.
            responseMsg = this.portalManager.createFolderHierarchy(requestMsg.getSessionId(), requestMsg.getParentFolderId(),
                                                        requestMsg.getFolderSeq(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not create folder hierarchy for parentfolderId " + requestMsg.getParentFolderId() 
                        + " for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not create folder hierarchy for parentfolderId " + requestMsg.getParentFolderId() 
                        + " for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }

    //Handle the Portal Desktop request to retrieve the portal quota.
    private final void handleGetQuota(GetQuotaMsg requestMsg, Connection conn) 
                                      throws AuthSessionException, SecResultException {
        QuotaMsg responseMsg;
        try {
            // The quota is read per session.
            responseMsg = this.portalManager.getPortalQuota(requestMsg.getSessionId(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not get the Portal Quota for Portal Desktop session " 
                        + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not get the Portal Quota for Portal Desktop session " 
                        + HexUtil.toHex(requestMsg.getSessionId()) + ": " 
                        + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }

    //Handle the Portal Desktop request to retrieve the address book.
    private final void handleGetAddressBook(GetAddressBookMsg requestMsg, Connection conn) 
                                            throws AuthSessionException, SecResultException {
        AddressBookEntriesMsg responseMsg;
        try {
            // Only SecResultException is caught, and it is logged as a warning like the folder
            // listing.
            responseMsg = this.portalManager.getAddressBook(requestMsg.getSessionId(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logWarning("Could not get the address book for Portal Desktop session " + 
                        HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        // A null address book writes nothing, so there is no reply from this handler, and the
        // transaction still commits.
        if (responseMsg != null) {
            writeResult(responseMsg);
        }
    }

    //Handle the Portal Desktop request to create or update an address book entry.
    private final void handleCreateUpdateAddressBookEntry(CreateUpdateAddressBookEntryMsg requestMsg, Connection conn) 
                                                          throws AuthSessionException, SecResultException {
        AddressBookEntryMsg responseMsg;
        try {
            // The described SecSign ID and its note; one call creates or updates the entry.
            responseMsg = this.portalManager.createOrUpdateAddressBookEntry(requestMsg.getSessionId(), 
                                    requestMsg.getDescribedSecSignId(), requestMsg.getNote(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not create/update the address book entry '" + requestMsg.getDescribedSecSignId() 
                        + "' for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) 
                        + ": " + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not create/update the address book entry '" + requestMsg.getDescribedSecSignId() 
                        + "' for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) 
                        + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to delete an address book entry.
    private final void handleDeleteAddressBookEntry(DeleteAddressBookEntryMsg requestMsg, Connection conn) 
                                                    throws AuthSessionException, SecResultException {
        DeleteAddressBookEntryRequest responseMsg;
        try {
            // An entry is deleted by the SecSign ID it describes.
            responseMsg = this.portalManager.deleteAddressBookEntry(requestMsg.getSessionId(), 
                                                requestMsg.getSecSignId(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not delete the address book entry '" + requestMsg.getSecSignId() 
                        + "' for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) 
                        + ": " + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not delete the address book entry '" + requestMsg.getSecSignId() 
                        + "' for Portal Desktop session " + HexUtil.toHex(requestMsg.getSessionId()) 
                        + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }

    //Handle the Portal Desktop request to find SecSignIDs by pattern matching
    private final void handleFindSecSignIds(FindSecSignIdLikeMatchMsg requestMsg, Connection conn) 
                                            throws AuthSessionException, SecResultException {
        UserProfilesMsg responseMsg;
        try {
            // The request's list of SecSign IDs is passed as given.
            responseMsg = this.portalManager.findSecSignIds(requestMsg.getSessionId(), 
                                                requestMsg.getSecSignIds(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not find secsign ids for Portal Desktop session " + 
                        HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not find secsign ids for Portal Desktop session " + 
                        HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }

    //Handle the Portal Desktop request to create, update or delete a note.
    private final void handleCreateUpdateDeleteNote(CreateUpdateDeleteNoteMsg requestMsg, Connection conn) 
                                                    throws AuthSessionException, SecResultException {
        NoteMsg responseMsg;
        try {
            // One call covers create, update and delete. The delete flag is passed along with the
            // note id, folder id, parent id and content.
            responseMsg = this.portalManager.manageNote(requestMsg.getSessionId(), requestMsg.getDelete(), 
                                                requestMsg.getNoteId(), requestMsg.getFolderId(), requestMsg.getParentId(),
                                                requestMsg.getNoteContent(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not create, update or delete note for Portal Desktop session " 
                        + HexUtil.toHex(requestMsg.getSessionId()) + ": "
                        + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not create, update or delete note for Portal Desktop session " 
                        + HexUtil.toHex(requestMsg.getSessionId()) + ": "
                        + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to update own SecSignIDDetails.
    private final void handleUpdateSecSignIdDetails(UpdateSecSignIDDetailsMsg requestMsg, Connection conn) 
                                                    throws AuthSessionException, SecResultException {
        SecSignIDDetailsMsg responseMsg;
        try {
            // The single detail from the request is forwarded as given.
            responseMsg = this.portalManager.updateDetails(requestMsg.getSessionId(), requestMsg.getDetail(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not update SecSignID Details for Portal Desktop session " 
                        + HexUtil.toHex(requestMsg.getSessionId()) + ": "
                        + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not update SecSignID Details for Portal Desktop session " 
                        + HexUtil.toHex(requestMsg.getSessionId()) + ": "
                        + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }   
    
    //Handle the Portal Desktop request to send a confirm link for an email address.
    private final void handleSendConfirmEmail(SendConfirmEmailMsg requestMsg, Connection conn) 
                                              throws AuthSessionException, SecResultException {
        EmptyRequestMsg responseMsg;
        try {
            // The address to confirm is forwarded as given, together with the session.
            responseMsg = this.portalManager.sendEmailConfirmLink(requestMsg.getSessionId(), requestMsg.getEmail(), conn);
        } catch(AuthSessionException ex) {
            int status = ex.getErrorCode();
            Logger.logError("Could not send confirm link to email " + requestMsg.getEmail() + " for Portal Desktop session " 
                        + HexUtil.toHex(requestMsg.getSessionId()) + ": "
                        + ex.getMessage() + ", status = " + status);
            sendResultMessage(status, ex.getMessage());
            throw ex;
        } catch(SecResultException ex) {
            int status = ex.getResultCode();
            Logger.logError("Could not send confirm link to email " + requestMsg.getEmail() + " for Portal Desktop session " 
                        + HexUtil.toHex(requestMsg.getSessionId()) + ": "
                        + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }   
    
    //Handle the Portal Desktop request to logout.
    private final void handleLogout(LogoutMsg requestMsg, Connection conn) 
                                    throws AuthSessionException, SecResultException {
        PortalLogoutResponse responseMsg;
        try {
            // Logout runs on the request connection, so its session changes commit with the
            // request.
            responseMsg = this.portalManager.logout(requestMsg.getSessionId(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not process a logout for Portal Desktop session " + 
                            HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to change a folder's sorting.
    private final void handleChangeFolderSorting(ChangeFolderSortingMsg requestMsg, Connection conn) 
                                                 throws AuthSessionException, SecResultException {
        FolderSortingMsg responseMsg;
        try {
            // Sort type and sort order type for the folder are forwarded together.
            responseMsg = this.portalManager.changeFolderSorting(requestMsg.getSessionId(), 
                               requestMsg.getFolderId(), requestMsg.getSortType(), requestMsg.getSortOrderType(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not process a change folder sorting msg for Portal Desktop session " + 
                            HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }

    //Handle the Portal Desktop request to check a session.
    private final void handleCheckSession(CheckSessionMsg requestMsg, Connection conn) 
                                          throws AuthSessionException, SecResultException {
        SessionValidMsg responseMsg;
        try {
            // This request carries its session under getPortalDesktopSessionId rather than
            // getSessionId, and the log below prints that id.
            responseMsg = this.portalManager.checkSession(requestMsg.getPortalDesktopSessionId(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not process a check session msg for Portal Desktop session " + 
                            HexUtil.toHex(requestMsg.getPortalDesktopSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }
    
    //Handle the Portal Desktop request to get the versions of a document.
    private final void handleGetDocumentVersions(GetDocumentVersionsMsg requestMsg, Connection conn) 
                                                 throws AuthSessionException, SecResultException {
        AddDocumentsMsg responseMsg;
        try {
            // Versions are looked up by the base document id.
            responseMsg = this.portalManager.getDocumentVersions(requestMsg.getSessionId(), requestMsg.getBaseDocumentId(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not process a get document versions msg for Portal Desktop session " + 
                            HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }

    //Handle the Portal Desktop request to get the user history.
    private final void handleGetUserHistory(GetUserHistoryMsg requestMsg, Connection conn) 
                                            throws AuthSessionException, SecResultException {
        GetUserHistoryResponse responseMsg;
        try {
            // A timestamp and the requested user actions narrow the history that is returned.
            responseMsg = this.portalManager.getUserHistory(requestMsg.getSessionId(), 
                                    requestMsg.getTimeStamp(), requestMsg.getUserActions(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not process a get user history msg for Portal Desktop session " + 
                            HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }

    //Handle the Portal Desktop request to search.
    private final void handleSearch(SearchMsg requestMsg, Connection conn) 
                                            throws AuthSessionException, SecResultException {
        SearchResultListMsg responseMsg;
        try {
            // The keyword list is copied into a String array. An empty list gives an empty array.
            responseMsg = this.portalManager.searchItems(requestMsg.getSessionId(), 
                                    requestMsg.getKeyWords().toArray(new String[0]), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not process a search msg for Portal Desktop session " + 
                            HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }

    //Handle the Portal Desktop request to get encryption certificates.
    private final void handleGetEncryptionCertificates(GetEncryptionCertificatesMsg requestMsg, Connection conn) 
                                            throws AuthSessionException, SecResultException {
        GetEncryptionCertificatesResultMsg responseMsg;
        try {
            responseMsg = this.portalManager.getEncryptionCertificates(requestMsg.getSessionId(), 
                                    requestMsg.getSecSignIds(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            Logger.logError("Could not process a get encryption certs msg for Portal Desktop session " + 
                                    HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }

    //Handle the Portal Desktop request to set an encryption certificate.
    private final void handleSetEncryptionCertificate(SetEncryptionCertificateMsg requestMsg, Connection conn) 
                                                      throws AuthSessionException, SecResultException {
        SetEncryptionCertificateResultMsg responseMsg;
        try {
            // An empty certificate array is passed as null; a non-empty one is forwarded
            // unchanged.
            responseMsg = this.portalManager.setEncryptionCertificate(requestMsg.getSessionId(), 
                                    requestMsg.getEncryptionCertificate().length == 0 ? 
                                            null : requestMsg.getEncryptionCertificate(), conn);
        } catch(SecResultException ex) {
            int status = ex.getCode();
            // The log shows the code before mapping.
            Logger.logError("Could not process a set encryption cert msg for Portal Desktop session " + 
                                    HexUtil.toHex(requestMsg.getSessionId()) + ": " + ex.getMessage() + ", status = " + status);
            // map the internal error codes to the Portal result codes
            switch(status) {
                // Internal codes are translated to client codes: 301 becomes 1200001, 304 and 325
                // become 1200002, 2013 becomes 1200000 and 4016 becomes 1200003. Any other code,
                // such as 500, is sent unchanged.
                case 301:
                    status = 1200001;
                    break;
                case 304: 
                case 325:
                    status = 1200002;
                    break;
                case 2013:
                    status = 1200000;
                    break;
                case 4016:
                    status = 1200003;
                    break;
            }
            // The client receives the mapped code, but the rethrown exception keeps the original
            // one.
            sendErrorResult(status, ex);
            throw ex;
        }
        writeResult(responseMsg);
    }
    
    //Handle the request to retrieve the encrypted individual share for the specified modulus fingerprint of the public key
    protected boolean handleModulusFingerprint(ModulusFingerprintMessage requestMsg) throws AuthSessionException {
        // The fingerprint from the request is the only lookup key for the starter's share.
        byte[] modulusFingerPrint = requestMsg.getModFingerprint();
        Logger.logInfo("Client requests an encrypted share for the modulus fingerprint " + HexUtil.toHex(modulusFingerPrint));
        ShareResultMessage responseMsg;
        boolean blockedRef = false;
        // find the starter key share of the fingerprint
        StarterKeyShare keyFile = StarterKeyShare.findByHash(modulusFingerPrint);
        // An unknown fingerprint is answered with result 1 and no payload, and the method returns
        // true.
        if(null == keyFile) {
           Logger.logError("There is no approved SecSign SDE starter with the specified modulus finger print " 
                         + HexUtil.toHex(modulusFingerPrint));
           responseMsg = new ShareResultMessage(1, null);
           blockedRef = true;
        } else {
            // Share files are read from the configured content directory of transferred files.
            String dirName = getServerContext().getSettings().getTransferredFilesContentDir();
            if(null == dirName) {
                // A missing directory throws code 2 from here without writing a result;
                // processRequest's catch handles it.
                throw new AuthSessionException("No directory to store the content of the transferred files has been configured. " + 
                                                        "Property secsignidportal.transferredfiles.contentdir must have a value.", 2);
            }
            // read encrypted share
            File encShareFile = new File(dirName, keyFile.getShareFileName());
            // The log shows the absolute path so a missing share file can be located.
            Logger.logTrace("Reading the encrypted share to start the SDE server for " + keyFile.getName()
                         + " from " + encShareFile.getAbsolutePath());
            byte[] encPrivateKey;
            try {
                // The whole file is read into memory. An IOException becomes code 2, again without
                // a result written here.
                encPrivateKey = FileUtil.readFileBytes(encShareFile);
            } catch(IOException ex) {
                throw new AuthSessionException("Could not read the encrypted share to start the SDE server from a file: " + ex.getMessage(), 2);
            }
            // A found share is sent with result 0, and blockedRef stays false.
            responseMsg = new ShareResultMessage(0, encPrivateKey);
        }
        // Written on both branches, so the client always gets a ShareResultMessage when no
        // exception was thrown.
        writeResult(responseMsg);
        return blockedRef;
    }
    
    //Handle the pool of the decryption share sent by the shareholder
    protected boolean handleDecryptionShare(DecryptionShare requestMsg) throws AuthSessionException {
        // As in handleModulusFingerprint, the fingerprint locates the key share; here the
        // decrypted share from the request is pooled.
        byte[] modulusFingerPrint = requestMsg.getModFingerprint();
        Logger.logTrace("Client has sent a decrypted share for the modulus fingerprint " + HexUtil.toHex(modulusFingerPrint));
        ShareCountResult responseMsg;
        // find the starter key share of the fingerprint
        StarterKeyShare keyFile = StarterKeyShare.findByHash(modulusFingerPrint);
        // An unknown fingerprint is answered with code 1 and count -1, and no mail is sent.
        if(null == keyFile) {
           Logger.logError("There is no approved SecSign Portal starter with the specified modulus finger print " 
                        + HexUtil.toHex(modulusFingerPrint));
           responseMsg = new ShareCountResult(1, -1);
        } else {
            Logger.logInfo("Pooling the decrypted share from " + keyFile.getName() + ".");
            Connection conn = null;
            String infoMessageText = null;
            try {
                // Opens its own connection through getConnection, separate from the one
                // processRequest opened. Its commit here does not depend on the outer transaction.
                conn = getConnection("portaldb");
                conn.setAutoCommit(false);
                // The cast is inside the try, so a service of another type raises
                // ClassCastException, which the catch turns into code 2.
                DocumentFolderService noteService = (DocumentFolderService)getServerContext().getService();
                // poolShare returns how many shares are still missing; that count goes to the
                // client with result 0.
                int missingShares = noteService.poolShare(keyFile.getName(), requestMsg.getDecryptedShare());
                responseMsg = new ShareCountResult(0, missingShares);
                infoMessageText = keyFile.getName() + " has contributed to start the SecSign ID Portal. ";
                // Builds the mail text from the count. With 2 missing, the text ends with "2 more
                // starters are still required". With 0, it reports the start as completed. A
                // negative count sets the text to null, so no mail is sent.
                if(missingShares > 0) 
                    infoMessageText += missingShares + " more starters are still required to complete the SecSign ID Portal start.";
                else
                    if(missingShares == 0)
                        infoMessageText += "The SecSign ID Portal start has completed.";
                    else 
                        infoMessageText = null; 
                // Commits only the work of this connection.
                conn.commit();
            } catch(Exception ex) {
                // Any failure while pooling is answered with code 2 and count -1.
                Logger.logError("The Shamir share of " + keyFile.getName() + " could not be pooled: " + ex.getMessage());
                Logger.logException(ex);
                responseMsg = new ShareCountResult(2, -1);
                try {
                    Logger.logError("Rollback pool decrypted share: " + ex.getMessage());
                    // conn can still be null here if getConnection itself failed.
                    getServerContext().rollback(conn,ex);
                } catch (RuntimeException e1) {
                    Logger.logException(e1);
                    Logger.logError("Rollback pool decrypted share failed due to: " + e1.getMessage());
                } 
            } finally {
                // Only closeConnections runs here; conn is not handed to closeConnection as in
                // processRequest.
                closeConnections();
            }
            // The mail goes out after the try and only when text was set.
            if(infoMessageText != null)
                notifyStarters(infoMessageText);
        }
        // The count or error reply is written on every branch that reaches this line.
        writeResult(responseMsg);
        // Returns true on every path that finishes without an exception.
        return true;
    }
    
    private static void notifyStarters(String messageBody) {
        // Uses the server context reached through the static getServerContext, so no instance
        // state is needed.
        sendStarterMail(messageBody, getServerContext());
    }

    /**
     * Public and static, so callers outside a connection handler can pass their own context.
     */
    public static void sendStarterMail(String message, RequestContext serviceContext) {
        // Without a sender address the method logs and returns before looking up any starter, so
        // nobody is mailed.
        String fromAddress = serviceContext.getSettings().getMailAdminFrom();
        if(null == fromAddress) {
            Logger.logError("Cannot send an e-mail to the SecSign ID Portal starters since the property " 
                         + "secappserver.mail.admin.from is missing in the properties file.");
            return;
        }
        // Each starter key share's name is used as its e-mail address. An empty array sends
        // nothing.
        StarterKeyShare[] keyFiles = StarterKeyShare.getAllStarterKeys();
        for(StarterKeyShare sf : keyFiles) {
            String emailAddress = sf.getName();
            Logger.logVerbose("Sending an e-mail to Portal starter " + emailAddress);
            try {
                // Subject and sender are fixed per call; the cast gives the null argument the type
                // ContentItem[].
                serviceContext.sendEmail(emailAddress, "SecSign ID Portal start requires your attention", 
                                        message, fromAddress, (ContentItem[])null);
            } catch (SecSignerException ex) {
                // A failure for one starter is logged, and the loop continues with the remaining
                // starters.
                Logger.logError("Could not send an e-mail to the SecSign ID Portal starter \"" + emailAddress + "\": " + ex.getMessage());
                Logger.logException(ex);
            }		 
        }
    }
        
    /**
     * Builds the generic reply the client understands: a PortalDesktopResultCodeMsg carrying the
     * status, the server message and the severity as message type.
     */
    @Override
    protected boolean sendResult(int status, String errorMessage, int severity) {
        try {
            PortalDesktopResultCodeMsg responseMsg = new PortalDesktopResultCodeMsg(status);
            responseMsg.setServerMessage(errorMessage);
            responseMsg.setServerMessageType(severity);
            writeResult(responseMsg);
            // Returns true once the reply was written.
            return true;
        } catch(AuthSessionException ex) {
            // If writing fails, the error is logged and false is returned, so the caller learns
            // the reply was lost without an exception.
            Logger.logException(ex);
            Logger.logError("Could not return result code to the Portal Desktop client. " + ex.getMessage());
            return false;
        }
    }	
	
}
