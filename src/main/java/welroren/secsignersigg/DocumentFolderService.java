/*
 * Serves the portal's folders, documents, messages, drafts, notes, groups, contacts, shared access
 * links and certificates on top of the inherited document store. Most public methods first check
 * access through checkAccess, checkDocument, checkMessage or checkFolderAccess, which climb folder
 * parent chains. They then read or change records through find, findOne, insert, update and
 * remove, each making a new FolderDao on the caller's connection. Changes of documents and folders
 * are mirrored into status and history records. Multipart uploads, downloads and messages waiting
 * for attachments live in in-memory maps keyed by object key, so a transfer must finish on the
 * instance that started it.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.LongStream;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.portal.bo.AddressBookEntry;
import welroren.mobile.portal.bo.DocHashSig;
import welroren.mobile.portal.bo.DocStatus;
import welroren.mobile.portal.bo.DocStatusHstry;
import welroren.mobile.portal.bo.DraftDocument;
import welroren.mobile.portal.bo.DraftReceiver;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.FolderFlags;
import welroren.mobile.portal.bo.FolderStatus;
import welroren.mobile.portal.bo.FolderStatusHstry;
import welroren.mobile.portal.bo.HttpReferrer;
import welroren.mobile.portal.bo.MessageDraft;
import welroren.mobile.portal.bo.MessageFlags;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.PortalApiApp;
import welroren.mobile.portal.bo.PortalLogin;
import welroren.mobile.portal.bo.PortalOptions;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.mobile.portal.bo.SecSignIdGroup;
import welroren.mobile.portal.bo.SecSnIdGroupMbr;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.StatusHstry;
import welroren.user.bo.UserCertificate;

/**
 * The service of the SecSign ID portal: folders, documents, messages, drafts, notes, groups,
 * contacts and shared access of the portal users. It builds on {@link DocumentFolderStore}, which
 * keeps the document content in the file system or in Amazon S3, and keeps everything else in the
 * portal database.
 */
public class DocumentFolderService extends DocumentFolderStore
{
	/** Folder types: 1 Home, 2 Inbox, 3 Sent, 4 Trash, 5 Drafts, 7 user folder, 8 Applications, 9 application. */
	private static final long	TRASH_FOLDER	= 4L;

	/** The key that the temporary uploads are encrypted with; created on first use. */
	private CipherKey			cipherKey;

	/** The key of the stored files, once the approved starters' shares have recovered it. */
	private byte[]				fileKey;

	/** The uploads of the portal desktop in progress, and their folder and base document, by object key. */
	private final Map<String, PortalDesktopUpload>	uploads			= new ConcurrentHashMap<String, PortalDesktopUpload>();
	/**
	 * Holds { parentId, origId } from initUpload under the same key as uploads; both maps are
	 * filled in initUpload and emptied together in completeUpload or cancelUpload. A value of 0 or
	 * less means the Home folder and no base document.
	 */
	private final Map<String, long[]>				uploadTargets	= new ConcurrentHashMap<String, long[]>();
	/** The downloads of the portal desktop in progress, by object key. */
	private final Map<String, MultipartDownload>	downloads		= new ConcurrentHashMap<String, MultipartDownload>();
	/** The messages of the portal desktop that wait for their uploaded attachments, by object key. */
	private final Map<String, PendingMessage>		pendingMessages	= new ConcurrentHashMap<String, PendingMessage>();

	/**
	 * A message that waits for its uploaded attachments. Of the transfer, the name is the subject,
	 * the data the text, the sizes the IDs of the stored documents to attach, the id the message
	 * replied to, the size the draft to remove and the count the number of uploads.
	 */
	private static final class PendingMessage extends PendingTransfer
	{
		/**
		 * Three receiver lists in the order to, cc, bcc, each possibly null; completeUpload hands
		 * them to sendMessage in that order.
		 */
		private final String[][]		receivers;
		/**
		 * Documents already stored from finished uploads; once their number reaches the upload
		 * count the message is sent and these copies are deleted again.
		 */
		private final List<SdeDocument>	uploaded	= new ArrayList<SdeDocument>();

		PendingMessage(final String[][] receivers, final String subject, final byte[] text, final long[] docIds,
				final Long replyToId, final long draftId, final int uploads, final RequestContext context)
		{
			super(null, subject, text, docIds, replyToId, draftId, uploads, context);
			this.receivers = receivers;
		}
	}

	/**
	 * @throws SecSignerException
	 *             if the storage of the document content cannot be set up.
	 */
	public DocumentFolderService(final RequestContext context, final AuthSessionService authService,
			final int storageType) throws SecSignerException
	{
		super(context, authService, storageType);
	}

	/**
	 * @return the service of the SecSign ID authentication sessions.
	 */
	public AuthSessionService getAuthSessionService()
	{
		// The configuration held by the store is handed out as the authentication session service;
		// lookupUserDbId also casts it to check whether it is a SecSignIdManager.
		return getConfig();
	}

	public RequestContext getRequestContext()
	{
		return getContext();
	}

	/**
	 * @return the application of the portal API whose application ID is the access key, or null.
	 */
	public PortalApiApp getPortalApiApp(final String accessKey, final Connection conn) throws SecResultException
	{
		try
		{
			// A fresh DAO is made for each lookup; every exception it throws is logged and wrapped
			// in a SecResultException with the cause kept.
			return new ApplicationDao(getContext(), null).findByApplicationId(accessKey, conn);
		}
		catch (final Exception ex)
		{
			Logger.logException(ex);
			throw new SecResultException("Could not read the application of the portal API: " + ex.getMessage(), ex);
		}
	}

	/**
	 * @return the URL of the portal of an organisation, the base URL of its server.
	 */
	public static String getPortalUrl(final Long orgId)
	{
		return OrgConfigDao.getBaseUrl(orgId);
	}

	/**
	 * @return the key for encrypting the temporary uploads of this server; its size is the block
	 *         size, as the uploads take an initialisation list of the key's size.
	 */
	public synchronized CipherKey getCipherKey() throws IOException
	{
		// Made once per service instance and then reused; synchronized so that two first callers
		// cannot create different keys. A new instance makes a new random key, so temporary
		// uploads encrypted by another instance cannot be decrypted with this one.
		if (null == cipherKey)
		{
			// The key has 16 random bytes; a SecSignerCheckException from CipherKey is turned into
			// an IOException for the upload callers.
			final byte[] key = new byte[16];
			RequestContext.getRandom().nextBytes(key);
			try
			{
				cipherKey = new CipherKey(key);
			}
			catch (final SecSignerCheckException ex)
			{
				throw new IOException(ex.getMessage(), ex);
			}
		}
		return cipherKey;
	}

	/**
	 * Pools the decrypted share of an approved portal starter (see {@link StarterKeyShare}); once
	 * enough starters have sent theirs, the key of the stored files is recovered.
	 *
	 * @return the number of shares still missing, 0 once the key is recovered
	 * @throws SecSignerCheckException
	 *             if the starter is not approved or the share is malformed.
	 */
	public synchronized int poolShare(final String starter, final byte[] decryptedShare) throws SecSignerCheckException
	{
		// Linear search of the approved starters by exact name; an unknown name falls through to
		// the exception below. addShareAndRecover returns null as long as too few shares are
		// pooled, and then the remaining count is returned; its first non-null result becomes the
		// file key and 0 is returned.
		for (final StarterKeyShare key : StarterKeyShare.getAllStarterKeys())
			if (key.getName().equals(starter))
			{
				final byte[] recovered = StarterKeyShare.addShareAndRecover(starter, decryptedShare, key.getModulus());
				if (null == recovered)
					return StarterKeyShare.getRemainingShareCount();
				fileKey = recovered;
				return 0;
			}
		throw new SecSignerCheckException("'" + starter + "' is no approved starter of the portal.");
	}

	// #########################################################################
	// Data base helpers
	// #########################################################################

	private <T extends BusinessObject> List<T> find(final T example, final Connection conn) throws SecResultException
	{
		try
		{
			// Each query builds a new FolderDao on the caller's connection; the lookups in this
			// class set on the example only the fields they filter by, e.g. a Folder with only the
			// owner set to list that owner's folders.
			return new FolderDao(getContext(), null).findByExample(example, conn);
		}
		catch (final Exception ex)
		{
			Logger.logException(ex);
			throw new SecResultException("Could not read from the portal database: " + ex.getMessage(), ex);
		}
	}

	private <T extends BusinessObject> T findOne(final T example, final Connection conn) throws SecResultException
	{
		final List<T> list = find(example, conn);
		// Only the first match counts when several records fit; an empty result gives null, which
		// callers turn into their own not-found errors.
		return list.isEmpty() ? null : list.get(0);
	}

	private void insert(final BusinessObject bo, final Connection conn) throws SecResultException
	{
		try
		{
			// Callers read getId() of the object right after this call, e.g. storeDocument and
			// createGroup, so they rely on the save filling in the new ID.
			new FolderDao(getContext(), null).save(bo, conn);
		}
		catch (final Exception ex)
		{
			Logger.logException(ex);
			throw new SecResultException("Could not store in the portal database: " + ex.getMessage(), ex);
		}
	}

	private void update(final BusinessObject bo, final Connection conn) throws SecResultException
	{
		try
		{
			new FolderDao(getContext(), null).updateBoDefault(bo, conn);
		}
		catch (final Exception ex)
		{
			Logger.logException(ex);
			throw new SecResultException("Could not update the portal database: " + ex.getMessage(), ex);
		}
	}

	private void remove(final BusinessObject bo, final Connection conn) throws SecResultException
	{
		try
		{
			new FolderDao(getContext(), null).delete(bo, conn);
		}
		catch (final Exception ex)
		{
			Logger.logException(ex);
			throw new SecResultException("Could not delete from the portal database: " + ex.getMessage(), ex);
		}
	}

	private static boolean same(final String a, final String b)
	{
		// Case-insensitive and null-safe only on the first argument: a null a never matches, even
		// against a null b, so a missing requester or owner grants nothing.
		return null != a && a.equalsIgnoreCase(b);
	}

	// #########################################################################
	// Access checks
	// #########################################################################

	/**
	 * Grants access to the owner of the folder and to whoever holds an accepted folder access to
	 * it or to one of its parents.
	 */
	@Override
	protected void checkFolderAccess(final long folderId, final String requesterId, final String owner,
			final String name, final InetAddress checker, final Connection conn) throws SecResultException
	{
		// Climbs from the folder through its parents. At each level the owner passes, and so does
		// an access row that is public or belongs to the requester and is not explicitly refused,
		// since an accepted flag of null counts like true. Example: an access on folder 10 with
		// accepted null covers its subfolder 12, because the climb from 12 reaches 10. Reaching
		// the top without a match throws code 3000003.
		Folder folder = loadFolder(folderId, conn);
		while (null != folder)
		{
			if (same(requesterId, folder.getOwnerSecSignId()))
				return;
			final FolderAccess criteria = new FolderAccess();
			criteria.setFolderId(folder.getId());
			for (final FolderAccess access : find(criteria, conn))
				if (Boolean.TRUE.equals(access.getIsPublic())
						|| (same(requesterId, access.getSecSignId()) && !Boolean.FALSE.equals(access.getAccepted())))
					return;
			// A missing parent ID ends the climb; a parent ID that points to no folder makes
			// loadFolder throw 3000004.
			folder = null == folder.getParentFolderId() ? null : loadFolder(folder.getParentFolderId(), conn);
		}
		throw new SecResultException("SecSign ID '" + requesterId + "' has no access to the folder with ID " + folderId
				+ (null == name ? "" : " '" + name + "'") + ".", 3000003);
	}

	/**
	 * Checks the access of a requester or of the holder of a shared access key to a folder.
	 */
	private void checkAccess(final long folderId, final String sid, final String accessKey, final String password,
			final InetAddress address, final Connection conn) throws SecResultException
	{
		// With a link key, rights come only from the link: the folder must be the link's folder or
		// lie below it, otherwise code 1070006, and the sid is not consulted. The password is
		// validated only when one was given, see getSharedAccess.
		if (null != accessKey)
		{
			final SharedAccess access = getSharedAccess(accessKey, password, null != password, address, conn);
			Folder folder = loadFolder(folderId, conn);
			while (null != folder)
			{
				if (folder.getId().equals(access.getFolderId()))
					return;
				folder = null == folder.getParentFolderId() ? null : loadFolder(folder.getParentFolderId(), conn);
			}
			throw new SecResultException("The shared access link does not grant access to the folder with ID " + folderId,
					1070006);
		}
		// Without a link key the owner and folder access check applies.
		checkFolderAccess(folderId, sid, null, null, address, conn);
	}

	private void checkDocument(final SdeDocument doc, final String sid, final String accessKey, final String password,
			final InetAddress address, final Connection conn) throws SecResultException
	{
		// A link made for this very document grants access at once; a link for another target
		// falls through to the folder check below, which then requires the document's folder to
		// lie under the link's folder.
		if (null != accessKey)
		{
			final SharedAccess access = getSharedAccess(accessKey, password, null != password, address, conn);
			if (doc.getId().equals(access.getSdeDocumentId()))
				return;
		}
		// The sender always reaches his own document, but only when no link key was given.
		if (null == accessKey && same(sid, doc.getSenderSecSignId()))
			return;
		// Folder documents follow folder rights; attachments without a folder follow the message
		// rights, which a link cannot grant; anything else is refused with 3000003.
		if (null != doc.getFolderId())
			checkAccess(doc.getFolderId(), sid, accessKey, password, address, conn);
		else if (null == accessKey && null != doc.getSdeMessageId())
			checkMessage(loadMessage(doc.getSdeMessageId(), conn), sid, conn);
		else
			throw new SecResultException("No access to the document with ID " + doc.getId(), 3000003);
	}

	private void checkMessage(final SdeMessage msg, final String sid, final Connection conn) throws SecResultException
	{
		// Sender, any listed receiver, and whoever may access the message's folder pass, in that
		// order; a message in no folder with none of these matching is refused with 3000003.
		// Blind-copy receivers are listed only in some copies, see storeMessage.
		if (same(sid, msg.getSenderSecSignId()))
			return;
		final MessageReceiver criteria = new MessageReceiver();
		criteria.setSdeMessageId(msg.getId());
		for (final MessageReceiver receiver : find(criteria, conn))
			if (same(sid, receiver.getRcvSecSignId()))
				return;
		if (null != msg.getFolderId())
			checkFolderAccess(msg.getFolderId(), sid, null, null, null, conn);
		else
			throw new SecResultException("No access to the message with ID " + msg.getId(), 3000003);
	}

	// #########################################################################
	// Loading
	// #########################################################################

	private Folder loadFolder(final long folderId, final Connection conn) throws SecResultException
	{
		// The three load methods look up by ID only and map a missing record to its own code:
		// 3000004 for a folder, 1050004 for a document and 1060001 for a message.
		final Folder criteria = new Folder();
		criteria.setId(folderId);
		final Folder folder = findOne(criteria, conn);
		if (null == folder)
			throw new SecResultException("The folder with ID " + folderId + " could not be found.", 3000004);
		return folder;
	}

	private SdeDocument loadDocument(final long docId, final Connection conn) throws SecResultException
	{
		final SdeDocument criteria = new SdeDocument();
		criteria.setId(docId);
		final SdeDocument doc = findOne(criteria, conn);
		if (null == doc)
			throw new SecResultException("The document with ID " + docId + " could not be found.", 1050004);
		return doc;
	}

	private SdeMessage loadMessage(final long msgId, final Connection conn) throws SecResultException
	{
		final SdeMessage criteria = new SdeMessage();
		criteria.setId(msgId);
		final SdeMessage msg = findOne(criteria, conn);
		if (null == msg)
			throw new SecResultException("The message with ID " + msgId + " could not be found.", 1060001);
		return msg;
	}

	private Folder[] ownFolders(final String sid, final Connection conn) throws SecResultException
	{
		final Folder criteria = new Folder();
		criteria.setOwnerSecSignId(sid);
		// Returns every folder the sid owns, including marked-deleted ones and system folders;
		// callers filter themselves.
		return find(criteria, conn).toArray(new Folder[0]);
	}

	private List<Folder> children(final long folderId, final Connection conn) throws SecResultException
	{
		final Folder criteria = new Folder();
		criteria.setParentFolderId(folderId);
		return find(criteria, conn);
	}

	private List<SdeDocument> documentsIn(final long folderId, final Connection conn) throws SecResultException
	{
		final SdeDocument criteria = new SdeDocument();
		criteria.setFolderId(folderId);
		return find(criteria, conn);
	}

	private List<SdeMessage> messagesIn(final long folderId, final Connection conn) throws SecResultException
	{
		final SdeMessage criteria = new SdeMessage();
		criteria.setFolderId(folderId);
		return find(criteria, conn);
	}

	// #########################################################################
	// History
	// #########################################################################

	private void recordDocumentStatus(final SdeDocument doc, final String sid, final long changeType,
			final String detail, final Connection conn) throws SecResultException
	{
		// Writes the current state of the document into a status record and a copy into the
		// history, which getDocumentHistory and getHistory read. Change types used in this class:
		// 1 stored, 3 moved, 4 deleted, 5 restored, 6 renamed, 10 signed, plus the viewOrStore
		// code passed to getDownload (13 by copying, 21 by signing).
		final DocStatus status = new DocStatus();
		status.setSdeDocumentId(doc.getId());
		status.setName(doc.getName());
		status.setBaseSdeDocumentId(doc.getBaseSdeDocumentId());
		status.setFolderId(doc.getFolderId());
		status.setSdeMessageId(doc.getSdeMessageId());
		status.setContentLength(doc.getContentLength());
		status.setChangedBySecSignId(sid);
		status.setChangeTypeId(changeType);
		status.setChangeDetail(detail);
		status.setStatusChangeDate(new Date());
		insert(status, conn);
		final DocStatusHstry hist = new DocStatusHstry();
		hist.copyFrom(status);
		insert(hist, conn);
	}

	@Override
	protected void recordFolderEvent(final long folderId, final Date createDate, final String ownerId,
			final int opCode, final String folderName, final int source, final boolean isVisible,
			final boolean isReplayable, final String resName, final String resText, final Connection conn)
			throws SecResultException
	{
		// Only folder ID, name, owner, op code and date reach the records; the name doubles as
		// change detail and one changed element is counted. A null createDate becomes now. Op
		// codes used in this class: 3 moved, 4 deleted, 5 restored, 6 renamed.
		final FolderStatus status = new FolderStatus();
		status.setFolderId(folderId);
		status.setName(folderName);
		status.setChangedBySecSignId(ownerId);
		status.setChangeTypeId(Long.valueOf(opCode));
		status.setChangeDetail(folderName);
		status.setNumChangedElems(Integer.valueOf(1));
		status.setStatusChangeDate(null == createDate ? new Date() : createDate);
		insert(status, conn);
		final FolderStatusHstry hist = new FolderStatusHstry();
		hist.copyFrom(status);
		insert(hist, conn);
	}

	/**
	 * Moves folders into a new parent folder.
	 */
	@Override
	protected void notifyFolderChange(final long[] folderIds, final String ownerId, final long newParentId,
			final boolean selfNotify, final boolean publish, final Connection conn) throws SecResultException
	{
		// This override carries out the move itself: each folder gets the new parent and is saved
		// one by one, and with publish an event with op code 3 is recorded per folder.
		for (final long folderId : folderIds)
		{
			final Folder folder = loadFolder(folderId, conn);
			folder.setParentFolderId(newParentId);
			update(folder, conn);
			if (publish)
				recordFolderEvent(folderId, new Date(), ownerId, 3, folder.getName(), 1, selfNotify, true,
						"Folder was moved", "The folder '" + folder.getName() + "' was moved.", conn);
		}
	}

	// #########################################################################
	// Folders
	// #########################################################################

	public Folder[] getAllFolders(final String sid, final Connection conn) throws SecResultException
	{
		return ownFolders(sid, conn);
	}

	public Folder[] getRootFolders(final String sid, final String[] appIds, final boolean onlyPortal,
			final Connection conn) throws SecResultException
	{
		// The system folders are created on every call before reading, so a new sid always sees
		// them. Deleted folders are dropped; application folders (type 9) are dropped with
		// onlyPortal, and with appIds only those whose application is listed stay. Example: appIds
		// {"a"} keeps the folder of application "a", drops that of "b", and leaves other folders
		// alone.
		createDefaultFolders(sid, conn);
		final List<Folder> roots = new ArrayList<Folder>();
		for (final Folder folder : ownFolders(sid, conn))
		{
			if (folder.getDateDeleted() != 0L)
				continue;
			final long type = null == folder.getFolderTypeId() ? 0L : folder.getFolderTypeId().longValue();
			if (onlyPortal && type == 9L)
				continue;
			if (null != appIds && type == 9L && null != folder.getApp()
					&& !Arrays.asList(appIds).contains(folder.getApp().getApplicationId()))
				continue;
			// A folder counts as root when it has no parent or is the Home folder (type 1).
			if (null == folder.getParentFolderId() || type == 1L)
				roots.add(folder);
		}
		return roots.toArray(new Folder[0]);
	}

	/**
	 * Creates the system folders of a SecSign ID that are still missing.
	 */
	public void createSystemFolders(final String sid, final Connection conn) throws SecResultException
	{
		createDefaultFolders(sid, conn);
	}

	/**
	 * @return the folder (type 9) of an application of the portal API, named by its ID, or null.
	 */
	public Folder getAppFolder(final String appId, final String sid, final Connection conn) throws SecResultException
	{
		// Application folders are found by owner, type 9 and a name equal to the application ID,
		// as createAppFolder names them.
		final Folder criteria = new Folder();
		criteria.setOwnerSecSignId(sid);
		criteria.setFolderTypeId(Long.valueOf(9L));
		criteria.setName(appId);
		return findOne(criteria, conn);
	}

	/**
	 * Creates the folder of an application of the portal API in the folder "Applications".
	 * 
	 * @return the ID of the new folder.
	 */
	public long createAppFolder(final String sid, final String appId, final Connection conn) throws SecResultException
	{
		// The Applications folder (type 8) is created if missing and becomes the parent; the
		// application ID is passed both as the name and as the last argument of createFolder.
		return createFolder(sid, appId, 9L, Long.valueOf(getOrCreateSystemFolder(8L, "Applications", sid, conn)),
				appId, conn);
	}

	/**
	 * @return the path that names a folder in the responses to the portal desktop: "/" and its ID,
	 *         or null without a folder.
	 */
	public static String toFolderPath(final Long folderId)
	{
		// Example: 42 gives "/42".
		return null == folderId ? null : "/" + folderId;
	}

	public Folder getFolder(final long folderId, final String sid, final String appId, final boolean withFolders,
			final boolean firstLevelOnly, final boolean excludeHidden, final String accessKey, final String password,
			final InetAddress address, final Connection conn) throws SecResultException
	{
		// Access is checked before loading; afterwards only the requester's own access rows are
		// attached, and with a null sid, as with link access, none are looked up.
		checkAccess(folderId, sid, accessKey, password, address, conn);
		final Folder folder = loadFolder(folderId, conn);
		final FolderAccess criteria = new FolderAccess();
		criteria.setFolderId(folder.getId());
		criteria.setSecSignId(sid);
		final List<FolderAccess> accesses = null == sid ? new ArrayList<FolderAccess>() : find(criteria, conn);
		if (!accesses.isEmpty())
			folder.setFolderAccesses(accesses.toArray(new FolderAccess[0]));
		return folder;
	}

	public Folder[] getSubFolders(final long folderId, final String sid, final boolean excludeHidden,
			final boolean withFolders, final boolean firstLevelOnly, final String accessKey, final String password,
			final InetAddress address, final Connection conn) throws SecResultException
	{
		// Only direct children are returned; with excludeHidden, folders with a non-zero deletion
		// time are left out.
		checkAccess(folderId, sid, accessKey, password, address, conn);
		final List<Folder> result = new ArrayList<Folder>();
		for (final Folder folder : children(folderId, conn))
			if (!excludeHidden || folder.getDateDeleted() == 0L)
				result.add(folder);
		return result.toArray(new Folder[0]);
	}

	public SdeDocument[] getFolderDocuments(final long folderId, final String sid, final String accessKey,
			final String password, final boolean firstLevelOnly, final boolean onlyRelevant,
			final boolean onlyVisible, final boolean onlyHidden, final InetAddress address, final Connection conn)
			throws SecResultException
	{
		checkAccess(folderId, sid, accessKey, password, address, conn);
		final List<SdeDocument> result = new ArrayList<SdeDocument>();
		// Documents mark deletion with a Date, null meaning not deleted; onlyVisible drops marked
		// ones, otherwise every document of the folder is returned.
		for (final SdeDocument doc : documentsIn(folderId, conn))
			if (null == doc.getDateDeleted() || !onlyVisible)
				result.add(doc);
		return result.toArray(new SdeDocument[0]);
	}

	public SdeMessage[] getFolderMessages(final long folderId, final String sid, final String accessKey,
			final String password, final boolean withDeleted, final boolean withText, final InetAddress address,
			final Connection conn) throws SecResultException
	{
		checkAccess(folderId, sid, accessKey, password, address, conn);
		final List<SdeMessage> result = new ArrayList<SdeMessage>();
		for (final SdeMessage msg : messagesIn(folderId, conn))
		{
			// Clearing the text only alters the returned objects; nothing is written back.
			if (null != msg.getDateDeleted() && !withDeleted)
				continue;
			if (!withText)
				msg.setTextNote(null);
			result.add(msg);
		}
		return result.toArray(new SdeMessage[0]);
	}

	public Folder[] getDeletedFolders(final String sid, final Connection conn) throws SecResultException
	{
		final List<Folder> result = new ArrayList<Folder>();
		// A folder counts as deleted when dateDeleted holds a non-zero time in milliseconds, as
		// markFolderDeleted stores it; 0 means not deleted.
		for (final Folder folder : ownFolders(sid, conn))
			if (folder.getDateDeleted() != 0L)
				result.add(folder);
		return result.toArray(new Folder[0]);
	}

	public SdeDocument[] getDeletedDocuments(final String sid, final Connection conn) throws SecResultException
	{
		final List<SdeDocument> result = new ArrayList<SdeDocument>();
		// Only folders the sid owns are searched, one query per folder, so documents in folders
		// shared by others are not included.
		for (final Folder folder : ownFolders(sid, conn))
			for (final SdeDocument doc : documentsIn(folder.getId(), conn))
				if (null != doc.getDateDeleted())
					result.add(doc);
		return result.toArray(new SdeDocument[0]);
	}

	public SdeMessage[] getDeletedMessages(final String sid, final Connection conn) throws SecResultException
	{
		final List<SdeMessage> result = new ArrayList<SdeMessage>();
		for (final Folder folder : ownFolders(sid, conn))
			for (final SdeMessage msg : messagesIn(folder.getId(), conn))
				if (null != msg.getDateDeleted())
					result.add(msg);
		return result.toArray(new SdeMessage[0]);
	}

	/**
	 * @return the user folders, the inbox and the sent folder with the size of their documents.
	 */
	public Folder[] getUsageFolders(final String sid, final Connection conn) throws SecResultException
	{
		// Every owned folder, deleted or not, gets the sum of its documents' content lengths,
		// marked-deleted documents included; a document without a length adds 0. Example:
		// documents of 1000 and 500 bytes plus one without length give 1500.
		final Folder[] folders = ownFolders(sid, conn);
		for (final Folder folder : folders)
		{
			long size = 0L;
			for (final SdeDocument doc : documentsIn(folder.getId(), conn))
				if (null != doc.getContentLength())
					size += doc.getContentLength().longValue();
			folder.setContentSize(size);
		}
		return folders;
	}

	public void markFolderDeleted(final long folderId, final boolean deleted, final String sid, final String accessKey,
			final String password, final InetAddress address, final Connection conn)
			throws SecResultException, SecSignerException
	{
		// Only the folder itself is marked; subfolders and documents keep their own marks. The
		// time is stored in milliseconds and 0 restores; op code 4 is recorded for deleting and 5
		// for restoring.
		checkAccess(folderId, sid, accessKey, password, address, conn);
		final Folder folder = loadFolder(folderId, conn);
		folder.setDateDeleted(deleted ? System.currentTimeMillis() : 0L);
		update(folder, conn);
		recordFolderEvent(folderId, new Date(), sid, deleted ? 4 : 5, folder.getName(), 1, true, true,
				deleted ? "Folder was deleted" : "Folder was restored", "The folder '" + folder.getName() + "' was "
						+ (deleted ? "deleted." : "restored."), conn);
	}

	/**
	 * Deletes a folder with all its subfolders, documents, messages and notes.
	 */
	public void deleteFolder(final long folderId, final String sid, final String accessKey, final String password,
			final InetAddress address, final Connection conn) throws SecResultException
	{
		checkAccess(folderId, sid, accessKey, password, address, conn);
		final Folder folder = loadFolder(folderId, conn);
		// A folder without a type, a user folder (7) or an application folder (9) may be deleted;
		// any other type counts as a system folder and fails with 1040003.
		if (null != folder.getFolderTypeId() && folder.getFolderTypeId().longValue() != 7L
				&& folder.getFolderTypeId().longValue() != 9L)
			throw new SecResultException("The system folder '" + folder.getName() + "' cannot be deleted.", 1040003);
		deleteFolderTree(folder, sid, conn);
	}

	private void deleteFolderTree(final Folder folder, final String sid, final Connection conn)
			throws SecResultException
	{
		// Depth first: children are removed before their parent, then the folder's documents with
		// their content, its messages, notes and access rows, and the folder itself last, so no
		// remaining record points to a removed folder.
		for (final Folder child : children(folder.getId(), conn))
			deleteFolderTree(child, sid, conn);
		for (final SdeDocument doc : documentsIn(folder.getId(), conn))
			deleteDocumentNow(doc, sid, conn);
		for (final SdeMessage msg : messagesIn(folder.getId(), conn))
			deleteMessageNow(msg, conn);
		final Note notes = new Note();
		notes.setFolderId(folder.getId());
		for (final Note note : find(notes, conn))
			remove(note, conn);
		final FolderAccess accesses = new FolderAccess();
		accesses.setFolderId(folder.getId());
		for (final FolderAccess access : find(accesses, conn))
			remove(access, conn);
		remove(folder, conn);
	}

	public void moveFolders(final long[] folderIds, final String sid, final String appId, final long newParentId,
			final boolean restore, final Connection conn) throws SecResultException
	{
		// The caller needs access to the new parent and to every folder that is moved.
		checkFolderAccess(newParentId, sid, null, null, null, conn);
		for (final long folderId : folderIds)
		{
			// The climb after this check starts at the new parent and goes to the top; meeting the
			// moved folder on the way means it would become its own ancestor, e.g. moving 5 into 9
			// whose parent is 5 fails with 1040005.
			checkFolderAccess(folderId, sid, null, null, null, conn);
			// a folder cannot be moved into itself or into one of its subfolders
			for (Folder f = loadFolder(newParentId, conn); null != f; f = null == f.getParentFolderId() ? null
					: loadFolder(f.getParentFolderId(), conn))
				if (f.getId().longValue() == folderId)
					throw new SecResultException("A folder cannot be moved into itself.", 1040005);
			// With restore the deletion mark is cleared here; the new parent is set afterwards in
			// notifyFolderChange, which also records op code 3 for each folder.
			if (restore)
			{
				final Folder folder = loadFolder(folderId, conn);
				folder.setDateDeleted(0L);
				update(folder, conn);
			}
		}
		notifyFolderChange(folderIds, sid, newParentId, true, true, conn);
	}

	public void renameFolder(final long folderId, final String sid, final String appId, final String name,
			final Connection conn) throws SecResultException
	{
		// A null or empty name fails with 1041002 before any access check; the event stores the
		// new name as its detail and both names in its text.
		if (null == name || name.isEmpty())
			throw new SecResultException("The new name of the folder is empty.", 1041002);
		checkFolderAccess(folderId, sid, null, null, null, conn);
		final Folder folder = loadFolder(folderId, conn);
		final String oldName = folder.getName();
		folder.setName(name);
		update(folder, conn);
		recordFolderEvent(folderId, new Date(), sid, 6, name, 1, true, true, "Folder was renamed",
				"The folder '" + oldName + "' was renamed to '" + name + "'.", conn);
	}

	public void labelFolder(final String sid, final long folderId, final int label, final InetAddress address,
			final Connection conn) throws SecResultException
	{
		checkFolderAccess(folderId, sid, null, null, address, conn);
		final Folder folder = loadFolder(folderId, conn);
		folder.setLabelTypeId(Integer.valueOf(label));
		update(folder, conn);
	}

	public void updateSortType(final String sid, final long folderId, final int sortType, final long sortOrder,
			final Connection conn) throws SecResultException
	{
		checkFolderAccess(folderId, sid, null, null, null, conn);
		final Folder folder = loadFolder(folderId, conn);
		folder.setSortTypeId(Long.valueOf(sortType));
		folder.setSortOrderTypeId(Long.valueOf(sortOrder));
		update(folder, conn);
	}

	/**
	 * Sets the marker of a folder for a SecSign ID, and notes when the SecSign ID visited it.
	 */
	public void updateFolderFlag(final String sid, final long folderId, final Boolean marked, final Connection conn)
			throws SecResultException
	{
		// Upsert by folder and sid: the criteria object itself becomes the new row when none
		// exists, otherwise the found row is changed. The visit date is refreshed on every call.
		final FolderFlags criteria = new FolderFlags();
		criteria.setFolderId(folderId);
		criteria.setSecSignId(sid);
		final FolderFlags flags = findOne(criteria, conn);
		criteria.setIsMarked(marked);
		criteria.setLastVisitedDate(new Date());
		if (null == flags)
			insert(criteria, conn);
		else
		{
			flags.setIsMarked(marked);
			flags.setLastVisitedDate(new Date());
			update(flags, conn);
		}
	}

	public FolderStatusHstry[] getFolderHistory(final String sid, final long folderId, final Date since,
			final int maxEntries, final Connection conn) throws SecResultException
	{
		// Both history getters check access first and then filter and sort through latest.
		checkFolderAccess(folderId, sid, null, null, null, conn);
		final FolderStatusHstry criteria = new FolderStatusHstry();
		criteria.setFolderId(folderId);
		return latest(find(criteria, conn), since, maxEntries).toArray(new FolderStatusHstry[0]);
	}

	public DocStatusHstry[] getDocumentHistory(final String sid, final long docId, final Date since,
			final int maxEntries, final Connection conn) throws SecResultException
	{
		checkDocument(loadDocument(docId, conn), sid, null, null, null, conn);
		final DocStatusHstry criteria = new DocStatusHstry();
		criteria.setSdeDocumentId(docId);
		return latest(find(criteria, conn), since, maxEntries).toArray(new DocStatusHstry[0]);
	}

	/**
	 * @return the entries changed since the date, newest first, at most maxEntries of them.
	 */
	private static <T extends StatusHstry> List<T> latest(final List<T> entries, final Date since, final int maxEntries)
	{
		// Keeps entries changed at or after since; a null since keeps all, otherwise entries
		// without a change date are dropped. They are sorted newest first, a missing date counting
		// as 0. Example: dates 1, 5 and 3 with since 3 and maxEntries 1 give [5].
		final List<T> result = new ArrayList<T>();
		for (final T entry : entries)
			if (null == since || (null != entry.getChangedAt() && !entry.getChangedAt().before(since)))
				result.add(entry);
		result.sort((a, b) -> {
			final long ta = null == a.getChangedAt() ? 0L : a.getChangedAt().getTime();
			final long tb = null == b.getChangedAt() ? 0L : b.getChangedAt().getTime();
			return Long.compare(tb, ta);
		});
		// A maxEntries of 0 or less means no limit and returns the whole list, which getHistory
		// relies on when it removes entries from it.
		return maxEntries > 0 && result.size() > maxEntries ? result.subList(0, maxEntries) : result;
	}

	/**
	 * @return the changes of the folders and documents of a SecSign ID since the date, newest
	 *         first; with relevantOnly only the changes made by others.
	 */
	public List<StatusHstry> getHistory(final String sid, final Date since, final boolean relevantOnly,
			final Connection conn) throws SecResultException
	{
		final List<StatusHstry> result = new ArrayList<StatusHstry>();
		// Collects folder and document history of every owned folder without a date limit;
		// filtering and ordering come from latest afterwards.
		for (final Folder folder : ownFolders(sid, conn))
		{
			final FolderStatusHstry fc = new FolderStatusHstry();
			fc.setFolderId(folder.getId());
			result.addAll(find(fc, conn));
			final DocStatusHstry dc = new DocStatusHstry();
			dc.setFolderId(folder.getId());
			result.addAll(find(dc, conn));
		}
		final List<StatusHstry> latest = latest(result, since, 0);
		// the status of an entry is the SecSign ID that made the change
		if (relevantOnly)
			latest.removeIf(entry -> same(sid, entry.getStatus()));
		return latest;
	}

	// #########################################################################
	// Folder access (sharing with SecSign IDs)
	// #########################################################################

	/**
	 * Grants a SecSign ID, or everybody if receiver is null, access to a folder.
	 */
	public void setFolderAccess(final long folderId, final String receiver, final Long docId, final String ownerId,
			final String sharedWith, final boolean canRead, final boolean canWrite, final boolean canDelete,
			final boolean canShare, final InetAddress address, final Connection conn) throws SecResultException
	{
		// Sharing is allowed to the owner and to holders of an access row on this very folder
		// whose canInvite is true; rights on parent folders do not count here, unlike in
		// checkFolderAccess. Others fail with 1070000.
		final Folder folder = loadFolder(folderId, conn);
		if (!same(ownerId, folder.getOwnerSecSignId()))
		{
			final FolderAccess own = new FolderAccess();
			own.setFolderId(folderId);
			own.setSecSignId(ownerId);
			final FolderAccess ownAccess = findOne(own, conn);
			if (null == ownAccess || !Boolean.TRUE.equals(ownAccess.getCanInvite()))
				throw new SecResultException("SecSign ID '" + ownerId + "' may not share the folder with ID " + folderId,
						1070000);
		}
		final FolderAccess criteria = new FolderAccess();
		criteria.setFolderId(folderId);
		// A null receiver addresses the public row of the folder; a named receiver is stored
		// lowercased, so lookups by receiver must lowercase too.
		if (null == receiver)
			criteria.setIsPublic(Boolean.TRUE);
		else
			criteria.setSecSignId(receiver.toLowerCase(Locale.ROOT));
		final FolderAccess existing = findOne(criteria, conn);
		final FolderAccess access = null == existing ? criteria : existing;
		access.setCanRead(Boolean.valueOf(canRead));
		access.setCanWrite(Boolean.valueOf(canWrite));
		access.setCanDelete(Boolean.valueOf(canDelete));
		access.setCanInvite(Boolean.valueOf(canShare));
		// Only a new row gets the public flag, a not-accepted state and a start date; updating an
		// existing row changes just the four rights and keeps its acceptance.
		if (null == existing)
		{
			access.setIsPublic(Boolean.valueOf(null == receiver));
			access.setAccepted(Boolean.FALSE);
			access.setStartDate(new Date());
			insert(access, conn);
		}
		else
			update(access, conn);
	}

	public void acceptFolderAccess(final String sid, final String appId, final Long docId, final long folderId,
			final Connection conn) throws SecResultException
	{
		final FolderAccess criteria = new FolderAccess();
		criteria.setFolderId(folderId);
		criteria.setSecSignId(sid);
		final FolderAccess access = findOne(criteria, conn);
		// Only an existing invitation of this sid can be accepted; otherwise 1070002.
		if (null == access)
			throw new SecResultException("There is no invitation of SecSign ID '" + sid + "' to the folder with ID "
					+ folderId, 1070002);
		access.setAccepted(Boolean.TRUE);
		update(access, conn);
	}

	/**
	 * Removes the access of a receiver, or the public access if the receiver is null. The owner
	 * of the folder and the receiver himself may remove it.
	 */
	public void removeFolderAccess(final String sid, final String receiver, final Long docId, final long folderId,
			final Connection conn) throws SecResultException
	{
		final Folder folder = loadFolder(folderId, conn);
		// With a null receiver only the owner passes, since same(sid, null) is false; every row
		// matching the criteria is removed.
		if (!same(sid, folder.getOwnerSecSignId()) && !same(sid, receiver))
			throw new SecResultException("SecSign ID '" + sid + "' may not remove the access to the folder with ID "
					+ folderId, 1070002);
		final FolderAccess criteria = new FolderAccess();
		criteria.setFolderId(folderId);
		if (null == receiver)
			criteria.setIsPublic(Boolean.TRUE);
		else
			criteria.setSecSignId(receiver.toLowerCase(Locale.ROOT));
		for (final FolderAccess access : find(criteria, conn))
			remove(access, conn);
	}

	/**
	 * @return the folder accesses granted to a SecSign ID, or with asDonor those it granted; each
	 *         with its folder.
	 */
	public FolderAccess[] getFolderAccesses(final String sid, final String donor, final boolean includeChildFolders,
			final boolean asDonor, final Connection conn) throws SecResultException
	{
		final List<FolderAccess> result = new ArrayList<FolderAccess>();
		// asDonor lists every access row on every folder the sid owns, each given its folder.
		// Otherwise the sid's own rows are listed, limited to folders of the donor when one is
		// given.
		if (asDonor)
		{
			for (final Folder folder : ownFolders(sid, conn))
			{
				final FolderAccess criteria = new FolderAccess();
				criteria.setFolderId(folder.getId());
				for (final FolderAccess access : find(criteria, conn))
				{
					access.setFolder(folder);
					result.add(access);
				}
			}
		}
		else
		{
			final FolderAccess criteria = new FolderAccess();
			criteria.setSecSignId(sid);
			for (final FolderAccess access : find(criteria, conn))
			{
				final Folder folder = loadFolder(access.getFolderId(), conn);
				if (null != donor && !same(donor, folder.getOwnerSecSignId()))
					continue;
				access.setFolder(folder);
				result.add(access);
				// includeChildFolders adds one unsaved row per direct child that copies the rights
				// and acceptance of the parent row; grandchildren are not added.
				if (includeChildFolders)
					for (final Folder child : children(folder.getId(), conn))
					{
						final FolderAccess inherited = new FolderAccess();
						inherited.setFolderId(child.getId());
						inherited.setSecSignId(sid);
						inherited.setAccepted(access.getAccepted());
						inherited.setCanRead(access.getCanRead());
						inherited.setCanWrite(access.getCanWrite());
						inherited.setCanDelete(access.getCanDelete());
						inherited.setCanInvite(access.getCanInvite());
						inherited.setFolder(child);
						result.add(inherited);
					}
			}
		}
		return result.toArray(new FolderAccess[0]);
	}

	/**
	 * @return the folders of a SecSign ID that it shares with others.
	 */
	public Folder[] getSharedFolders(final String sid, final String donor, final Connection conn)
			throws SecResultException
	{
		final List<Folder> result = new ArrayList<Folder>();
		// A folder already in the list is skipped, so each folder is returned once with only its
		// first access row; whether two Folder objects match depends on Folder.equals.
		for (final FolderAccess access : getFolderAccesses(sid, donor, false, true, conn))
			if (!result.contains(access.getFolder()))
			{
				access.getFolder().setFolderAccesses(new FolderAccess[] { access });
				result.add(access.getFolder());
			}
		return result.toArray(new Folder[0]);
	}

	/**
	 * @return the folders of others whose invitation a SecSign ID accepted, each with its access.
	 *         A folder access keeps no application that can be read, so every application gets the
	 *         same list.
	 */
	public List<Folder> getAcceptedFolders(final String sid, final String appId, final boolean retrieveFileCount,
			final Connection conn) throws SecResultException
	{
		final List<Folder> result = new ArrayList<Folder>();
		// Only rows whose accepted flag is exactly TRUE count; pending invitations (FALSE) and
		// rows with null are left out here, although checkFolderAccess lets null rows pass.
		for (final FolderAccess access : getFolderAccesses(sid, null, false, false, conn))
			if (Boolean.TRUE.equals(access.getAccepted()))
			{
				access.getFolder().setFolderAccesses(new FolderAccess[] { access });
				result.add(access.getFolder());
			}
		return result;
	}

	/**
	 * @return the folders that a SecSign ID shares with others; for an application only those in
	 *         the folder of the application.
	 */
	public Folder[] getDonoredFolders(final String sid, final String appId, final Connection conn)
			throws SecResultException
	{
		final Folder[] shared = getSharedFolders(sid, null, conn);
		if (null == appId)
			return shared;
		// Without an application folder the inner loop never runs and the result is empty.
		// Otherwise a shared folder is kept when the application folder is the folder itself or
		// one of its ancestors, found by climbing parent IDs.
		final Folder appFolder = getAppFolder(appId, sid, conn);
		final List<Folder> result = new ArrayList<Folder>();
		for (final Folder folder : shared)
			for (Folder parent = folder; null != appFolder && null != parent;
					parent = null == parent.getParentFolderId() ? null : loadFolder(parent.getParentFolderId(), conn))
				if (parent.getId().equals(appFolder.getId()))
				{
					result.add(folder);
					break;
				}
		return result.toArray(new Folder[0]);
	}

	/**
	 * @return the number of invitations to folders that a SecSign ID has not accepted yet.
	 */
	public long countInvitations(final String sid, final Connection conn) throws SecResultException
	{
		// Counts only rows whose accepted flag is FALSE, the state setFolderAccess gives new rows.
		final FolderAccess criteria = new FolderAccess();
		criteria.setSecSignId(sid);
		criteria.setAccepted(Boolean.FALSE);
		return find(criteria, conn).size();
	}

	// #########################################################################
	// Documents
	// #########################################################################

	public SdeDocument getDocument(final long docId, final String sid, final String accessKey, final String password,
			final InetAddress address, final Connection conn) throws SecResultException
	{
		// Loading comes before the access check, so a missing document fails with 1050004 even for
		// callers without access.
		final SdeDocument doc = loadDocument(docId, conn);
		checkDocument(doc, sid, accessKey, password, address, conn);
		return doc;
	}

	public SdeDocument getDocumentVersion(final long docId, final String sid, final InetAddress address,
			final Connection conn) throws SecResultException
	{
		return getDocument(docId, sid, null, null, address, conn);
	}

	/**
	 * @return all versions of a document: the document it is based on and all based on that one.
	 */
	public SdeDocument[] getDocumentVersions(final long docId, final String sid, final String accessKey,
			final String password, final InetAddress address, final Connection conn) throws SecResultException
	{
		final SdeDocument doc = getDocument(docId, sid, accessKey, password, address, conn);
		// All versions point to one base, as uploadDocuments stores them: the base is listed first
		// as version 1, then every document based on it in the order the lookup returns them.
		// Example: base 7 with versions 9 and 12 yields 7 as 1, 9 as 2 and 12 as 3, whichever of
		// them was asked for.
		final Long baseId = null == doc.getBaseSdeDocumentId() ? doc.getId() : doc.getBaseSdeDocumentId();
		final List<SdeDocument> result = new ArrayList<SdeDocument>();
		result.add(loadDocument(baseId, conn));
		final SdeDocument criteria = new SdeDocument();
		criteria.setBaseSdeDocumentId(baseId);
		result.addAll(find(criteria, conn));
		for (int i = 0; i < result.size(); i++)
			result.get(i).setVersion(Integer.valueOf(i + 1));
		return result.toArray(new SdeDocument[0]);
	}

	public String getDocumentOwner(final long docId, final Connection conn) throws SecResultException
	{
		final SdeDocument doc = loadDocument(docId, conn);
		// Folder documents belong to the folder owner; attachments without a folder belong to
		// their sender.
		if (null != doc.getFolderId())
			return loadFolder(doc.getFolderId(), conn).getOwnerSecSignId();
		return doc.getSenderSecSignId();
	}

	/**
	 * @param viewOrStore
	 *            the status change to record: 13 stored, 16 viewed, 21 downloaded for signing.
	 * @return the content of a document.
	 */
	public DocumentContent getDownload(final long docId, final String ownerId, final String accessKey,
			final String password, final int viewOrStore, final InetAddress address, final Connection conn)
			throws SecResultException
	{
		final SdeDocument doc = getDocument(docId, ownerId, accessKey, password, address, conn);
		// prepareDocument tells where the content lies: with an S3 key the content streams from
		// the bucket, otherwise from the local content file. The open stream is handed to the
		// caller, who must read and close it.
		final SdeDocument prepared = prepareDocument(doc, String.valueOf(ownerId));
		final DocumentContent content;
		if (null != prepared.getContentS3Key())
		{
			final S3Object object = getS3Client(true).getObject(getBucketName(), prepared.getContentS3Key());
			content = new StreamDocument(object.getObjectContent(), doc.getContentLength().longValue(), doc.getName(),
					doc.getName(), object);
		}
		else
			try
			{
				content = new StreamDocument(new FileInputStream(prepared.getContentFile()),
						doc.getContentLength().longValue(), doc.getName(), doc.getName(), null);
			}
			catch (final IOException ex)
			{
				throw new SecResultException("Could not read the content of the document with ID " + docId, 1000002, ex);
			}
		// the portal reads the size of a download; a stream document holds it as its length
		content.setSize(doc.getContentLength());
		// The status is recorded only after the stream was opened, with viewOrStore as the change
		// type; a document whose content cannot be opened leaves no entry.
		recordDocumentStatus(doc, ownerId, viewOrStore, null, conn);
		return content;
	}

	/**
	 * @return the stream of an uploaded file.
	 */
	public StreamDocument readUpload(final DocumentContent upload, final String sid, final long offset)
			throws SecResultException
	{
		// A stream document is returned as it is and offset does not apply to it; in-memory
		// content is wrapped from the offset on.
		if (upload instanceof StreamDocument)
			return (StreamDocument) upload;
		final byte[] content = upload.getContent();
		if (null == content)
			throw new SecResultException("The uploaded file '" + upload.getName() + "' of SecSign ID '" + sid
					+ "' has no content.");
		// The offset is clamped into the content: 10 bytes with offset 15 give start 10 and an
		// empty stream, offset -3 gives start 0.
		final int start = (int) Math.min(Math.max(0L, offset), content.length);
		return new StreamDocument(new ByteArrayInputStream(content, start, content.length - start),
				content.length - start, upload.getDate(), upload.getTitle(), upload.getName(), upload.getType(), null);
	}

	/**
	 * Stores uploaded files as new documents in a folder.
	 * 
	 * @param baseDocId
	 *            the document of which the uploaded file is a new version, or null.
	 * @return the IDs of the new documents.
	 */
	public long[] uploadDocuments(final String sid, final String password, final String accessKey,
			final DocumentContent[] files, final boolean store, final Long folderId, final Long baseDocId,
			final InetAddress address, final Connection conn) throws SecResultException
	{
		// Without a folder the Home folder (type 1) of the sid is used; access to the target is
		// checked once for all files.
		final long targetFolder = null == folderId ? getFolderId(1L, sid, conn).longValue() : folderId.longValue();
		checkAccess(targetFolder, sid, accessKey, password, address, conn);
		final long[] ids = new long[files.length];
		for (int i = 0; i < files.length; i++)
		{
			final SdeDocument doc = storeDocument(sid, files[i], targetFolder, null, store, conn);
			if (null != baseDocId)
			{
				final SdeDocument base = loadDocument(baseDocId.longValue(), conn);
				// The base link always points to the first document of the chain: uploading onto
				// version 9 whose base is 7 stores 7, so getDocumentVersions finds every version
				// with one query.
				doc.setBaseSdeDocumentId(null == base.getBaseSdeDocumentId() ? base.getId() : base.getBaseSdeDocumentId());
				update(doc, conn);
			}
			ids[i] = doc.getId().longValue();
		}
		return ids;
	}

	/**
	 * Inserts the document record and stores its content.
	 */
	private SdeDocument storeDocument(final String sid, final DocumentContent file, final Long folderId,
			final Long msgId, final boolean store, final Connection conn) throws SecResultException
	{
		// The record is inserted first and the content written afterwards; with store false only
		// the record and its status entry are made.
		final StreamDocument stream = readUpload(file, sid, 0L);
		final SdeDocument doc = new SdeDocument();
		doc.setName(file.getName());
		doc.setSenderSecSignId(sid);
		doc.setFolderId(folderId);
		doc.setSdeMessageId(msgId);
		doc.setContentLength(Long.valueOf(stream.getLength()));
		// Storage type 3 marks content in S3 and 2 content in files, chosen by whether the store
		// has an S3 client.
		doc.setDocStorageTypeId(Long.valueOf(null == s3Client ? 2L : 3L));
		doc.setStartDate(new Date());
		doc.setDateCreated(doc.getStartDate());
		doc.setCreator(sid);
		doc.setLabelTypeId(Integer.valueOf(0));
		insert(doc, conn);
		if (store)
			writeContent(doc, stream);
		// Change type 1 with the name as detail is recorded for each new document.
		recordDocumentStatus(doc, sid, 1L, doc.getName(), conn);
		return doc;
	}

	private void writeContent(final SdeDocument doc, final StreamDocument stream) throws SecResultException
	{
		final SdeDocument prepared = prepareDocument(doc, doc.getSenderSecSignId());
		try (InputStream in = stream.getStream())
		{
			// S3 needs the length up front, taken from the stream document; files are written by
			// copying the whole stream. The input stream is closed in both cases.
			if (null != prepared.getContentS3Key())
			{
				final ObjectMetadata meta = new ObjectMetadata();
				meta.setContentLength(stream.getLength());
				getS3Client(true).putObject(getBucketName(), prepared.getContentS3Key(), in, meta);
			}
			else
			{
				final File file = prepared.getContentFile();
				try (OutputStream out = new FileOutputStream(file))
				{
					in.transferTo(out);
				}
			}
		}
		catch (final IOException ex)
		{
			Logger.logException(ex);
			throw new SecResultException("Could not store the content of the document '" + doc.getName() + "': "
					+ ex.getMessage(), ex);
		}
	}

	private void deleteContent(final SdeDocument doc)
	{
		// Errors are only logged, so callers go on removing the database record even when the
		// content could not be deleted.
		try
		{
			final SdeDocument prepared = prepareDocument(doc, doc.getSenderSecSignId());
			if (null != prepared.getContentS3Key())
				getS3Client(true).deleteObject(getBucketName(), prepared.getContentS3Key());
			else if (!prepared.getContentFile().delete())
				Logger.logWarning("Could not delete the content file " + prepared.getContentFile());
		}
		catch (final Exception ex)
		{
			Logger.logException(ex);
		}
	}

	// #########################################################################
	// Transfers of the portal desktop in parts
	// #########################################################################

	/**
	 * Starts an upload in parts into an encrypted temporary file.
	 * 
	 * @param parentId
	 *            the folder to store the document in, 0 for "Home".
	 * @param origId
	 *            the document of which the upload is a new version, or 0.
	 * @param msgAttachmentKey
	 *            the object key of the message whose attachment the upload is, or null.
	 * @return the object key of the upload.
	 */
	public String initUpload(final String filename, final long size, final long parentId, final long origId,
			final String msgAttachmentKey, final int parts) throws SecResultException
	{
		try
		{
			// The third size argument is size rounded down to a multiple of 16 plus 16, the next
			// multiple of 16 above size: 100 gives 112, and 96 also gives 112.
			final PortalDesktopUpload upload = new PortalDesktopUpload(filename, size, size, size / 16L * 16L + 16L,
					msgAttachmentKey, parts, this);
			final String objectKey = upload.createTempKey();
			upload.start();
			// Both maps get the key only after start succeeded, so a failing start leaves no entry
			// in them.
			uploadTargets.put(objectKey, new long[] { parentId, origId });
			uploads.put(objectKey, upload);
			return objectKey;
		}
		catch (final IOException ex)
		{
			Logger.logException(ex);
			throw new SecResultException("Could not start the upload of '" + filename + "': " + ex.getMessage(), 1050000,
					ex);
		}
	}

	public void uploadPart(final String objectKey, final int part, final byte[] data) throws SecResultException
	{
		final PortalDesktopUpload upload = uploads.get(objectKey);
		if (null == upload)
			throw new SecResultException("There is no upload with the object key '" + objectKey + "'.", 1050000);
		try
		{
			upload.addPart(part, data);
		}
		catch (final IOException ex)
		{
			throw new SecResultException("Could not add part " + part + " to the upload '" + objectKey + "': "
					+ ex.getMessage(), 1050000, ex);
		}
	}

	/**
	 * Stores a completed upload as a document. The attachment of a message waiting for its uploads
	 * is stored in the drafts folder, and the message is sent with the last one.
	 */
	public DocumentMsg completeUpload(final String sid, final String objectKey, final Connection conn)
			throws SecResultException
	{
		// The upload is taken out of both maps first, so a second call with the same key fails
		// with 1050000.
		final PortalDesktopUpload upload = uploads.remove(objectKey);
		final long[] target = uploadTargets.remove(objectKey);
		if (null == upload)
			throw new SecResultException("There is no upload with the object key '" + objectKey + "'.", 1050000);
		// An upload belongs to a waiting message when its temp name is a key of pendingMessages,
		// the token that sendMessageWithUploads returned.
		final PendingMessage message = upload.hasTempName() ? pendingMessages.get(upload.getTempName()) : null;
		// A message attachment goes to the drafts folder (type 5); otherwise the folder from
		// initUpload if it is positive, else null, which uploadDocuments turns into Home.
		final Long folderId = null != message ? getFolderId(5L, sid, conn)
				: target[0] > 0 ? Long.valueOf(target[0]) : null;
		final SdeDocument doc;
		try
		{
			upload.complete();
			final FileDocument file = (FileDocument) upload.toDownload();
			// The temporary file is decrypted with this instance's cipher key while it is read; an
			// upload without a file yields an empty stream. Reading is limited to the announced
			// length.
			try (InputStream in = null == file.getFile() ? InputStream.nullInputStream()
					: new DecryptingInputStream(new FileInputStream(file.getFile()), getCipherKey()))
			{
				final StreamDocument content = new StreamDocument(new LimitedInputStream(in, (int) file.getLength()),
						file.getLength(), file.getName(), file.getName(), null);
				// The content is stored through uploadDocuments, so access is checked and a
				// positive origId makes the upload a new version of that document.
				doc = loadDocument(uploadDocuments(sid, null, null, new DocumentContent[] { content }, true, folderId,
						target[1] > 0 ? Long.valueOf(target[1]) : null, null, conn)[0], conn);
			}
		}
		catch (final IOException ex)
		{
			throw new SecResultException("Could not complete the upload '" + objectKey + "': " + ex.getMessage(), 1050000,
					ex);
		}
		finally
		{
			// abort runs after success as well as after failure, once the content has been stored
			// or the attempt has failed.
			upload.abort();
		}
		if (null != message)
		{
			message.uploaded.add(doc);
			// The message is sent when the last expected upload arrives: the stored document IDs
			// and the new uploads are passed together as file IDs, sendMessage copies them into
			// the sent folder and the inboxes, and the drafts copies are deleted. Example: 2
			// stored IDs and 3 uploads give 5 attachments.
			if (message.uploaded.size() >= message.getCount())
			{
				pendingMessages.remove(upload.getTempName());
				sendMessage(sid, message.receivers[0], message.receivers[1], message.receivers[2], message.getName(),
						message.getData(), null, LongStream.concat(Arrays.stream(message.getSizes()),
								message.uploaded.stream().mapToLong(uploaded -> uploaded.getId().longValue())).toArray(),
						1, message.getId(), true, message.getSize(), null, conn);
				for (final SdeDocument uploaded : message.uploaded)
					deleteDocumentNow(uploaded, sid, conn);
			}
		}
		final DocumentMsg response = new DocumentMsg(0);
		response.setDocument(doc);
		return response;
	}

	public void cancelUpload(final String objectKey) throws SecSignerException
	{
		// The target is dropped before the check, so even an unknown key clears a stray target
		// entry.
		uploadTargets.remove(objectKey);
		final PortalDesktopUpload upload = uploads.remove(objectKey);
		if (null == upload)
			throw new SecSignerException("There is no upload with the object key '" + objectKey + "'.");
		upload.abort();
	}

	/**
	 * Starts a download of a document in parts of a given size.
	 * 
	 * @return the object key of the download.
	 */
	public String initDownload(final String sid, final long docId, final int parts, final int partSize,
			final Connection conn) throws SecResultException
	{
		try
		{
			final MultipartDownload download = new MultipartDownload(sid, docId, parts, partSize, this, conn);
			final String objectKey = download.createTempName();
			// The download is kept only after it was set up without error; its key is the temp
			// name it creates.
			downloads.put(objectKey, download);
			return objectKey;
		}
		catch (final IOException ex)
		{
			throw new SecResultException("Could not start the download of the document with ID " + docId + ": "
					+ ex.getMessage(), 1000002, ex);
		}
	}

	private MultipartDownload download(final String objectKey) throws SecSignerException
	{
		final MultipartDownload download = downloads.get(objectKey);
		if (null == download)
			throw new SecSignerException("There is no download with the object key '" + objectKey + "'.");
		return download;
	}

	/**
	 * @return the next part of a download; the download ends with its last part.
	 */
	public byte[] downloadPart(final String objectKey, final int part) throws SecSignerException
	{
		final MultipartDownload download = download(objectKey);
		try
		{
			final byte[] data = download.readPart(part);
			// Once the part number reaches the part count the download is dropped from the map,
			// and later calls with this key fail.
			if (part >= download.getPartCount())
				downloads.remove(objectKey);
			return data;
		}
		catch (final IOException ex)
		{
			throw new SecSignerException("Could not read part " + part + " of the download '" + objectKey + "': "
					+ ex.getMessage(), ex);
		}
	}

	public int getDownloadPartCount(final String objectKey) throws SecSignerException
	{
		return download(objectKey).getPartCount();
	}

	public void cancelDownload(final String objectKey) throws SecSignerException
	{
		// close runs before removal; if it throws, the download stays in the map.
		download(objectKey).close();
		downloads.remove(objectKey);
	}

	/**
	 * Stores a document that the SecSigner has signed, given in Base64, in a folder.
	 */
	public long storeSignedDocument(final String sid, final String signedFile, final String fileName,
			final Long folderId, final InetAddress address, final Connection conn) throws SecResultException
	{
		if (null == signedFile)
			throw new SecResultException("No signed document was sent.", 1050011);
		// The Base64 text is decoded as ASCII; a folder ID that is null, 0 or negative stores into
		// Home.
		final byte[] content = Base64Codec.decode(signedFile.getBytes(StandardCharsets.US_ASCII));
		final Long target = null == folderId || folderId.longValue() <= 0 ? null : folderId;
		return uploadDocuments(sid, null, null, new DocumentContent[] { new DocumentContent(content, fileName) }, true,
				target, null, address, conn)[0];
	}

	/**
	 * Stores the hashes and signatures of uploaded documents.
	 */
	public void storeHashSignatures(final String sid, final DocHashSig[] hashes, final Connection conn)
			throws SecResultException
	{
		// Entries that are null or lack a document ID are skipped; each other one is stored only
		// after the sid passed the access check of its document.
		for (final DocHashSig hash : hashes)
			if (null != hash && null != hash.getSdeDocumentId())
			{
				checkDocument(loadDocument(hash.getSdeDocumentId(), conn), sid, null, null, null, conn);
				insert(hash, conn);
			}
	}

	/**
	 * Creates signed versions of documents with the SecSign ID's signature key.
	 * 
	 * @return the IDs of the signed documents.
	 */
	public long[] signDocuments(final String sid, final long[] docIds, final InetAddress address, final Connection conn)
			throws SecResultException
	{
		final long[] result = new long[docIds.length];
		for (int i = 0; i < docIds.length; i++)
		{
			// Each document is downloaded (recorded as change 21), hashed with SHA-256 and given a
			// signature record from the first valid certificate, and change 10 is recorded. The
			// returned IDs are the input IDs; no new documents are made.
			final SdeDocument doc = getDocument(docIds[i], sid, null, null, address, conn);
			final DocHashSig sig = signHash(sid, hashOf(getDownload(docIds[i], sid, null, null, 21, address, conn)));
			sig.setSdeDocumentId(doc.getId());
			insert(sig, conn);
			recordDocumentStatus(doc, sid, 10L, "signed", conn);
			result[i] = doc.getId().longValue();
		}
		return result;
	}

	/**
	 * Signs the hashes of uploaded documents; documents whose hash is missing are listed as
	 * incomplete.
	 */
	public void signUploadedDocuments(final String sid, final DocumentSource[] files, final DocHashSig[] hashes,
			final List<Long> incomplete, final Long folderId, final InetAddress address, final Connection conn)
			throws SecResultException
	{
		for (int i = 0; i < hashes.length; i++)
		{
			// An entry without a hash is skipped and its document ID, if known, added to
			// incomplete. Complete entries get the certificate ID and a date set in place; they
			// are not stored here, so the caller has to persist them, e.g. through
			// storeHashSignatures.
			if (null == hashes[i] || null == hashes[i].getDocumentHash())
			{
				if (null != hashes[i] && null != hashes[i].getSdeDocumentId())
					incomplete.add(hashes[i].getSdeDocumentId());
				continue;
			}
			final DocHashSig sig = signHash(sid, hashes[i].getDocumentHash().getBytes());
			hashes[i].setSignatureId(sig.getSignatureId());
			hashes[i].setSigCreated(new Date());
		}
	}

	private static byte[] hashOf(final DocumentContent content) throws SecResultException
	{
		// A stream document's stream is consumed and closed; reading goes in 8 KiB blocks until
		// read returns 0 or -1.
		try (InputStream in = content instanceof StreamDocument ? ((StreamDocument) content).getStream()
				: new ByteArrayInputStream(content.getContent()))
		{
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				digest.update(buffer, 0, n);
			return digest.digest();
		}
		catch (final IOException | NoSuchAlgorithmException ex)
		{
			throw new SecResultException("Could not hash the document: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Signs a hash with the valid certificate of the SecSign ID; without one, signing is refused.
	 */
	private DocHashSig signHash(final String sid, final byte[] hash) throws SecResultException
	{
		// Uses the first certificate that is valid now and not revoked, in the order
		// getUserCertificates returns them; with none the call fails with 1050011. The record
		// carries the hash, the certificate's ID, serial, subject and issuer, and starts as not
		// verified.
		final List<UserCertificate> valid = new ArrayList<UserCertificate>();
		collectValidCertificates(sid, getUserCertificates(sid), valid);
		if (valid.isEmpty())
			throw new SecResultException("SecSign ID '" + sid + "' has no valid certificate to sign with.", 1050011);
		final UserCertificate cert = valid.get(0);
		final DocHashSig sig = new DocHashSig();
		sig.setDocumentHash(new ByteKey(hash));
		sig.setSignatureId(cert.getId());
		sig.setSigCreated(new Date());
		sig.setSigCertSerial(cert.getSerialNumber());
		sig.setSigCertSubject(cert.getSubjectCommonName());
		sig.setSigCertIssuer(cert.getIssuerCommonName());
		sig.setSigVerified(Boolean.FALSE);
		return sig;
	}

	public void renameDocument(final long docId, final String sid, final String accessKey, final String password,
			final String name, final InetAddress address, final Connection conn) throws SecResultException
	{
		// A null or empty name fails with 1050001 before the document is loaded; the old name is
		// stored as detail of change 6, so the entry shows both names.
		if (null == name || name.isEmpty())
			throw new SecResultException("The new name of the document is empty.", 1050001);
		final SdeDocument doc = getDocument(docId, sid, accessKey, password, address, conn);
		final String oldName = doc.getName();
		doc.setName(name);
		update(doc, conn);
		recordDocumentStatus(doc, sid, 6L, oldName, conn);
	}

	public void labelDocument(final String sid, final long docId, final int label, final InetAddress address,
			final Connection conn) throws SecResultException
	{
		final SdeDocument doc = getDocument(docId, sid, null, null, address, conn);
		doc.setLabelTypeId(Integer.valueOf(label));
		update(doc, conn);
	}

	public void markDocumentsDeleted(final long[] docIds, final boolean deleted, final String sid,
			final String accessKey, final String password, final InetAddress address, final Connection conn)
			throws SecResultException
	{
		// Documents are checked and changed one by one; change 4 is recorded for deleting and 5
		// for restoring, and restoring sets the date back to null.
		for (final long docId : docIds)
		{
			final SdeDocument doc = getDocument(docId, sid, accessKey, password, address, conn);
			doc.setDateDeleted(deleted ? new Date() : null);
			update(doc, conn);
			recordDocumentStatus(doc, sid, deleted ? 4L : 5L, null, conn);
		}
	}

	public void deleteDocument(final long docId, final boolean physically, final String sid, final String accessKey,
			final String password, final InetAddress address, final Connection conn) throws SecResultException
	{
		final SdeDocument doc = getDocument(docId, sid, accessKey, password, address, conn);
		// Physical deletion removes record, notes, signatures and content; otherwise only the
		// deletion date is set and change 4 recorded.
		if (physically)
			deleteDocumentNow(doc, sid, conn);
		else
		{
			doc.setDateDeleted(new Date());
			update(doc, conn);
			recordDocumentStatus(doc, sid, 4L, null, conn);
		}
	}

	private void deleteDocumentNow(final SdeDocument doc, final String sid, final Connection conn)
			throws SecResultException
	{
		// Dependent rows go first: the notes and hash signatures of the document, then its
		// content, and the record last.
		final Note notes = new Note();
		notes.setSdeDocumentId(doc.getId());
		for (final Note note : find(notes, conn))
			remove(note, conn);
		final DocHashSig sigs = new DocHashSig();
		sigs.setSdeDocumentId(doc.getId());
		for (final DocHashSig sig : find(sigs, conn))
			remove(sig, conn);
		deleteContent(doc);
		remove(doc, conn);
	}

	/**
	 * Copies or moves documents into a folder; restore also clears their deletion mark.
	 * 
	 * @return the IDs of the copies, or of the moved documents.
	 */
	public long[] copyOrMoveDocuments(final long[] docIds, final long folderId, final String sid,
			final String accessKey, final String password, final boolean copy, final boolean restore,
			final InetAddress address, final Connection conn) throws SecResultException
	{
		// Copying downloads each document (recorded as change 13) and stores a new document from
		// the content, without base link or notes. Moving changes only the folder and records
		// change 3; restore also clears the deletion mark.
		checkAccess(folderId, sid, accessKey, password, address, conn);
		final long[] result = new long[docIds.length];
		for (int i = 0; i < docIds.length; i++)
		{
			final SdeDocument doc = getDocument(docIds[i], sid, accessKey, password, address, conn);
			if (copy)
			{
				final DocumentContent content = getDownload(docIds[i], sid, accessKey, password, 13, address, conn);
				final SdeDocument copied = storeDocument(sid, content, folderId, null, true, conn);
				result[i] = copied.getId().longValue();
			}
			else
			{
				doc.setFolderId(folderId);
				if (restore)
					doc.setDateDeleted(null);
				update(doc, conn);
				recordDocumentStatus(doc, sid, 3L, null, conn);
				result[i] = doc.getId().longValue();
			}
		}
		return result;
	}

	// #########################################################################
	// Messages
	// #########################################################################

	public SdeMessage getMessage(final String sid, final String accessKey, final String password, final long msgId,
			final boolean full, final InetAddress address, final Connection conn) throws SecResultException
	{
		// Attachments and receiver rows are attached to the loaded message; without full only the
		// text is dropped from the returned object.
		final SdeMessage msg = loadMessage(msgId, conn);
		checkMessage(msg, sid, conn);
		final SdeDocument criteria = new SdeDocument();
		criteria.setSdeMessageId(msg.getId());
		msg.setDocuments(find(criteria, conn).toArray(new SdeDocument[0]));
		final MessageReceiver receivers = new MessageReceiver();
		receivers.setSdeMessageId(msg.getId());
		msg.setReceivers(find(receivers, conn).toArray(new MessageReceiver[0]));
		if (!full)
			msg.setTextNote(null);
		return msg;
	}

	public SdeDocument[] getMessageDocuments(final long msgId, final String sid, final String accessKey,
			final String password, final InetAddress address, final Connection conn) throws SecResultException
	{
		return getMessage(sid, accessKey, password, msgId, false, address, conn).getDocuments();
	}

	/**
	 * Marks a message as read or unread, and marked or not, for a SecSign ID.
	 */
	public void setMessageRead(final long msgId, final boolean read, final boolean marked, final String sid,
			final InetAddress address, final Connection conn) throws SecResultException
	{
		checkMessage(loadMessage(msgId, conn), sid, conn);
		final MessageFlags criteria = new MessageFlags();
		criteria.setSdeMessageId(msgId);
		criteria.setSecSignId(sid);
		final MessageFlags flags = findOne(criteria, conn);
		// Upsert per message and sid: the criteria object becomes the new flag row when none
		// exists.
		final MessageFlags target = null == flags ? criteria : flags;
		target.setIsRead(Boolean.valueOf(read));
		target.setIsMarked(Boolean.valueOf(marked));
		if (null == flags)
			insert(target, conn);
		else
			update(target, conn);
	}

	private boolean isRead(final long msgId, final String sid, final Connection conn) throws SecResultException
	{
		final MessageFlags criteria = new MessageFlags();
		criteria.setSdeMessageId(msgId);
		criteria.setSecSignId(sid);
		final MessageFlags flags = findOne(criteria, conn);
		// A missing flag row counts as unread.
		return null != flags && Boolean.TRUE.equals(flags.getIsRead());
	}

	public long countUnreadMessages(final String sid, final long folderId, final Connection conn)
			throws SecResultException
	{
		// Counts messages in the folder that are not marked deleted and have no read flag for the
		// sid, with one flag query per message.
		long count = 0L;
		for (final SdeMessage msg : messagesIn(folderId, conn))
			if (null == msg.getDateDeleted() && !isRead(msg.getId(), sid, conn))
				count++;
		return count;
	}

	public SdeMessage[] getMessagesSince(final String sid, final long folderId, final Date since,
			final InetAddress address, final Connection conn) throws SecResultException
	{
		checkFolderAccess(folderId, sid, null, null, address, conn);
		final List<SdeMessage> result = new ArrayList<SdeMessage>();
		// Only start dates strictly after since count; messages without a start date are skipped.
		for (final SdeMessage msg : messagesIn(folderId, conn))
			if (null != msg.getStartDate() && msg.getStartDate().after(since))
				result.add(msg);
		return result.toArray(new SdeMessage[0]);
	}

	public void labelMessage(final String sid, final long msgId, final int label, final InetAddress address,
			final Connection conn) throws SecResultException
	{
		final SdeMessage msg = loadMessage(msgId, conn);
		checkMessage(msg, sid, conn);
		msg.setLabelTypeId(Integer.valueOf(label));
		update(msg, conn);
	}

	/**
	 * Sends a message with uploaded and stored documents to SecSign IDs: each receiver gets a
	 * copy in his inbox, the sender one in his sent folder.
	 */
	public long sendMessage(final String sid, final String[] to, final String[] cc, final String[] bcc,
			final String subject, final byte[] text, final DocumentContent[] uploads, final long[] fileIds,
			final int notifyMode, final Long replyToId, final boolean storeInSent, final long draftIdToRemove,
			final InetAddress address, final Connection conn) throws SecResultException
	{
		// every copy of the message stores the documents again, so a stream is read only once
		final List<DocumentContent> contents = new ArrayList<DocumentContent>();
		if (null != uploads)
			for (final DocumentContent upload : uploads)
				contents.add(reusable(upload));
		if (null != fileIds)
			for (final long fileId : fileIds)
				contents.add(reusable(getDownload(fileId, sid, null, null, 13, address, conn)));
		// Receivers are lowercased and typed by their list: 1 to, 2 cc, 3 bcc. The two lists stay
		// index-aligned and go to every stored copy; a receiver named twice gets two inbox copies.
		final List<String> receivers = new ArrayList<String>();
		final List<Long> types = new ArrayList<Long>();
		final String[][] lists = { to, cc, bcc };
		for (int type = 0; type < lists.length; type++)
			if (null != lists[type])
				for (final String receiver : lists[type])
				{
					receivers.add(receiver.toLowerCase(Locale.ROOT));
					types.add(Long.valueOf(type + 1));
				}
		// No receiver in all three lists fails with 1060000 before anything is stored.
		if (receivers.isEmpty())
			throw new SecResultException("The message has no receiver.", 1060000);
		// With storeInSent the sender's copy goes into his sent folder (type 3) and its ID is
		// returned; otherwise -1 is returned.
		long sentId = -1L;
		if (storeInSent)
			sentId = storeMessage(sid, getFolderId(3L, sid, conn), subject, text, notifyMode, replyToId, contents,
					receivers, types, conn);
		for (final String receiver : receivers)
		{
			// A receiver without an inbox stops the loop with 1060000; copies already stored for
			// earlier receivers are not removed here.
			final Long inbox = getFolderId(2L, receiver, conn);
			if (null == inbox)
				throw new SecResultException("The inbox of SecSign ID '" + receiver + "' is not available.", 1060000);
			storeMessage(sid, inbox, subject, text, notifyMode, replyToId, contents, receivers, types, conn);
		}
		// The draft is removed only after every copy was stored.
		if (draftIdToRemove > 0)
			deleteDraft(sid, draftIdToRemove, conn);
		return sentId;
	}

	/**
	 * Keeps a message until the given number of uploads of its attachments is complete; the
	 * uploads name the returned object key, and the last one sends the message.
	 * 
	 * @return the object key of the message.
	 */
	public String sendMessageWithUploads(final String sid, final String[] to, final String[] cc, final String[] bcc,
			final String subject, final byte[] text, final long[] fileIds, final Long replyToId,
			final long draftIdToRemove, final int uploadCount, final Connection conn)
	{
		// Nothing is stored yet: the message waits in memory under a fresh token until
		// completeUpload has seen uploadCount uploads for it. Since the count is checked only when
		// an upload completes, a count of 0 never sends the message.
		final PendingMessage message = new PendingMessage(new String[][] { to, cc, bcc }, subject, text, fileIds,
				replyToId, draftIdToRemove, uploadCount, getContext());
		final String objectKey = message.generateToken();
		pendingMessages.put(objectKey, message);
		return objectKey;
	}

	/**
	 * @return the document, or its content in memory if it is a stream that can be read only once
	 */
	private static DocumentContent reusable(final DocumentContent content) throws SecResultException
	{
		// Non-stream documents are returned as they are; a stream is read completely into memory
		// and closed, so every copy of the message can store it again.
		if (!(content instanceof StreamDocument))
			return content;
		try (InputStream in = ((StreamDocument) content).getStream())
		{
			return new DocumentContent(in.readAllBytes(), content.getTitle(), content.getName());
		}
		catch (final IOException ex)
		{
			throw new SecResultException("Could not read the document '" + content.getName() + "': " + ex.getMessage(), ex);
		}
	}

	private long storeMessage(final String sid, final Long folderId, final String subject, final byte[] text,
			final int notifyMode, final Long replyToId, final List<DocumentContent> contents,
			final List<String> receivers, final List<Long> types, final Connection conn) throws SecResultException
	{
		// Each copy is a separate message record with its own receiver rows and its own copies of
		// the attachments in the target folder.
		final SdeMessage msg = new SdeMessage();
		msg.setSenderSecSignId(sid);
		msg.setSubject(subject);
		msg.setTextNote(text);
		msg.setNotifySenderMode(Integer.valueOf(notifyMode));
		msg.setInReplyToMsgId(replyToId);
		msg.setFolderId(folderId);
		msg.setSenderIsInformed(Boolean.FALSE);
		msg.setStartDate(new Date());
		msg.setDateCreated(msg.getStartDate());
		msg.setLabelTypeId(Integer.valueOf(0));
		insert(msg, conn);
		// a blind-copy receiver is listed only in the sender's copy and in his own
		final String owner = null == folderId ? sid : loadFolder(folderId, conn).getOwnerSecSignId();
		for (int i = 0; i < receivers.size(); i++)
		{
			// Blind-copy rows are kept only when the folder owner is the sender or that very
			// receiver. Example: sender a, to b, bcc c: b's copy lists only b, c's copy lists b
			// and c, and a's sent copy lists both.
			if (types.get(i).longValue() == 3L && !same(owner, sid) && !same(owner, receivers.get(i)))
				continue;
			final MessageReceiver receiver = new MessageReceiver();
			receiver.setSdeMessageId(msg.getId());
			receiver.setRcvSecSignId(receivers.get(i));
			receiver.setReceiverTypeId(types.get(i));
			insert(receiver, conn);
		}
		// Attachments are stored with the sender as creator and the message ID set, in the same
		// folder as the message.
		for (final DocumentContent content : contents)
			storeDocument(sid, content, folderId, msg.getId(), true, conn);
		return msg.getId().longValue();
	}

	public long[] copyOrMoveMessages(final long[] msgIds, final long folderId, final String sid,
			final String accessKey, final String password, final boolean copy, final boolean restore,
			final InetAddress address, final Connection conn) throws SecResultException
	{
		checkAccess(folderId, sid, accessKey, password, address, conn);
		final long[] result = new long[msgIds.length];
		for (int i = 0; i < msgIds.length; i++)
		{
			// The full message with text, attachments and receivers is loaded, which also checks
			// access.
			final SdeMessage msg = getMessage(sid, accessKey, password, msgIds[i], true, address, conn);
			if (copy)
			{
				final List<DocumentContent> contents = new ArrayList<DocumentContent>();
				for (final SdeDocument doc : msg.getDocuments())
					contents.add(getDownload(doc.getId(), sid, accessKey, password, 13, address, conn));
				final List<String> receivers = new ArrayList<String>();
				final List<Long> types = new ArrayList<Long>();
				for (final MessageReceiver receiver : msg.getReceivers())
				{
					receivers.add(receiver.getRcvSecSignId());
					types.add(receiver.getReceiverTypeId());
				}
				// The copy keeps the original sender, receivers, subject, text and reply link,
				// with fresh copies of the attachments, each download recorded as change 13.
				result[i] = storeMessage(msg.getSenderSecSignId(), folderId, msg.getSubject(), msg.getTextNote(),
						null == msg.getNotifySenderMode() ? 0 : msg.getNotifySenderMode().intValue(),
						msg.getInReplyToMsgId(), contents, receivers, types, conn);
			}
			else
			{
				// Moving takes the attachments along into the new folder; no history entry is
				// recorded.
				msg.setFolderId(folderId);
				if (restore)
					msg.setDateDeleted(null);
				update(msg, conn);
				for (final SdeDocument doc : msg.getDocuments())
				{
					doc.setFolderId(folderId);
					update(doc, conn);
				}
				result[i] = msgIds[i];
			}
		}
		return result;
	}

	public void removeDocumentFromMessage(final long docId, final long msgId, final String sid,
			final String accessKey, final String password, final boolean keepDocument, final InetAddress address,
			final Connection conn) throws SecResultException
	{
		checkMessage(loadMessage(msgId, conn), sid, conn);
		final SdeDocument doc = loadDocument(docId, conn);
		// The document must belong to this message, else 1060004; only the link is cleared, while
		// the record and its content stay.
		if (null == doc.getSdeMessageId() || doc.getSdeMessageId().longValue() != msgId)
			throw new SecResultException("The document with ID " + docId + " is not attached to the message with ID "
					+ msgId, 1060004);
		doc.setSdeMessageId(null);
		update(doc, conn);
	}

	/**
	 * Marks messages as deleted and moves them into the trash folder, or restores them.
	 */
	public void markMessagesDeleted(final long[] msgIds, final boolean deleted, final String sid,
			final String accessKey, final String password, final InetAddress address, final Connection conn)
			throws SecResultException
	{
		// When deleting, the trash folder is created once before the loop and every message is
		// moved there; restoring clears the mark but leaves the message where it is.
		final Long trash = deleted ? getOrCreateTrash(sid, conn) : null;
		for (final long msgId : msgIds)
		{
			final SdeMessage msg = loadMessage(msgId, conn);
			checkMessage(msg, sid, conn);
			msg.setDateDeleted(deleted ? new Date() : null);
			if (null != trash)
				msg.setFolderId(trash);
			update(msg, conn);
		}
	}

	private Long getOrCreateTrash(final String sid, final Connection conn) throws SecResultException
	{
		return Long.valueOf(getOrCreateSystemFolder(TRASH_FOLDER, "Trash", sid, conn));
	}

	public void deleteMessage(final long msgId, final boolean physically, final String sid, final String accessKey,
			final String password, final InetAddress address, final Connection conn) throws SecResultException
	{
		final SdeMessage msg = loadMessage(msgId, conn);
		checkMessage(msg, sid, conn);
		// Physical deletion removes the message with its rows; otherwise only the deletion date is
		// set.
		if (physically)
			deleteMessageNow(msg, conn);
		else
		{
			msg.setDateDeleted(new Date());
			update(msg, conn);
		}
	}

	private void deleteMessageNow(final SdeMessage msg, final Connection conn) throws SecResultException
	{
		// Only attachments without a folder or in the message's own folder are removed;
		// attachments moved elsewhere stay. Receiver rows, flags and the message itself follow.
		final SdeDocument docs = new SdeDocument();
		docs.setSdeMessageId(msg.getId());
		for (final SdeDocument doc : find(docs, conn))
			if (null == doc.getFolderId() || doc.getFolderId().equals(msg.getFolderId()))
				deleteDocumentNow(doc, msg.getSenderSecSignId(), conn);
		final MessageReceiver receivers = new MessageReceiver();
		receivers.setSdeMessageId(msg.getId());
		for (final MessageReceiver receiver : find(receivers, conn))
			remove(receiver, conn);
		final MessageFlags flags = new MessageFlags();
		flags.setSdeMessageId(msg.getId());
		for (final MessageFlags flag : find(flags, conn))
			remove(flag, conn);
		remove(msg, conn);
	}

	// #########################################################################
	// Drafts
	// #########################################################################

	public MessageDraft[] getDrafts(final String sid, final Connection conn) throws SecResultException
	{
		final MessageDraft criteria = new MessageDraft();
		criteria.setSenderSecSignId(sid);
		final List<MessageDraft> drafts = find(criteria, conn);
		for (final MessageDraft draft : drafts)
			fillDraft(draft, conn);
		return drafts.toArray(new MessageDraft[0]);
	}

	private void fillDraft(final MessageDraft draft, final Connection conn) throws SecResultException
	{
		// Each linked document is loaded; a link to a document that no longer exists fails the
		// whole call with 1050004.
		final DraftReceiver receivers = new DraftReceiver();
		receivers.setMessageDraftId(draft.getId());
		draft.setReceivers(find(receivers, conn).toArray(new DraftReceiver[0]));
		final DraftDocument docs = new DraftDocument();
		docs.setMessageDraftId(draft.getId());
		final List<SdeDocument> documents = new ArrayList<SdeDocument>();
		for (final DraftDocument doc : find(docs, conn))
			documents.add(loadDocument(doc.getSdeDocumentId(), conn));
		draft.setSdeDocuments(documents.toArray(new SdeDocument[0]));
	}

	public MessageDraft getDraft(final String sid, final long draftId, final Connection conn) throws SecResultException
	{
		final MessageDraft criteria = new MessageDraft();
		criteria.setId(draftId);
		criteria.setSenderSecSignId(sid);
		// The sender is part of the lookup, so a draft ID of another sid yields null just like a
		// missing one.
		final MessageDraft draft = findOne(criteria, conn);
		if (null != draft)
			fillDraft(draft, conn);
		return draft;
	}

	/**
	 * Creates or updates a draft with its receivers and documents.
	 * 
	 * @return the ID of the draft.
	 */
	public long saveDraft(final String sid, final long draftId, final long originalMsgId, final String[] to,
			final String[] cc, final String[] bcc, final long[] fileIds, final String subject, final byte[] text,
			final Connection conn) throws SecResultException
	{
		// A draft ID that is 0, negative, unknown or owned by someone else leads to a new draft.
		MessageDraft draft = draftId > 0 ? getDraft(sid, draftId, conn) : null;
		final boolean isNew = null == draft;
		if (isNew)
		{
			draft = new MessageDraft();
			draft.setSenderSecSignId(sid);
			draft.setStartDate(new Date());
		}
		draft.setSubject(subject);
		draft.setTextNote(text);
		draft.setSdeMessageId(originalMsgId > 0 ? Long.valueOf(originalMsgId) : null);
		if (isNew)
			insert(draft, conn);
		else
		{
			update(draft, conn);
			// An existing draft's receivers and document links are all deleted and then written
			// again from the arguments.
			clearDraft(draft, conn);
		}
		final String[][] lists = { to, cc, bcc };
		for (int type = 0; type < lists.length; type++)
			if (null != lists[type])
				for (final String receiver : lists[type])
				{
					final DraftReceiver dr = new DraftReceiver();
					dr.setMessageDraftId(draft.getId());
					dr.setRcvSecSignId(receiver);
					// Receiver types are 1 to, 2 cc and 3 bcc, as in sendMessage.
					dr.setReceiverTypeId(Integer.valueOf(type + 1));
					insert(dr, conn);
				}
		if (null != fileIds)
			for (final long fileId : fileIds)
			{
				// Each linked document must be accessible to the sid; only the check is needed
				// here, not the returned document.
				getDocument(fileId, sid, null, null, null, conn);
				final DraftDocument dd = new DraftDocument();
				dd.setMessageDraftId(draft.getId());
				dd.setSdeDocumentId(fileId);
				insert(dd, conn);
			}
		return draft.getId().longValue();
	}

	private void clearDraft(final MessageDraft draft, final Connection conn) throws SecResultException
	{
		final DraftReceiver receivers = new DraftReceiver();
		receivers.setMessageDraftId(draft.getId());
		for (final DraftReceiver receiver : find(receivers, conn))
			remove(receiver, conn);
		final DraftDocument docs = new DraftDocument();
		docs.setMessageDraftId(draft.getId());
		for (final DraftDocument doc : find(docs, conn))
			remove(doc, conn);
	}

	public void deleteDraft(final String sid, final long draftId, final Connection conn) throws SecResultException
	{
		final MessageDraft draft = getDraft(sid, draftId, conn);
		// An unknown draft, or one of another sid, is ignored without error.
		if (null == draft)
			return;
		clearDraft(draft, conn);
		remove(draft, conn);
	}

	// #########################################################################
	// Notes
	// #########################################################################

	private void checkNoteTarget(final String sid, final Long folderId, final Long docId, final InetAddress address,
			final Connection conn) throws SecResultException
	{
		// A folder ID takes precedence over a document ID; with neither the call fails with
		// 1090000.
		if (null != folderId)
			checkFolderAccess(folderId, sid, null, null, address, conn);
		else if (null != docId)
			checkDocument(loadDocument(docId, conn), sid, null, null, address, conn);
		else
			throw new SecResultException("A note belongs to a folder or a document.", 1090000);
	}

	public Note[] getNotes(final String sid, final Long folderId, final Long docId, final boolean allVersions,
			final InetAddress address, final Connection conn) throws SecResultException
	{
		checkNoteTarget(sid, folderId, docId, address, conn);
		final List<Note> result = new ArrayList<Note>();
		if (null != folderId)
		{
			final Note criteria = new Note();
			criteria.setFolderId(folderId);
			result.addAll(find(criteria, conn));
		}
		else
		{
			final long[] ids;
			if (allVersions)
			{
				// With allVersions the notes of every version of the document are gathered, one
				// query per version.
				final SdeDocument[] versions = getDocumentVersions(docId, sid, null, null, address, conn);
				ids = new long[versions.length];
				for (int i = 0; i < versions.length; i++)
					ids[i] = versions[i].getId().longValue();
			}
			else
				ids = new long[] { docId.longValue() };
			for (final long id : ids)
			{
				final Note criteria = new Note();
				criteria.setSdeDocumentId(id);
				result.addAll(find(criteria, conn));
			}
		}
		return result.toArray(new Note[0]);
	}

	public Note createNote(final String sid, final Long folderId, final Long docId, final byte[] text,
			final InetAddress address, final Connection conn) throws SecResultException
	{
		checkNoteTarget(sid, folderId, docId, address, conn);
		final Note note = new Note();
		note.setOwnerSecSignId(sid);
		note.setFolderId(folderId);
		// When both IDs are given, the note belongs to the folder only.
		note.setSdeDocumentId(null == folderId ? docId : null);
		note.setTextNote(text);
		note.setStartDate(new Date());
		insert(note, conn);
		return note;
	}

	private Note loadOwnNote(final String sid, final Long noteId, final Connection conn) throws SecResultException
	{
		final Note criteria = new Note();
		criteria.setId(noteId);
		final Note note = findOne(criteria, conn);
		// Missing notes and notes of another author fail with the same code, 1090001, so only the
		// author may change or delete a note.
		if (null == note)
			throw new SecResultException("The note with ID " + noteId + " could not be found.", 1090001);
		if (!same(sid, note.getOwnerSecSignId()))
			throw new SecResultException("SecSign ID '" + sid + "' is not the author of the note with ID " + noteId,
					1090001);
		return note;
	}

	public Note updateNote(final String sid, final Long noteId, final Long folderId, final Long docId,
			final byte[] text, final InetAddress address, final Connection conn) throws SecResultException
	{
		final Note note = loadOwnNote(sid, noteId, conn);
		note.setTextNote(text);
		update(note, conn);
		return note;
	}

	public void deleteNote(final String sid, final Long noteId, final Long folderId, final Long docId,
			final InetAddress address, final Connection conn) throws SecResultException
	{
		remove(loadOwnNote(sid, noteId, conn), conn);
	}

	// #########################################################################
	// Search
	// #########################################################################

	/**
	 * @return the folders, documents and messages of a SecSign ID whose name or subject contains
	 *         all keywords.
	 */
	public List<BusinessObject> searchItems(final String[] keywords, final String sid, final Connection conn)
			throws SecResultException
	{
		final List<BusinessObject> result = new ArrayList<BusinessObject>();
		// No keywords means an empty result.
		if (null == keywords || keywords.length == 0)
			return result;
		// Searches owned folders and the documents and messages in them, marked-deleted ones
		// included.
		for (final Folder folder : ownFolders(sid, conn))
		{
			if (matches(folder.getName(), keywords))
				result.add(folder);
			for (final SdeDocument doc : documentsIn(folder.getId(), conn))
				if (matches(doc.getName(), keywords))
					result.add(doc);
			for (final SdeMessage msg : messagesIn(folder.getId(), conn))
				if (matches(msg.getSubject(), keywords))
					result.add(msg);
		}
		return result;
	}

	private static boolean matches(final String text, final String[] keywords)
	{
		// A case-insensitive substring test that needs every keyword: "Q3 Report" matches {"rep",
		// "q3"} but not {"rep", "q4"}.
		if (null == text)
			return false;
		final String lower = text.toLowerCase(Locale.ROOT);
		for (final String keyword : keywords)
			if (!lower.contains(keyword.toLowerCase(Locale.ROOT)))
				return false;
		return true;
	}

	// #########################################################################
	// Groups
	// #########################################################################

	public SecSignIdGroup[] getGroups(final String sid, final Connection conn) throws SecResultException
	{
		final SecSignIdGroup criteria = new SecSignIdGroup();
		criteria.setOwnerSecSignId(sid);
		final List<SecSignIdGroup> groups = find(criteria, conn);
		// Each group gets the IDs of its members, one query per group.
		for (final SecSignIdGroup group : groups)
		{
			final SecSnIdGroupMbr members = new SecSnIdGroupMbr();
			members.setSecSignIdGroupId(group.getId());
			final List<String> names = new ArrayList<String>();
			for (final SecSnIdGroupMbr member : find(members, conn))
				names.add(member.getSecSignId());
			group.setMembers(names.toArray(new String[0]));
		}
		return groups.toArray(new SecSignIdGroup[0]);
	}

	public long createGroup(final String sid, final String name, final Connection conn) throws SecResultException
	{
		if (null == name || name.isEmpty())
			throw new SecResultException("The name of the group is empty.", 1010001);
		final SecSignIdGroup group = new SecSignIdGroup();
		group.setOwnerSecSignId(sid);
		group.setName(name);
		insert(group, conn);
		return group.getId().longValue();
	}

	private SecSignIdGroup loadOwnGroup(final long groupId, final String sid, final Connection conn)
			throws SecResultException
	{
		final SecSignIdGroup criteria = new SecSignIdGroup();
		criteria.setId(groupId);
		final SecSignIdGroup group = findOne(criteria, conn);
		// A null sid skips the owner check and only requires the group to exist, which is how
		// addGroupMember calls it.
		if (null == group || (null != sid && !same(sid, group.getOwnerSecSignId())))
			throw new SecResultException("The group with ID " + groupId + " could not be found.", 1010002);
		return group;
	}

	public void renameGroup(final long groupId, final String sid, final String name, final Connection conn)
			throws SecResultException
	{
		final SecSignIdGroup group = loadOwnGroup(groupId, sid, conn);
		group.setName(name);
		update(group, conn);
	}

	public void deleteGroup(final long groupId, final String sid, final Connection conn) throws SecResultException
	{
		final SecSignIdGroup group = loadOwnGroup(groupId, sid, conn);
		final SecSnIdGroupMbr members = new SecSnIdGroupMbr();
		members.setSecSignIdGroupId(group.getId());
		for (final SecSnIdGroupMbr member : find(members, conn))
			remove(member, conn);
		remove(group, conn);
	}

	public void addGroupMember(final long groupId, final String member, final Connection conn)
			throws SecResultException
	{
		// Only existence of the group is checked; the member is stored lowercased and at most
		// once.
		loadOwnGroup(groupId, null, conn);
		final SecSnIdGroupMbr criteria = new SecSnIdGroupMbr();
		criteria.setSecSignIdGroupId(groupId);
		criteria.setSecSignId(member.toLowerCase(Locale.ROOT));
		if (null == findOne(criteria, conn))
			insert(criteria, conn);
	}

	public void removeGroupMember(final long groupId, final String member, final Connection conn)
			throws SecResultException
	{
		// The member is matched lowercased; a missing group or member removes nothing.
		final SecSnIdGroupMbr criteria = new SecSnIdGroupMbr();
		criteria.setSecSignIdGroupId(groupId);
		criteria.setSecSignId(member.toLowerCase(Locale.ROOT));
		for (final SecSnIdGroupMbr found : find(criteria, conn))
			remove(found, conn);
	}

	// #########################################################################
	// Contacts, profiles and options
	// #########################################################################

	public AddressBookEntry[] getAddressBookEntries(final String sid, final Connection conn) throws SecResultException
	{
		final AddressBookEntry criteria = new AddressBookEntry();
		criteria.setOwnerSecSignId(sid);
		final List<AddressBookEntry> entries = find(criteria, conn);
		// An empty address book gives null rather than an empty array.
		if (entries.isEmpty())
			return null;
		for (final AddressBookEntry entry : entries)
			entry.setContact(getUser(entry.getSecSignId(), conn));
		return entries.toArray(new AddressBookEntry[0]);
	}

	public void addContact(final String sid, final String contact, final boolean noInvitation, final String note,
			final Connection conn) throws SecResultException
	{
		if (null == contact)
			throw new SecResultException("The SecSign ID of the contact is missing.", 1015000);
		final AddressBookEntry criteria = new AddressBookEntry();
		criteria.setOwnerSecSignId(sid);
		criteria.setSecSignId(contact.toLowerCase(Locale.ROOT));
		// An existing entry is left as it is, note and flag included; a new contact is stored
		// lowercased.
		if (null != findOne(criteria, conn))
			return;
		criteria.setNote(note);
		criteria.setValidatedByOwner(Boolean.valueOf(noInvitation));
		insert(criteria, conn);
	}

	private AddressBookEntry findContact(final String sid, final String contact, final Connection conn)
			throws SecResultException
	{
		if (null == contact)
			throw new SecResultException("The SecSign ID of the contact is missing.", 1015000);
		final AddressBookEntry criteria = new AddressBookEntry();
		criteria.setOwnerSecSignId(sid);
		criteria.setSecSignId(contact.toLowerCase(Locale.ROOT));
		return findOne(criteria, conn);
	}

	public boolean hasAddressBookEntry(final String sid, final String contact, final Connection conn)
			throws SecResultException
	{
		return null != findContact(sid, contact, conn);
	}

	public void updateAddressBookEntry(final String contact, final String sid, final boolean noInvitation,
			final String note, final Connection conn) throws SecResultException
	{
		final AddressBookEntry entry = findContact(sid, contact, conn);
		// A contact not in the address book fails with 1015000.
		if (null == entry)
			throw new SecResultException("SecSign ID '" + contact + "' is not in the address book of SecSign ID '" + sid
					+ "'.", 1015000);
		entry.setNote(note);
		entry.setValidatedByOwner(Boolean.valueOf(noInvitation));
		update(entry, conn);
	}

	public void deleteContact(final String contact, final String sid, final Connection conn) throws SecResultException
	{
		final AddressBookEntry criteria = new AddressBookEntry();
		criteria.setOwnerSecSignId(sid);
		criteria.setSecSignId(contact);
		for (final AddressBookEntry entry : find(criteria, conn))
			remove(entry, conn);
	}

	/**
	 * @return the profile of a SecSign ID with the portal options it chose.
	 */
	public UserProfile getUser(final String sid, final Connection conn) throws SecResultException
	{
		final UserProfile profile = new UserProfile();
		// The profile holds only the ID; its other fields stay at their defaults.
		profile.setSecSignId(sid);
		return profile;
	}

	public UserProfile getPortalUser(final String sid, final Connection conn) throws SecResultException
	{
		return getUser(sid, conn);
	}

	/**
	 * The profiles of the SecSign IDs are kept by the SecSign ID server; the portal keeps none.
	 */
	public void updateProfile(final String sid, final UserProfile profile, final Connection conn)
			throws SecResultException
	{
		throw new SecResultException("The portal has no profile store for SecSign ID '" + sid + "'.");
	}

	/**
	 * @return the profiles of the contacts of all address books whose SecSign ID contains all
	 *         keywords, at most maxEntries.
	 */
	public UserProfile[] searchProfiles(final String[] keywords, final int maxEntries, final Connection conn)
			throws SecResultException
	{
		final List<UserProfile> result = new ArrayList<UserProfile>();
		final List<String> seen = new ArrayList<String>();
		// Reads the address book entries of all owners and stops once maxEntries profiles are
		// found, so a maxEntries of 0 or less gives an empty array. Null keywords match nothing,
		// and each ID appears only once.
		for (final AddressBookEntry entry : find(new AddressBookEntry(), conn))
		{
			final String id = entry.getSecSignId();
			if (result.size() >= maxEntries)
				break;
			if (null != keywords && matches(id, keywords) && !seen.contains(id))
			{
				seen.add(id);
				result.add(getUser(id, conn));
			}
		}
		return result.toArray(new UserProfile[0]);
	}

	public void updateOptions(final String sid, final boolean msgReceived, final boolean shareInvited,
			final boolean writeShare, final boolean readShare, final boolean invAccepted, final boolean invDenied,
			final boolean showHelp, final boolean emptyFolderHelp, final boolean contentHelp, final boolean mobileHelp,
			final boolean iPadHelp, final boolean iPhoneHelp, final boolean newsletter, final boolean signUploads,
			final boolean storeOrigDoc, final String language, final Connection conn) throws SecResultException
	{
		savePortalOptions(sid, msgReceived, shareInvited, writeShare, readShare, invAccepted, invDenied, showHelp,
				emptyFolderHelp, contentHelp, mobileHelp, iPadHelp, iPhoneHelp, newsletter, signUploads, storeOrigDoc,
				language, conn);
	}

	/**
	 * Stores the portal options of a SecSign ID.
	 * 
	 * @return the stored options.
	 */
	public PortalOptions savePortalOptions(final String sid, final boolean msgReceived, final boolean shareInvited,
			final boolean writeShare, final boolean readShare, final boolean invAccepted, final boolean invDenied,
			final boolean showHelp, final boolean emptyFolderHelp, final boolean contentHelp, final boolean mobileHelp,
			final boolean iPadHelp, final boolean iPhoneHelp, final boolean newsletter, final boolean signUploads,
			final boolean storeOrigDoc, final String language, final Connection conn) throws SecResultException
	{
		final PortalOptions criteria = new PortalOptions();
		criteria.setSecSignId(sid);
		final PortalOptions found = findOne(criteria, conn);
		final PortalOptions options = null == found ? criteria : found;
		options.setMailIfMsgReceived(Boolean.valueOf(msgReceived));
		options.setMailIfShareInvited(Boolean.valueOf(shareInvited));
		options.setMailIfWriteShare(Boolean.valueOf(writeShare));
		options.setMailIfReadShare(Boolean.valueOf(readShare));
		options.setMailIfInvAccepted(Boolean.valueOf(invAccepted));
		options.setMailIfInvDenied(Boolean.valueOf(invDenied));
		options.setShowHelp(Boolean.valueOf(showHelp));
		options.setEmptyFolderHelp(Boolean.valueOf(emptyFolderHelp));
		options.setContentHelp(Boolean.valueOf(contentHelp));
		options.setMobileMenuHelp(Boolean.valueOf(mobileHelp));
		options.setIPadHelp(Boolean.valueOf(iPadHelp));
		options.setIPhoneHelp(Boolean.valueOf(iPhoneHelp));
		options.setSendNewsLetter(Boolean.valueOf(newsletter));
		options.setSignUploads(Boolean.valueOf(signUploads));
		options.setStoreOrigDoc(Boolean.valueOf(storeOrigDoc));
		options.setLanguage(language);
		if (null == found)
			insert(options, conn);
		else
			update(options, conn);
		return options;
	}

	/**
	 * @return the amount of stored data and the quota of a SecSign ID.
	 */
	public QuotaInfo getQuotaInfo(final String sid, final boolean trafficVolume, final Connection conn)
			throws SecResultException
	{
		final QuotaInfo info = new QuotaInfo();
		// Sums lengths and counts documents over all owned folders.
		long used = 0L;
		long count = 0L;
		for (final Folder folder : ownFolders(sid, conn))
			for (final SdeDocument doc : documentsIn(folder.getId(), conn))
			{
				count++;
				if (null != doc.getContentLength())
					used += doc.getContentLength().longValue();
			}
		info.setUsedBytes(used);
		info.setStoredDocuments(count);
		final ServerConfig settings = getContext().getSettings();
		// The settings hold megabytes, so 100 becomes 104857600 bytes.
		info.setQuotaBytes(settings.getQuotaFreeUserStorage() * 1024L * 1024L);
		info.setUploadVolume(settings.getQuotaFreeUserUpload() * 1024L * 1024L);
		info.setDownloadVolume(settings.getQuotaFreeUserDownload() * 1024L * 1024L);
		// The traffic limit is the download volume when trafficVolume is set, else the upload
		// volume.
		info.setTrafficLimit(trafficVolume ? info.getDownloadVolume() : info.getUploadVolume());
		return info;
	}

	// #########################################################################
	// Certificates and soft keys
	// #########################################################################

	/**
	 * @return the certificates of a SecSign ID.
	 */
	public UserCertificate[] getUserCertificates(final String sid) throws SecResultException
	{
		Connection conn = null;
		try
		{
			// Runs on its own connection rather than a caller's; a SecResultException from the
			// lookup passes through unchanged, any other error is logged and wrapped.
			conn = getContext().openConnection();
			final long userDbId = lookupUserDbId(sid, conn);
			return new UserCertificateManager(getContext(), null).getUserCertificatesByUserId(conn, Long.valueOf(userDbId))
					.toArray(new UserCertificate[0]);
		}
		catch (final SecResultException ex)
		{
			throw ex;
		}
		catch (final Exception ex)
		{
			Logger.logException(ex);
			throw new SecResultException("Could not read the certificates of SecSign ID '" + sid + "'", ex);
		}
		finally
		{
			getContext().releaseConnection(conn);
		}
	}

	/**
	 * Replaces the encryption certificate (type 4) of a SecSign ID; null only removes it.
	 */
	public void setEncryptionCertificate(final String sid, final byte[] cert) throws SecResultException
	{
		Connection conn = null;
		try
		{
			conn = getContext().openConnection();
			final Long userDbId = Long.valueOf(lookupUserDbId(sid, conn));
			// All type 4 certificates are deleted before the new one is registered, and both steps
			// are committed together at the end; any error rolls back both.
			new UserIdService(getContext(), null).deleteCertificatesOfType(userDbId, Integer.valueOf(4), null, conn);
			if (null != cert)
			{
				final UserCertificate encryptionCert = new UserCertificate();
				encryptionCert.setCertificateTypeId(Long.valueOf(4L));
				encryptionCert.setCertificate(cert);
				encryptionCert.setUserIdId(userDbId);
				new UserCertificateManager(getContext(), null).registerUserCertificate(encryptionCert, false, conn);
			}
			getContext().commit(conn);
		}
		catch (final Exception ex)
		{
			Logger.logException(ex);
			getContext().rollback(conn, ex);
			throw ex instanceof SecResultException ? (SecResultException) ex
					: new SecResultException("Could not set the encryption certificate of SecSign ID '" + sid + "'", ex);
		}
		finally
		{
			getContext().releaseConnection(conn);
		}
	}

	/**
	 * Adds the certificates that are valid now and not revoked to the list.
	 */
	public void collectValidCertificates(final String sid, final UserCertificate[] certificates,
			final List<UserCertificate> valid)
	{
		// Bounds are inclusive and a null bound is open, so a certificate whose end is exactly now
		// still counts; a revoked one never does.
		if (null == certificates)
			return;
		final Date now = new Date();
		for (final UserCertificate cert : certificates)
			if (null == cert.getRevocationDate() && (null == cert.getValidNotBefore() || !now.before(cert.getValidNotBefore()))
					&& (null == cert.getValidNotAfter() || !now.after(cert.getValidNotAfter())))
				valid.add(cert);
	}

	/**
	 * Stores the certificate of an imported soft key (a PKCS#12 file, or a certificate with its
	 * PKCS#8 key) of a SecSign ID.
	 */
	public void importSoftkey(final String sid, final byte[] p12, final byte[][] certAndKey, final String password)
			throws SecResultException
	{
		throw new SecResultException("Importing a soft key needs the soft key service of the SecSign ID server.",
				5500005);
	}

	public void createSoftkey(final String sid) throws SecResultException
	{
		throw new SecResultException("Creating a soft key needs the soft key service of the SecSign ID server.",
				5500005);
	}

	/**
	 * Deletes the soft key of a SecSign ID, or the one with the given ID.
	 */
	public void deleteSoftkey(final String sid, final Long softkeyId) throws SecResultException
	{
		// Without an ID every certificate except those of type 4 is deleted; with an ID only that
		// one. Each deletion has its own connection and commit, so earlier deletions stay when a
		// later one fails.
		for (final UserCertificate cert : getUserCertificates(sid))
			if (null == softkeyId ? !Long.valueOf(4L).equals(cert.getCertificateTypeId()) : softkeyId.equals(cert.getId()))
			{
				Connection conn = null;
				try
				{
					conn = getContext().openConnection();
					new UserCertificateManager(getContext(), null).delete(cert, conn);
					getContext().commit(conn);
				}
				catch (final Exception ex)
				{
					Logger.logException(ex);
					getContext().rollback(conn, ex);
					throw new SecResultException("Could not delete the soft key of SecSign ID '" + sid + "'", ex);
				}
				finally
				{
					getContext().releaseConnection(conn);
				}
			}
	}

	// #########################################################################
	// Shared access links
	// #########################################################################

	private static ByteKey hashPassword(final String password) throws SecResultException
	{
		try
		{
			// Passwords are compared as SHA-256 digests of their UTF-8 bytes.
			return new ByteKey(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
		}
		catch (final NoSuchAlgorithmException ex)
		{
			throw new SecResultException("SHA-256 is not available: " + ex.getMessage(), ex);
		}
	}

	public SharedAccess createSharedAccess(final Long docId, final Long msgId, final Long folderId,
			final String password, final boolean noInvitation, final boolean canWrite, final boolean trafficVolume,
			final boolean email, final int days, final int retention, final String ownerId, final InetAddress address,
			final Long orgId, final Connection conn) throws SecResultException
	{
		// The owner's access is checked for the first given target in the order document, message,
		// folder; all given IDs are stored.
		if (null != docId)
			getDocument(docId, ownerId, null, null, address, conn);
		else if (null != msgId)
			checkMessage(loadMessage(msgId, conn), ownerId, conn);
		else if (null != folderId)
			checkFolderAccess(folderId, ownerId, null, null, address, conn);
		final SharedAccess access = new SharedAccess();
		final byte[] secret = new byte[24];
		// 24 random bytes form the secret that the link URL carries.
		RequestContext.getRandom().nextBytes(secret);
		access.setSecret(new ByteKey(secret));
		access.setDonorSecSignId(ownerId);
		access.setSdeDocumentId(docId);
		access.setSdeMessageId(msgId);
		access.setFolderId(folderId);
		access.setPasswordHash(null == password ? null : hashPassword(password));
		access.setCanRead(Boolean.TRUE);
		access.setCanWrite(Boolean.valueOf(canWrite));
		access.setCanDelete(Boolean.FALSE);
		access.setSingleAccessOnly(Boolean.FALSE);
		access.setNotifyDonorMode(Integer.valueOf(email ? 1 : 0));
		// A positive retention wins; otherwise days are multiplied by 24 * 60, so 7 gives 10080.
		access.setRetentionPeriod(Integer.valueOf(retention > 0 ? retention : days * 24 * 60));
		access.setStartDate(new Date());
		insert(access, conn);
		access.setUrl(sharedAccessUrl(access, orgId));
		return access;
	}

	private static String sharedAccessUrl(final SharedAccess access, final Long orgId)
	{
		return getPortalUrl(orgId) + "?request=viewsharedcontent&secret=" + access.getSecretString();
	}

	private SharedAccess loadOwnSharedAccess(final long accessId, final String ownerId, final Connection conn)
			throws SecResultException
	{
		final SharedAccess criteria = new SharedAccess();
		criteria.setId(accessId);
		final SharedAccess access = findOne(criteria, conn);
		// A link of another donor fails like a missing one, with 1070010.
		if (null == access || !same(ownerId, access.getDonorSecSignId()))
			throw new SecResultException("The shared access link with ID " + accessId + " could not be found.",
					1070010);
		return access;
	}

	public SharedAccess updateSharedAccess(final long accessId, final String ownerId, final String password,
			final boolean noInvitation, final boolean canWrite, final boolean trafficVolume, final boolean email,
			final int days, final int retention, final Connection conn) throws SecResultException
	{
		final SharedAccess access = loadOwnSharedAccess(accessId, ownerId, conn);
		access.setPasswordHash(null == password ? null : hashPassword(password));
		access.setCanWrite(Boolean.valueOf(canWrite));
		access.setNotifyDonorMode(Integer.valueOf(email ? 1 : 0));
		// The retention is computed as in createSharedAccess.
		access.setRetentionPeriod(Integer.valueOf(retention > 0 ? retention : days * 24 * 60));
		update(access, conn);
		access.setUrl(sharedAccessUrl(access, null));
		return access;
	}

	public void deleteSharedAccess(final long accessId, final String ownerId, final Connection conn)
			throws SecResultException
	{
		remove(loadOwnSharedAccess(accessId, ownerId, conn), conn);
	}

	/**
	 * @return the shared access links that a SecSign ID created.
	 */
	public SharedAccess[] getSharedAccessLinks(final String ownerId, final boolean withUrl, final Connection conn)
			throws SecResultException
	{
		final SharedAccess criteria = new SharedAccess();
		criteria.setDonorSecSignId(ownerId);
		final List<SharedAccess> links = find(criteria, conn);
		if (withUrl)
			for (final SharedAccess link : links)
				link.setUrl(sharedAccessUrl(link, null));
		return links.toArray(new SharedAccess[0]);
	}

	/**
	 * Finds the shared access of a secret, as the URL carries it. An expired link is refused
	 * (1070009), as is a wrong password (1070007) when the password is to be checked.
	 */
	public SharedAccess getSharedAccess(final String accessKey, final String password, final boolean validatePassword,
			final InetAddress address, final Connection conn) throws SecResultException
	{
		if (null == accessKey)
			throw new SecResultException("No shared access secret was given.", 1070010);
		// The key is URL-decoded and then Base64-decoded into the raw secret that is looked up.
		final byte[] secret = Base64Codec.decode(StringUtil.urlDecodeUtf8(accessKey).getBytes(StandardCharsets.US_ASCII));
		final SharedAccess criteria = new SharedAccess();
		criteria.setSecret(new ByteKey(secret));
		final SharedAccess access = findOne(criteria, conn);
		if (null == access)
			throw new SecResultException("The shared access link does not exist.", 1070010);
		// Expiry applies only with a start date and a positive retention in milliseconds: a link
		// started at t fails with 1070009 once now passes t plus the retention.
		if (null != access.getStartDate() && access.getRetentionMillis() > 0
				&& access.getStartDate().getTime() + access.getRetentionMillis() < System.currentTimeMillis())
			throw new SecResultException("The shared access link has expired.", 1070009);
		// The password is checked only when asked for and when the link has one; then a missing
		// password fails like a wrong one.
		if (validatePassword && null != access.getPasswordHash()
				&& (null == password || 0 != access.getPasswordHash().compareTo(hashPassword(password))))
			throw new SecResultException("The password of the shared access link is wrong.", 1070007);
		return access;
	}

	/**
	 * Notes that the shared content was viewed and tells the donor by mail if he asked for it.
	 */
	public void registerSharedAccessView(final SharedAccess access, final String accessKey, final String password,
			final InetAddress address, final String donor, final Connection conn) throws SecResultException
	{
		access.setUsed(true);
		update(access, conn);
		// The donor is mailed only when the link's notify mode is set and not 0, as
		// createSharedAccess sets it for email.
		if (null != access.getNotifyDonorMode() && access.getNotifyDonorMode().intValue() != 0)
			sendMail(donor, false, donor, "Your shared content was viewed",
					"The content that you shared (" + access + ") was viewed from " + address + ".");
	}

	// #########################################################################
	// Mail
	// #########################################################################

	/**
	 * Sends a mail to an e-mail address, or to the e-mail address of a SecSign ID.
	 */
	public void sendMail(final String receiver, final boolean isEmail, final String senderId, final String subject,
			final String text) throws SecResultException
	{
		// For an ID the address comes from getUser; without an address 1070005 is raised before
		// the mail settings are read.
		final String to = isEmail ? receiver : getUser(receiver, null).getEmailAddress();
		if (null == to)
			throw new SecResultException("SecSign ID '" + receiver + "' has no e-mail address.", 1070005);
		final MailSettings conf = getContext().getComponentHolder().getMailSettings();
		// Mail is sent only when settings exist and their sendErrorMail flag is TRUE; otherwise
		// 1070005.
		if (null == conf || !Boolean.TRUE.equals(conf.getSendErrorMail()))
			throw new SecResultException("No mail server has been configured.", 1070005);
		// minInterval, or 0 when unset, is passed as both timeouts.
		final int timeout = null == conf.getMinInterval() ? 0 : conf.getMinInterval().intValue();
		try
		{
			MailSender.sendMail(text, null, to, null, conf.getFromAddress(), subject, null, conf.getHostPort(),
					getContext().getTlsSessionCache(), timeout, timeout);
		}
		catch (final SecSignerException ex)
		{
			Logger.logException(ex);
			throw new SecResultException("Could not send the mail to " + to + ": " + ex.getMessage(), 1070005, ex);
		}
	}

	/**
	 * Sends a mail with a link to confirm an e-mail address of a SecSign ID.
	 */
	public void sendConfirmationMail(final String sid, final String email, final Connection conn)
			throws SecResultException
	{
		final byte[] token = new byte[16];
		// 16 random bytes become a 32-character hex code in the mail text.
		RequestContext.getRandom().nextBytes(token);
		sendMail(email, true, sid, "Please confirm your e-mail address",
				"Please confirm that the e-mail address " + email + " belongs to SecSign ID " + sid + " with the code "
						+ HexUtil.toHex(token) + ".");
	}

	// #########################################################################
	// Logins and referrers
	// #########################################################################

	/**
	 * @return the ID of the referrer record.
	 */
	public String storeReferrer(final InetAddress address, final String userAgent, final String referrer,
			final Connection conn) throws SecResultException
	{
		final HttpReferrer record = new HttpReferrer();
		record.setReferrer(referrer);
		// The address is kept as text; a null address stays null.
		record.setBrowserIpAddr(null == address ? null : address.getHostAddress());
		record.setBrowserUserAgent(userAgent);
		record.setStartDate(new Date());
		insert(record, conn);
		return String.valueOf(record.getId());
	}

	/**
	 * @return the number of former portal logins of a SecSign ID.
	 */
	public long getLoginInfo(final String sid, final Connection conn) throws SecResultException
	{
		final PortalLogin criteria = new PortalLogin();
		criteria.setSecSignId(sid);
		// The count is the number of login rows stored for the sid.
		return find(criteria, conn).size();
	}

	public void saveLoginInfo(final String sid, final String sessionToken, final Connection conn)
			throws SecResultException
	{
		final PortalLogin login = new PortalLogin();
		login.setSecSignId(sid);
		// The login time is stored in milliseconds.
		login.setDateCreated(Long.valueOf(System.currentTimeMillis()));
		insert(login, conn);
	}

	/**
	 * @return the data base ID of the user of a SecSign ID.
	 */
	public long lookupUserDbId(final String sid, final Connection conn) throws SecResultException
	{
		// Works only when the store's configuration is a SecSignIdManager; any other
		// configuration, an unknown ID or one without a user ID fails with 1000005.
		if (!(getConfig() instanceof SecSignIdManager))
			throw new SecResultException("No SecSign ID service to look up SecSign ID '" + sid + "'.", 1000005);
		try
		{
			final SecSignID id = ((SecSignIdManager) getConfig()).loadSecSignId(sid, null, false, conn);
			if (null == id || null == id.getUserIdId())
				throw new SecResultException("SecSign ID '" + sid + "' is not known.", 1000005);
			return id.getUserIdId().longValue();
		}
		catch (final AuthSessionException ex)
		{
			throw new SecResultException("Could not look up SecSign ID '" + sid + "': " + ex.getMessage(), 1000005, ex);
		}
	}
}
