package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welroren.mobile.portal.bo.AddressBookEntry;
import welroren.mobile.portal.bo.DocHashSig;
import welroren.mobile.portal.bo.DocStatus;
import welroren.mobile.portal.bo.DocStatusHstry;
import welroren.mobile.portal.bo.DraftReceiver;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.FolderFlags;
import welroren.mobile.portal.bo.FolderStatus;
import welroren.mobile.portal.bo.FolderStatusHstry;
import welroren.mobile.portal.bo.MessageDraft;
import welroren.mobile.portal.bo.MessageFlags;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.PortalApiApp;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.mobile.portal.bo.SecSignIdGroup;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.StatusHstry;
import welroren.user.bo.UserCertificate;

/**
 * This class handles the request of the portal web application interface.
 */
public class PortalRequestHandler2 extends SecSignWebRequest
        implements PortalConnectionType {
    static {
        // Maps request names to codes; handleRequestCode and createPage switch on these codes.
        // Several names share a handler: 6001/60001, 6006/6007, 6074/6075, 6501/6502 and
        // 7100/7101. Codes without a case in either switch go to the superclass.
        requestCodes.put("reqCheckSecSignId", 5000);
        requestCodes.put("reqCheckQuota", 5001);

        requestCodes.put("reqGetFolderList", 6000);
        requestCodes.put("reqGetFolderAndParentsList", 6002);

        requestCodes.put("reqGetFolderDataAsList", 6001);
        requestCodes.put("reqGetDeletedItemsAsList", 6003);

        requestCodes.put("reqGetGroupList", 6070);
        requestCodes.put("reqGetAppFolderList", 6004);
        requestCodes.put("reqGetHistoryList", 6005);
        requestCodes.put("reqGetFolderHistoryList", 6006);
        requestCodes.put("reqGetDocumentHistoryList", 6007);

        requestCodes.put("reqGetContactList", 6050);
        requestCodes.put("reqAddContact", 6051);
        requestCodes.put("reqDelContact", 6052);
        requestCodes.put("reqSearchProfile", 6053);
        requestCodes.put("reqUpdateProfile", 6054);
        requestCodes.put("reqUpdateOptions", 6055);

        requestCodes.put("reqUploadCertificate", 6056);
        requestCodes.put("reqDeleteCertificate", 6057);
        requestCodes.put("reqCreateCertificate", 6058);

        requestCodes.put("reqSearch", 6400);

        requestCodes.put("reqCreateGroup", 6071);
        requestCodes.put("reqDeleteGroup", 6072);
        requestCodes.put("reqUpdateGroup", 6073);
        requestCodes.put("reqAddGroupMembers", 6074);
        requestCodes
                .put("reqDeleteGroupMembers", 6075);

        requestCodes.put("reqGetDraftList", 6020);
        requestCodes.put("reqGetDraft", 6021);
        requestCodes.put("reqSaveDraft", 6022);
        requestCodes.put("reqDeleteDraft", 6023);

        requestCodes.put("reqUploadDocument", 6102);
        requestCodes.put("reqUploadQualSig", 6103);
        requestCodes.put("reqDownloadDocument", 6105);
        requestCodes.put("reqDeleteDocument", 6106);
        requestCodes.put("reqRestoreDocument", 6107);
        requestCodes.put("reqMoveDocument", 6108);
        requestCodes.put("reqCopyDocument", 6109);
        requestCodes.put("reqSignDocument", 6110);
        requestCodes.put("reqRenameDocument", 6111);
        requestCodes.put("reqGetDocumentVersion", 6112);
        requestCodes.put("reqGetItemData", 6113);

        requestCodes.put("reqLabelItem", 6160);

        requestCodes.put("reqCreateFolder", 6200);
        requestCodes.put("reqDeleteFolder", 6201);
        requestCodes.put("reqRestoreFolder", 6202);
        requestCodes.put("reqMoveFolder", 6203);
        requestCodes.put("reqCopyFolder", 6204);
        requestCodes.put("reqRenameFolder", 6205);

        requestCodes.put("reqGetNoteList", 6500);
        requestCodes.put("reqCreateNote", 6501);
        requestCodes.put("reqUpdateNote", 6502);
        requestCodes.put("reqDeleteNote", 6503);

        requestCodes.put("reqSendMessage", 6300);
        requestCodes.put("reqGetMessage", 6301);
        requestCodes.put("reqDeleteMessage", 6302);
        requestCodes.put("reqRestoreMessage", 6303);
        requestCodes.put("reqMoveMessage", 6304);
        requestCodes.put("reqCopyMessage", 6305);
        requestCodes.put("reqCheckInbox", 6306);
        requestCodes.put("reqUpdateMsgStatus", 6307);

        requestCodes.put("reqGetNumberOfUnreadMsg",
                6308);

        requestCodes.put("reqCreateSharedAccessLink", 7000);
        requestCodes.put("reqSendSharedAccessLink", 7001);
        requestCodes.put("reqDeleteSharedAccessLink", 7002);
        requestCodes.put("viewsharedcontent", 7003);

        requestCodes.put("reqCreateAndUpdateFolderAccess",
                7100);

        requestCodes.put("reqCreateGlobalFolderAccess",
                7101);

        requestCodes.put("reqGetSharedFolderList", 7102);
        requestCodes.put("reqSetSharedFolderStatus",
                7103);
        requestCodes.put("reqDeleteSharedFolder", 7104);
        requestCodes.put("reqNumberOfInvitations", 7105);

        requestCodes.put("reqUpdateSortType", 8000);
        requestCodes.put("reqUpdateUserSession", 8001);
        requestCodes.put("reqGetUserSessionData", 8002);
        requestCodes.put("reqGetUserUsageInfoData", 8003);

        requestCodes.put("reqAccountTypes", 20004);
        requestCodes.put("reqSendConfirmEMail", 20002);
        requestCodes.put("reqSendSurveyResult", 20003);

        requestCodes.put("reqLogin", 3000);

        requestCodes.put("reqUploadExtern", 60000);
        requestCodes.put("reqGetDataListForExtern", 60001);
    }

    /**
     * constructs a {@link PortalRequestHandler2} object.
     *
     * @param connection the web connection of this request
     */
    public PortalRequestHandler2(WebConnection connection) {
        super(connection);
    }

    /**
     * Creates a new session for an extern link.
     */
    private final ExtLinkPortalSession createSession(String userIdentity,
                                                     SharedAccess access,
                                                     String accessKey,
                                                     String password)
            throws SecResultException {
        // Starts an extern-link session for the donor's identity and stores the share, access key
        // and password on it. accessSharedContent and documentToString read them back from the
        // session. The time taken is logged at trace level.
        long nStartTime = System.currentTimeMillis();
        var pServerSession = (ExtLinkPortalSession)super.startSession(null, userIdentity, 5, true);

        pServerSession.setSharedAccess(access);
        pServerSession.setPassword(password);
        pServerSession.setAccessKey(accessKey);

        long nEndTime = System.currentTimeMillis() - nStartTime;

        Logger.logTrace("Session created in " + nEndTime + " milliseconds.");


        return pServerSession;
    }

    /**
     * returns the API for the user portal applications.
     *
     * @return the API for the user portal applications
     */
    protected DocumentFolderService getPortalApi() {
        // The service comes from the per-request context and is cast, so the context must hold a
        // DocumentFolderService.
        return (DocumentFolderService) RequestContext.getInstance().getService();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AuthSessionService getSecSignIdServer() {
        return getPortalApi().getAuthSessionService();
    }

    /**
     * {@inheritDoc}
     */
	protected boolean isAllowedSession(String accPageID, Connection con) {
        // Every session is accepted here, whatever the page.
        return true;
    }

    /**
     * Calls the method that handles the specified request.
     *
     * @param serverSession a server session object, see {@link PortalSession}
     * @param requestType   the type of the request
     * @param conDAO        a connection to the SecSign ID database
     *
     * @throws SecResultException
     */
    @Override
	protected Map<String, Object> handleRequestCode(ServerSession serverSession, int requestType, Connection conDAO)
            throws SecResultException {
        // Runs one AJAX request inside a single portal-database transaction. Every handler shares
        // conPortal, the work is committed once after the switch, and any exception rolls all of
        // it back. A handler that writes several rows, such as createGroup adding members one by
        // one, is therefore all-or-nothing.
        RequestContext pRequestCtx = RequestContext.getInstance();
        PortalSession pSession = (PortalSession)serverSession;
        Connection conPortal = null;

        try {
            // Without a configured portal schema no connection is opened and every handler
            // receives null. The commit, rollback and close below are then skipped.
            if(pRequestCtx.getSettings().getPortalDbSchema() != null) {
                conPortal = pRequestCtx.getDatabase("portaldb").openConnection();
                // Auto-commit is off so that the single commit after the switch covers everything
                // the handler wrote.
                conPortal.setAutoCommit(false);
            }

            Map<String, Object> pResult;
            switch(requestType) {
            case 5000:
                pResult = checkSecSignIds(conDAO);
                break;

            case 5001:
                pResult = getQuotaInfo(pSession, conPortal);
                break;

            case 6000:
                pResult = getRootFolders(pSession, conPortal);
                break;

            case 6002:
                pResult = getFolderPath(pSession, conPortal);
                break;

            // The extern data-list request shares this handler; getFolderContents changes its
            // behaviour according to the session type.
            case 6001:
            case 60001:
                pResult = getFolderContents(pSession, conPortal);
                break;

            case 6003:
                pResult = listAllItems(pSession, conPortal);
                break;

            case 6004:
                pResult = getAppFolders(pSession, conPortal);
                break;

            case 6005:
                pResult = getHistory(pSession, conPortal);
                break;

            case 6006:
            case 6007:
                pResult = getFolderHistory(pSession, conPortal);
                break;

            case 6020:
                pResult = getDrafts(pSession, conPortal);
                break;

            case 6021:
                pResult = getDraft(pSession, conPortal);
                break;

            case 6022:
                pResult = saveDraft(pSession, conPortal);
                break;

            case 6023:
                pResult = deleteDrafts(pSession, conPortal);
                break;

            case 6050:
                pResult = getContacts(pSession, conPortal);
                break;

            case 6051:
                pResult = addContact(pSession, conPortal);
                break;

            case 6052:
                pResult = deleteContacts(pSession, conPortal);
                break;

            case 6053:
                pResult = searchProfiles(pSession, conPortal);
                break;

            case 6054:
                pResult = updateProfile(pSession, conPortal);
                break;

            case 6055:
                pResult = updateOptions(pSession, conPortal);
                break;

            case 6056:
                pResult = uploadCertificate(pSession);
                break;

            case 6057:
                pResult = deleteSoftkey(pSession);
                break;

            case 6058:
                pResult = createSoftkey(pSession);
                break;

            case 6070:
                pResult = getGroups(pSession, conPortal);
                break;

            case 6071:
                pResult = createGroup(pSession, conPortal);
                break;

            case 6072:
                pResult = deleteGroup(pSession, conPortal);
                break;

            case 6073:
                pResult = renameGroup(pSession, conPortal);
                break;

            // Both codes share one handler, which tells adding from removing by the code it is
            // given.
            case 6074:
            case 6075:
                pResult = updateGroupMembers(pSession, requestType, conPortal);
                break;

            case 6102:
                pResult = uploadFileIds(pSession, conPortal);
                break;

            case 6103:
                pResult = signFileUpload(pSession, conPortal);
                break;

            case 6106:
                pResult = deleteDocuments(pSession, conPortal);
                break;

            case 6107:
                pResult = restoreDocuments(pSession, conPortal);
                break;

            case 6108:
                pResult = moveOrCopyDocuments(pSession, false, conPortal);
                break;

            case 6109:
                pResult = moveOrCopyDocuments(pSession, true, conPortal);
                break;

            case 6110:
                pResult = signDocuments(pSession, conPortal);
                break;

            case 6111:
                pResult = renameDocument(pSession, conPortal);
                break;

            case 6112:
                pResult = getDocumentVersions(pSession, conPortal);
                break;

            case 6113:
                pResult = getDocument(pSession, conPortal);
                break;

            case 6160:
                pResult = labelItems(pSession, conPortal);
                break;


            case 6200:
                pResult = addFolder(pSession, conPortal);
                break;

            case 6201:
                pResult = deleteFolders(pSession, conPortal);
                break;

            case 6202:
                pResult = restoreFolders(pSession, conPortal);
                break;

            case 6203:
                pResult = moveFolders(pSession, conPortal);
                break;

            case 6205:
                pResult = renameFolder(pSession, conPortal);
                break;

            case 6300:
                pResult = sendMessage(pSession, conPortal);
                break;

            case 6301:
                pResult = getMessage(pSession, conPortal);
                break;

            case 6302:
                pResult = deleteMessages(pSession, conPortal);
                break;

            case 6303:
                pResult = restoreMessages(pSession, conPortal);
                break;

            case 6304:
                pResult = copyOrMoveMessages(pSession, false, conPortal);
                break;

            case 6305:
                pResult = copyOrMoveMessages(pSession, true, conPortal);
                break;

            case 6306:
                pResult = countNewMessages(pSession, conPortal);
                break;

            case 6307:
                pResult = markMessageRead(pSession, conPortal);
                break;

            case 6308:
                pResult = getInvitationCount(pSession, conPortal);
                break;

            case 6400:
                pResult = searchItems(pSession, conPortal);
                break;

            case 6500:
                pResult = getNotes(pSession, conPortal);
                break;

            // Create and update share saveNote, which decides from the noteid parameter and the
            // text, not from the request code.
            case 6501:
            case 6502:
                pResult = saveNote(pSession, conPortal);
                break;

            case 6503:
                pResult = deleteNote(pSession, conPortal);
                break;


            case 7000:
                pResult = createSharedLink(pSession, conPortal);
                break;

            case 7001:
                pResult = sendSharedLinkMail(pSession);
                break;

            case 7002:
                pResult = deleteSharedLinks(pSession, conPortal);
                break;

            case 7100:
            case 7101:
                pResult = updateFolderAccess(pSession, conPortal);
                break;

            case 7102:
                pResult = getSharedFolderList(pSession, conPortal);
                break;

            case 7103:
                pResult = setInvitationStatus(pSession, conPortal);
                break;

            case 7104:
                pResult = deleteSharedFolderAccess(pSession, conPortal);
                break;

            case 7105:
                pResult = getInvitationsCount(pSession, conPortal);
                break;

            case 8000:
                pResult = updateSortType(pSession, conPortal);
                break;

            case 8001:
                pResult = updateUserSession(pSession, conPortal);
                break;

            case 8002:
                pResult = getUserSessionData(pSession);
                break;

            case 8003:
                pResult = getUsageInfo(pSession, conPortal);
                break;

            case 20002:
                pResult = sendConfirmEmail(pSession, conPortal);
                break;

            case 20003:
                pResult = sendSurveyResult(pSession);
                break;

            case 60000:
                pResult = uploadExtern(pSession, conPortal);
                break;

            // Codes without a case here go to the superclass, which receives the SecSign ID
            // connection and not the portal one.
            default:
                pResult = super.handleRequestCode(pSession, requestType, conDAO);
                break;
            }

            // The commit runs only after the handler returned normally. A handler that returns an
            // error entry instead of throwing is therefore still committed.
            if(conPortal != null) {
                conPortal.commit();
            }

            return pResult;
        }
        catch(SecResultException aq) {
            if(conPortal != null) {
                Logger.logError(
                    "Rollback the SecSign ID database during a SecSign ID portal AJAX"
                    + " request due to: " + aq.getMessage());
                // A failed rollback is only logged, so the original exception still propagates.
                try {
                    pRequestCtx.getDatabase("portaldb").rollback(conPortal, aq);
                }
                catch(SQLException ex) {
                    Logger.logException(ex);
                    Logger.logError("Rollback the SecSign ID database during a SecSign ID portal AJAX"
                                    + " request failed due to: " + ex.getMessage());
                }
            }
            throw aq;
        }
        catch(Exception e) {
            Logger.logException(e);
            if(conPortal != null) {
                Logger.logError(
                    "Rollback the SecSign ID database during a SecSign ID portal AJAX"
                    + " request due to: " + e.getMessage());
                try {
                    pRequestCtx.getDatabase("portaldb").rollback(conPortal, e);
                }
                catch(SQLException ex) {
                    Logger.logException(ex);
                    Logger.logError("Rollback the SecSign ID database during a SecSign ID portal AJAX"
                                    + " request failed due to: " + ex.getMessage());
                }
            }
            // Wrapping keeps the cause and the message. Callers therefore see a SecResultException
            // for every failure.
            throw new SecResultException(e.getMessage(), e);
        }
        finally {
            // The connection is closed on every path, after either the commit or the rollback.
            if(conPortal != null) {
            	pRequestCtx.getDatabase("portaldb").closeConnection(conPortal);
            }
        }
    }

    /**
     * Calls the method that handles the specified SecSign request.
     *
     * @param serverSession a session object, see {@link ServerSession}
     * @param requestType   the type of the request
     * @param pAddressBook        a connection to the SecSign ID database
     *
     * @throws SecResultException
     */
    @Override
    protected TemplatePage createPage(ServerSession serverSession,
                                                final int requestType,
                                                final Connection pAddressBook)
            throws SecResultException {
        Connection conPortal = null;
        PortalSession pSession = (PortalSession)serverSession;
        RequestContext pRequestContext = RequestContext.getInstance();
        HttpRequest pRequest = getRequest();

        try {
            if(pRequestContext.getSettings().getPortalDbSchema() != null) {
                conPortal = pRequestContext.getDatabase("portaldb").openConnection();
            }
            else if((requestType == 6300) || (requestType == 6102) ||
                    (requestType == 6105) || (requestType == 70000) ||
                    (requestType == 7003)) {
                Logger.logWarning("Requested site " + requestType + " requires separate database connection, but secsign id database is not active.");
                logMessage(CertificateMessages.getMessageForLanguage(getLanguage(), 50006006));
            }

            // A referer from outside this organization's base URL is stored, and its stored id is
            // given to the browser in a cookie. A null referer, or one that starts with the base
            // URL, is ignored.
            String sReferrer = pRequest.getReferer();
            final String sSelfReference = OrgConfigDao
                .getBaseUrl(getOrgId());
            if((sReferrer != null) && !sReferrer.startsWith(sSelfReference)) {
                // The referer is cut to its first 255 characters before it is stored.
                if(sReferrer.length() > 255) {
                    sReferrer = sReferrer.substring(0, 255);
                }
                DocumentFolderService pPortalAPI = getPortalApi();
                String userAgent = pRequest.getUserAgent();
                String referrerId = pPortalAPI.storeReferrer(getClientAddress(), userAgent, sReferrer, conPortal);
                addCookie(new Cookie("secsign-portal-referrer-id", referrerId, null, true, false, false));
            }

            TemplatePage pPage;
            switch(requestType) {
            case 3000:
                pPage = login(pSession, conPortal);
                break;

            case 6102:
                pPage = processUploads(pSession, conPortal);
                break;

            case 6105:
                pPage = downloadFile(pSession, conPortal);
                break;

            case 6300:
                pPage = sendAndStoreMessage(pSession, conPortal);
                break;

            case 7003:
                pPage = accessSharedContent(conPortal);
                break;

            case 20004:
                pPage = createRedirectResponse(pSession, conPortal);
                break;

            case 70000:
                pPage = downloadForSigning(pSession, conPortal);
                break;

            default:
                pPage = super.createPage(pSession, requestType, pAddressBook);
                break;
            }

            if(conPortal != null) {
                conPortal.commit();
            }

            return pPage;
        }
        catch(SecResultException aq) {
            if(conPortal != null) {
                Logger.logError("Rollback the SecSign ID database during a SecSign ID request due to: " + aq.getMessage());
                try {
                    pRequestContext.getDatabase().rollback(conPortal, aq);
                }
                catch(SQLException ex) {
                    Logger.logException(ex);
                    Logger.logError("Rollback the SecSign ID database during a SecSign ID request failed due to: " + ex.getMessage());
                }
            }
            throw aq;
        }
        catch(Exception e) {
            Logger.logException(e);
            if(conPortal != null) {
                Logger.logError("Rollback the SecSign ID database during a SecSign ID request due to: " + e.getMessage());
                try {
                    pRequestContext.getDatabase().rollback(conPortal, e);
                }
                catch(SQLException ex) {
                    Logger.logException(ex);
                    Logger.logError("Rollback the SecSign ID database during a SecSign ID request failed due to: " + ex.getMessage());
                }
            }
            throw new SecResultException(e.getMessage(), e);
        }
        finally {
            if(conPortal != null) {
            	pRequestContext.getDatabase("portaldb").closeConnection(conPortal);
            }
        }
    }

    @Override
    protected Map<String, Object> getAuthSessionState(ServerSession pSession, Connection conDAO)
            throws SecResultException {
        // Extends the base state check: when the base reports state 3, the session is logged in
        // with the same connection before the state is returned.
        Map<String, Object> data = super.getAuthSessionState(pSession, conDAO);

        Integer nState = (Integer)data.get("authsessionstate");
        if((nState != null) && (nState.intValue() == 3)) {
            pSession.login(conDAO);
        }

        return data;
    }

    /**
     * Marks a set of documents as deleted or physically deletes them in the
     * portal database.
     *
     * @return null if successful
     *
     * @throws SecResultException
     */
    private final Map<String, Object> deleteDocuments(PortalSession pSession, Connection conDAO)
            throws SecResultException {
    	final String sSecSignID = pSession.getUserIdentity();
        HttpRequest pRequest = getRequest();
        InetAddress pClientAddress = getClientAddress();
        long[] nFileIds = getFileIds(pSession, pRequest, "fileid");
    	String sMarkAsDeleted = getParam(pRequest, "markasdeleted");

    	try {
			// A missing fileid is not an error; nothing happens and null is returned.
			if(nFileIds != null) {
				DocumentFolderService pPortalAPI = getPortalApi();
				// A logged-in session uses no share password or access key, so both are passed as
				// null.
				String sPassword = null;
				String sAccessKey = null;
				// A missing markasdeleted means soft delete. Boolean.parseBoolean is true only for
				// "true" in any letter case, so "false", and also "yes" or "1", make this false
				// and delete the documents physically.
				boolean bMarkAsDeleted = ((sMarkAsDeleted == null) || (Boolean.parseBoolean(sMarkAsDeleted)));

				// Soft delete flags all ids in one call. Physical deletion goes document by
				// document and stops at the first failure, which leaves the rollback to the
				// dispatcher's transaction.
				if(bMarkAsDeleted) {
					pPortalAPI.markDocumentsDeleted(nFileIds, true, sSecSignID, sAccessKey, sPassword,
									  pClientAddress, conDAO);
                    Logger.logTrace("set delete flag of documents with ID " + ArrayUtils.toShortString(nFileIds, 30) + ".");
				}
				else {
					boolean bPhysicallyDelete = true;
					for(long nFileId : nFileIds) {
						pPortalAPI.deleteDocument(nFileId, bPhysicallyDelete, sSecSignID, sAccessKey, sPassword,
										  pClientAddress, conDAO);
						Logger.logInfo("SecSign ID '" + sSecSignID + "' has deleted the stored document with ID '" + nFileId + "'.");
					}
				}
			}

            return null;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot delete document in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch(Exception e) {
            Logger.logError("Cannot delete document in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot delete document ", 1050000, e);
        }
    }

    private final Map<String, Object> restoreDocuments(PortalSession pSession, Connection conDAO)
            throws SecResultException {
    	final String sSecSignID = pSession.getUserIdentity();
        HttpRequest pRequest = getRequest();
        final long[] nFileIds = getFileIds(pSession, pRequest, "fileid");
        final long nNewParentFolderId = getIdParam(pRequest, "parentfolderid");

        try {
			// Restoring needs a target folder. A missing or unparsable parentfolderid gives -1,
			// and the request then does nothing. A restore is a move with the restore flag set and
			// copying off.
			if((nFileIds != null) && (nNewParentFolderId > 0)) {
				DocumentFolderService pPortalAPI = getPortalApi();
				String sPassword = null;
				String sAccessKey = null;
				boolean bCopyItems = false;
				boolean bRestore = true;

                InetAddress pClientAddress = getClientAddress();
				pPortalAPI.copyOrMoveDocuments(nFileIds, nNewParentFolderId, sSecSignID, sAccessKey,
							   sPassword, bCopyItems, bRestore, pClientAddress, conDAO);
                Logger.logTrace("Documents " + Arrays.toString(nFileIds) + " successfully restored and moved to its new parent folder "
                		  + "with ID " + nNewParentFolderId + ".");
			}
            return null;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot restore document in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch (Exception e) {
            Logger.logError("Cannot restore document in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot restore document ", 1050003, e);
		}
    }

    private final Map<String, Object> moveOrCopyDocuments(PortalSession pSession, boolean bCopyItems, Connection conDAO)
            throws SecResultException {
    	final String sSecSignID = pSession.getUserIdentity();
        HttpRequest pRequest = getRequest();
        long[] nFileIds = getFileIds(pSession, pRequest, "fileid");
    	// folderid is not range-checked here; a missing value reaches the service as -1.
    	long nFolderId = getIdParam(pRequest, "folderid");

    	try {
			if(nFileIds != null) {
				DocumentFolderService pPortalAPI = getPortalApi();
				String sPassword = null;
				String sAccessKey = null;
				boolean bRestore = false;

			    InetAddress pClientAddress = getClientAddress();
				pPortalAPI.copyOrMoveDocuments(nFileIds, nFolderId, sSecSignID, sAccessKey, sPassword,
								   bCopyItems, bRestore, pClientAddress, conDAO);
                Logger.logInfo("SecSign ID '" + sSecSignID + "' has " + (bCopyItems ? "copied " : "moved ")
                             + nFileIds.length + " documents with the specified IDs to folder " + nFolderId + ".");
			}
            return null;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot move document in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch (Exception e) {
            Logger.logError("Cannot move document in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot move document ", 1050002, e);
		}
    }

    private final Map<String, Object> signDocuments(PortalSession pSession, Connection conDAO)
            throws SecResultException {
    	final String sSecSignID = pSession.getUserIdentity();
        long[] nFileIds = getFileIds(pSession, getRequest(), "fileid");

    	try {
            Map<String, Object> pResponseData = new HashMap<String, Object>();

            if(nFileIds != null) {
				DocumentFolderService pPortalAPI = getPortalApi();
				InetAddress pClientAddress = getClientAddress();
				long[] newFileIds = pPortalAPI.signDocuments(sSecSignID, nFileIds, pClientAddress, conDAO);
				String sFileIds = "";
				for(long newFileId : newFileIds) {
					// The new ids come back prefixed and comma-terminated, so {12, 13} gives
					// "201_12,201_13,". Without fileid the map stays empty.
					sFileIds += "201_" + newFileId + ",";
				}

                pResponseData.put("fileids", sFileIds);
                Logger.logInfo("SecSign ID '" + sSecSignID + "' has signed " + nFileIds.length + " documents.");
			}
            return pResponseData;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot sign documents in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch (Exception e) {
            Logger.logError("Cannot sign documents in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot sign documents ", 1050011, e);
		}
    }

    private final Map<String, Object> renameDocument(PortalSession pSession, Connection conDAO)
            throws SecResultException {
    	final String sSecSignID = pSession.getUserIdentity();
        HttpRequest pRequest = getRequest();
        final long nFileId = getIdParam(pRequest, "fileid");
        final String sName = getParam(pRequest, "name");

        // A null name returns an error entry instead of throwing, so the dispatcher still commits,
        // with nothing changed. An empty name is passed on.
        if (sName == null){
			Map<String, Object> pResponseData = new HashMap<String, Object>();
			pResponseData.put("error", "no document name provided. document name is null");
			return pResponseData;
        }

        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			String sPassword = null;
			String sAccessKey = null;

			InetAddress pClientAddress = getClientAddress();
			pPortalAPI.renameDocument(nFileId, sSecSignID, sAccessKey, sPassword,
							   sName, pClientAddress, conDAO);
            Logger.logInfo("SecSign ID '" + sSecSignID + "' has rename the stored file with ID '" + nFileId + "'.");

            return null;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot rename document in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch(Exception e) {
            Logger.logError("Cannot rename document in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot rename document ", 1050001, e);
        }
    }

    private final Map<String, Object> getDocumentVersions(PortalSession pSession, Connection conDAO)
            throws SecResultException {
    	final String sSecSignID = pSession.getUserIdentity();
        HttpRequest pRequest = getRequest();
        final long nFileId = getIdParam(pRequest, "fileid");

        try {
			DocumentFolderService pPortalAPI = getPortalApi();

			String sPassword = null;
			String sAccessKey = null;

			InetAddress pClientAddress = getClientAddress();
			final boolean bAsList = true;
			List<String> listItems = new ArrayList<String>();
			SdeDocument[] pDocumentVersions = pPortalAPI.getDocumentVersions(nFileId, sSecSignID, sAccessKey, sPassword,
														 pClientAddress, conDAO);
			// A null result yields an empty data list, not an error.
			if(pDocumentVersions != null) {
				for(SdeDocument pDocument : pDocumentVersions) {
					listItems.add(documentToString(pSession, pDocument, bAsList, false));
				}
			}

	        Map<String, Object> pResponseData = new HashMap<String, Object>();
            pResponseData.put("data", listItems);

            return pResponseData;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot get document versions in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch(Exception e) {
            Logger.logError("Cannot get document versions in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot get document versions ", 1050009, e);
        }
    }

    private final Map<String, Object> getDocument(PortalSession pSession, Connection conDAO)
            throws SecResultException {
    	final String sSecSignID = pSession.getUserIdentity();
        HttpRequest pRequest = getRequest();
        final long nDocumentVersionId = getIdParam(pRequest, "fileid");

        try {
			DocumentFolderService pPortalAPI = getPortalApi();

			InetAddress pClientAddress = getClientAddress();
			final boolean bAsList = true;
			List<String> listItems = new ArrayList<String>();

			// Unlike the version list, this call takes no access key or password.
			SdeDocument pDocumentVersion = pPortalAPI.getDocumentVersion(nDocumentVersionId, sSecSignID, pClientAddress, conDAO);
			if(pDocumentVersion != null) {
				listItems.add(documentToString(pSession, pDocumentVersion, bAsList, false));
			}

	        Map<String, Object> pResponseData = new HashMap<String, Object>();
            pResponseData.put("data", listItems);

            return pResponseData;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot get document versions in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch(Exception e) {
            Logger.logError("Cannot get document versions in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot get document versions ", 1050009, e);
        }
    }

    private final Map<String, Object> checkSecSignIds(Connection conDAO)
        throws SecResultException {
        try {
            final boolean bLowerCase = false;

            // IDs keep the case they were sent in, and the invalid list returns them that way;
            // only the lookup below uses lower case. Duplicates are therefore removed
            // case-sensitively, and "Bob,bob" is checked twice.
            String[] sSecSignIds =
                getReceivers(getRequest(), "secsignidtocheck", bLowerCase);
            List<String> invalidSecSignIds = new ArrayList<String>();

            if(sSecSignIds != null) {
                for(String aid : sSecSignIds) {
                    boolean bExist = false;
                    try{
                        // Any lookup failure is logged and counts as non-existent, so one failing
                        // ID does not stop the others.
                        bExist = getSecSignIdServer().validateSecSignId(aid.toLowerCase(),
                                                                      getOrgIdOrDefault(), conDAO);
                    }catch(Exception e){
                        Logger.logException(e);
                    }
                    if(!bExist){
                        invalidSecSignIds.add(aid);
                    }
                }
            }

            // Without secsignidtocheck the list is empty.
            Map<String, Object> pResponseData = new HashMap<String, Object>();
            pResponseData.put("nonexistingsecsignid", invalidSecSignIds);

            return pResponseData;
        } catch(Exception e) {
            Logger.logError("Could not check whether SecSign ID(s) '" + getParam(getRequest(), "secsignidtocheck") +"' exist: " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException(
                "Could not check whether SecSign ID(s) " + getParam(getRequest(), "secsignidtocheck") + " exist",
                1000005, e);
        }
    }

    private final Map<String, Object> getQuotaInfo(PortalSession pSession, Connection conDAO)
            throws SecResultException {
    	try {
    		DocumentFolderService pPortalAPI = getPortalApi();
    		final HttpRequest pRequest = getRequest();
			boolean bValidateQuota = false;
			long nTargetfilesize = 0;
			// The presence of filesize turns on the check, not its value. A non-numeric value
			// parses to 0 and is checked as zero bytes.
			if(getParam(pRequest, "filesize") != null){ // check a specific file size against the quota
				bValidateQuota = true;
				nTargetfilesize = getLongParam(pRequest, "filesize");
			}

			String sSecSignID = pSession.getUserIdentity();
			// The result is a ";"-terminated key:value string such as
			// "id:bob;account:basic;used:100;allowed:1000;avail:900;upload:0;download:0;". When
			// the file would not fit, "exceed:bob;" follows the id.
			String quotaStr = "id:"+sSecSignID+";";
			// Traffic volume is not counted in this quota.
			final boolean bTrafficVolume = false;
			QuotaInfo oQuotaInfo = pPortalAPI.getQuotaInfo(sSecSignID, bTrafficVolume, conDAO);
			if(bValidateQuota && !oQuotaInfo.hasRemainingAfter(nTargetfilesize))
			{
                Logger.logTrace("SecSign ID '" + sSecSignID + "' has exceeded its quota limit of '" +
                                 oQuotaInfo.getQuotaBytes() + "bytes' for storing " + nTargetfilesize + "bytes of data.");
                quotaStr += ("exceed:"+sSecSignID+";");
			}
			else
			{
                Logger.logTrace("SecSign ID '" + sSecSignID + "' is allowed to store '" +
                                 oQuotaInfo.getQuotaBytes() + "bytes' of data and has '" + oQuotaInfo.getAvailable()
                                 + "bytes' still available.");
			}
			quotaStr += ("account:"+(oQuotaInfo.isPremium() ? "premium" : "basic")+";");
			quotaStr += ("used:"+oQuotaInfo.getUsedBytes()+";");
			quotaStr += ("allowed:"+oQuotaInfo.getQuotaBytes()+";");
			quotaStr += ("avail:"+oQuotaInfo.getAvailable()+";");
			quotaStr += ("upload:"+oQuotaInfo.getUploadVolume()+";");
			quotaStr += ("download:"+oQuotaInfo.getDownloadVolume()+";");

	        Map<String, Object> pData = new HashMap<String, Object>();
	        pData.put("quota", quotaStr);
			return pData;
            }
    	catch (SecResultException e) {
            Logger.logError("Cannot check quota for secsign ids '" + getParam(getRequest(), "secsignidtocheck") +"' in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch(Exception e) {
            Logger.logError(
                "Cannot check quota for secsign ids '" + getParam(getRequest(), "secsignidtocheck") +"'" +
                " in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot check quota for secsign ids", 1000006, e);
        }
    }

    private final Map<String, Object> getContacts(PortalSession pSession, Connection conDAO)
            throws SecResultException {
        try {
        	String sSecSignID = pSession.getUserIdentity();
			DocumentFolderService pPortalAPI = getPortalApi();
			List<String> listEntries = new ArrayList<String>();
			AddressBookEntry[] pEntries = pPortalAPI.getAddressBookEntries(sSecSignID, conDAO);
			// Only the owner's own entry carries certificate lists and private fields; other
			// contacts get public fields only.
			if(pEntries != null) {
				for(AddressBookEntry pEntry : pEntries) {
					if(pEntry == null){
						continue;
					}
					UserProfile pContact = pEntry.getContact();
					// A contact whose profile is not found still appears, with only its SecSign ID
					// filled in.
					if(pContact == null){ // contact not found
						UserProfile oUnknownContact = new UserProfile();
						oUnknownContact.setSecSignId(pEntry.getSecSignId()); // just create a contact and insert the SecSignID
						pContact = oUnknownContact;
					}
					// Get softkey info
					if(sSecSignID.equalsIgnoreCase(pContact.getSecSignId())){ // owner? then get info about soft key.
						UserCertificate[] oList = pPortalAPI.getUserCertificates(sSecSignID);
						ArrayList<UserCertificate> lagoodcert = new ArrayList<UserCertificate>();
						ArrayList<UserCertificate> labadcert  = new ArrayList<UserCertificate>();
						// A failure while collecting valid certificates reaches the client as a
						// "softkey error" entry and does not fail the request. lagoodcert then
						// holds whatever was collected, and every other certificate is listed as
						// invalid.
						try {
							pPortalAPI.collectValidCertificates(sSecSignID,oList,lagoodcert);
						} catch (Exception e) {
							Logger.logException(e);
							listEntries.add("softkeyerror:"+e.getMessage());
						}

						if (oList!=null)
						for (UserCertificate a: oList){
							// Invalid means every certificate not in the valid list, matched with
							// contains(), that is with equals().
							if (!lagoodcert.contains(a)){
								labadcert.add(a);
							}
						}
						listEntries.add(contactToString(pContact, lagoodcert.toArray(new UserCertificate[0]), labadcert.toArray(new UserCertificate[0]), true));
					}
					else {
						listEntries.add(contactToString(pContact, null, null, false));
					}
				}
			}
			else {
				// With no address book the owner's own profile is returned as the single entry.
				// Here a certificate failure fails the whole request.
				UserProfile pUserData = pPortalAPI.getUser(sSecSignID, conDAO);
				// get softkey info
				UserCertificate[] oList = pPortalAPI.getUserCertificates(sSecSignID);
				ArrayList<UserCertificate> lagoodcert = new ArrayList<UserCertificate>();
				ArrayList<UserCertificate> labadcert  = new ArrayList<UserCertificate>();
				pPortalAPI.collectValidCertificates(sSecSignID,oList,lagoodcert);
				if (oList!=null)
				for (UserCertificate a: oList){
					if (!lagoodcert.contains(a)){
						labadcert.add(a);
					}
				}
				listEntries.add(contactToString(pUserData, lagoodcert.toArray(new UserCertificate[0]), labadcert.toArray(new UserCertificate[0]), true));
			}

	        Map<String, Object> pData = new HashMap<String, Object>();
            pData.put("entry", listEntries);

            return pData;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot get contact entries in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch (Exception e) {
            Logger.logError("Cannot get contact entries in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot get contact entries.", 1014000, e);
        }
    }

    private final Map<String, Object> addContact(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			String sSecSignID = pSession.getUserIdentity();
			final String sContactSecSignID = getParam(pRequest, "receiver");
			// An empty receiver is rejected with an error entry; a missing one (null) is passed on
			// to the service.
			if((sContactSecSignID != null) && sContactSecSignID.isEmpty())
			{
	            Map<String, Object> pResponseData = new HashMap<String, Object>();

				pResponseData.put("error", "Cannot save contact. The SecSign ID of the contact is empty.");
				return pResponseData;
			}
			final boolean bNoInvitation = false;
			pPortalAPI.addContact(sSecSignID, sContactSecSignID, bNoInvitation, (String)null, conPortal);

			// The contact is read back after adding, so the response carries its stored profile;
			// it is copied before formatting.
			final UserProfile pContact = pPortalAPI.getUser(sContactSecSignID, conPortal);
			String sContact = contactToString(pContact.copy(), null, null, false);
			List<String> listEntries = new ArrayList<String>();
			listEntries.add(sContact);
	        Map<String, Object> pData = new HashMap<String, Object>();
            pData.put("entry", listEntries);

            return pData;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot add address book entry in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch (Exception e) {
            Logger.logError("Cannot add address book entry in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot add address book entry", 1015000, e);
        }
    }

    private final Map<String, Object> updateProfile(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			String sSecSignID = pSession.getUserIdentity();
			UserProfile pProfile = new UserProfile();
			String sFirstName = getParam(pRequest, "firstname");
			// Empty fields are sent as null, the same as absent ones. Visibility flags use
			// Boolean.valueOf, so a missing flag is false.
			if((sFirstName != null) && sFirstName.isEmpty())
			{
				sFirstName = null;
			}
			pProfile.setFirstName(sFirstName);
			pProfile.setFirstNameSet(Boolean.valueOf(getParam(pRequest, "firstname_visibility")));
			String sMiddleName = getParam(pRequest, "middlename");
			if((sMiddleName != null) && sMiddleName.isEmpty())
			{
				sMiddleName = null;
			}
			pProfile.setMiddleName(sMiddleName);
			pProfile.setMiddleNameSet(Boolean.valueOf(getParam(pRequest, "middlename_visibility")));
			String sFamilyName = getParam(pRequest, "familyname");
			if((sFamilyName != null) && sFamilyName.isEmpty())
			{
				sFamilyName = null;
			}
			pProfile.setFamilyName(sFamilyName);
			pProfile.setFamilyNameSet(Boolean.valueOf(getParam(pRequest, "familyname_visibility")));
			String sCompany = getParam(pRequest, "company");
			if((sCompany != null) && sCompany.isEmpty())
			{
				sCompany = null;
			}
			pProfile.setCompanyName(sCompany);
			pProfile.setCompanyNameSet(Boolean.valueOf(getParam(pRequest, "company_visibility")));
			String sEmail = getParam(pRequest, "email");
			if((sEmail != null) && sEmail.isEmpty())
			{
				sEmail = null;
			}
			pProfile.setEmailAddress(sEmail);
			pProfile.setEmailAddressSet(Boolean.valueOf(getParam(pRequest, "email_visibility")));
			String sCity  = getParam(pRequest, "city");
			if((sCity != null) && sCity.isEmpty()){
				sCity  = null;
			}
			pProfile.setCity(sCity);
			pProfile.setCitySet(Boolean.valueOf(getParam(pRequest, "city_visibility")));
			String sStateName = getParam(pRequest, "statename");
			if((sStateName != null) && sStateName.isEmpty())
			{
				sStateName = null;
			}
			pProfile.setState(sStateName);
			pProfile.setStateSet(Boolean.valueOf(getParam(pRequest, "statename_visibility")));
			String sCountry  = getParam(pRequest, "country");
			if((sCountry != null) && sCountry.isEmpty()){
				sCountry  = null;
			}
			pProfile.setCountry(sCountry);
			pProfile.setCountrySet(Boolean.valueOf(getParam(pRequest, "country_visibility")));
			String sZipcode = getParam(pRequest, "zipcode");
			if((sZipcode != null) && sZipcode.isEmpty())
			{
				sZipcode = null;
			}
			// Zip codes longer than 20 characters are cut to 20.
			if((sZipcode != null) && (sZipcode.length() > 20))
			{
			  sZipcode = sZipcode.substring(0, 20);
			}
			pProfile.setZipCode(sZipcode);
			pProfile.setZipCodeSet(Boolean.valueOf(getParam(pRequest, "zipcode_visibility")));
			pPortalAPI.updateProfile(sSecSignID, pProfile, conPortal);

            return null;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot update/save addressbook in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
        catch (Exception e) {
            Logger.logError(
                "Cannot update/save addressbook entry/entries in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot update/save options", e);
        }
    }

    private final Map<String, Object> updateSortType(PortalSession pSession, Connection conPortal)
            throws SecResultException {
		DocumentFolderService pPortalAPI = getPortalApi();
		HttpRequest pRequest = getRequest();
		String sSecSignID = pSession.getUserIdentity();
		long nFolderId = getIdParam(pRequest, "folderid");
		String sSortType = getRawParam(pRequest, "sorttype", false);
		String sSortOrder = getRawParam(pRequest, "sortorder", false);

		try {
			// Both values are required. A missing or non-numeric one throws NumberFormatException
			// and is reported as a failure. The order value is parsed as an int and widened to
			// long.
			long nSortOrder = Integer.parseInt(sSortOrder);
			int nSortType = Integer.parseInt(sSortType);

			pPortalAPI.updateSortType(sSecSignID, nFolderId, nSortType, nSortOrder, conPortal);

			return null;
        }
		catch (SecResultException e) {
            Logger.logError("Cannot update sort type for folder '" + nFolderId + "' in existing session of '" +
                    pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
		catch (Exception e) {
            Logger.logError("Cannot update sort type for folder '" + nFolderId + "' in existing session of '" +
                    pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot update sort type for folder '" + nFolderId + "'.", e);
		}
    }

    private final Map<String, Object> updateOptions(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			String sSecSignID = pSession.getUserIdentity();
			getParam(pRequest, "email");
			boolean bMessageReceived = Boolean.parseBoolean(getParam(pRequest, "msgrcv"));
			boolean bShareInvitation = Boolean.parseBoolean(getParam(pRequest, "shareinv"));
			boolean bWriteShare = Boolean.parseBoolean(getParam(pRequest, "writeshare"));
			boolean bInvitationAccepted = Boolean.parseBoolean(getParam(pRequest, "invaccepted"));
			boolean bShowHelp = Boolean.parseBoolean(getParam(pRequest, "showhelp"));
			boolean bEmptyFolderHelp = Boolean.parseBoolean(getParam(pRequest, "emptyfolderhelp"));
			boolean bContentHelp = Boolean.parseBoolean(getParam(pRequest, "contenthelp"));
			boolean bMobileHelp = Boolean.parseBoolean(getParam(pRequest, "mobilehelp"));
			boolean bNewsletter = Boolean.parseBoolean(getParam(pRequest, "newsletter"));
			boolean bSignUpldFiles = Boolean.parseBoolean(getParam(pRequest, "signuploads"));
			boolean bStoreOrigDoc = Boolean.parseBoolean(getParam(pRequest, "storeorigdoc"));

			String sLang = getParam(pRequest, "language");
			// A missing language, or one shorter than two characters, falls back to "en". Longer
			// values are passed on unchanged.
			if ((sLang == null) || (sLang.length() < 2))
			{
				sLang = "en";
			}
			boolean bIPadHelp = Boolean.parseBoolean(getParam(pRequest, "ipadhelp"));
			boolean bIPhoneHelp = Boolean.parseBoolean(getParam(pRequest, "iphonehelp"));
			// writeshare and invaccepted each fill two consecutive arguments, so both options of
			// each pair always get the same value. Missing flags are false.
			pPortalAPI.updateOptions(sSecSignID, bMessageReceived, bShareInvitation,
				    bWriteShare, bWriteShare, bInvitationAccepted, bInvitationAccepted,
				    bShowHelp, bEmptyFolderHelp, bContentHelp, bMobileHelp,
				    bIPadHelp, bIPhoneHelp,
				    bNewsletter, bSignUpldFiles, bStoreOrigDoc, sLang, conPortal);

            return null;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot update/save options in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
        catch (Exception e) {
            Logger.logError(
                "Cannot update/save options entry/entries in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot update/save options", e);
        }
    }
    private final Map<String, Object> uploadCertificate(PortalSession pSession)
        throws SecResultException {
        try {
            DocumentFolderService pPortalAPI = getPortalApi();
            HttpRequest pRequest = getRequest();
            String sSecSignID = pSession.getUserIdentity();

            List<DocumentContent> listUploads = pRequest.getFiles("userfile", true);

            // With no uploaded file the request does nothing. A password is demanded only once a
            // file is present.
            if (CollectionUtils.isEmpty(listUploads)) {
                return null;
            }

            String pwd = getParam(pRequest, "pwd");
            if (pwd == null || pwd.isEmpty()) {
                throw new SecResultException("No password given for PKCS#12 softkey", 5500005);
            }

            // Slot 0 receives the .pkcs8 file and slot 1 the .der file. oEncodedP12 is set only in
            // the single-file case, so the service gets one of the two forms filled.
            byte[][] oEncodedCerts = new byte[2][];
            byte[]   oEncodedP12   = null;
            // Only the first two uploads are read; any further file is ignored.
            if (listUploads.size() == 1) {
                // Case of *.pkcs8 or p12
                StreamDocument oStreamDoc = pPortalAPI.readUpload(listUploads.get(0), sSecSignID, 0L);
                ByteArrayOutputStream oBaos = new ByteArrayOutputStream();
                // At most the declared length of the upload is copied.
                StreamUtils.copyStreamLimited(oStreamDoc.getStream(), oBaos, oStreamDoc.getLength());
                oEncodedP12 = oBaos.toByteArray();
            } else {
                // Case of 2 files : certificate.der and private_key.pkcs8
                ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
                StreamDocument oStreamDoc = pPortalAPI.readUpload(listUploads.get(0), sSecSignID, 0L);
                StreamUtils.copyStreamLimited(oStreamDoc.getStream(), byteOS, oStreamDoc.getLength());
                // The first file goes to slot 1 only if its name ends in ".der"; the second goes
                // to slot 0 only if it ends in ".pkcs8". Both key.pkcs8 with cert.der and cert.der
                // with key.pkcs8 therefore end up as {key, cert}.
                if (listUploads.get(0).getName().endsWith(".der")) {
                    oEncodedCerts[1] = byteOS.toByteArray();
                } else {
                    oEncodedCerts[0] = byteOS.toByteArray();
                }

                // The buffer is reused. toByteArray already returned a copy, so reset does not
                // touch the bytes stored in the slot.
                byteOS.reset();
                oStreamDoc = pPortalAPI.readUpload(listUploads.get(1), sSecSignID, 0L);
                StreamUtils.copyStreamLimited(oStreamDoc.getStream(), byteOS, oStreamDoc.getLength());
                if (listUploads.get(1).getName().endsWith(".pkcs8")) {
                    oEncodedCerts[0] = byteOS.toByteArray();
                } else {
                    // the files were given in the other order
                    oEncodedCerts[1] = byteOS.toByteArray();
                }
            }

            pPortalAPI.importSoftkey(sSecSignID, oEncodedP12, oEncodedCerts, pwd);

            return null;
        } catch (SecResultException e) {
            Logger.logError(
                "Cannot update/save PKCS#12 softkey in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            throw e;
        } catch (Exception e) {
            Logger.logError(
                "Cannot update/save PKCS#12 softkey entry in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot update/save PKCS#12 softkey", e);
        }
    }

    private final Map<String, Object> deleteSoftkey(PortalSession pSession) throws SecResultException {
        try {
        		HttpRequest pRequest = getRequest();
				DocumentFolderService pPortalAPI = getPortalApi();
				String sId = getParam(pRequest, "id");
				Long softkeyId = null;
				// Without an id, null is passed to the service. A non-numeric id throws
				// NumberFormatException and fails the request.
				if(sId != null)
				{
					softkeyId = Long.valueOf(sId);
				}
				pPortalAPI.deleteSoftkey(pSession.getUserIdentity(),softkeyId);

	            return null;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot delete softkey in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
        catch (Exception e) {
            Logger.logError(
                "Cannot delete softkey in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot update/save options", e);
        }
    }

    private final Map<String, Object> createSoftkey(PortalSession pSession) throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();

			pPortalAPI.createSoftkey(pSession.getUserIdentity());

            return null;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot create softkey in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
        catch (Exception e) {
            Logger.logError(
                "Cannot create softkey in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot update/save options", e);
        }
    }

    private final Map<String, Object> searchProfiles(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			long t1 = System.currentTimeMillis();
			// The cap is passed to the search and applied again below, so at most 250 entries are
			// returned even if the service returns more. Null entries are skipped.
			final int nMaxEntries = 250;
			final String[] sKeywords = getKeywords(pRequest, "keywords");
			List<String> listEntries = new ArrayList<String>();
			UserProfile[] pContacts = pPortalAPI.searchProfiles(sKeywords, nMaxEntries, conPortal);
			long t2 = System.currentTimeMillis();
			Logger.logInfo("Getting " + (pContacts!=null?pContacts.length:0) + " profiles using like with '" + Arrays.toString(sKeywords) + "' took " + (t2-t1) + "ms");
			Logger.logInfo("Filter result found " + (pContacts!=null?pContacts.length:0) + " profiles using '" + Arrays.toString(sKeywords) + "'. Done in " + (System.currentTimeMillis()-t2) + "ms");
			if(pContacts != null) {
				int nSearchResultSize = Math.min(nMaxEntries, pContacts.length);
				for(int nContact=0; nContact<nSearchResultSize; nContact++) {
					UserProfile pContact = pContacts[nContact];
					if(pContact != null) {
						String sContact = contactToString(pContact, null, null, false);
						listEntries.add(sContact);
					}
				}
			}

	        Map<String, Object> pData = new HashMap<String, Object>();
            pData.put("entry", listEntries);

            return pData;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot find profiles in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
        catch (Exception e) {
            Logger.logError(
                "Cannot find profiles in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot find profiles", e);
        }
    }

    private final Map<String, Object> deleteContacts(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			String sSecSignID = pSession.getUserIdentity();
			// Receivers are lower-cased and de-duplicated before deletion.
			String contacts_to_delete[] = getReceivers(pRequest, "receiver", true);
			if(contacts_to_delete!=null){
				for (String delcontact: contacts_to_delete){
					pPortalAPI.deleteContact(delcontact, sSecSignID, conPortal);
				}
			}

            return null;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot delete addressbook entry/entries in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
        catch (Exception e) {
            Logger.logError(
                "Cannot delete addressbook entry/entries in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot delete addressbook entry/entries", e);
        }
    }

    private final Map<String, Object> searchItems(PortalSession pSession, Connection conPortal)
            throws SecResultException {
    // No local error handling: failures go straight to handleRequestCode, which rolls back and
    // wraps them. Results that are not a folder, document or message are dropped.
    HttpRequest pRequest = getRequest();
	DocumentFolderService pPortalAPI = getPortalApi();
	final String sSecSignID = pSession.getUserIdentity();
	final String[] sKeywords = getKeywords(pRequest, "keywords");
	List<String> listItems = new ArrayList<String>();

	for(BusinessObject pBusinessObjet: pPortalAPI.searchItems(sKeywords, sSecSignID, conPortal)) {
		if(pBusinessObjet instanceof Folder) {
			listItems.add(folderToString((Folder)pBusinessObjet, null));
		}
		else if(pBusinessObjet instanceof SdeDocument) {
			final boolean bAsList = true;
			listItems.add(documentToString(pSession,
										   (SdeDocument)pBusinessObjet, bAsList, false));
		}
		else if(pBusinessObjet instanceof SdeMessage) {
			listItems.add(messageToString(pSession, (SdeMessage)pBusinessObjet));
		}
	}

	Map<String, Object> pResponseData = new HashMap<String, Object>();
    pResponseData.put("entry", listItems);

	return pResponseData;
    }

    private final Map<String, Object> getGroups(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			String sSecSignID = pSession.getUserIdentity();
			SecSignIdGroup[] pGroups = pPortalAPI.getGroups(sSecSignID, conPortal);
			List<String> listEntries = new ArrayList<String>();
			if(pGroups != null) {
				for(SecSignIdGroup pGroup : pGroups) {
					// Group ids carry the "302_" prefix. createGroup returns the same form, and
					// the id parsers strip it.
					String sGroup = "id:302_" + pGroup.getId().toString() + ";";
					sGroup += "name:" + StringUtil.escape(pGroup.getName()) +
						";";
					// add members
					String[] sMembers = pGroup.getMembers();
					String sMembersString="";
					if (sMembers!=null){
						int ii=0;
						int amount = sMembers.length;
						// Members are joined with commas and no trailing comma, so {a, b} gives
						// "members:a,b;" and no members gives "members:;".
						for (String a: sMembers){
							sMembersString += a;
							if (ii+1<amount)
								sMembersString += ",";
							ii++;
						}
					}
					sGroup += "members:"+sMembersString+";";
					sGroup += "type:302;";
					listEntries.add(sGroup);
				}
			}
	        Map<String, Object> pData = new HashMap<String, Object>();
            pData.put("group", listEntries);

            return pData;
		}
    	catch (SecResultException e) {
            Logger.logError("Cannot get group list in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch(Exception e) {
            Logger.logError("Cannot get group list in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot get group list", 1010000, e);
        }
    }

    private final Map<String, Object> createGroup(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			HttpRequest pRequest = getRequest();
			DocumentFolderService pPortalAPI = getPortalApi();

			// create group
			final long nGroupId = pPortalAPI.createGroup(pSession.getUserIdentity(),
												 getParam(pRequest, "grpname"), conPortal);

			// get members of group
			String sMembers = getParam(pRequest, "grpmembers");

			// if the user wants to add members to the group
			if((sMembers != null) && !(sMembers.isEmpty())) {
				String[] sMembersArray = StringUtil.splitOnChar(sMembers, ',');
				for(int i=0; i<sMembersArray.length; i++) {
					// Members are trimmed and empty names skipped, so " a, ,b" adds a and b. Names
					// are not lower-cased or de-duplicated here.
					sMembersArray[i] = sMembersArray[i].trim();
					if(!sMembersArray[i].isEmpty()) {
						pPortalAPI.addGroupMember(nGroupId, sMembersArray[i], conPortal);
					}
				}
			}

	        Map<String, Object> pResponseData = new HashMap<String, Object>();
            pResponseData.put("grpid", "302_" + nGroupId);

            return pResponseData;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot create group in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
        catch (Exception e) {
            Logger.logError("Cannot create group in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException(e.getMessage(), e);
        }
    }

    private final Map<String, Object> deleteGroup(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			HttpRequest pRequest = getRequest();
			DocumentFolderService pPortalAPI = getPortalApi();
			// delete all groups in an array
			long[] nGroupsToDelete = getFileIds(pSession, pRequest, "grpid");

			if(nGroupsToDelete != null) {
				for(long nGroupToDelete : nGroupsToDelete) {
					pPortalAPI.deleteGroup(nGroupToDelete, pSession.getUserIdentity(), conPortal);
				}
			}

            return null;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot delete group in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch(Exception e) {
            Logger.logError("Cannot delete group in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot get drafts list", 1010002, e);
        }
    }

    private final Map<String, Object> renameGroup(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			HttpRequest pRequest = getRequest();
			DocumentFolderService pPortalAPI = getPortalApi();
			long nGroupId = getIdParam(pRequest, "grpid");
			String sGroupNeuName = getParam(pRequest, "grpname");
			pPortalAPI.renameGroup(nGroupId, pSession.getUserIdentity(), sGroupNeuName, conPortal);

            return null;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot rename group in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
        catch (Exception e) {
            Logger.logError("Cannot rename group in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException(e.getMessage(), e);
        }
    }

    private final Map<String, Object> updateGroupMembers(PortalSession pSession,
                                                         int nRequestType,
                                                         Connection conPortal)
            throws SecResultException {
        try {
			HttpRequest pRequest = getRequest();
			DocumentFolderService pPortalAPI = getPortalApi();
			// add members to or remove members from the group
			long nGroupId = getIdParam(pRequest, "grpid");
			String sMembers = getParam(pRequest, "grpmembers");

			if((sMembers != null) && !(sMembers.isEmpty())) {
				String[] sMembersArray = StringUtil.splitOnChar(sMembers, ',');
				// Code 6075 removes members; any other code passed in, that is 6074, adds them.
				final boolean bDeleteMember = (nRequestType == 6075);
				for(int i=0; i<sMembersArray.length; i++) {
					sMembersArray[i] = sMembersArray[i].trim();
					if(!sMembersArray[i].isEmpty()) {
						if(bDeleteMember) {
							pPortalAPI.removeGroupMember(nGroupId, sMembersArray[i], conPortal);
						}
						else {
							pPortalAPI.addGroupMember(nGroupId, sMembersArray[i], conPortal);
						}
					}
				}
			}

            return null;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot update group in existing session of '" +
                         pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
        catch (Exception e) {
            Logger.logError("Cannot update group in existing session of  '" +
                         pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException(e.getMessage(), e);
        }
    }

    private final Map<String, Object> getDrafts(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			String sSecSignID = pSession.getUserIdentity();
			List<String> listEntries = new ArrayList<String>();

			// Drafts live in the user's folder of type 5. If that folder is missing the request
			// fails with 1030000 instead of returning an empty list.
			final long nDraftsFolderType = 5;
			final Long nDraftsFolderId = pPortalAPI.getFolderId(nDraftsFolderType,
					sSecSignID, conPortal);
			if (null == nDraftsFolderId) {
				throw new SecResultException(
						"There is no drafts folder of SecSign ID '"
								+ sSecSignID + "'.", 1030000);
			}

            MessageDraft[] pDrafts = pPortalAPI.getDrafts(sSecSignID, conPortal);
			if(pDrafts != null) {
				for(MessageDraft pDraft : pDrafts) {
					long nDraftId = pDraft.getId().intValue();
					long nMessageId = pDraft.getSdeMessageId().intValue();

                    // One ";"-separated record per draft, e.g.
                    // "id:202_9;draftid:202_9;msgid:200_4;folderid:17;type:202;…". The folder id
                    // has no prefix.
                    String sDraft = "id:202_" + nDraftId + ";";
					sDraft += "draftid:202_" + nDraftId + ";";
					sDraft += "msgid:200_" + nMessageId + ";";
					sDraft += "folderid:" + nDraftsFolderId + ";";
					sDraft += "type:" + 202 + ";";
					sDraft += "date:" + pDraft.getStartDate().getTime() + ";";

					String sSubject = pDraft.getSubject();
					if (sSubject==null)
						sSubject = "";
					sDraft += "subject:" + StringUtil.escape(sSubject) + ";";

					DraftReceiver[] pReceivers = pDraft.getReceivers();
					if (pReceivers != null){
						String sTo = "";
						String sCc = "";
						String sBcc = "";

						for (DraftReceiver a: pReceivers){
							String b = a.getRcvSecSignId();
							// Receiver types 1, 2 and 3 go to to, cc and bcc; any other type is
							// left out. Each name is followed by ", ", which cutEnd trims, so "a,
							// b, " becomes "a, b".
							switch (a.getReceiverTypeId()) {
								case 1:
									sTo += b + ", ";
									break;
								case 2:
									sCc += b + ", ";
									break;
								case 3:
									sBcc += b + ", ";
									break;
								default:
									break;
							}
						}
						sDraft += "to:"  + StringUtil.cutEnd(sTo, 2) + ";";
						sDraft += "cc:"  + StringUtil.cutEnd(sCc, 2) + ";";
						sDraft += "bcc:" + StringUtil.cutEnd(sBcc, 2) + ";";
					}

					// The attachment lists keep a trailing comma, e.g. "filelist:201_3,201_8,;",
					// and size is the sum of the content lengths.
					SdeDocument[] pFiles = pDraft.getSdeDocuments();
					if (pFiles != null){
						//add files
						String files = "";
						String fileNames = "";
						String fileSizes = "";
						long size = 0;
						for (SdeDocument a: pFiles){
							files     += "201_" + a.getId() + ",";
							fileNames += StringUtil.escape(a.getName()) + ",";
							fileSizes += a.getContentLength().longValue() + ",";
							size += a.getContentLength();
						}
						sDraft += ("filelist:" + files + ";");
						sDraft += ("filenamelist:" + fileNames + ";");
						sDraft += ("filesizelist:" + fileSizes + ";");
						sDraft += ("size:" + size + ";");
					}
					listEntries.add(sDraft);
				}
			}

			Map<String, Object> pResponseData = new HashMap<String, Object>();
            pResponseData.put("data", listEntries);

            return pResponseData;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot get drafts list in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
        catch (Exception e) {
			Logger.logError("Cannot get drafts list in existing session of '" +
                pSession.getUserIdentity() + "':" + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot get drafts list", 1030000,
                                             e);
        }
    }

    private final Map<String, Object> getDraft(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			String sSecSignID = pSession.getUserIdentity();
			long nDraftId = getIdParam(pRequest, "draftid");

			MessageDraft pDraft = pPortalAPI.getDraft(sSecSignID,nDraftId, conPortal);
	        Map<String, Object> pResponseData = new HashMap<String, Object>();
			// The response always names the caller, even when the draft is not found and nothing
			// else is added.
			pResponseData.put("secsignid", sSecSignID);

			if(pDraft == null) {
				return pResponseData;
			}

			pResponseData.put("draftid","202_" + pDraft.getId());
			pResponseData.put("msgid","200_" + pDraft.getSdeMessageId());
			pResponseData.put("subject",StringUtil.escape(pDraft.getSubject()));

			byte[] bDraft = pDraft.getTextNote();
			if(bDraft != null) {
				// The stored text bytes are decoded with the request charset, the same charset
				// saveDraft used to encode them.
				pResponseData.put("draft",StringUtil.escape(new String(bDraft, getCharset())));
			}
			DraftReceiver[] pReceivers = pDraft.getReceivers();
			if (pReceivers != null){
				String sTo = "";
				String sCc = "";
				String sBcc = "";

				for (DraftReceiver a: pReceivers){
					String b = a.getRcvSecSignId();
					switch (a.getReceiverTypeId()) {
						case 1:
							sTo += b + ", ";
							break;
						case 2:
							sCc += b + ", ";
							break;
						case 3:
							sBcc += b + ", ";
							break;
						default:
							break;
					}
				}
				pResponseData.put("to",StringUtil.cutEnd(sTo, 2));
				pResponseData.put("cc",StringUtil.cutEnd(sCc, 2));
				pResponseData.put("bcc",StringUtil.cutEnd(sBcc, 2));
			}
			SdeDocument[] pFiles = pDraft.getSdeDocuments();
			if (pFiles != null){
				//add files
				String files = "";
				String fileNames = "";
				String fileSizes = "";
				long size = 0;
				for (SdeDocument a: pFiles){
					files     += "201_" + a.getId() + ",";
					fileNames += StringUtil.escape(a.getName()) + ",";
					fileSizes += a.getContentLength().longValue() + ",";
					size += a.getContentLength();
				}
				pResponseData.put("filelist",files);
				pResponseData.put("filenamelist",fileNames);
				pResponseData.put("filesizelist",fileSizes);
				pResponseData.put("size",size);
			}

            return pResponseData;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot get draft in existing session of '" + pSession.getUserIdentity() + "'");
    		throw e;
		}
        catch(Exception e) {
            Logger.logError(
                "Cannot get draft in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot get draft", 1030001, e);
        }
    }

    private final Map<String, Object> saveDraft(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			String sSecSignID = pSession.getUserIdentity();
			long nDraftId = getIdParam(pRequest, "draftid");
			long nOriginalMessageId = getIdParam(pRequest, "msgid");
			String sSubject = getParam(pRequest, "subject");
			String sDraft = getParam(pRequest, "textnote");
			// Attachment ids are de-duplicated here.
			long[] nFileIds = getFileIds(pSession, pRequest, "fileid", true);

			String[] sReceiversTO = getReceivers(pRequest, "to", true);
			String[] sReceiversCC = getReceivers(pRequest, "cc", true);
			String[] sReceiversBCC = getReceivers(pRequest, "bcc", true);
			byte[] baTextNote = null;

			Logger.logInfo("Try to save or update draft with the draft id '" + nDraftId + "'");

	        // A draft is saved only when at least one field has content. An entirely empty draft
	        // is not stored and the incoming id is echoed back, which is "202_-1" when none was
	        // sent.
	        if(((sSubject!= null) && !(sSubject.isEmpty())) || ((sDraft != null) && !(sDraft.isEmpty()))
	            || ((nFileIds != null) && (nFileIds.length > 0))
	            || ((sReceiversTO != null) && (sReceiversTO.length > 0))
	            || ((sReceiversCC != null) && (sReceiversCC.length > 0))
	            || ((sReceiversBCC != null) && (sReceiversBCC.length > 0))) {
			  if(sDraft != null) {
				  // The text is stored as bytes in the request charset; getDraft decodes it the
				  // same way.
				  baTextNote = sDraft.getBytes(getCharset());
			  }
			  nDraftId = pPortalAPI.saveDraft(sSecSignID, nDraftId, nOriginalMessageId, sReceiversTO,
								  sReceiversCC, sReceiversBCC,
								  nFileIds, sSubject, baTextNote, conPortal);
	        }

	        Map<String, Object> pResponseData = new HashMap<String, Object>();
            pResponseData.put("draftid", "202_" + nDraftId);

            return pResponseData;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot save draft in existing session of '" + pSession.getUserIdentity() + "'");
    		throw e;
		}
        catch (Exception e) {
            Logger.logError(
                "Cannot save draft in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot save draft", 1030002, e);
        }
    }

    private final Map<String, Object> deleteDrafts(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			String sSecSignID = pSession.getUserIdentity();
			long[] nDraftIds = getFileIds(pSession, pRequest, "draftid");

			// delete all drafts in array
			if(nDraftIds != null) {
				for(long nDraftId : nDraftIds) {
					pPortalAPI.deleteDraft(sSecSignID, nDraftId, conPortal);
				}
			}

            return null;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot delete draft in existing session of '" + pSession.getUserIdentity() + "'");
    		throw e;
		}
        catch(Exception e) {
            Logger.logError(
                "Cannot delete draft in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot delete draft", 1030003, e);
        }
    }

    private final Map<String, Object> getNotes(PortalSession pSession, Connection conPortal)
            throws SecResultException {
		Long nNoteOfFolder = null;
    	Long nNoteOfDocument = null;

        try {
			HttpRequest pRequest = getRequest();
			String sSecSignID = pSession.getUserIdentity();
			long nFolderId = getIdParam(pRequest, "folderid");
			// A folder id wins: the file id is read only when folderid is missing or not positive.
			// With neither, both stay null and are passed on that way.
			if (nFolderId>0)
				nNoteOfFolder = nFolderId;
			else{
				long nDocumentId = getIdParam(pRequest, "fileid");
				if (nDocumentId>0)
					nNoteOfDocument = nDocumentId;
			}

			// allversions is read raw; anything but "true" means false.
			boolean bAllVersions = Boolean.parseBoolean(getRawParam(pRequest, "allversions", false));

			DocumentFolderService pPortalAPI = getPortalApi();
			List<String> listEntries = new ArrayList<String>();

		    InetAddress pClientAddress = getClientAddress();
			Note[] pNoteList = pPortalAPI.getNotes(sSecSignID, nNoteOfFolder,
												  nNoteOfDocument, bAllVersions,
												  pClientAddress, conPortal);

			if(pNoteList != null) {
				for(Note pNote : pNoteList) {
					String sNote = "id:" + pNote.getId()+ ";";
					sNote += "sender:" + pNote.getOwnerSecSignId() + ";";
					sNote += "date:" + (pNote.getStartDate().getTime()) + ";";
					sNote += "isread:"+pNote.isRead()+";";

					byte[] bNote = pNote.getTextNote();
					// The note text comes last, without a trailing ";".
					if(bNote != null) {
						String sNoteContent = new String(bNote, getCharset());
						sNote += "note:" + (StringUtil.escape(sNoteContent));
					}
					listEntries.add(sNote);
				}
			}

			Map<String, Object> pData = new HashMap<String, Object>();
            pData.put("data", listEntries);

            return pData;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot get note list for folder '" + nNoteOfFolder + "' or document '" +
                nNoteOfDocument + "' in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());

    		throw e;
		}
        catch (Exception e) {
            Logger.logError(
                "Cannot get note list for folder '" + nNoteOfFolder + "' or document '" +
                nNoteOfDocument + "' in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot add note", 1090000, e);
        }
    }


    private final Map<String, Object> saveNote(PortalSession pSession, Connection conPortal)
            throws SecResultException {
		Long nNoteId = null;
		Long nNoteOfFolder = null;
    	Long nNoteOfDocument = null;

        try {
    		HttpRequest pRequest = getRequest();
    		String sSecSignID = pSession.getUserIdentity();
	        // No noteid with non-empty text creates a note. Empty text, with or without a noteid,
	        // deletes through deleteNote. A noteid with text updates that note.
	        long nNoteId2 = getIdParam(pRequest, "noteid");
	        if(nNoteId2 > 0) {
	        	nNoteId = nNoteId2;
	        }
	        long nFolderId = getIdParam(pRequest, "folderid");
	        if(nFolderId > 0) {
	        	nNoteOfFolder = nFolderId;
	        }
	        else {
		        long nDocumentId = getIdParam(pRequest, "fileid");
		        if(nDocumentId > 0) {
		        	nNoteOfDocument = nDocumentId;
		        }
	        }

			String sNote = getParam(pRequest, "textnote");
	        // A missing text counts as empty and therefore leads to deletion.
	        if(sNote == null) {
	        	sNote = "";
	        }
			byte[] bNote = sNote.getBytes(getCharset());

			DocumentFolderService pPortalAPI = getPortalApi();
	        List<String> listEntries = new ArrayList<String>();
			if((nNoteId == null) && !(sNote.isEmpty())) {
			      InetAddress pClientAddress = getClientAddress();
			  	  Note pNote = pPortalAPI.createNote(sSecSignID, nNoteOfFolder,
											nNoteOfDocument, bNote,
											pClientAddress, conPortal);
				  // The created note reports its date; an update below does not.
				  String sSavedNote = "id:" + pNote.getId() + ";";
				  sSavedNote += "sender:" + pNote.getOwnerSecSignId() + ";";
				  sSavedNote += "date:" + (pNote.getStartDate().getTime()) + ";";
				  listEntries.add(sSavedNote);
				  Logger.logTrace("Note with new ID '" + pNote.getId() + "' successfully added to folderId=" +
                        nNoteOfFolder + " or documentId=" +	nNoteOfDocument + " by SecSign ID '" + sSecSignID + "'.");
			}
			else {
				// deleteNote reads the same request parameters again, so the folder and file
				// precedence stays the same.
				if(sNote.isEmpty()){
				    Logger.logTrace("Will not create/update note because note text is empty. Will delete note '" + nNoteId + "'.");
					return deleteNote(pSession, conPortal);
				}
				else {
					InetAddress pClientAddress = getClientAddress();
					Note pNote = pPortalAPI.updateNote(sSecSignID, nNoteId,
												nNoteOfFolder, nNoteOfDocument,
												bNote, pClientAddress, conPortal);
					String sSavedNote = "id:" + pNote.getId() + ";";
					sSavedNote += "sender:" + pNote.getOwnerSecSignId() + ";";
					listEntries.add(sSavedNote);
					Logger.logTrace("Note with ID '" + pNote.getId() + "' successfully updated for folderId=" +
	                        nNoteOfFolder + " or documentId=" +	nNoteOfDocument + " by SecSign ID '" + sSecSignID + "'.");
				}
			}

			Map<String, Object> pData = new HashMap<String, Object>();
            pData.put("data", listEntries);

            return pData;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot add/update note '"+nNoteId+"' for folder '" + nNoteOfFolder + "' or document '" +
                nNoteOfDocument + "' in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
    		throw e;
		}
        catch (Exception e) {
            Logger.logError(
                "Cannot add/update note '"+nNoteId+"' for folder '" + nNoteOfFolder + "' or document '" +
                nNoteOfDocument + "' in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot add/update note '"+nNoteId+"' for folder '" + nNoteOfFolder + "' or document '" + nNoteOfDocument + "'.", 1090000, e);
        }
    }

    private final Map<String, Object> deleteNote(PortalSession pSession, Connection conPortal)
    		throws SecResultException {
    	Long nNoteId = null;
		Long nNoteOfFolder = null;
    	Long nNoteOfDocument = null;

        try {
			DocumentFolderService pPortalAPI = getPortalApi();

			HttpRequest pRequest = getRequest();
			String sSecSignID = pSession.getUserIdentity();
	        long nNoteId2 = getIdParam(pRequest, "noteid");
	        if(nNoteId2 > 0) {
	        	nNoteId = nNoteId2;
	        }

	        // Same folder-over-file precedence as in getNotes and saveNote.
	        long nFolderId = getIdParam(pRequest, "folderid");
	        if(nFolderId > 0) {
	        	nNoteOfFolder = nFolderId;
	        }
	        else {
		        long nDocumentId = getIdParam(pRequest, "fileid");
		        if(nDocumentId > 0) {
		        	nNoteOfDocument = nDocumentId;
		        }
	        }

	        InetAddress pClientAddress = getClientAddress();
	        pPortalAPI.deleteNote(sSecSignID, nNoteId, nNoteOfFolder,
						 	  nNoteOfDocument, pClientAddress, conPortal);
	        Logger.logTrace("Note '"+nNoteId2+"' was deleted successfully.");

            return null;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot delete note '"+nNoteId+"' for folder '" + nNoteOfFolder + "' or document '" +
                nNoteOfDocument + "' in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
    		throw e;
		}
        catch (Exception e) {
            Logger.logError(
                "Cannot delete note '"+nNoteId+"' for folder '" + nNoteOfFolder + "' or document '" +
                nNoteOfDocument + "' in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot add note", 1090001, e);
        }
    }

    private final Map<String, Object> labelItems(PortalSession pSession, Connection conPortal)
            throws SecResultException {
    	try {
    		DocumentFolderService pPortalAPI = getPortalApi();
    		HttpRequest pRequest = getRequest();
    		String sSecSignID = pSession.getUserIdentity();
    		long nItemId = getIdParam(pRequest, "id");
    		int nLabel = getIntParam(pRequest, "label");
    		int nItemType = getIntParam(pRequest, "type");

    		// Type 201 labels a document and 200 a message. Any other value, including 0 from a
    		// missing type, labels a folder.
    		if(nItemType == 201){
				pPortalAPI.labelDocument(sSecSignID, nItemId, nLabel, getClientAddress(), conPortal);
			}
			else if(nItemType == 200) {
				pPortalAPI.labelMessage(sSecSignID, nItemId, nLabel, getClientAddress(), conPortal);
			}
			else {
				pPortalAPI.labelFolder(sSecSignID, nItemId, nLabel, getClientAddress(), conPortal);
			}
            return null;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot label item in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
        catch (Exception e) {
            Logger.logError(
                "Cannot label item in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot label item", 1045000, e);
        }
    }

    private final Map<String, Object> addFolder(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			String sSecSignID = pSession.getUserIdentity();
			long nParentFolderId = getIdParam(pRequest, "folderid");
			Long nParentId = null;
			// A missing or non-positive folderid creates the folder without a parent. Type 7 is
			// passed for every folder created here.
			if(nParentFolderId > 0) {
				nParentId = nParentFolderId;
			}
			String sNewFolderName = getParam(pRequest, "name");
			long nCreatedFolderId = pPortalAPI.createFolder(sSecSignID,
													   sNewFolderName, 7L,
													   nParentId, null, conPortal);
			Logger.logTrace("folder " + sNewFolderName + " successfully added.");

	        Map<String, Object> pResponseData = new HashMap<String, Object>();
	        pResponseData.put("folderid", nCreatedFolderId);

            return pResponseData;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot add folder in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
        catch (Exception e) {
            Logger.logError(
                "Cannot add folder in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot add folder", 1040002, e);
        }
    }

    private final Map<String, Object> deleteFolders(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			String sSecSignID = pSession.getUserIdentity();
			long[] nFoldersToRemove = getFileIds(pSession, pRequest, "folderid");
			String sMarkAsDeleted = getParam(pRequest, "markasdeleted");

			InetAddress pClientAddress = getClientAddress();


			if(nFoldersToRemove != null) {
				String sPassword = null;
				String sAccessKey = null;
				// Same rule as deleteDocuments: only a missing markasdeleted, or "true" in any
				// case, soft-deletes; any other value deletes physically.
				boolean bMarkAsDeleted = ((sMarkAsDeleted == null) || (Boolean.parseBoolean(sMarkAsDeleted)));

				// Each folder is handled by its own call. A failure stops the loop, and the caller
				// rolls back the folders already handled.
				for(long nFolderToRemove : nFoldersToRemove){
					if(bMarkAsDeleted){
						pPortalAPI.markFolderDeleted(nFolderToRemove, true,
										   sSecSignID, sAccessKey, sPassword, pClientAddress, conPortal);
					}
					else{
						pPortalAPI.deleteFolder(nFolderToRemove,
										   sSecSignID, sAccessKey, sPassword, pClientAddress, conPortal);
		                Logger.logTrace("Folder with ID '" + nFolderToRemove + "* including all subdirectories successfully deleted.");
					}
                    Logger.logTrace("Set delete flag of folder with ID '" + nFolderToRemove + "'.");
				}
			}

            return null;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot delete folder in existing session of '" +
                         pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
        catch (Exception e) {
            Logger.logError("Cannot delete folder in existing session of '" +
                         pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot delete folder", 1040003, e);
        }
    }

    private final Map<String, Object> restoreFolders(PortalSession pSession, Connection conPortal)
    		throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			String sSecSignID = pSession.getUserIdentity();
			final long[] nFoldersToRestore = getFileIds(pSession, pRequest, "folderid");
			final long nNewParentFolderId = getIdParam(pRequest, "parentfolderid");
			// Restoring needs a positive parent folder id; otherwise nothing happens.
			if((nFoldersToRestore != null) && (nNewParentFolderId > 0)) {
				boolean bRestore = true;
				pPortalAPI.moveFolders(nFoldersToRestore, sSecSignID, null,
									nNewParentFolderId, bRestore, conPortal);
                Logger.logTrace("Folders " + Arrays.toString(nFoldersToRestore) + " successfully restored and moved to its new parent folder "
                		+ "with ID " + nNewParentFolderId +".");
			}
			return null;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot restore folder in existing session of '" +
                         pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
        catch (Exception e) {
            Logger.logError("Cannot restore folder in existing session of '" +
                         pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot restore folder", 1040004, e);
        }

    }

    private final Map<String, Object> moveFolders(PortalSession pSession, Connection conPortal)
    		throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			String sSecSignID = pSession.getUserIdentity();
			final long[] nFoldersToMove = getFileIds(pSession, pRequest, "folderid");
			final long nNewParentFolderId = getIdParam(pRequest, "parentfolderid");
			// parentfolderid is passed as read, which is -1 when it is missing.
			if(nFoldersToMove != null) {
				boolean bRestore = false;
				pPortalAPI.moveFolders(nFoldersToMove, sSecSignID, null,
									nNewParentFolderId, bRestore, conPortal);
                Logger.logTrace("Moved folders " + Arrays.toString(nFoldersToMove) + " successfully.");
			}
			return null;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot move folder in existing session of '" +
                         pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
        catch (Exception e) {
            Logger.logError("Cannot move folder in existing session of '" +
                         pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot move folder", 1040005, e);
        }
    }

    private final Map<String, Object> renameFolder(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			String sSecSignID = pSession.getUserIdentity();
			String sFolderNeuName = getParam(pRequest, "name");

			// A null name returns an error entry instead of throwing.
			if (sFolderNeuName == null){
				Map<String, Object> pResponseData = new HashMap<String, Object>();
				pResponseData.put("error", "no folder name provided. folder name is null");
				return pResponseData;
			}

			long nIdFolderRename = getIdParam(pRequest, "folderid");
			pPortalAPI.renameFolder(nIdFolderRename, sSecSignID, null,
								sFolderNeuName, conPortal);
            Logger.logTrace("folder " + nIdFolderRename +" successfully renamed to "+sFolderNeuName);

            return null;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot rename folder in existing session of '" +
                         pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
        catch (Exception e) {
            Logger.logError("Cannot rename folder in existing session of '" +
                         pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot rename folder", 1040006, e);
        }
    }

    private final List<String> listMessages(PortalSession pSession, Connection conPortal)
            throws SecResultException {
		DocumentFolderService pPortalAPI = getPortalApi();
		String sSecSignID = pSession.getUserIdentity();
		List<String> listEntries = new ArrayList<String>();
		// Lists deleted messages only; used by listAllItems.
		SdeMessage[] pMessages = pPortalAPI.getDeletedMessages(sSecSignID, conPortal);
		if(pMessages != null) {
			for(SdeMessage pMessage : pMessages) {
				listEntries.add(messageToString(pSession, pMessage));
			}
		}

        return listEntries;
    }

    private final List<String> listFolders(PortalSession pSession, Connection conPortal)
            throws SecResultException {
		DocumentFolderService pPortalAPI = getPortalApi();
		String sSecSignID = pSession.getUserIdentity();
		List<String> listEntries = new ArrayList<String>();
		// Lists deleted folders only; used by listAllItems.
		Folder[] pFolders = pPortalAPI.getDeletedFolders(sSecSignID, conPortal);
		if(pFolders != null) {
			for(Folder pFolder : pFolders) {
				String sFolder = folderToString(pFolder, null);
				listEntries.add(sFolder);
			}
		}

        return listEntries;
    }

    private final List<String> listDocuments(PortalSession pSession, Connection conPortal)
            throws SecResultException {
		DocumentFolderService pPortalAPI = getPortalApi();
		String sSecSignID = pSession.getUserIdentity();
		List<String> listEntries = new ArrayList<String>();
		// Lists deleted documents only; used by listAllItems.
		SdeDocument[] pDocuments = pPortalAPI.getDeletedDocuments(sSecSignID, conPortal);
		if(pDocuments != null) {
			final boolean bAsList = true;
			for(SdeDocument pDocument : pDocuments) {
                listEntries.add(documentToString(pSession, pDocument, bAsList, false));
			}
		}

        return listEntries;

    }

    private final Map<String, Object> getRootFolders(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			boolean bOnlyPortal = false;
			DocumentFolderService pPortalAPI = getPortalApi();
			String sSecSignID = pSession.getUserIdentity();
			List<String> listEntries = new ArrayList<String>();
			Folder[] pFolders = pPortalAPI.getRootFolders(sSecSignID, (String[])null, bOnlyPortal, conPortal);

			if(pFolders != null) {
				for(Folder pFolder : pFolders) {
					listEntries.add(folderToString(pFolder, null));
				}
			}

	        Map<String, Object> pData = new HashMap<String, Object>();
            pData.put("data", listEntries);

            return pData;
        }
    	catch (SecResultException e) {
            Logger.logError(
                    "Cannot get folder contents list in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch(Exception e) {
            Logger.logError(
                           "Cannot get folder contents list in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot get folder content", 1040001, e);
        }
    }

    private final Map<String, Object> getFolderPath(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			String sSecSignID = pSession.getUserIdentity();
			InetAddress pClientAddress = getClientAddress();
            long nFolderId = getIdParam(getRequest(), "folderid");
			List<String> listEntries = new ArrayList<String>();
			// Walks from the requested folder up through its parents and stops at the top, or at
			// the first folder that carries folder accesses.
			if(nFolderId > 0) {
				boolean bFolders = true;
				boolean bFirstLevelOnly = true;
				Folder pParent = pPortalAPI.getFolder(nFolderId, sSecSignID, null, bFolders, bFirstLevelOnly, bFirstLevelOnly, null, null, pClientAddress, conPortal);
				listEntries.add(folderToString(pParent, null));
				while (pParent.getParentId()!=null && pParent.getFolderAccesses()==null){
					pParent = pPortalAPI.getFolder(pParent.getParentId().longValue(), sSecSignID, null, bFolders, bFirstLevelOnly, bFirstLevelOnly, null, null, pClientAddress, conPortal);
					listEntries.add(folderToString(pParent, null));
				}
			}

			// Reversed so the list runs from the top down: 12 → 5 → 1 becomes [1, 5, 12]. When
			// folderid is not positive the list is empty.
			Collections.reverse(listEntries);

	        Map<String, Object> pData = new HashMap<String, Object>();
            pData.put("data", listEntries);

            return pData;
        }
    	catch (SecResultException e) {
            Logger.logError(
                    "Cannot get folder contents list in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch(Exception e) {
            Logger.logError(
                           "Cannot get folder contents list in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot get folder content", 1040001, e);
        }
    }

    private final Map<String, Object> getFolderContents(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
            final long nFolderId = getIdParam(getRequest(), "folderid");

			DocumentFolderService pPortalAPI = getPortalApi();
			String sSecSignID = pSession.getUserIdentity();
		    InetAddress pClientAddress = getClientAddress();
		    boolean bIsExternSession = pSession instanceof ExtLinkPortalSession;

		    List<String> listEntries = new ArrayList<String>();

			// A missing or non-positive folderid returns an empty data list.
			if(nFolderId > 0) {
				// Extern sessions always get download links. For the owner's own session the value
				// is decided below by comparing owners.
				boolean bShowLinks = bIsExternSession;

				String sPassword = null;
				String sAccessKey = null;
				if(bIsExternSession) {
					SharedAccess oSharedAccess =
						((ExtLinkPortalSession)pSession).getSharedAccess();
					// For an extern link to single documents, the listed ids come from the session
					// attribute "fileids", not from the folder. That attribute is a comma list
					// parsed like the fileid parameter.
					if (oSharedAccess.getSdeDocumentId()!= null){
						final String sFileIds = pSession.getAttribute("fileids");
						List<String> fileidList = Arrays.asList(sFileIds.split(","));
						long[] nFileIds = getFileIds(fileidList, "fileid", false);


						for (long nfileid: nFileIds){
							SdeDocument pDocument = pPortalAPI.getDocument(nfileid, sSecSignID,
															sAccessKey, sPassword,
															pClientAddress, conPortal);
							String sDocument = documentToString(pSession, pDocument, bShowLinks, bIsExternSession);
							listEntries.add(sDocument);
						}
				        Map<String, Object> pData = new HashMap<String, Object>();
			            pData.put("data", listEntries);
			            return pData;
					}
				}
				else {
					// get information about this folder
					Folder pCurrentFolder = pPortalAPI.getFolder(nFolderId, sSecSignID,
								null, true, true, true, sAccessKey, sPassword,
								pClientAddress, conPortal);

					listEntries.add(folderToString(pCurrentFolder, null));
					Folder[] pSubFolders = pPortalAPI.getSubFolders(nFolderId,
															  sSecSignID, false, true, true, sAccessKey, sPassword,
															  pClientAddress, conPortal);

					if(pSubFolders != null) {
						for(Folder pSubFolder : pSubFolders) {
							pCurrentFolder = pSubFolder;
							listEntries.add(folderToString(pCurrentFolder, null));
						}
					}
					bShowLinks = pCurrentFolder.getOwnerSecSignId().equals(sSecSignID);
				}

				SdeDocument[] pItems = pPortalAPI.getFolderDocuments(nFolderId, sSecSignID,
														  sAccessKey, sPassword, false, true, true, true, pClientAddress, conPortal);

				// documents grouped by the message they belong to
		        Map<Long, List<SdeDocument>> mapReceiverPerMessage =
		            new HashMap<Long, List<SdeDocument>>();
				// Documents are grouped by message id so that each message below can carry its own
				// attachments. Documents without a message id are grouped under the null key,
				// which HashMap allows.
				if(pItems != null) {
					for(SdeDocument pItem : pItems){
						List<SdeDocument> lidocreceiver = mapReceiverPerMessage.get(pItem.getSdeMessageId());
						if (lidocreceiver == null){
							List<SdeDocument> listDocument = new ArrayList<SdeDocument>();
							listDocument.add(pItem);
							mapReceiverPerMessage.put(pItem.getSdeMessageId(),listDocument);
						}
						else{
							lidocreceiver.add(pItem);
						}
						listEntries.add(documentToString(pSession, pItem, bShowLinks, bIsExternSession));
					}
				}

				// Extern sessions see documents only; messages are added only for the owner's own
				// session.
				if(!bIsExternSession) {
					// add messages if this is not an extern session
					SdeMessage[] pMessages = pPortalAPI.getFolderMessages(
																  nFolderId,
																  sSecSignID, sAccessKey, sPassword,
																  false, false,
																  pClientAddress, conPortal);
					if(pMessages != null) {
						for(SdeMessage pMessage : pMessages) {
							// attach the documents that belong to the message
							List<SdeDocument> lidocreceiver = mapReceiverPerMessage.get(pMessage.getId());
							if (lidocreceiver!=null){
								SdeDocument[] pDocumentsAttachedToMessage = lidocreceiver.toArray(new SdeDocument[0]);
								pMessage.setDocuments(pDocumentsAttachedToMessage);
							}
							listEntries.add(messageToString(pSession, pMessage));
						}
					}
				}
			}

	        Map<String, Object> pData = new HashMap<String, Object>();
            pData.put("data", listEntries);

            return pData;
        }
    	catch (SecResultException e) {
            Logger.logError(
                    "Cannot get folder contents list in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch(Exception e) {
            Logger.logError(
                           "Cannot get folder contents list in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot get folder content", 1040001, e);
        }
    }

    private final Map<String, Object> getAppFolders(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			String sSecSignID = pSession.getUserIdentity();
			Folder[] pFolders = pPortalAPI.getAllFolders(sSecSignID, conPortal);
			List<String> listEntries = new ArrayList<String>();
			if(pFolders != null) {
				for(Folder pFolder : pFolders) {
					// Only folders of type 9 are listed.
					if (pFolder.getFolderTypeId().intValue() == 9L)
					{
						listEntries.add(folderToString(pFolder, null));
					}
				}
			}

	        Map<String, Object> pResponseData = new HashMap<String, Object>();
            pResponseData.put("data", listEntries);

            return pResponseData;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot get application folder list in existing session of '" +
                pSession.getUserIdentity() + "'");
			throw e;
		}
        catch(Exception e) {
            Logger.logError(
                "Cannot get application folder list in existing session of '" +
                pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot get application folder list", 1040001,
                                           e);
        }
    }

    private final Map<String, Object> getHistory(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			String sSecSignID = pSession.getUserIdentity();
			String sShowRelevantHistory = getParam(getRequest(), "actions");
			// A missing actions parameter means true; otherwise only "true" counts as true.
			boolean bShowRelevantHistory = sShowRelevantHistory == null ? true : Boolean.parseBoolean(sShowRelevantHistory);
			long t1=System.currentTimeMillis();
			// Only the last seven days are covered.
			List<StatusHstry> pHistory = pPortalAPI.getHistory(sSecSignID, DateUtils.daysFromNow(-7), bShowRelevantHistory, conPortal);
			List<String> listEntries = new ArrayList<String>();
			long t2=System.currentTimeMillis();

			Logger.logTrace("Got " + pHistory.size() + " history entries in " + (t2-t1)+ "ms");

			Set<Long> hsEvents = new HashSet<Long>();

			for(StatusHstry obj:pHistory){
				if (obj instanceof FolderStatusHstry){ // Folder entry
					final FolderStatusHstry pHistoryElement = (FolderStatusHstry)obj;
					// Once an entry with changedBy 7 has been seen for a folder, that entry and
					// every later one for the same folder carry isdel:true. Earlier ones do not,
					// so the flag depends on the order in which the service returns entries.
					if (pHistoryElement.getChangedBy().intValue() == 7){
						hsEvents.add(pHistoryElement.getFolderId());
					}
					listEntries.add(folderHistoryToString(pHistoryElement, hsEvents.contains(pHistoryElement.getFolderId())));
				}
				else { //Document Entry
					// Every entry that is not a folder entry is cast to a document entry; another
					// subtype would fail the cast and the request.
					final DocStatusHstry pHistoryElement = (DocStatusHstry)obj;
					listEntries.add(documentHistoryToString(pHistoryElement));
				}
			}

			Map<String, Object> pResponseData = new HashMap<String, Object>();
		    pResponseData.put("data", listEntries);

	        return pResponseData;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot get history entries in existing session of '" +
                pSession.getUserIdentity() + "'");
			throw e;
		}
        catch (Exception e) {
            Logger.logError(
                "Cannot get history entries in existing session of '" +
                pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot get history entries", 1041001, e);
        }

    }

    private final Map<String, Object> getFolderHistory(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			String sSecSignID = pSession.getUserIdentity();
			final HttpRequest pRequest = getRequest();
			final long nFolderId = getIdParam(pRequest, "folderid");
			final long nDocumentId = getIdParam(pRequest, "fileid");

			long t1=System.currentTimeMillis();

			List<String> listEntries = new ArrayList<String>();

			// At most 10 entries are returned. The folder wins over the file, as in the note
			// handlers; with neither the list is empty.
			if (nFolderId>0){
                FolderStatusHstry[] pHistoryFolder = pPortalAPI.getFolderHistory(sSecSignID, nFolderId, null, 10, conPortal);
				long t2=System.currentTimeMillis();
				Logger.logTrace("Got " + (pHistoryFolder!=null?pHistoryFolder.length:0) + " history entries for folder in " + (t2-t1)+ "ms");
				if(pHistoryFolder != null) {
					for(FolderStatusHstry pHistoryElement : pHistoryFolder) {
						listEntries.add(folderHistoryToString(pHistoryElement, false));
					}
				}
			}
			else if (nDocumentId>0){
				DocStatusHstry[] pHistoryDocument = pPortalAPI.getDocumentHistory(sSecSignID, nDocumentId, null, 10, conPortal);
				long t2=System.currentTimeMillis();
				Logger.logTrace("Got " + (pHistoryDocument!=null?pHistoryDocument.length:0) + " history entries for document in " + (t2-t1)+ "ms");
				if(pHistoryDocument != null) {
					for(DocStatusHstry pHistoryElement: pHistoryDocument){
						listEntries.add(documentHistoryToString(pHistoryElement));
					}
				}
			}

			Map<String, Object> pResponseData = new HashMap<String, Object>();
	        pResponseData.put("data", listEntries);
            return pResponseData;
        }
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot get history entries in existing session of '" +
                pSession.getUserIdentity() + "'");
			throw e;
		}
        catch (Exception e) {
            Logger.logError(
                "Cannot get history entries in existing session of '" +
                pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot get history entries", 1041001, e);
        }

    }

    private final Map<String, Object> listAllItems(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			List<String> listEntries = new ArrayList<String>();

			// Deleted folders come first, then documents, then messages. All three reads run in
			// the same transaction.
			List<String> listFolders = listFolders(pSession, conPortal);
			List<String> listDocuments = listDocuments(pSession, conPortal);
			List<String> listMessages = listMessages(pSession, conPortal);

			listEntries.addAll(listFolders);
			listEntries.addAll(listDocuments);
			listEntries.addAll(listMessages);

	        Map<String, Object> pData = new HashMap<String, Object>();
            pData.put("data", listEntries);

            return pData;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot get folder contents list in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch(Exception e) {
            Logger.logError("Cannot get folder contents list in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot get folder content", 1040001, e);
        }
    }

    private final Map<String, Object> getMessage(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			InetAddress pClientAddress = getClientAddress();
			final String sSecSignID = pSession.getUserIdentity();
	        final long nMessageId = getIdParam(pRequest, "msgid");

        	Map<String, Object> data;

	        // A missing or unparsable msgid (-1) returns an error entry instead of throwing.
	        if(nMessageId <= 0) {
            	Map<String, Object> pResponseData = new HashMap<String, Object>();
			    pResponseData.put("error", "no message with id #0");
			    return pResponseData;
	        }


        	final boolean  bGetFullMessage = true;
        	SdeMessage pMessage = pPortalAPI.getMessage(sSecSignID, null, null, nMessageId,
													bGetFullMessage, pClientAddress, conPortal);
	        final boolean bAsRead = false;
			// Reading the message also updates its read state through setMessageRead.
			pPortalAPI.setMessageRead(nMessageId, true, bAsRead, sSecSignID, pClientAddress, conPortal);

            data = new HashMap<String, Object>();
            data.put("secsignid",sSecSignID);
            if(bGetFullMessage) {
	        	byte[] bMessage = pMessage.getTextNote();
				// The text bytes are decoded with the request charset.
				data.put("message", StringUtil.escape(new String(bMessage, getCharset())));
	        }

	        return data;
    	}
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot get message in existing session of '" +
                pSession.getUserIdentity() + "'");
			throw e;
		}
        catch(Exception e) {
            Logger.logError(
                "Cannot get message in existing session of '" +
                pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot get message", 1060002, e);
        }
    }

    private final Map<String, Object> markMessageRead(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			final String sSecSignID = pSession.getUserIdentity();
	        final long nMessageId = getIdParam(pRequest, "msgid");
	        if(nMessageId <= 0) {
            	Map<String, Object> pResponseData = new HashMap<String, Object>();
			    pResponseData.put("error", "no message with id #0");
			    return pResponseData;
	        }

	        String sShowAsRead = getParam(pRequest, "markasread");
	        // A missing markasread marks the message as read; otherwise only "true" marks it read.
	        boolean bShowAsRead = (sShowAsRead==null)?true:Boolean.parseBoolean(sShowAsRead);
	        boolean bAsRead = bShowAsRead;
	        InetAddress pClientAddress = getClientAddress();
			pPortalAPI.setMessageRead(nMessageId, bAsRead, false, sSecSignID, pClientAddress, conPortal);
			return null;
    	}
    	catch (SecResultException e) {
            Logger.logError(
                "Cannot get message in existing session of '" +
                pSession.getUserIdentity() + "'");
			throw e;
		}
        catch(Exception e) {
            Logger.logError(
                "Cannot get message in existing session of '" +
                pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot get message", 1060002, e);
        }
    }

    private final Map<String, Object> getInvitationCount(PortalSession pSession, Connection conPortal)
            throws SecResultException {
		final String sSecSignID = pSession.getUserIdentity();

        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			// Counts unread messages in the user's folder of type 2.
			long nCount = pPortalAPI.countUnreadMessages(sSecSignID,
					pPortalAPI.getFolderId(2L, sSecSignID, conPortal).longValue(), conPortal);
			Map<String, Object> pData = new HashMap<String, Object>();
            pData.put("data", String.valueOf(nCount));

            return pData;
    	}
    	catch (SecResultException e) {
            Logger.logError("Cannot get number of invitations for shared folder access session for '" +
                pSession.getUserIdentity() + "': "+e.getMessage());
			throw e;
		}
        catch(Exception e) {
            Logger.logError(
                "Cannot get number of invitations for shared folder access existing session of '" +
                pSession.getUserIdentity() + "': "+e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot get number of invitations for shared folder access", 1070001, e);
        }
    }


    private final Map<String, Object> copyOrMoveMessages(PortalSession pSession, boolean bCopyItems, Connection conDAO)
            throws SecResultException {
    	final String sSecSignID = pSession.getUserIdentity();
        HttpRequest pRequest = getRequest();
        long[] nMessageIds = getFileIds(pSession, pRequest, "msgid");
    	final long nFolderId = getIdParam(pRequest, "folderid");

    	try {
			if(nMessageIds != null) {
				DocumentFolderService pPortalAPI = getPortalApi();
				String sPassword = null;
				String sAccessKey = null;
				boolean bRestore = false;

			    InetAddress pClientAddress = getClientAddress();
				// The new ids are used only for the log; the response is null in both modes.
				long[] nNewMessageIds = pPortalAPI.copyOrMoveMessages(nMessageIds, nFolderId, sSecSignID, sAccessKey, sPassword,
													   bCopyItems, bRestore, pClientAddress, conDAO);
                if(bCopyItems) {
	                Logger.logInfo("SecSign ID '" + sSecSignID + "' copied the stored messages with IDs '" + ArrayUtils.toShortString(nMessageIds, 30) + "'. The new message IDs are '" + ArrayUtils.toShortString(nNewMessageIds, 30) + "'.");
                } else {
	                Logger.logInfo("SecSign ID '" + sSecSignID + "' moved the stored messages with IDs '" + ArrayUtils.toShortString(nMessageIds, 30) + "'.");
                }
			}

            return null;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot move message in existing session of '" +
            			 pSession.getUserIdentity() + "'");
			throw e;
		}
        catch (Exception e) {
            Logger.logError("Cannot move message in existing session of '" +
                         pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot move message", 1060003, e);
		}

    }

	private final Map<String, Object> deleteMessages(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			InetAddress pClientAddress = getClientAddress();
			String sSecSignID = pSession.getUserIdentity();
			long[] nMessageIdsToDelete = getFileIds(pSession, pRequest, "msgid");
			String sMarkAsDeleted = getParam(pRequest, "markasdeleted");
			String sDeleteDocuments = getParam(pRequest, "deleteattach");
			if (nMessageIdsToDelete != null){
				// deleteattach must be "true" for attachments to be deleted too. markasdeleted
				// follows the same soft-delete rule as for documents: missing or "true" means soft
				// delete.
				boolean bDeleteDocumentsToo = Boolean.parseBoolean(sDeleteDocuments);
				boolean bMarkMessageAsDeletedToo = ((sMarkAsDeleted == null) || (Boolean.parseBoolean(sMarkAsDeleted)));

				String sPassword = null;
				String sAccessKey = null;

					for (long nMessageId : nMessageIdsToDelete){
						// On soft delete without deleteattach, the documents are detached from
						// each message before the messages are flagged as deleted.
						if(bMarkMessageAsDeletedToo && !bDeleteDocumentsToo) {
							// remove the documents from the message
							SdeDocument[] pDocuments = pPortalAPI.getMessageDocuments(nMessageId, sSecSignID, sAccessKey, sPassword, pClientAddress, conPortal);

							if(pDocuments != null){
								for(SdeDocument pDocumentsToRemove : pDocuments) {
									pPortalAPI.removeDocumentFromMessage(pDocumentsToRemove.getId().intValue(), nMessageId, sSecSignID, sAccessKey, sPassword,
														   true,
														   pClientAddress, conPortal);
								}
							}
						}
						// Drafts that refer to a deleted message are removed in both modes. The
						// draft list is read again for every message id.
						MessageDraft[] pDrafts = pPortalAPI.getDrafts(sSecSignID, conPortal);
						if(pDrafts != null) {
							for(MessageDraft pDraft : pDrafts) {
								if((pDraft.getSdeMessageId() != null) && (pDraft.getSdeMessageId().longValue() == nMessageId)) {
									pPortalAPI.deleteDraft(sSecSignID, pDraft.getId().longValue(), conPortal);
								}
							}
						}
					}
				if(bMarkMessageAsDeletedToo) { // Move messages to trash folder
					pPortalAPI.markMessagesDeleted(nMessageIdsToDelete,
					true, sSecSignID, sAccessKey, sPassword, pClientAddress, conPortal);
                    Logger.logTrace("set delete flag of document with ID " + ArrayUtils.toShortString(nMessageIdsToDelete, 30) + ".");
				}
				else {
					boolean bPhysicallyDelete = true;
					for(long nMessageId : nMessageIdsToDelete) {
						// In physical mode the first failure is logged with its id and rethrown.
						// Later ids are not tried, and the caller rolls back the deletions already
						// made.
						try {
							pPortalAPI.deleteMessage(nMessageId, bPhysicallyDelete, sSecSignID, sAccessKey, sPassword, pClientAddress, conPortal);
							Logger.logInfo("SecSign ID '" + sSecSignID + "' has deleted the message with ID '" + ArrayUtils.toShortString(nMessageIdsToDelete, 30) + "'.");
						} catch (Exception e) {
							Logger.logError("SecSign ID '" + sSecSignID + "' could not delete the message with ID '" + nMessageId + "'.");
							throw e;
						}
					}
				}
			}

            return null;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot delete message in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch (Exception e) {
            Logger.logError("Cannot delete message  in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot delete message", 1060004, e);
        }
    }

    private final Map<String, Object> restoreMessages(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			String sSecSignID = pSession.getUserIdentity();
			long[] nMessagesToRestore = getFileIds(pSession, pRequest, "msgid");
			long nNewParentFolderId = getIdParam(pRequest, "parentfolderid");
			// Needs a positive parent folder id; otherwise nothing is restored.
			if((nMessagesToRestore != null) && (nNewParentFolderId > 0)) {
				boolean bCopyItems = false;
				boolean bRestore = true;
				pPortalAPI.copyOrMoveMessages(nMessagesToRestore, nNewParentFolderId, sSecSignID, null, null,
									   bCopyItems, bRestore, getClientAddress(), conPortal);
                Logger.logTrace("Messages " + Arrays.toString(nMessagesToRestore) + " successfully restored and moved to its new parent folder "
                				+ "with ID " + nNewParentFolderId + ".");
			}
            return null;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot restore message in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch (Exception e) {
            Logger.logError("Cannot restore message  in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot restore message", 1060005, e);
        }

    }

    private final Map<String, Object> countNewMessages(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			HttpRequest pRequest = getRequest();
			String sSecSignID = pSession.getUserIdentity();

	        Map<String, Object> pResponseData = new HashMap<String, Object>();

        	// time is in milliseconds since the epoch. A missing or non-numeric value parses to 0,
        	// and the answer is then "0" without a query.
        	final long nTimestamp = getLongParam(pRequest, "time");
        	if(nTimestamp <= 0) {
	            pResponseData.put("messages", "0");
	            return pResponseData;
        	}

			// Counts messages received since that time in the user's folder of type 2.
			SdeMessage[] pInbox = pPortalAPI.getMessagesSince(sSecSignID,
													 pPortalAPI.getFolderId(2L, sSecSignID, conPortal).longValue(),
													 new Date(nTimestamp), getClientAddress(), conPortal);
			pResponseData.put("messages", String.valueOf(pInbox != null ? pInbox.length : 0));

            return pResponseData;
        }
    	catch (SecResultException e) {
            Logger.logError("Cannot get message in existing session of '" + pSession.getUserIdentity() + "'");
			throw e;
		}
        catch (Exception e) {
            Logger.logError("Cannot get message in existing session of '" + pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot get message", 1060002, e);
		}
    }

    @Override
	protected String getSessionCookieName() {
        HttpRequest pRequest = getRequest();
    	String sRequestType = pRequest.getStringParameter("request");
    	String sReferer = pRequest.getReferer();
        // Extern-link requests, and pages reached from a shared-content URL, use their own cookie
        // name. An extern-link session and a portal login in the same browser therefore keep
        // separate session ids.
        if("viewsharedcontent".equals(sRequestType)
           || "reqUploadExtern".equals(sRequestType)
           || "reqGetDataListForExtern".equals(sRequestType)
           || ((sReferer != null) && sReferer.contains("viewsharedcontent"))) {
            return "secsign-server-extlink-session-id";
        }

        return "secsign-portal-server-session-id";
    }

    /**
     * creates the portal login page.
     *
     * @param conPortal a connection to the portal database
     *
     * @return the portal login page
     */
    @Override
	protected TemplatePage createLoginPage(Connection conPortal) {
    	return new LoginPage(this, conPortal);
    }

    /**
     * creates the internal portal page for failed requests.
     *
     * @param conPortal a connection to the portal database
     *
     * @return the internal portal page
     */
    @Override
	protected TemplatePage createDashboardPage(Connection conPortal) {
    	return new InternalPortalPage(this, conPortal);
    }

    private final Map<String, Object> sendMessage(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        // The page result is dropped, so AJAX callers get null.
        sendAndStoreMessage(pSession, conPortal);
        return null;
    }

    private final TemplatePage sendAndStoreMessage(PortalSession pSession, Connection conPortal)
            throws SecResultException {
    	HttpRequest pRequest = getRequest();
        try {
            int nTotalSize = 0;

            // get filecontent object of uploaded files
            List<DocumentContent> listUploads = pRequest.getFiles("userfile", true);

            // The total is an int sum of upload sizes and is used only for logging.
            for(DocumentContent item: listUploads){
                // sum up the total size of upload files
                nTotalSize += item.getSize();
                Logger.logVerbose(
                    "Uploaded file '" + item.getName() + "' size = " + item.getSize() +
                    ".");
            }

            if(listUploads.isEmpty()) {
                Logger.logTrace("No file was uploaded.");
            }

            // ids of already stored files to be attached
            long[] nFileIds = getFileIds(pSession, pRequest, "fileid");
            final String[] SsToIds = getReceivers(pRequest, "to", true);
            final String[] SsCcIds = getReceivers(pRequest, "cc", true);
            final String[] SsBccIds = getReceivers(pRequest, "bcc", true);

			// At least one receiver in to, cc or bcc is required. Without one the dashboard page
			// is returned, with nothing sent and no exception.
			if ((((SsToIds==null) || (SsToIds.length < 1))) && (((SsCcIds==null) || (SsCcIds.length < 1))) && (((SsBccIds==null) || (SsBccIds.length < 1)))) {
                Logger.logError("No receivers specified");
    			return createDashboardPage(conPortal);
			}

			DocumentFolderService pPortalAPI = getPortalApi();

    		String sSubject = getParam(pRequest, "subject");
    		if (sSubject==null)
    			sSubject="";
    		// Subjects are cut to 255 characters.
    		if (sSubject.length()>255)
    			sSubject = sSubject.substring(0, 255);

   			String sText = getParam(pRequest, "textnote");
    		if (sText==null)
    			sText="";
    		// A missing text is sent as empty bytes.
    		byte[] bText = sText.getBytes(getCharset());

    		final long nOldMessageId = getIdParam(pRequest, "msgid");
    		// draftid is handed to sendMessage as the draft to remove; it is -1 when none was
    		// sent.
    		long nIdDraftToRemove = getIdParam(pRequest, "draftid");

        	Long nReplyForwardMessageId = null;
        	// A positive msgid marks this message as a reply to or forward of that message;
        	// otherwise null is passed.
        	if(nOldMessageId > 0) {
        		nReplyForwardMessageId = nOldMessageId;
	        }
        	InetAddress pClientAddress = getClientAddress();
    	    final boolean  bStoreInSentbox = true;
            pPortalAPI.sendMessage(pSession.getUserIdentity(), SsToIds, SsCcIds, SsBccIds,
         				sSubject,bText,listUploads.toArray(new DocumentContent[0]),nFileIds,
         				1,nReplyForwardMessageId,
    					  bStoreInSentbox, nIdDraftToRemove, pClientAddress, conPortal);

	        if (!listUploads.isEmpty()){
	            Logger.logInfo("SecSign ID '" + pSession.getUserIdentity() + "' has sent a message with " + listUploads.size() + " file(s) of " + nTotalSize + " bytes in total.");
	        }
	        else {
	            Logger.logInfo("SecSign ID '" + pSession.getUserIdentity() + "' has sent a message with no attachments.");
	        }

        	RequestContext.onContentChanged();
    	    String sReferer = pRequest.getPath();
            // A form post to post_sendmsg is redirected after popping one history entry;
            // post_reply_forward_msg pops two. For AJAX requests on those paths nothing is popped
            // and null is returned. Other paths get the dashboard page.
            if(sReferer.endsWith("post_sendmsg") ||
                                      sReferer.endsWith("post_reply_forward_msg")) {
                if(isRedirectAllowed()) {
                    pSession.setAttribute("message",
                                    "The message has been sent successfully.");
                    pSession.popEntry();
                    if(pRequest.getPath().endsWith("post_reply_forward_msg")) {
                        pSession.popEntry();
                    }
                    redirect("/", 303, null);
                }
            }
            else {
                return createDashboardPage(conPortal);
            }

            return null;
        }
        catch(Exception e) {
            // For form posts the error is stored in the session and a redirect is sent. The
            // exception is still rethrown afterwards.
            String sErrorMessage = e.getMessage();
            Logger.logError("Cannot process the sending and storing message '" +
                         pSession.getUserIdentity() + "': " + sErrorMessage);
            Logger.logException(e);
            if(isRedirectAllowed()) {
                pSession.setAttribute("errormsg",
                                          StringUtil.replaceAllOf(sErrorMessage, "'", "'"));
                try {
                    String sReferer = pRequest.getPath();
                    if(sReferer.endsWith("post_sendmsg") || pRequest.getPath().endsWith("post_reply_forward_msg")) {
                        redirect("/", 303, null);
                    }
                }
                catch(IOException ex) {
                    Logger.logException(ex);
                }
            }

            if(e instanceof SecResultException) {
                throw (SecResultException)e;
            }
            throw new SecResultException("Cannot send or store message", 1060000, e);
        }
    }

    /**
     * Processes uploaded items and returns the ids of the stored files.
     *
     * @param con connection to the database
     *
     * @return the ids of the stored files
     */
    private final Map<String, Object> uploadFileIds(PortalSession pSession, Connection con) throws SecResultException {
		// Returns whatever "fileids" the session holds once processUploads has run.
		processUploads(pSession, con);

        Map<String, Object> pResponseData = new HashMap<String, Object>();
        pResponseData.put("fileids", pSession.getAttribute("fileids"));
        return pResponseData;
    }

    /**
     * Stores a file signed by the SecSigner in the portal.
     *
     * @param con connection to the database
     *
     * @return the ids of the stored files
     */
    private final Map<String, Object> signFileUpload(PortalSession pSession, Connection con) throws SecResultException {
		HttpRequest request = getRequest();
    	// The signature is read as a raw parameter, without any underscore stripping.
    	String sSignedFile = request.getStringParameter("Signature");
        String filename = getParam(request, "name");
        long ifolderid = getIdParam(request, "folderid");
		DocumentFolderService pPortalAPI = getPortalApi();
		String secsignid = pSession.getUserIdentity();

		// A name that ends in neither ".pdf" nor ".pkcs7" gets ".pkcs7" appended, so "contract"
		// becomes "contract.pkcs7".
		if (!EnvPathUtils.endsWithAny(filename, ".pdf", ".pkcs7"))
            filename += ".pkcs7";
        pPortalAPI.storeSignedDocument(secsignid, sSignedFile, filename, Long.valueOf(ifolderid), getClientAddress(), con);

        Map<String, Object> pResponseData = new HashMap<String, Object>();
        pResponseData.put("fileids", pSession.getAttribute("fileids"));
        return pResponseData;
    }

    /**
     * Processes items uploaded through an extern link.
     *
     * @param con connection to the database
     *
     * @return the ids of the stored files
     */
    private final Map<String, Object> uploadExtern(PortalSession pSession, Connection con) throws SecResultException {
		processUploads(pSession, con);

        Map<String, Object> pResponseData = new HashMap<String, Object>();
        pResponseData.put("fileids", pSession.getAttribute("fileids"));
        return pResponseData;
    }

    /**
     * Stores the uploaded items in the portal.
     *
     * @param con connection to the database
     *
     * @return forwarding page
     */
    private final TemplatePage processUploads(PortalSession pSession, Connection con) throws SecResultException{
        try {
        	HttpRequest request = getRequest();
        	// Files come from parameters named "userfile…", and optional version markers from
        	// parameters named "version…". The suffix after each prefix pairs them, so version3
        	// belongs to userfile3.
        	Map<String, DocumentContent> UserFiles = request.getFilesByPrefix("userfile");
        	Map<String, Object> VersionFiles       = request.getParametersWithPrefix("version");
        	String pFileIds = "";

            if((UserFiles != null) && !UserFiles.isEmpty()) {
                DocumentFolderService pPortalAPI = getPortalApi();
                String secsignid = pSession.getUserIdentity();
                String sPassword = request.getStringParameter("secret");
                String sAccessKey = request.getStringParameter("encr");
                // Only the presence of signfiles matters, not its value.
                boolean bSignUploads = ((request.getParameter("signfiles")!=null)?true:false);

                long nFolderId = getIdParam(request, "folderid");
                Long nFolderParentId;

                // A missing or non-positive folderid stores the files in the session's home
                // folder.
                if (nFolderId>0)
                    nFolderParentId = nFolderId;
                else{
                    Logger.logTrace("Got incorrect folder id. Will take home folder as default.");
                    nFolderParentId = pSession.getHomeFolderId();
                }

                InetAddress pClientAddress = getClientAddress();
                final boolean bStoreFile = true;

                // get filecontent object of uploaded files
                Collection<DocumentContent> listUploads = UserFiles.values();
                final int nUploadedCount = listUploads.size();

                int nTotalSize = 0;

                // This array is taken before versioned files are removed from UserFiles below, so
                // the hashing and signing steps still cover every uploaded file.
                DocumentContent[] pFileToImport = listUploads.toArray(new DocumentContent[0]);

                if (VersionFiles != null && !VersionFiles.isEmpty()) {
                	int i = 0;
                	int nVersion = "version".length();
                	long[] oAllFileIds = new long[nUploadedCount];
                	for (String fileVer: VersionFiles.keySet()) {
                		String sFile = fileVer.substring(nVersion);
                		DocumentContent pUserFile = UserFiles.get("userfile"+sFile);
                		// A version marker without a matching file is skipped.
                		if (null != pUserFile) {
                			// The version value is read after its first underscore, so
                			// version3=201_40 stores userfile3 as a version of document 40. A
                			// non-numeric value throws and fails the whole upload.
                			final Long value = Long.valueOf(getRawParam(request, fileVer, true));
                			long[] nFileId = pPortalAPI.uploadDocuments(secsignid,
                										sPassword,
                										sAccessKey,
                										new DocumentContent[]{pUserFile},
                										bStoreFile, nFolderParentId, value,
                										pClientAddress, con);

                			// sum up the total size of upload files
                			nTotalSize +=  pUserFile.getSize();
                			pFileIds += ("201_" + nFileId[0] + ",");

                			oAllFileIds[i++] = nFileId[0];

                			final String sRemKey = "userfile"+sFile;
                			// Removing handled files leaves only the unversioned ones for the
                			// batch upload below.
                			UserFiles.remove(sRemKey);
                		}
                	}
                	if (!UserFiles.isEmpty()) {
                		DocumentContent[] pRemainingFiles = UserFiles.values().toArray(new DocumentContent[0]);
                		long[] nFileId = pPortalAPI.uploadDocuments(secsignid,
                									sPassword,
                									sAccessKey,
                									pRemainingFiles,
                									bStoreFile, nFolderParentId, null,
                									pClientAddress, con);
                		for(int ii=0; ii<pRemainingFiles.length; ii++) {
                			// sum up the total size of upload files
                			nTotalSize +=  pRemainingFiles[ii].getSize();
                			pFileIds += ("201_" + nFileId[ii] + ",");
                		}
                		System.arraycopy(nFileId, 0, oAllFileIds, i, nFileId.length);
                	}
                } else {
                	final long[] nFileId = pPortalAPI.uploadDocuments(secsignid,
                											   sPassword, sAccessKey,
                											   pFileToImport, bStoreFile,
                											   nFolderParentId, null,
                											   pClientAddress, con);
                    for(int ii=0; ii<pFileToImport.length; ii++) {
                        // sum up the total size of upload files
                        nTotalSize +=  pFileToImport[ii].getSize();
                    	pFileIds += ("201_" + nFileId[ii] + ",");
                    }
                }
                DocHashSig[] pHashs2Upload = new DocHashSig[pFileToImport.length];

                for(int i=0; i< pFileToImport.length; i++ ){
                    DocumentContent pImport = pFileToImport[i];
                    DocHashSig pHashSig = new DocHashSig();
                    pHashSig.setDocumentHash(pImport.getHash());
                    // A signature is recorded only when the upload is a DocumentSource that
                    // carries one.
                    if(pImport instanceof DocumentSource){
                        DocumentSource documentSource = (DocumentSource)pImport;

                        if(documentSource.getSignature() != null){
                            byte[] bHash = documentSource.getSignature();
                            ByteKey sigvalue = new ByteKey(bHash);

                            pHashSig.setSignature(sigvalue);
                        }
                    }
                    pHashs2Upload[i] = pHashSig;
                }

				// sign the stored files
                List<Long> listIncompleteDocs = new ArrayList<Long>();
				if(bSignUploads) {
					DocumentSource pFileToImport2[] = new DocumentSource[pFileToImport.length];
					for(int i = 0; i < pFileToImport.length; i++)
						if(pFileToImport[i] instanceof DocumentSource)
							pFileToImport2[i] = (DocumentSource)pFileToImport[i];
						else
							pFileToImport2[i] = null;

					// A signing failure is shown to the user as a message and does not fail the
					// upload.
					try {
						pPortalAPI.signUploadedDocuments(secsignid, pFileToImport2, pHashs2Upload, listIncompleteDocs, nFolderParentId, pClientAddress, con);
					} catch(SecResultException ex) {
						logMessage(ex.getLocalizedMessage(true, getLanguage()));
					}
				}

                // Hash and signature records are stored for all files, whether or not signing ran.
                pPortalAPI.storeHashSignatures(secsignid, pHashs2Upload, con);

				// delete the documents whose signing could not be completed
				if(!listIncompleteDocs.isEmpty()) {
					// Documents that the signing step reported as incomplete are deleted again,
					// with the physical-delete flag set to false.
					for(Long aFileId : listIncompleteDocs) {
						pPortalAPI.deleteDocument(aFileId.longValue(), false, secsignid, sAccessKey, sPassword, pClientAddress, con);
					}
				}

                Logger.logInfo("SecSign ID '" + pSession.getUserIdentity() + "' has uploaded " + nUploadedCount +
                         " file(s) of " + nTotalSize + " bytes in total.");
                RequestContext.onContentChanged();
            }
	        else {
	            Logger.logTrace("No file was uploaded.");
	        }

            String sReferer = request.getPath();
            // Only a form post to post_fileupload stores the new ids in the session attribute
            // "fileids" and, for non-AJAX requests, redirects. Every other path returns the
            // dashboard page.
            if(sReferer.endsWith("post_fileupload")) {
                pSession.setAttribute("fileids", pFileIds);
                if(isRedirectAllowed()) {
                    pSession.setAttribute("message",
                                              "File was uploaded successfully");
                    redirect("/", 303, null);
                }
            }
            else {
                return createDashboardPage(con);
            }

            return null;
        }
        catch(Exception e) {
            // For form posts the error is put into the session and a redirect is sent. The
            // exception is still rethrown, so the dispatcher rolls back.
            String sErrorMessage = e.getMessage();
            Logger.logError("Cannot process the uploaded files of '" +
                         pSession.getUserIdentity() + "': " + sErrorMessage);
            Logger.logException(e);
            if(isRedirectAllowed()) {
                pSession.setAttribute("errormsg", sErrorMessage);
                try {
                    redirect("/", 303,
                                         null);
                }
                catch(IOException ex) {
                    Logger.logException(ex);
                }
            }

            if(e instanceof SecResultException) {
                throw (SecResultException)e;
            }

            throw new SecResultException("Cannot process the uploaded files", 1000001,
                                           e);
        }
    }

    /**
     * Returns the contents of the server file requested in the current request.
     *
     * @param con connection to the portal database
     *
     * @return forwarding page
     */
    private final TemplatePage downloadFile(PortalSession pSession, Connection con) throws SecResultException{
        HttpRequest pRequest = getRequest();
		String sOwnerId = pSession.getUserIdentity();

		try {
			final long[] nFileIds = getFileIds(pSession, pRequest, "fileid");
			// At least one id is required.
			if((nFileIds == null) || (nFileIds.length < 1)) {
	            throw new SecSignerException("No file was selected.");
			}

            boolean bViewDocument = Boolean.parseBoolean(getParam(pRequest, "view"));

			// qualsigned hands the request to the signing download, which needs a configured
			// SecSigner directory.
			if(Boolean.parseBoolean(getParam(pRequest, "qualsigned"))){
	            if(RequestContext.getInstance().getSettings().getSecSignerDir() == null) {
	                throw new SecResultException("No SecSigner directory was specified. Therefore modified webstart files cannot be stored for SecSigner.");
	            }
	            return downloadForSigning(pSession, con);
			}

            String sTpResourceId = getParam(pRequest, "tsp");
		    DocumentFolderService pPortalAPI = getPortalApi();

			final String sPassword = null;
		    final  String sAccessKey = null;

            DocumentContent pDownload = null;
            if(nFileIds.length == 1) {
                final long nFileId = nFileIds[0];
                Logger.logTrace("Providing the document with ID " + nFileId + " for download.");
        	    // 16 is passed when view is "true", 13 otherwise.
        	    final int nViewOrStore = (bViewDocument ? 16 : 13);
            	pDownload = pPortalAPI.getDownload(nFileId, sOwnerId, sAccessKey,
            							  sPassword, nViewOrStore,
            							  getClientAddress(), con);
            }

            String sFileId = getRawParam(pRequest, "fileid", false);
            Cookie pCookie = null;
            // For non-AJAX downloads a cookie is set to "ready". Its name joins the raw fileid
            // value and the tsp parameter, e.g. "201_5_abc".
            if(!pRequest.isAjaxRequest()) {
                addCookie(new Cookie(sFileId + "_" + sTpResourceId,
                                     "ready", null, false, false, false));
            }

            Logger.logTrace(
                "Got filecontent object with stream and set cookie '" +
                pCookie + "'.");

            return new DocumentPage(this, pDownload);
        }
		catch(Exception e) {
            String sErrorMessage = e.getMessage();
            Logger.logError("Cannot process the file download of '" + sOwnerId + "': " + sErrorMessage);
            Logger.logException(e);
            pSession.setAttribute("errormsg", sErrorMessage);

            if(e instanceof SecResultException) {
                throw (SecResultException)e;
            }

            throw new SecResultException(sErrorMessage, 1000002, e);
        }
    }

    /**
     * Returns the requested document to be signed using the SecSigner.
     *
     * @param con connection to the portal database
     *
     * @return forwarding page
     */
    private final TemplatePage downloadForSigning(PortalSession pSession, Connection con)
            throws SecResultException{
        HttpRequest pRequest = getRequest();
		String sOwnerId = pSession.getUserIdentity();

		try {
			String sTpResourceId = getParam(pRequest, "tsp");

			final long[] nFileIds = getFileIds(pSession, pRequest, "fileid");
		    DocumentFolderService pPortalAPI = getPortalApi();

			String sPassword = null;
		    String sAccessKey = null;

            DocumentContent pDownload = null;

            // Only the first id is used. A missing fileid leaves nFileIds null and fails the
            // request.
            final long nFileId = nFileIds[0];
            Logger.logTrace("Providing the document with ID " + nFileId + " for download to be signed using SecSigner.");
            final int nViewOrStore = 21;
            pDownload = pPortalAPI.getDownload(nFileId, sOwnerId, sAccessKey,
            							  sPassword, nViewOrStore, getClientAddress(), con);
            SdeDocument file = pPortalAPI.getDocument(nFileId, sOwnerId, sAccessKey, sPassword, getClientAddress(), con);

            String sFileId = getRawParam(pRequest, "fileid", false);
            Cookie pCookie = null;
            if(!pRequest.isAjaxRequest()) {
                addCookie(new Cookie(sFileId + "_" + sTpResourceId,
                                     "ready", null, false, false, false));
            }

            Logger.logTrace("Got filecontent object with stream and set cookie '" + pCookie + "'.");
            String v = DocumentFolderService.getPortalUrl(getOrgId());

            // The page receives the document record, its content, and this organization's portal
            // URL.
            return new SignerJnlpPage(this, file, pDownload, v);
        }
		catch(Exception e) {
            String sErrorMessage = e.getMessage();
            Logger.logError("Cannot process the file download of '" + sOwnerId + "': " + sErrorMessage);
            Logger.logException(e);
            pSession.setAttribute("errormsg", sErrorMessage);
            if(e instanceof SecResultException) {
                throw (SecResultException)e;
            }

            throw new SecResultException(sErrorMessage, 1000002, e);
        }
    }

    private final Map<String, Object> createSharedLink(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        HttpRequest pRequest = getRequest();
		String sOwnerId = pSession.getUserIdentity();

        try {
			String sPassword = getParam(pRequest, "pwd");
			// An empty password means the link has no password.
			if(sPassword!= null && sPassword.isEmpty()) {
				sPassword = null;
			}
			long nSharedLinkID = getIdParam(pRequest, "sharedaccesslnkid");

			String sAccessKey = getParam(pRequest, "secret"); // if there is an access key, it is an update request

			final boolean  bEmail = false;
			// The days value is fixed at 1 here, and retentionperiod is 0 when missing.
			int nDays = 1;
			int nRetentionTime = getIntParam(pRequest, "retentionperiod");
			boolean bNoInvitation = true;
			boolean bIsWriteable = Boolean.parseBoolean(getParam(pRequest, "canwrite"));
			boolean bTrafficVolume = false;

			DocumentFolderService pPortalAPI = getPortalApi();
			Map<String, Object> pResponseData = new HashMap<String, Object>();

			// An existing link id (0 or more) together with a non-empty secret makes this an
			// update; otherwise a new link is created.
			if((nSharedLinkID > -1) && (sAccessKey != null) && !(sAccessKey.isEmpty())) {
				SharedAccess pSharedAccess = pPortalAPI.updateSharedAccess(nSharedLinkID, sOwnerId, sPassword,
						bNoInvitation, bIsWriteable, bTrafficVolume, bEmail, nDays, nRetentionTime,
						conPortal);

				pResponseData.put("secret", pSharedAccess.getSecret());
				// On update the link id is echoed as sent. On create it is built as "203_" plus
				// the new id.
				pResponseData.put("linkid", getRawParam(pRequest, "sharedaccesslnkid", false));
				pResponseData.put("url", pSharedAccess.getUrl());
				Logger.logTrace("Updated the shared access link " + pSharedAccess.getUrl());
			}
			else {
				Long nMessageId = null;
				Long nFolderId = null;
				Long nDocumentId = null;

				// The shared item is chosen by precedence: fileid, then folderid, then msgid. The
				// first positive one wins and the others stay null.
				long nID = getIdParam(pRequest, "fileid");
				if(nID > 0) {
					nDocumentId = nID;
				}
				else {
					nID = getIdParam(pRequest, "folderid");
					if(nID > 0) {
						nFolderId = nID;
					}
					else {
						nID = getIdParam(pRequest, "msgid");
						if(nID > 0) {
							nMessageId = nID;
						}
					}
				}

				SharedAccess pSharedAccess = pPortalAPI.createSharedAccess(nDocumentId, nMessageId, nFolderId,
					  sPassword, bNoInvitation, bIsWriteable,
					  bTrafficVolume, bEmail, nDays, nRetentionTime,
					  sOwnerId, getClientAddress(), getOrgId(), conPortal);

				pResponseData.put("secret", pSharedAccess.getSecret());
				pResponseData.put("linkid", "203_" + pSharedAccess.getId());
				pResponseData.put("url", pSharedAccess.getUrl());
				Logger.logTrace("Created the shared access link " + pSharedAccess.getUrl());
			}

			return pResponseData;
        }
		catch(SecResultException e) {
            Logger.logError("Cannot create shared access link in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw e;
		}
        catch (Exception e) {
            Logger.logError(
                "Cannot create shared access link in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot create shared access link", 1070003, e);
        }
    }

    private final Map<String, Object> sendSharedLinkMail(ServerSession pSession)
            throws SecResultException {
        HttpRequest pRequest = getRequest();
		String sOwnerId = pSession.getUserIdentity();
		String sEmail = "";

        try {
			sEmail = getParam(pRequest, "mailsharedaccess");
			String sSubject = getParam(pRequest, "subject");
			String sText = getParam(pRequest, "textnote");

			// A missing or empty address returns an error entry instead of throwing.
			if((sEmail == null) || (sEmail.isEmpty())) {
            	Map<String, Object> pResponseData = new HashMap<String, Object>();
			    pResponseData.put("error", "no email adress provided to create shared access link");
			    return pResponseData;
			}

		    String sName= getParam(pRequest, "name");
			String sAccessLink= getParam(pRequest, "sharedaccesslink");
			boolean appendlink = !sText.contains(sAccessLink);
			// An empty subject becomes "<owner> has shared content with you.".
			if((sSubject == null) || (sSubject.isEmpty())) {
				sSubject = (sOwnerId + " has shared content with you.");
			}
			String sMailText;
			// User text that already contains the link is sent unchanged. Otherwise it is quoted
			// as a note with a sentence naming the shared item. Without user text only that
			// sentence is used.
			if(!sText.isEmpty()) {
				if (appendlink){
					sMailText = "The user " + sOwnerId + " has sent you a note:\n\n'" + sText + "'\n\n and shared the content '" + sName + "'.\n\n";
				}
				else {
					sMailText = sText;
				}
			}
			else {
                sMailText = "The user " + sOwnerId + " has shared the content '" + sName + "'.\n\n";
			}
			// The link line is appended whenever the final text still lacks the link.
			if (!sMailText.contains(sAccessLink)){
				sMailText += "Use following link to access the shared content:\n\n" + sAccessLink + "\n\n";
			}


			DocumentFolderService pPortalAPI = getPortalApi();
            pPortalAPI.sendMail(sEmail, true, sOwnerId, sSubject, sMailText);
			return null;
		}

        catch(Exception e) {
            Logger.logError("Cannot send shared access link to mailreceiver " + sEmail + " existing session of '" +
                pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot send shared access link to mailreceiver " + sEmail, 1070005, e);
        }
    }

    private final Map<String, Object> deleteSharedLinks(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        HttpRequest pRequest = getRequest();
		String sOwnerId = pSession.getUserIdentity();

        try {
			// Ids may carry the "203_" prefix, as returned by createSharedLink.
			final long[] nLinks2Del = getFileIds(pSession, pRequest, "sharedaccesslnkid");

			if(nLinks2Del != null) {
				DocumentFolderService pPortalAPI = getPortalApi();

				for(final long nLinkToRemove : nLinks2Del) {
	            	pPortalAPI.deleteSharedAccess(nLinkToRemove, sOwnerId, conPortal);
				}
			}

			return null;
        }
        catch (Exception e) {
            Logger.logError("Cannot delete shared access link in existing session of '" +
                pSession.getUserIdentity() + "'");
            Logger.logException(e);
            throw new SecResultException("Cannot delete shared access link", 1070004, e);
        }
    }

    private final TemplatePage accessSharedContent(Connection conPortal)
            throws SecResultException {
        HttpRequest pRequest = getRequest();
        // secret identifies the share. pwd is a password typed by the visitor, and encr is the
        // password that documentToString puts into document links.
        final String sAccessKey = pRequest.getStringParameter("secret");
        String sPassword = pRequest.getStringParameter("pwd");
        final String sEncryptedPassword = pRequest.getStringParameter("encr");
        String sResourceType = pRequest.getStringParameter("resourcetype");
        int nResourceType = -1;
        if (sResourceType!=null){
        	// A non-numeric resourcetype is logged and keeps -1, so the single-document branch
        	// below is not taken.
        	try{
        		nResourceType =
        			Integer.parseInt(sResourceType);
        	} catch(Exception e){
        		Logger.logExceptionWithMessage(e, "Couldnt parse shared access resource type (resourcetype="+sResourceType+") from http request header: "+e.getMessage());
        	}
        }
        InetAddress pClientAddress = getClientAddress();
        final String sAgent = StringUtil.replaceAllOf(pRequest.getUserAgent(), " ", "");
        // For this request type the cookie name resolves to the extern-link one, so the lookup
        // finds extern-link sessions.
        final String sSessionID = pRequest.getCookie(getSessionCookieName());

        Logger.logTrace("Access to shared content from IP '" + pClientAddress
                      + "' with user agent string '" + pRequest.getUserAgent() + "'");

		DocumentFolderService pPortalAPI = getPortalApi();

		try {
			ExtLinkPortalSession pServerSession = (ExtLinkPortalSession) findSession(sSessionID, true);
			if (pServerSession != null) {
				Logger.logTrace("Found session for shared content for IP '" + pClientAddress
						+ "' with shortened user agent string '" + sAgent + "'");
				// A session found for a different share is ended and is not reused.
				if (!sAccessKey.equals(pServerSession.getAccessKey())) {
					Logger.logTrace("Will end found session. Session found for IP '"
							+ pClientAddress + "' does not match the requested shared access secret from extern link.");
					pServerSession.end();
					pServerSession = null;
				}
			}

			if (pServerSession != null) {
				addCookie(pServerSession.createCookie());

				// A session is reused only for requests from the same client address.
				if (pClientAddress.equals(pServerSession.getClientAddress())) {

					// A typed password wins; encr is used only when pwd is empty.
					if((sPassword == null || sPassword.isEmpty()) && ((sEncryptedPassword!=null) && (!sEncryptedPassword.isEmpty())))
					{
						sPassword = sEncryptedPassword;
					}

					if(sPassword == null || sPassword.isEmpty()) {
						boolean bIsPassword = false;
						// Without a password, a share that has a password hash shows the password
						// page.
						SharedAccess pSharedAccess = pPortalAPI.getSharedAccess(sAccessKey, null, false, pClientAddress, conPortal);
						if(pSharedAccess.getPasswordHash() != null) {
							bIsPassword = true;
						}
						if(bIsPassword)
							return new SharedAccessPasswordPage(this, sAccessKey, conPortal);
					}

					final boolean bValidatePassword = true;
					// The password is validated against the share. The session's share, key and
					// password are then replaced with the result.
					SharedAccess pSharedAccessItem = pPortalAPI.getSharedAccess(sAccessKey, sPassword, bValidatePassword, pClientAddress, conPortal);
					String sDonor = pSharedAccessItem.getDonorSecSignId(); // who shared this item

					pServerSession.setAttribute("donorSecSignID", sDonor);

					pServerSession.setSharedAccess(pSharedAccessItem);
					pServerSession.setAccessKey(sAccessKey);
					pServerSession.setPassword(sPassword);

	                long nResourceId = -1;
	                String sResourceId = pRequest.getStringParameter("resourceid");
	                if (sResourceId!=null){
	                	// A non-numeric resourceid is logged and keeps -1, so no single document
	                	// is requested.
	                	try{
		                	nResourceId =
		            			Integer.parseInt(sResourceId);
                		} catch(Exception e){
            				Logger.logExceptionWithMessage(e, "Couldnt parse shared access resource id (resourceid="+sResourceId+") from http request header: "+e.getMessage());
                		}
	                }

	                boolean bIsWriteable = pSharedAccessItem.getCanWrite();

					// resourceid together with resourcetype 201 asks for one document of the
					// share. It is streamed if it exists and is not deleted. Otherwise a localized
					// message is shown and the listing of the share follows.
					if ((nResourceId>-1) &&
						((nResourceType==201))){
	                	SdeDocument pSdoc  =
	                		pPortalAPI.getDocument(nResourceId, null, sAccessKey, sPassword, pClientAddress, conPortal);
	                	if (pSdoc!=null && pSdoc.getDateDeleted()==null){
	                		DocumentContent pFileResource =
	                					pPortalAPI.getDownload(nResourceId, pPortalAPI.getDocumentOwner(pSdoc.getId().intValue(),conPortal),sAccessKey, sPassword, 13, pClientAddress, conPortal);

	                		// register a view of the document
		    				if (bIsWriteable)
								pPortalAPI.registerSharedAccessView(pSharedAccessItem, sAccessKey, sPassword, pClientAddress, sDonor, conPortal);

	                		return new DocumentPage(this, pFileResource);
	                	}
						if (pSdoc==null) {
	                		logMessage(CertificateMessages.getMessageForLanguage(getLanguage(),
	                				50006003));
						} else {
		                	logMessage(CertificateMessages.getMessageForLanguage(getLanguage(),
		                			50006004));

						}
						List<BusinessObject> data =
							collectSharedItems(pSharedAccessItem.getDonorSecSignId(),
										pSharedAccessItem.getSdeDocumentId(), pSharedAccessItem.getFolderId(),
										sAccessKey, sPassword, conPortal);
						return new SharedContentPage(this, data, bIsWriteable, conPortal);
					}

					// A share that is not set to list its content shows the page without items.
					if(!pSharedAccessItem.isListContent()) {
						// do not list the content
						return new SharedContentPage(this, null, bIsWriteable, conPortal);
					}
					List<BusinessObject> data =
						collectSharedItems(pSharedAccessItem.getDonorSecSignId(),
								pSharedAccessItem.getSdeDocumentId(), pSharedAccessItem.getFolderId(),
								sAccessKey, sPassword, conPortal);
					return new SharedContentPage(this, data, bIsWriteable, conPortal);
				}
				Logger.logWarning("Current connection address does not match connection address in session.");
			}

			Logger.logTrace("No session found for shared content for IP '" + pClientAddress +
                         "' with shortened user agent string '" + sAgent + "'");

			// Reached when no usable session exists. With a password the share is validated and a
			// session is created. Without one, a password-protected share shows the password page.
			SharedAccess pSharedAccessItem = null;
			if((sPassword != null) && !(sPassword.isEmpty())) {
				final boolean bValidatePassword = true;
				pSharedAccessItem = pPortalAPI.getSharedAccess(sAccessKey, sPassword,
						bValidatePassword, pClientAddress, conPortal);
				if(pServerSession == null) {
					createSession(pSharedAccessItem.getDonorSecSignId(), pSharedAccessItem, sAccessKey, sPassword);
				}
			}
			else {
				pSharedAccessItem = pPortalAPI.getSharedAccess(sAccessKey, null, false, pClientAddress, conPortal);
				if(pSharedAccessItem.getPasswordHash() != null)
					return new SharedAccessPasswordPage(this, sAccessKey, conPortal);
				if(pServerSession == null) {
					createSession(pSharedAccessItem.getDonorSecSignId(), pSharedAccessItem, sAccessKey, sPassword);
				}

			}
			String sDonor = pSharedAccessItem.getDonorSecSignId();
			// A share without a donor shows an empty page with a message.
			if(sDonor == null) {
				Logger.logError("Cannot access shared link because the donor '" + sDonor + "' is null.");
            	logMessage(CertificateMessages.getMessageForLanguage(getLanguage(),
            			50006005));
        		return new SharedContentPage(this, null, false, conPortal);
			}

			boolean bIsWriteable = pSharedAccessItem.getCanWrite();
			List<BusinessObject> data =
				collectSharedItems(pSharedAccessItem.getDonorSecSignId(), pSharedAccessItem.getSdeDocumentId(),
								   pSharedAccessItem.getFolderId(), sAccessKey, sPassword, conPortal);

			return new SharedContentPage(this, data, bIsWriteable, conPortal);

		} catch (SecResultException e) {
            String sMsg = "Could not access shared link '" + sAccessKey + "'.";
            String[] sParams = null;
            Logger.logExceptionWithMessage(e, sMsg);
            int nErrorCode = e.getCode();
            // A wrong password (1070007) shows the password page again together with the message.
            // Codes 1070009 and 1070010 pass through unchanged; every other code becomes 1070006
            // with the message as its parameter.
            if(nErrorCode == 1070007) {
                // invalid password
    			logMessage(e.getLocalizedMessage(true, getLanguage()));
    	 		return new SharedAccessPasswordPage(this, sAccessKey, conPortal);
            }

            if((nErrorCode != 1070009) && (nErrorCode != 1070010)) {
                sParams = new String[] {sMsg};
                nErrorCode = 1070006;
			}

            throw new SecResultException(sMsg, nErrorCode, sParams, e);
        }
        catch (Exception e) {
            String sErrorMsg = "Cannot access shared link '" + sAccessKey + "': " + e.getMessage();
            Logger.logExceptionWithMessage(e, sErrorMsg);
            throw new SecResultException(sErrorMsg, 1070006, new String[] {sErrorMsg}, e);
        }
    }

    private final TemplatePage createRedirectResponse(PortalSession pSession, Connection conPortal) {
        return new AccountTypesPage(this, pSession, conPortal);
    }

    private final TemplatePage login(PortalSession pSession, Connection conDAO) {
        HttpRequest pRequest = getRequest();
		DocumentFolderService pPortalAPI = getPortalApi();
        String sSecSignID = pRequest.getStringParameter("secsignid");

        boolean bSecSignIDExists = false;
        try{
        	bSecSignIDExists = pPortalAPI.getAuthSessionService().validateSecSignId(sSecSignID, getOrgIdOrDefault(), conDAO);
        }catch(AuthSessionException ex){
            Logger.logExceptionWithMessage(ex, "SecSign ID does not exists.");
        }

        // An unknown ID only adds a localized message; the login page is returned either way.
        if(!bSecSignIDExists){
            logMessage(CertificateMessages.formatMessageForLanguage(getLanguage(),
                50000001, new String[] {sSecSignID}));
        }
        else {
            final String sPortalUrl = DocumentFolderService.getPortalUrl(getOrgId());
            if(sSecSignID != null) {
                sSecSignID = sSecSignID.trim();
            }
            final String sApiMethod = pRequest.getStringParameter("apimethod");
            // An authentication session is created only when the request has no session yet.
            // Failures become page messages, not exceptions.
            if(pSession == null)
            {
                try{
                    String sSessionName = "SecSign Portal";
                    String sClientName = "Portal Web";
                	pSession = (PortalSession)createAuthSession(null, sSecSignID, sSessionName, sPortalUrl, sApiMethod, sClientName, true, true, conDAO);
                }
                catch(SecResultException aq) {
                	Logger.logExceptionWithMessage(aq, aq.getMessage());
            		logMessage(aq.getLocalizedMessage(true, getLanguage()));
                }
                catch(Exception e) {
                   Logger.logExceptionWithMessage(e, "Cannot create authentication session for subscribed SecSign ID '" + sSecSignID + "' : " + e.getMessage());
                   logMessage(CertificateMessages.formatMessageForLanguage(getLanguage(),
                   50006001, new String[] {e.getMessage()}));
                }
    		}
        }

		// The login page is built without a connection.
		return createLoginPage((Connection) null);
    }

    private final Map<String, Object> updateFolderAccess(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        HttpRequest pRequest = getRequest();
        String sOwnerId = pSession.getUserIdentity();

        try {
			// Missing right flags are false.
			boolean bIsReadable = Boolean.parseBoolean(getParam(pRequest, "canread"));
			boolean bIsWriteable = Boolean.parseBoolean(getParam(pRequest, "canwrite"));
			boolean bIsDeletable = Boolean.parseBoolean(getParam(pRequest, "candelete"));
			boolean bIsSharable = Boolean.parseBoolean(getParam(pRequest, "canshare"));
			long[] nFolderIds = getFileIds(pSession, pRequest, "folderid");

			boolean bIsPublic = Boolean.parseBoolean(getParam(pRequest, "ispublic"));
			final Long nDocumentId = null;
			String sSharedWith = null;

			DocumentFolderService pPortalAPI = getPortalApi();

			InetAddress pClientAddress = getClientAddress();

			// Public access is set per folder with a null receiver. The response lists the folder
			// ids with a trailing comma, e.g. "12,15,", together with the portal URL.
			if(bIsPublic) {
			    String sFolderIds = "";
				if(nFolderIds != null) {
                    final String sReceiver = null;
					for(long nFolderId : nFolderIds) {
			        	pPortalAPI.setFolderAccess(nFolderId, sReceiver, nDocumentId, sOwnerId, sSharedWith, bIsReadable, bIsWriteable,
			        					   bIsDeletable, bIsSharable, pClientAddress, conPortal);
			        	sFolderIds += (nFolderId + ",");
					}
				}

				Map<String, Object> pData = new HashMap<String, Object>();
				pData.put("folderid", sFolderIds);
				pData.put("url", DocumentFolderService.getPortalUrl(getOrgId()));

				return pData;
			}

			// Receivers are lower-cased and de-duplicated before access is granted.
			final String[] sReceiversIds = getReceivers(pRequest, "receiver", true); // true = make receivers all smallcase.
			if((sReceiversIds == null) || (sReceiversIds.length < 1)) {
                Logger.logInfo("No receivers specified");
                Map<String, Object> pData = new HashMap<String, Object>();
                pData.put("error", "Cannot create folder access. No SecSign ID was specified.");
            	return pData;
			}

			if(nFolderIds != null) {
				// Every receiver gets the same rights on every listed folder.
				for(long nFolderId : nFolderIds) {
					for(String sReceiverId : sReceiversIds) {
						// The owner is skipped, compared ignoring letter case.
						if(!sOwnerId.equalsIgnoreCase(sReceiverId)) {
							pPortalAPI.setFolderAccess(nFolderId, sReceiverId, nDocumentId, sOwnerId, sSharedWith, bIsReadable,
												  bIsWriteable, bIsDeletable, bIsSharable, pClientAddress, conPortal);
						}
					}
				}
			}

            return null;
        }
        catch(SecResultException aq) {
            Logger.logError("Cannot update folder access in existing session of '" + pSession.getUserIdentity() + "': " + aq.getMessage());
			throw aq;
		}
        catch(Exception e) {
            Logger.logError("Cannot update folder access in existing session of '" + pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot update folder access", 1070000, e);
        }
    }

    private final Map<String, Object> getSharedFolderList(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        String sOwnerId = pSession.getUserIdentity();

        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			List<String> listEntries = new ArrayList<String>();

			boolean   bIncludeChildFolders = false;
			boolean   bAsDonor = false;
			String sDonor = null;
			FolderAccess[] pFolderAccess = pPortalAPI.getFolderAccesses(sOwnerId, sDonor, bIncludeChildFolders, bAsDonor, conPortal);
			if(pFolderAccess != null) {
				for(FolderAccess pFolderObjetAccess : pFolderAccess) {
					Folder pFolder = pFolderObjetAccess.getFolder();

					// Folders whose deletion date is not 0 are skipped.
					if (pFolder.getDateDeleted()!=0L){
						continue;
					}

					// The access is attached to the folder only while it is formatted, so
					// folderToString prints exactly this one access. Both links are cleared again
					// afterwards.
					final FolderAccess[] aListHelpFA = new FolderAccess[1];
					aListHelpFA[0] = pFolderObjetAccess;
					pFolder.setFolderAccesses(aListHelpFA);
					String sFolder = folderToString(pFolder, null);
					sFolder += "date:" + pFolderObjetAccess.getStartDate().getTime() + ";";
					listEntries.add(sFolder);
					pFolder.setFolderAccesses((FolderAccess[])null);
					pFolderObjetAccess.setFolder((Folder)null);
				}
			}

			Folder[] pFolders = pPortalAPI.getSharedFolders(sOwnerId, sDonor, conPortal);
			if(pFolders != null) {
				for(Folder pFolder : pFolders) {
					listEntries.add(folderToString(pFolder, null));
				}
			}
			// Shared-link entries are listed with folder id 6 and type 203.
			SharedAccess[] pAccessItems = pPortalAPI.getSharedAccessLinks(sOwnerId, true, conPortal);
			if(pAccessItems != null) {
				Long nTmpFolderId = 6L;

				for(int i=0; i<pAccessItems.length; i++) {
					SharedAccess pAccessItem = pAccessItems[i];

					long   nSharedObjectType = 7L;
					long   nSharedObjectId;

					// conttype is 201 for a document, 200 for a message and 7 for a folder. contid
					// carries the matching "201_" or "200_" prefix only for the first two.
					if(pAccessItem.getSdeDocumentId() != null) {
						nSharedObjectType = 201L;
						nSharedObjectId = pAccessItem.getSdeDocumentId().intValue();
					}
					else if(pAccessItem.getSdeMessageId() != null) {
						nSharedObjectType = 200L;
						nSharedObjectId = pAccessItem.getSdeMessageId().intValue();
					}
					else {
						nSharedObjectId = pAccessItem.getFolderId().intValue();
					}
					// A link without a stored id gets its 1-based position, so the third link
					// without an id becomes "203_3".
					long nLinkId = i+1;
					if (pAccessItem.getId()!=null){
						nLinkId = pAccessItem.getId().intValue();
					}

					String sShare = "id:203_" + nLinkId + ";";
					sShare += "folderid:" + nTmpFolderId + ";";
					sShare += "type:" + (203) + ";";
					sShare += "conttype:" + nSharedObjectType + ";";
					if((nSharedObjectType != 201L) && (nSharedObjectType != 200L))
					{
						sShare += "contid:" + nSharedObjectId + ";";
					}
					else{
						sShare += "contid:" + (nSharedObjectType+"_"+nSharedObjectId) + ";";
					}
					Date pAccessCreated = pAccessItem.getStartDate();
					long pPeriodSinceCreation = (pAccessItem.getRetentionPeriod());

					sShare += ("date:" + pAccessCreated.getTime()) + ";";
					sShare += ("retention:" + pPeriodSinceCreation) + ";";

					// The URL and secret are added only when the link has a secret.
					if(pAccessItem.getSecret() != null) {
						sShare += "url:" + pAccessItem.getUrl() + ";";
						sShare += "secret:" + pAccessItem.getSecret() + ";";
					}
					sShare += ("sender:" + sOwnerId) + ";";

					if(pAccessItem.getName() != null) {
						sShare += ("name:" + StringUtil.escape(pAccessItem.getName())) + ";";
					}
					listEntries.add(sShare);
				}
			}

	        Map<String, Object> pData = new HashMap<String, Object>();
            pData.put("data", listEntries);

            return pData;
        }
        catch (SecResultException aq) {
            Logger.logError("Cannot get folder access list and shared access link list in existing session of '" +
                pSession.getUserIdentity() + "': " + aq.getMessage());
			throw aq;
		}
        catch (Exception e) {
            Logger.logError("Cannot get folder access list and shared access link list in existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot get folder access list and shared access link list", 1070001, e);
        }
    }

    private final Map<String, Object> setInvitationStatus(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        HttpRequest pRequest = getRequest();
        String sSecSignID = pSession.getUserIdentity();

        try {
			long nFolderId = getIdParam(pRequest, "folderid");
			String sStatus = getParam(pRequest, "invstate");
			// invstate "accepted" or "denied" decides the outcome. Any other value, including
			// none, treats the request as an access update with the same parameters.
			boolean bAccepted = "accepted".equals(sStatus);
			boolean bDenied = "denied".equals(sStatus);

			boolean bIsPublic = Boolean.parseBoolean(getParam(pRequest, "ispublic"));
			Long nIdDocumentToChange = null;

			DocumentFolderService pPortalAPI = getPortalApi();
			if (bAccepted){
				// A public folder is accepted by setting its folder flag; a private invitation is
				// accepted through acceptFolderAccess.
				if(bIsPublic) {
					pPortalAPI.updateFolderFlag(sSecSignID, nFolderId, true, conPortal);
				}
				else {
					pPortalAPI.acceptFolderAccess(sSecSignID, null, nIdDocumentToChange, nFolderId, conPortal);
				}
				return null;
			}
			if (bDenied){
				// Denying removes the caller's own access to the folder.
				pPortalAPI.removeFolderAccess(sSecSignID, sSecSignID, nIdDocumentToChange, nFolderId, conPortal);
				return null;
			}

			return updateFolderAccess(pSession, conPortal);
        }
        catch (SecResultException aq) {
            Logger.logError("Cannot set status of shared folder invitation session for '" +
                pSession.getUserIdentity() + "': " + aq.getMessage());
			throw aq;
		}
        catch (Exception e) {
            Logger.logError("Cannot set status of shared folder invitation existing session of '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot accept or deny infitation", 1070002, e);
        }
    }

    private final Map<String, Object> deleteSharedFolderAccess(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        HttpRequest pRequest = getRequest();
        String sSecSignID = pSession.getUserIdentity();

        try {
			DocumentFolderService pPortalAPI = getPortalApi();

			long nFolderId = getIdParam(pRequest, "folderid");

			final String[] sReceiverIds = getReceivers(pRequest, "receiver", true);
			final String sIsPublicAsString = getParam(pRequest, "ispublic");
			String[] sIsPublics;
			// ispublic may be one value or a comma list. Entry i is read for receiver i, and
			// entries missing at the end count as false. A true entry removes the public access
			// instead of that receiver's access.
			if (sIsPublicAsString.indexOf(',') > 0){
				sIsPublics = StringUtil.splitOnChar(sIsPublicAsString, ',');
			}	    else{
	            sIsPublics = new String[]{sIsPublicAsString};
	        }

	        boolean bIsPublic = Boolean.parseBoolean(sIsPublics[0]);
			if (sReceiverIds!=null){
				Long nDocumentIdToRemove = null;
				for (int i=0; i< sReceiverIds.length; i++){
					boolean bIsPublicTmp = ((sIsPublics.length>i) ? Boolean.parseBoolean(sIsPublics[i]) : false);
					if (bIsPublicTmp == false){
						pPortalAPI.removeFolderAccess(sSecSignID, sReceiverIds[i], nDocumentIdToRemove, nFolderId, conPortal);
					}
					else {
						pPortalAPI.removeFolderAccess(sSecSignID, null, null, nFolderId, conPortal);
					}
				}
			}
			else if (bIsPublic && sIsPublics.length == 1){
				pPortalAPI.removeFolderAccess(sSecSignID, null, null, nFolderId, conPortal);
			}

			return null;
        }
        catch(SecResultException aq) {
            Logger.logError("Cannot delete shared folder access session for '" +
                    pSession.getUserIdentity() + "': " + aq.getMessage());
            throw aq;
        }
        catch(Exception e) {
            Logger.logError("Cannot delete shared folder access existing session of '" +
                    pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot delete shared folder access", 1070002, e);
        }
    }
    private final Map<String, Object> getInvitationsCount(PortalSession pSession, Connection conPortal)
            throws SecResultException {
		final String sSecSignID = pSession.getUserIdentity();

        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			long nCount = pPortalAPI.countInvitations(sSecSignID,conPortal);
			Map<String, Object> pData = new HashMap<String, Object>();
            pData.put("data", String.valueOf(nCount));

            return pData;
    	}
    	catch (SecResultException e) {
            Logger.logError("Cannot get number of invitations for shared folder access session for '" +
                pSession.getUserIdentity() + "': "+e.getMessage());
			throw e;
		}
        catch(Exception e) {
            Logger.logError(
                "Cannot get number of invitations for shared folder access existing session of '" +
                pSession.getUserIdentity() + "': "+e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot get number of invitations for shared folder access", 1070001, e);
        }
    }

    private final Map<String, Object> sendConfirmEmail(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        HttpRequest pRequest = getRequest();
		String sOwnerId = pSession.getUserIdentity();

        try {
			DocumentFolderService pPortalAPI = getPortalApi();
			pPortalAPI.sendConfirmationMail(sOwnerId, getParam(pRequest, "email"), conPortal);

			return null;
    	}
    	catch (SecResultException e) {
			Logger.logError("Cannot send confirmation email or '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
			throw e;
		}
		catch (Exception e) {
            Logger.logError("Cannot send confirmation email for '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot delete shared folder access", 1070002, e);
        }
    }

    private final Map<String, Object> sendSurveyResult(PortalSession pSession)
            throws SecResultException {
        HttpRequest pRequest = getRequest();
		String sSenderId = pSession.getUserIdentity();
		try {
			DocumentFolderService pPortalAPI = getPortalApi();
            // The receiver is the support SecSign ID from the settings, and the survey text is
            // embedded unchanged.
            String sReceiverId = RequestContext.getInstance().getSettings().getSupportSecSignId();
			String oDoc = getParam(pRequest, "surveyresult");
			boolean  bEmail=true;
			String sSubject = "SecSign ID "+ sSenderId+" filled in Portal intro survey";
			String sTEXT = "The SecSign ID "+ sSenderId+" answered: "+oDoc;

            pPortalAPI.sendMail(sReceiverId,bEmail,sSenderId,sSubject,sTEXT);

			return null;
    	}
		catch (Exception e) {
            Logger.logError("Cannot send confirmation email for '" +
                pSession.getUserIdentity() + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot delete shared folder access", 1070002, e);
        }
    }

    private final Map<String, Object> updateUserSession(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        HttpRequest pRequest = getRequest();
		String sSecSignID = pSession.getUserIdentity();

        try {
			String id, name, type, folderid, filter, keywords, highlight, expandpath;
			id = getParam(pRequest, "id");
			folderid = getParam(pRequest, "folderid");
			name = getParam(pRequest, "name");
			type = getParam(pRequest, "type");
			filter = getParam(pRequest, "filter");
			keywords = getParam(pRequest, "keywords");
			highlight = getParam(pRequest, "highlight");
			expandpath = getParam(pRequest, "expandpath");


			// The entry is a query-like string such as "id=5&name=…&folderid=5&type=7". Optional
			// parts are added only when present and not empty, and free text is escaped.
			String sessionValue = "id="+id+"&name="+StringUtil.escape(name);
			if(folderid != null &&!folderid.isEmpty())
			{
				sessionValue += "&folderid="+folderid;
			}
			if(type != null && !type.isEmpty())
			{
				sessionValue += "&type="+type;
			}
			if(filter != null && !filter.isEmpty())
			{
				sessionValue += "&filter="+filter;
			}
			if(keywords != null && !keywords.isEmpty())
			{
				sessionValue += "&keywords="+StringUtil.escape(keywords);
			}
			if(highlight != null && !highlight.isEmpty())
			{
				sessionValue += "&highlight="+StringUtil.escape(highlight);
			}
			if(expandpath != null && !expandpath.isEmpty())
			{
				sessionValue += "&expandpath="+StringUtil.escape(expandpath);
			}
			// position is 1-based, so position 1 writes entry 0. A missing position gives 0 and
			// therefore index -1.
			pSession.setEntry(getIntParam(pRequest, "position")-1,
								sessionValue);

			// The visited folder's flag is set to false. A non-numeric or empty folderid throws
			// NumberFormatException and fails the request.
			if(folderid != null) {
				long nFolderId = Long.parseLong(folderid);
				DocumentFolderService pPortalAPI = getPortalApi();
				pPortalAPI.updateFolderFlag(sSecSignID, nFolderId, Boolean.FALSE, conPortal);
			}

			return null;
    	}
    	catch (Exception e) {
            Logger.logError("Cannot update of user session data '" +
                sSecSignID + "': " + e.getMessage());
            Logger.logException(e);
            if(e instanceof SecResultException) {
            	throw (SecResultException)e;
            }
            throw new SecResultException("Cannot update user session data", e);
        }
    }

    private static Map<String, Object> getUserSessionData(PortalSession pSession)
            throws SecResultException {
		String sSecSignID = pSession.getUserIdentity();

        try {
            Map<String, Object> pData = new HashMap<String, Object>();
            final List<String> listEntries = pSession.getEntries();
            // The history key is left out when the session has no entries.
            if(listEntries != null) {
                pData.put("history", listEntries);
            }

            return pData;
    	}
    	catch (Exception e) {
            Logger.logError("Cannot get user session data '" +
                sSecSignID + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot get user session data", e);
        }
    }

    private final Map<String, Object> getUsageInfo(PortalSession pSession, Connection conPortal)
            throws SecResultException {
        String sSecSignID = pSession.getUserIdentity();
		DocumentFolderService pPortalAPI = getPortalApi();

        try {
            final long t1 = System.currentTimeMillis();
			Folder[] pFolders = pPortalAPI.getUsageFolders(sSecSignID, conPortal);
			List<String> listEntries = new ArrayList<String>();
			if(pFolders != null) {
				for(Folder pFolder : pFolders) {
					int nType = pFolder.getFolderTypeId().intValue();
					// Only folders of types 7, 2 and 3 are reported, each with its content size as
					// cs.
					if(nType == 7L || nType == 2L
					   || nType == 3L) {
						listEntries.add("id:" + pFolder.getId() + ";" + "name:" + StringUtil.escape(pFolder.getName())
										   + ";cs:" + pFolder.getContentSize() + ";");
					}
				}
			}
			final long t2 = System.currentTimeMillis();
            Logger.logInfo(
                "Got usage information for SecSign ID '" + sSecSignID + "' in " +
                (t2 - t1) + "ms.");
			Map<String, Object> pData = new HashMap<String, Object>();
            pData.put("data", listEntries);

            return pData;
        }
    	catch(Exception e) {
            Logger.logError("Cannot get info of user usage '" + sSecSignID + "': " + e.getMessage());
            Logger.logException(e);
            throw new SecResultException("Cannot get info of user usage ", e);
        }
    }

    private final List<BusinessObject> collectSharedItems(String sDonor, Long nDocumentId,
        Long nFolderId, String sAccessKey, String sPassword, Connection conDAO)
            throws SecResultException {
		DocumentFolderService pSeDocFoldrService = getPortalApi();
		InetAddress pClientAddress = getClientAddress();
		List<BusinessObject> listItems = new ArrayList<BusinessObject>();
		// A document share takes precedence over a folder share. With neither, the result is
		// empty.
		if(nDocumentId != null) { // a single shared document
			SdeDocument pDocument =  pSeDocFoldrService.getDocument(nDocumentId.longValue(), null,
														sAccessKey, sPassword, pClientAddress, conDAO);
			boolean bAllVersions = true;
			// The document gets the donor's notes for all of its versions. A deleted document is
			// left out.
			Note[] pNotes = pSeDocFoldrService.getNotes(sDonor, null, nDocumentId, bAllVersions, pClientAddress, conDAO);

			pDocument.setNotes(pNotes);
			if (pDocument.getDateDeleted()==null){
				listItems.add(pDocument);
			}
		}
		else if(nFolderId != null) { // a shared folder with all its subfolders
			boolean bFolder = true;
			boolean bFirstLevelOnly = false;
			boolean bExcludeHiddenItems = false;

			Folder pCurrentFolder = pSeDocFoldrService.getFolder(nFolderId.intValue(), null, null, bFolder, bFirstLevelOnly,
															bExcludeHiddenItems, sAccessKey, sPassword,
															pClientAddress, conDAO);
			String prefix = "";
			String sFolder = null;
			ArrayList<Folder> subfolders = new ArrayList<Folder>(); // grab all subfolders
			subfolders.add(pCurrentFolder); //insert first folder (from where to start)

			// Breadth-first walk of the shared folder. Each level is visited in name order,
			// ignoring letter case.
			while (!subfolders.isEmpty()){
				pCurrentFolder = subfolders.remove(0);
				listItems.add(pCurrentFolder);
				Folder[] pTempFolder = pSeDocFoldrService.getSubFolders(pCurrentFolder.getId().intValue(), sFolder,
				                                        	bExcludeHiddenItems, bFolder, bFirstLevelOnly,
														   	sAccessKey, sPassword, pClientAddress, conDAO);
				if (pTempFolder!=null) {
					// sort folders by name
					Arrays.sort(pTempFolder, Comparator.comparing(e -> e.getName().toLowerCase()));
					prefix = pCurrentFolder.getName() + " / ";

					for (Folder A: pTempFolder){
						// Deleted subfolders are skipped, so nothing below them is listed either.
						if (A.getDateDeleted()==0L) {
							// Names are rewritten with their parent path. The parent's name
							// already carries its own prefix, so the path accumulates: Root, "Root
							// / A", "Root / A / B". The folder objects are changed in place.
							A.setName(prefix + A.getName());
							subfolders.add(A);
						}
					}
				}
				boolean bOnlyFirstLevelItems = false,
				onlyRelevantItems = false,
				onlyVisibleItems = true,
				onlyHiddenItems = true;
				SdeDocument[] pDocument = pSeDocFoldrService.getFolderDocuments(pCurrentFolder.getId().intValue(), sFolder,
															sAccessKey, sPassword,
															bOnlyFirstLevelItems, onlyRelevantItems,
															onlyVisibleItems, onlyHiddenItems,
															pClientAddress, conDAO);
				if (pDocument!= null) {
					// sort documents by name
					Arrays.sort(pDocument, Comparator.comparing(e -> e.getName().toLowerCase()));
					for(SdeDocument pSeDoc: pDocument){
						if (pSeDoc.getDateDeleted()==null)
							listItems.add(pSeDoc);
					}
				}
			}
		}
		return listItems;
	}

    /**
	 * returns a text presentation of a folder object.
	 *
	 * @param pFolder the folder object
	 * @param nParentId the id of the folder parent to use instead of the folder's own parent
	 * @return CSV text format
	 */
    private static String folderToString(Folder pFolder, Long nParentId){
		long nFolderId = pFolder.getId();
		long nParent = 0;
		// A folder without a parent gets pid 0; a non-null nParentId overrides it.
		if (pFolder.getParentId()!=null)
			nParent = pFolder.getParentId();
		final long parent = (nParentId != null ? nParentId.longValue() : nParent);
		final PortalApiApp pApp = pFolder.getApp();
		String folderInfo = "id:" + (nFolderId) + ";";
		folderInfo       += "pid:" + (parent) + ";";
		folderInfo       += "sort:" + pFolder.getSortTypeId() + ";";
		folderInfo       += "order:" + pFolder.getSortOrderTypeId() + ";";
		// App folders show the app's name and application id instead of the folder name.
		if(pApp != null){
            folderInfo   += "name:" + StringUtil.escape(pApp.getName()) + ";";
			folderInfo   += "appid:" + StringUtil.escape(pApp.getApplicationId()) + ";";
		}
		else{
            folderInfo   += "name:" + StringUtil.escape(pFolder.getName()) + ";";
		}
		// A deletion date of 0 means the folder is not deleted.
		if(pFolder.getDateDeleted()==0L) {
		    folderInfo   += "isdel:false;";
		}
		else {
		    folderInfo   += "isdel:true;";

            folderInfo   += "del:" + pFolder.getDateDeleted() + ";";
		}
		folderInfo   += "type:" + pFolder.getFolderTypeId().intValue() + ";";
        folderInfo   += "sender:" + pFolder.getOwnerSecSignId() + ";";

        folderInfo   += "label:" + pFolder.getLabel() + ";";

		FolderAccess[] pAccesses = pFolder.getFolderAccesses();
		if (pAccesses != null){
			String sharedRcv="",
			acc="",
			pub="",
			rights="";
			final int last = pAccesses.length-1;
			final int size = pAccesses.length;
			for (int i=0; i<size; i++){
				String receiver = pAccesses[i].getSecSignId();
				if (receiver==null){
					receiver="public";
				}
				sharedRcv     += receiver;
				acc           += pAccesses[i].getAccepted();
				pub           += pAccesses[i].getIsPublic();
				// Letters per access: r for read, w for write, d for delete, s for invite, so read
				// and write give "rw". All four lists are comma-separated, one item per access in
				// the same order. A null receiver is listed as "public".
				rights        += ((pAccesses[i].getCanRead().booleanValue() == true)?"r":"")
								+ ((pAccesses[i].getCanWrite().booleanValue() == true)?"w":"")
								+ ((pAccesses[i].getCanDelete().booleanValue() == true)?"d":"")
								+ ((pAccesses[i].getCanInvite().booleanValue() == true)?"s":"");
				if (i<last){
					sharedRcv  += ",";
					acc        += ",";
					pub        += ",";
					rights     += ",";
				}
			}
        	folderInfo +=("sharedrcv:" + sharedRcv) + ";";
        	folderInfo +=("acc:" + acc) + ";";
        	folderInfo +=("public:" + pub) + ";";
        	folderInfo +=("rights:" + rights) + ";";
		}
		int nNumberOfLinks = pFolder.getSharedAccessCount();
		folderInfo += "links:" + nNumberOfLinks + ";";

		Note[] pNotes = pFolder.getNotes();
		if (pNotes != null){
			folderInfo += "notes:" + pNotes.length + ";";
			// Unread note ids keep a trailing comma, e.g. "unreadnotes:3,7,;".
			String unreadnotes = "";
			for (Note s : pNotes) {
				if (!s.isRead()){
					unreadnotes += s.getId() + ",";
				}
			}
			folderInfo += "unreadnotes:" + unreadnotes + ";";
		}

		FolderStatus oStatusLm = pFolder.getStatus();
		if(oStatusLm != null){
			folderInfo += "lm:" + oStatusLm.getStatusChangeDate().getTime() + ";";
			folderInfo += "mby:" + oStatusLm.getChangedBySecSignId() + ";";
			folderInfo += "ctype:" + oStatusLm.getChangeTypeId() + ";";
			folderInfo += "num:" + oStatusLm.getNumChangedElems() + ";";
		}

		FolderFlags pFoldFlags = pFolder.getFlags2();
		if(pFoldFlags != null){
			folderInfo += "lastseen:" + (pFoldFlags.getLastVisitedDate().getTime()) + ";";
		}
		else {
			// Without flags, the folder counts as seen now.
			folderInfo += "lastseen:" + (new Date().getTime()) + ";";
		}

		folderInfo   += "date:" + (pFolder.getDateCreated().getTime()) + ";";

		return folderInfo;
	}

    private static String folderHistoryToString(FolderStatusHstry pHistoryElement, boolean isDeleted){
		String folderInfo = "id:" + pHistoryElement.getFolderId() + ";";
		folderInfo   	 +="name:" + ((pHistoryElement.getName()!=null)?StringUtil.escape(pHistoryElement.getName()):"") + ";";
		folderInfo       +="type:400;";
		folderInfo       +="ctype:" + pHistoryElement.getChangedBy() + ";";
		folderInfo       +="num:" + pHistoryElement.getNumChangedElems() + ";";
		folderInfo       +="by:" + pHistoryElement.getChangedBy() + ";";
		folderInfo   	 +="date:" + pHistoryElement.getChangedAt().getTime() +";";
		if (pHistoryElement.getComment()!=null){
			folderInfo +="detail:"+StringUtil.escape(pHistoryElement.getComment())+";";
		}
		if (isDeleted){
			folderInfo +="isdel:true;";
		}

		return folderInfo;
	}

    private static String documentHistoryToString(DocStatusHstry pHistoryElement){
		String folderInfo = "id:201_" +
			pHistoryElement.getSdeDocumentId() + ";";
		folderInfo   	+="name:" + ((pHistoryElement.getName()!=null)?StringUtil.escape(pHistoryElement.getName()):"") + ";";
		folderInfo      +="type:400;";
		folderInfo      +="ctype:" + pHistoryElement.getChangedBy() + ";";
		folderInfo      +="by:" + pHistoryElement.getChangedBy() + ";";
		folderInfo   	+="date:" + pHistoryElement.getChangedAt().getTime() + ";";
		folderInfo  	+="size:" + pHistoryElement.getContentLength() + ";";
		folderInfo  	+="folderid:" + pHistoryElement.getFolderId() + ";";
		if (pHistoryElement.getSdeMessageId()!=null){
			folderInfo  	+="msgid:200_" +pHistoryElement.getSdeMessageId()+";";
		}
		if (pHistoryElement.getComment()!=null){
			folderInfo+="detail:"+StringUtil.escape(pHistoryElement.getComment())+";";
		}

		return folderInfo;
	}

    private static String documentToString(PortalSession pSession, SdeDocument pDocument, boolean bIsDocument, boolean bIsExternSession) {
		final long nDocumentId = pDocument.getId();
		final long nParent  = pDocument.getFolderId();

		// Extern sessions get a reduced record with an unprefixed id. In an extern-link session
		// the record also carries a download link.
		if(bIsExternSession) {
			String sDocument = "id:" + nDocumentId + ";";
			sDocument += ("folderid:" + nParent + ";");
			sDocument += ("name:" + StringUtil.escape(pDocument.getName())) + ";";
			sDocument += "type:201;";

			if(pDocument.getContentLength() != null){
				sDocument += ("size:" + pDocument.getContentLength() + ";");
			}

			if(!(pSession instanceof ExtLinkPortalSession)) {
				return sDocument;
			}
	    	ExtLinkPortalSession oExtSession = (ExtLinkPortalSession)pSession;

	    	// The link carries the session password as encr (empty when there is none), plus
	    	// resourceid and resourcetype 201. These are the parameters accessSharedContent reads
	    	// to stream one document.
	    	String downloadLink = "";
	    	if (oExtSession.getPassword()!=null){
	    		downloadLink = oExtSession.getPassword();
	    	}
	    	downloadLink = oExtSession.getLinkUrl() + "&" + "encr" + "=" + downloadLink+ "&"
	    				 + "resourceid" + "=" + nDocumentId + "&" + "resourcetype" + "=" + 201;
			return sDocument + ("link:" + StringUtil.escape(downloadLink));
		}

    	String sDocument = "id:201_" + nDocumentId + ";";
    	sDocument       += ("folderid:" + nParent + ";");
    	sDocument       += ("name:" + StringUtil.escape(pDocument.getName())) + ";";
        sDocument       +="type:201;";
        sDocument       +="label:" + pDocument.getLabel() + ";";

        // document status
        DocStatus pStatus = pDocument.getStatus();
        if(pStatus != null){
        	sDocument +="lm:" + pStatus.getStatusChangeDate().getTime() + ";";
        	sDocument +="mby:" + pStatus.getChangedBySecSignId() + ";";
        	sDocument +="ctype:" + pStatus.getChangeTypeId() + ";";
        }

        DocHashSig pHashSig = pDocument.getHashSig();
        if (null != pHashSig) {
            final ByteKey pHash = pHashSig.getDocumentHash();
            // The same hash is given twice, as base64 and as hex.
            sDocument +="hash64:" + new String(Base64Codec.encode(pHash.getBytes(), false), StandardCharsets.UTF_8) + ";";
            sDocument +="hash:" + HexUtil.toHex(pHash.getBytes()) + ";";
        }

        // delete information
        if(pDocument.getDateDeleted() == null) {
        	sDocument += ("isdel:false;");
        }
        else {
        	sDocument += ("isdel:true;");
        	sDocument += ("del:" + (pDocument.getDateDeleted().getTime()) + ";");
        }

		if (pDocument.getContentLength()!=null){
			sDocument += ("size:" + pDocument.getContentLength() + ";");
		}

		if (pDocument.getStartDate()!=null){
			sDocument += ("date:" + (pDocument.getStartDate().getTime()) + ";");
		}

        final String sCreator = pDocument.getCreator();
        if(sCreator != null) {
            sDocument += ("creator:" + sCreator + ";");
        }

        final String sDortySender = pDocument.getSenderSecSignId();
        if(sDortySender != null){
            sDocument += ("sender:" + sDortySender + ";");
        }

		final Long nMessageId = pDocument.getSdeMessageId();
		if (nMessageId!=null){
	   		final String sMessageId = "200_" + nMessageId;
	   		sDocument += ("msgid:" + sMessageId + ";");
		}

   		final List<?> listLinks = pDocument.getSharedAccesses();
        // The link count is shown only when bIsDocument is set and the document has links.
        if(bIsDocument && (listLinks != null) && !(listLinks.isEmpty())) {
            sDocument += ("links:" + listLinks.size() + ";");
        }

        // notes
		Note[] pNotes = pDocument.getNotes();
		if (pNotes != null){
			sDocument += ("notes:" + pNotes.length + ";");
			String unreadnotes = "";
			for (Note s : pNotes) {
				if (!s.isRead()){
					unreadnotes += s.getId() + ",";
				}
			}
			sDocument += ("unreadnotes:" + unreadnotes + ";");
		}

		Integer pVersion = pDocument.getVersion();
		// A version of 0 or null is omitted.
		if(pVersion != null && pVersion.intValue() > 0) {
	        sDocument += ("v:" + pVersion + ";");
		}
		Long pVersionId = pDocument.getBaseSdeDocumentId();
		if(pVersionId != null) {
	        sDocument += ("vid:201_" + pVersionId + ";");
		}
		return sDocument;
    }

    private static String messageToString(PortalSession pSession, SdeMessage pMessage){
		final long nMessageId  = pMessage.getId().intValue();
		final long nParentId   = 0;
		final long nFolderId   = pMessage.getFolderId().intValue();
		final String   sSecSignID    = pSession.getUserIdentity();
		final String sSender         = pMessage.getSenderSecSignId();

		String sMessage = "";
	   	sMessage += ("id:200_" + nMessageId) + ";";
	   	// msgpid is always "200_0".
	   	sMessage += ("msgpid:200_" + nParentId) + ";";
        if(pMessage.getInReplyToMsgId() != null){
        	sMessage += ("replyid:200_" + pMessage.getInReplyToMsgId() + ";");
        }
        sMessage       += ("folderid:" + nFolderId + ";");
        sMessage       +="type:200;";
        sMessage       +=("sender:" + sSender) + ";";
        sMessage       +="label:" + pMessage.getLabel() + ";";
        MessageFlags mf = pMessage.getFlags();
        if(null != mf){
            sMessage +="isread:" + mf.getIsRead() + ";";
        }
        boolean isDel = pMessage.getDateDeleted() != null;
        sMessage +="isdel:" + isDel + ";";

        MessageReceiver[] liReceivers = pMessage.getReceivers();
        if(liReceivers != null){
            String sTo  = "";
            String sCc  = "";
            String sBcc = "";
            boolean bisSender = sSecSignID.equalsIgnoreCase(sSender);
            for(MessageReceiver rcv2 : liReceivers){
                String sReceiver = rcv2.getRcvSecSignId();
                switch(rcv2.getReceiverTypeId().intValue()) {
                // Each name is followed by ", ", and cutEnd is given the two trailing characters
                // to drop, so "a, b, " becomes "a, b".
                case 1: sTo += (sReceiver) + ", ";
                    break;

                case 2: sCc += (sReceiver) + ", ";
                    break;

                case 3:
                    // A bcc receiver is shown only to the sender or to that receiver; other
                    // receivers do not see the bcc list.
                    if(bisSender || sReceiver.equalsIgnoreCase(sSecSignID)) {
                        sBcc += (sReceiver) + ", ";
                    }
                break;

                default:
                    break;
                }
            }
            sMessage      +="to:" + StringUtil.cutEnd(sTo, 2) + ";";
            sMessage      +="cc:" + StringUtil.cutEnd(sCc, 2) + ";";
            sMessage      +="bcc:" + StringUtil.cutEnd(sBcc, 2) + ";";
        }

		String sSubject = pMessage.getSubject();
		if (sSubject==null)
			sSubject = "";
        sMessage       +=("subject:" + StringUtil.escape(sSubject)) + ";";

        sMessage       +=("date:" + (pMessage.getStartDate().getTime())) + ";";

		SdeDocument[] pFiles = pMessage.getDocuments();
		if (pFiles != null){
			//add files
			String files = "";
			String filenames = "";
			String filesize = "";
			long size = 0;
			for (SdeDocument a: pFiles){
				files += "201_" + a.getId() + ",";
				filenames += StringUtil.escape(a.getName()) + ",";
				filesize  += a.getContentLength().longValue() + ",";
				size += a.getContentLength();
			}
            sMessage +=("filelist:" + files) + ";";
            sMessage +=("filenamelist:" + filenames) + ";";
            sMessage +=("filesizelist:" + filesize) + ";";
            sMessage +=("size:" + size) + ";";
		}

        return sMessage;
    }

    private static String contactToString(UserProfile pContact, UserCertificate[] oValidSft, UserCertificate[] oInvalidSft, boolean bIncludePrivateInfo) {
        // A null profile gives an empty string, which still becomes an entry in the caller's list.
        if(pContact == null) return "";

        String firstname = pContact.getFirstName();
        String middlename = pContact.getMiddleName();
        String familyname = pContact.getFamilyName();
        String company = pContact.getCompanyName();
        String email = pContact.getEmailAddress();
        String city = pContact.getCity();
        String statename = pContact.getState();
        String zipcode = pContact.getZipCode();
        String country=pContact.getCountry();

		String sContact = "id:" + (pContact.getSecSignId()) + ";";
		sContact += "type:301;";
        sContact +=("firstname:" + (firstname!=null?StringUtil.escape(firstname):"")) + ";";
        sContact +=("middlename:" + (middlename!=null?StringUtil.escape(middlename):"")) + ";";
        sContact +=("familyname:" + (familyname!=null?StringUtil.escape(familyname):"")) + ";";
        sContact +=("email:" + (email!=null?StringUtil.escape(email):"")) + ";";
        sContact +=("company:" + (company!=null?StringUtil.escape(company):"")) + ";";
        sContact +=("city:" + (city!=null?StringUtil.escape(city):"")) + ";";
        sContact +=("statename:" + (statename!=null?StringUtil.escape(statename):"")) + ";";
        sContact +=("zipcode:" + (zipcode!=null?StringUtil.escape(zipcode):"")) + ";";
		sContact +=("country:" + (country!=null?StringUtil.escape(country):"")) + ";";

		// Visibility flags and options are added only with bIncludePrivateInfo; getContacts sets
		// it for the owner's own entry only.
		if(bIncludePrivateInfo) {
            sContact +=("email_verified:" + pContact.getEmailAddressFlag()) + ";";
            sContact +=("firstname_visibility:" + pContact.getFirstNameSet()) + ";";
            sContact +=("middlename_visibility:" + pContact.getMiddleNameSet()) + ";";
            sContact +=("familyname_visibility:" + pContact.getFamilyNameSet()) + ";";
            sContact +=("email_visibility:" + pContact.getEmailAddressSet()) + ";";
            sContact +=("company_visibility:" + pContact.getCompanyNameSet()) + ";";
            sContact +=("city_visibility:" + pContact.getCitySet()) + ";";
            sContact +=("statename_visibility:" + pContact.getStateSet()) + ";";
            sContact +=("zipcode_visibility:" + pContact.getZipCodeSet()) + ";";
    		sContact +=("country_visibility:" + pContact.getCountrySet()) + ";";

    		sContact +=("msgrcv:" + pContact.getOptionFlag5()) + ";";
    		sContact +=("shareinv:" + pContact.getOptionFlag6()) + ";";
    		sContact +=("writeshare:" + pContact.getOptionFlag1()) + ";";
    		sContact +=("invaccepted:" + pContact.getOptionFlag2()) + ";";
    		sContact +=("showhelp:" + pContact.getOptionFlag7()) + ";";
    		sContact +=("emptyfolderhelp:" + pContact.getOptionFlag8()) + ";";
    		sContact +=("contenthelp:" + pContact.getOptionFlag9()) + ";";
    		sContact +=("mobilehelp:" + pContact.getOptionFlag10()) + ";";
    		sContact +=("ipadhelp:" + pContact.getOptionFlag11()) + ";";
    		sContact +=("iphonehelp:" + pContact.getOptionFlag12()) + ";";
    		sContact +=("newsletter:" + pContact.getOptionFlag15()) + ";";
    		// A missing language shows "en".
    		sContact +=("language:" + (((pContact.getOptionText()!=null)?pContact.getOptionText():"en"))) + ";"; // default is english
    		sContact +=("signuploads:" + pContact.getOptionFlag13()) + ";";
    		sContact +=("storeorigdoc:" + pContact.getOptionFlag14()) + ";";

        }
        // Valid certificates are listed as ssudescr and invalid ones as certdescr, one field per
        // certificate.
        if(oValidSft != null){
            for(UserCertificate f:oValidSft){
                String desc = "Name="+ f.getSubjectCommonName();
            	desc += (", Issuer="+ f.getIssuerCommonName());
            	desc += (", Hash="+ f.getHashCertificate());
            	desc += (", SN="+ f.getSerialNumber());
                sContact +=("ssudescr:"+ StringUtil.escape(desc)) + ";";
            }
        }

        if(oInvalidSft != null){
            for(UserCertificate f:oInvalidSft){
                String desc = ("Name="+ f.getSubjectCommonName());
            	desc += (", Issuer="+ f.getIssuerCommonName());
            	desc += (", Hash="+ f.getHashCertificate());
            	desc += (", SN="+ f.getSerialNumber());
                sContact +=("certdescr:" + StringUtil.escape(desc)) + ";";

            }
        }

        return sContact;
    }

    /**
     * Returns the ids of the items selected by the user.
     *
     * @param serverSession the current server session
     * @param request the http request
     * @param sCookiePrefix the name of the http parameter
     *
     * @return the selected ids
     */
    private static long[] getFileIds(ServerSession serverSession, HttpRequest request, final String sCookiePrefix) {
        return getFileIds(serverSession, request, sCookiePrefix, false);
    }

    /**
     * Returns the ids of the items selected by the user.
     *
     * @param serverSession the current server session
     * @param request the http request
     * @param sCookiePrefix the name of the http parameter
     * @param nUniqueIds whether duplicate ids are skipped
     *
     * @return the selected ids
     */
    private static long[] getFileIds(ServerSession serverSession, HttpRequest request, final String sCookiePrefix, boolean nUniqueIds) {
		// Reads one parameter that holds either a single id or a comma-separated list. A comma
		// anywhere sends the whole value to the list parser; otherwise the value is parsed on its
		// own. Null is returned only when the parameter is missing or empty.
		String sFileIds;
        if(serverSession != null) {
            sFileIds = getParam(request, sCookiePrefix);
        }
        else{
            sFileIds = request.getStringParameter(sCookiePrefix);
        }

        if(sFileIds != null && !sFileIds.isEmpty()) {
        	int nPos = sFileIds.indexOf(',');
        	if(nPos > -1) {
        		final String[] sIds = StringUtil.splitOnChar(sFileIds, ',');
        		final List<String> listIds = Arrays.asList(sIds);
        		return getFileIds(listIds, sCookiePrefix, nUniqueIds);
        	}

            // A lone id that fails to parse is logged, but the array is still returned with its
            // default 0. So "abc" yields {0}, not null, and callers that test only for null pass 0
            // on.
            final long[] nFileIds = new long[1];

            try {
            	// Only the text after the first underscore is parsed, so "201_42" and "42" both
            	// give 42. This path uses Long.parseLong, which reads decimal only.
            	int nIdx = sFileIds.indexOf('_');
            	if(nIdx > -1) {
            		sFileIds = sFileIds.substring(nIdx+1);
            	}
                nFileIds[0] = Long.parseLong(sFileIds);
            }
            catch(Exception e) {
                Logger.logExceptionWithMessage(e, "Selected file has no numeric ID: " + e.getMessage());
            }

            return nFileIds;
        }

        return null;
    }


    /**
     * Parses a list of ids that may carry a type prefix such as "201_". Each entry is trimmed, and
     * everything up to and including the first underscore is dropped, so " 201_17" becomes 17.
     * Null and empty entries are skipped. With bUniqueIds a repeated id is dropped after its first
     * occurrence, keeping first-seen order; otherwise duplicates stay. The result is never null,
     * but it may be empty.
     */
    private static long[] getFileIds(final List<String> sFileIds, final String sCookiePrefix, boolean bUniqueIds) {
    	List<Long> listIds = new ArrayList<Long>();

		for(String sFileId : sFileIds) {
            try {
            	if((sFileId != null) && !sFileId.isEmpty()) {
            		sFileId = sFileId.trim();
                	int nIdx = sFileId.indexOf('_');
                	if(nIdx > -1) {
                		sFileId = sFileId.substring(nIdx+1);
                	}
            		// Long.decode also accepts hexadecimal and octal forms: "0x1F" and "#1F" both
            		// give 31, and a leading zero makes "010" give 8. An entry that fails to parse
            		// is logged and skipped, so "201_4,abc,201_9" yields {4, 9}.
            		Long nFileId = Long.decode(sFileId);

            		if(bUniqueIds) {
	            		if(listIds.contains(nFileId)) {
	            			Logger.logTrace("Skipped duplicate id for param '" + sCookiePrefix + "'.");
	                        continue;
	            		}

	            		listIds.add(nFileId);
            		}
            		else{ //add always
	            		listIds.add(nFileId);
            		}
            	}
            }
            catch(Exception e) {
                Logger.logExceptionWithMessage(e, "Selected file/message has no numeric ID: " + e.getMessage());
            }
		}

		final long nIds[] = new long[listIds.size()];

		Arrays.setAll(nIds, i -> listIds.get(i).intValue());

        return nIds;
    }

    /**
     * Returns the id for the given parameter.
     *
     * @param request  the http request
     * @param sCookiePrefix   the name of the http parameter
     *
     * @return the id for the given parameter, -1 if the id could not be parsed.
     */
    private static long getIdParam(HttpRequest request, final String sCookiePrefix) {
        // The value is cut after its first underscore before parsing, so "302_7" gives 7 and a
        // plain "7" is unchanged. A missing, empty or unparsable value gives -1. For that reason
        // callers test "> 0" or "> -1" rather than null.
        String sId = getRawParam(request, sCookiePrefix, true);
	    if(sId != null && !sId.isEmpty()) {
	        try {
	            return Long.parseLong(sId);
	        }
	        catch(Exception e) {
	            Logger.logExceptionWithMessage(e
	            ,"Couldnt parse id (" + sCookiePrefix + "='" + sId + "') from http request header: " + e.getMessage());
	            return -1;
	        }
	    }

    	return -1;
    }

    /**
     * returns the distinct receivers given in an http parameter
     *
     * @param request the http request
     * @param sCookiePrefix the name of the http parameter
     * @param bProvidesSecSignIDsOnly whether the receivers are converted to lower case
     * @return the receivers or null if the parameter is empty
     */
    private static String[] getReceivers(HttpRequest request, final String sCookiePrefix,
        final boolean bProvidesSecSignIDsOnly) {
        String sReceiver = getParam(request, sCookiePrefix);
        if((sReceiver != null) && !sReceiver.isEmpty()) {
            // Both ',' and ';' separate receivers, so "bob; alice,bob" splits into three entries.
            // Each entry is trimmed. When bProvidesSecSignIDsOnly is set it is also lower-cased
            // before the duplicate check, so "Bob" and "bob" collapse into one only in that mode.
            final char[] cDelemiters = new char[] { ',', ';' };

            final String[] sReceiverIds = StringUtil.splitOnAnyChar(sReceiver, cDelemiters);
            // Duplicates are removed through a HashSet, so the returned array follows the set's
            // iteration order, not the order in the request.
            Set<String> setReceiverIds = new HashSet<String>();

            for(String sId : sReceiverIds) {
            	sId = sId.trim();
            	// Entries that are empty after trimming, as in "a,,b", are dropped. A value made
            	// only of separators therefore yields an empty array rather than null.
            	if((sId != null) && !sId.isEmpty()) {
                    if(bProvidesSecSignIDsOnly) {
            		    sId = sId.toLowerCase();
                    }
            		if(setReceiverIds.contains(sId)) {
                        Logger.logWarning(
                            "List of receivers already contains SecSign ID '" +
                            sId +
                            "' as a receiver of message/files or folder access.");
            		}
            		else
            		{
            			setReceiverIds.add(sId);
            		}
            	}
            }

            final String[] sParamReceipients = setReceiverIds.toArray(new String[0]);
            Logger.logTrace("Got " +	sParamReceipients.length + " receiver for param '" + sCookiePrefix +"' from request header : " +	Arrays.toString(sParamReceipients));

            return sParamReceipients;
        }

        return null;
    }

    /**
     * returns search keywords from an http request, longest first
     *
     * @param request the http request
     * @param sCookiePrefix the name of the http parameter
     * @return the keywords or null if the parameter is empty
     */
    private static String[] getKeywords(HttpRequest request, final String sCookiePrefix) {
        String[] sParamKeys = null;

        String keywords = getParam(request, sCookiePrefix);

        if((keywords != null) && !keywords.isEmpty())
        {
        	List<String> allMatches = new ArrayList<String>();
            // Each token is either a run that starts with a character other than a quote, or a
            // quoted phrase kept whole together with its quotes. For foo "bar baz" 50% the tokens
            // are foo, "bar baz" and 50%. An unmatched opening quote cannot start a token; find()
            // steps past it, so "abc yields abc.
            Matcher m = Pattern.compile("([^\"']\\S*|[\"'].+?[\"'])\\s*").matcher(keywords);
            while (m.find()) {
            	String r = m.group(1);
            	// Percent signs are removed, so 50% becomes 50. A token made only of '%' becomes
            	// empty and is dropped by the check below.
            	if(r.indexOf('%') > -1) {
            		r = r.replaceAll("%", "");
            	}
            	if(!r.isEmpty()) {
                    allMatches.add(r);
            	}
            }

            sParamKeys = allMatches.toArray(new String[0]);
            // Longest keyword first. Arrays.sort on objects is stable, so keywords of equal length
            // keep their input order. The example above becomes "bar baz" (9 characters, quotes
            // included), foo, 50.
            Arrays.sort(sParamKeys, (s1, s2)-> ((s1!= null && s2!=null)? s2.length() - s1.length():0));

        }
        return sParamKeys;
    }

    /**
     * @param request  the http request
     * @param sCookiePrefix the name of the http parameter
     * @return the value of the parameter or 0 if the parameter is not numeric
     */
    private static int getIntParam(HttpRequest request, final String sCookiePrefix) {
	    // A missing value and a non-numeric value both give 0, so 0 cannot be told apart from an
	    // explicit "0". The value is not cut at an underscore, unlike in getIdParam.
	    String sParamValue = getParam(request, sCookiePrefix);
        if(null != sParamValue) {
            try {
                return Integer.parseInt(sParamValue);
            }
            catch (NumberFormatException e) {
                Logger.logExceptionWithMessage(e, "The value for '" + sCookiePrefix + "' is not numeric (" + sParamValue + "): " + e.getMessage());
                return 0;
            }
        }
        return 0;
    }

    /**
     * @param request  the http request
     * @param sCookiePrefix the name of the http parameter
     * @return the value of the parameter or 0 if the parameter is not numeric
     */
    private static long getLongParam(HttpRequest request, final String sCookiePrefix) {
	    // Same rule as getIntParam: a missing or non-numeric value gives 0.
	    String sParamValue = getParam(request, sCookiePrefix);
        if(null != sParamValue) {
            try {
                return Long.parseLong(sParamValue);
            }
            catch (NumberFormatException e) {
                Logger.logExceptionWithMessage(e, "The value for '" + sCookiePrefix + "' is not numeric: " + e.getMessage());
                return 0;
            }
        }
        return 0;
    }


    /**
     * @param request the http request
     * @param sCookiePrefix the name of the http parameter
     * @return the unchanged parameter value
     */
    private static String getParam(HttpRequest request, final String sCookiePrefix) {
		// Returns the value unchanged, so a prefixed id such as "201_5" keeps its prefix.
		return getRawParam(request, sCookiePrefix, false);
    }

    /**
     * @param request the http request
     * @param sCookiePrefix the name of the http parameter
     * @param bParamAfterUnderscore whether only the part after the first underscore is returned
     * @return the parameter value
     */
    private static String getRawParam(HttpRequest request, final String sCookiePrefix, final boolean bParamAfterUnderscore) {
        String sRawParamValue = request.getStringParameter(sCookiePrefix);

        // With bParamAfterUnderscore only the part after the first underscore is kept, so "a_b_c"
        // becomes "b_c". With no underscore, indexOf gives -1 and substring(0) leaves the value as
        // it is.
        if(bParamAfterUnderscore && (sRawParamValue != null)) {
            final int nPos = sRawParamValue.indexOf('_');

            sRawParamValue = sRawParamValue.substring(nPos+1);
        }

        return sRawParamValue;
    }

    /**
     * A redirect answers a form that the browser posted; an AJAX request gets data instead.
     */
    private boolean isRedirectAllowed() {
        return !getRequest().isAjaxRequest();
    }
}
