package welroren.secsignersigg;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.Region;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.BoErrorType;
import welroren.http.TCPHostPort;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;

/**
 * Base class for the storage of folders and documents: the document content
 * is kept in the file system or in Amazon S3.
 */
public class DocumentFolderStore
{
	/**
	 * Directory that holds the content files of documents with storage type 2; the constructor
	 * guarantees it is not null.
	 */
	protected String contentDir;
	/**
	 * The configuration of the SecSign ID portal.
	 */
	private AuthSessionService config;
	/**
	 * Data an implementations of business logic may need.
	 */
	protected RequestContext context;

	/**
	 * @throws SecSignerException
	 *             if the directory for transferred files has not been
	 *             configured or if the Amazon S3 client could not be
	 *             initialized.
	 */
	public DocumentFolderStore(final RequestContext config, final AuthSessionService dbAccess,
			final int storageType) throws SecSignerException
	{
		// The parameter names are swapped relative to the fields: the request context goes into
		// context and the session service into config.
		this.context = config;
		this.config = dbAccess;
		// Initialize the Amazon S3 client if that storage type is used:
		if (3 == storageType)
			initS3Client();

		// The S3 client is set up before the content directory is checked, so a missing directory
		// still fails construction after any bucket was created.
		contentDir = getContext().getSettings().getTransferredFilesContentDir();
		if (null == contentDir)
			throw new SecSignerException(
					"No directory to store the content of the transferred files has been configured. "
							+ "Property secsignidportal.transferredfiles.contentdir must have a value.");
	}

	/**
	 * Access to data an implementation of a business logic may need.
	 * 
	 * @return the config
	 */
	public AuthSessionService getConfig()
	{
		return config;
	}

	public RequestContext getContext()
	{
		return context;
	}

	/**
	 * Starts the thread that cleans up the Amazon S3 bucket if an Amazon S3
	 * client is available.
	 * 
	 * @throws SecSignerException
	 */
	public void startTransferSync() throws SecSignerException
	{
		// s3Client stays null when storage type 3 was not requested or no access key is
		// configured, and then no cleanup thread is started.
		if (null != s3Client)
		{
			// Instantiate and start the synchronization of the files in the
			// bucket.
			int essageUploadMaxAge = getContext().getSettings().getUnfinishedS3UploadsMaxAgeMinutes();
			// Both ages are in minutes and are handed to the cleanup thread together with the
			// bucket name fixed in initS3Client.
			int unreferencedContentMaxAge = getContext().getSettings().getUnreferencedS3DocsMaxAgeMinutes();
			final S3CleanupThread thread = new S3CleanupThread(context, s3Client, bucketName, essageUploadMaxAge,
					unreferencedContentMaxAge);
			thread.start();
		}
	}

	/**
	 * The client to access Amazon S3 - it's not final because it might not be
	 * initialized if no access key has been configured.
	 */
	protected AmazonS3 s3Client;

	/**
	 * With storeInS3 false this may return null; callers that pass true get either a client or a
	 * NullPointerException naming the missing property.
	 */
	final AmazonS3 getS3Client(final boolean storeInS3)
	{
		if (storeInS3)
			if (null == s3Client)
				throw new NullPointerException(
						"No Amazon S3 client available.  Property secsignidportal.storage.amazons3.access.key "
								+ "must have a value if Amazon S3 shall be used.");
		return s3Client;
	}

	/**
	 * The name of the Amazon S3 bucket. If the bucket does not exist yet, a
	 * bucket with this name will be created.
	 */
	protected String bucketName;

	/**
	 * Initializes the field {@link #s3Client}.
	 * 
	 * @throws SecSignerException
	 *             if the configuration is incomplete or if S3 access fails.
	 */
	private final void initS3Client() throws SecSignerException
	{
		// A missing access key only logs a warning and leaves s3Client null, while any other
		// missing S3 setting throws.
		final String s3AccessKey = getContext().getSettings().getS3AccessKey();
		if (null == s3AccessKey)
		{
			Logger.logWarning(
					"No Amazon S3 access key has been configured. Property secsignidportal.storage.amazons3.access.key "
							+ "must have a value if Amazon S3 shall be used.");
			return;
		}

		final String s3SecretKey = getContext().getSettings().getS3SecretKey();
		if (null == s3SecretKey)
			throw new SecSignerException(
					"No Amazon S3 secret key has been configured. Property secsignidportal.storage.amazons3.secret.key "
							+ "must have a value.");

		bucketName = getContext().getSettings().getS3BucketName();
		if (null == bucketName)
			throw new SecSignerException("No Amazon S3 bucket name been configured. "
					+ "Property secsignidportal.storage.amazons3.bucket.name must have a value.");

		final String bucketRegion = getContext().getSettings().getS3BucketRegion();
		if (null == bucketRegion)
			throw new SecSignerException(
					"No Amazon S3 region has been configured. Property secsignidportal.storage.amazons3.bucket.region "
							+ "must have a value.");

		// Connect to Amazon S3 via TLS.
		final ClientConfiguration clientConfig = new ClientConfiguration();
		clientConfig.setProtocol(Protocol.HTTPS);
		// Allows up to 1,000 pooled HTTP connections to S3.
		clientConfig.setMaxConnections(1_000);

		// Does the application server have an HTTP proxy for Amazon web service
		// requests configured?
		final RequestContext sPool = getContext();
		// Only the first configured proxy is used; further entries are ignored.
		final TCPHostPort[] proxies = null == sPool.getProxyHost() ? null
				: new TCPHostPort[] { new TCPHostPort(sPool.getProxyHost(), sPool.getProxyPort()) };
		if (null != proxies && proxies.length > 0)
		{
			// pick the first one
			final TCPHostPort proxy = proxies[0];
			Logger.logTrace("Setting the proxy " + proxy + " for Amazon web service requests.");
			clientConfig.setProxyHost(proxy.getHostName());
			clientConfig.setProxyPort(proxy.getPort());
			// Is a user name for the proxy configured as well?
			final java.net.PasswordAuthentication proxyAuth = sPool.getProxyCredentials();
			final String[] proxyUserAndPin = null == proxyAuth ? null
					: new String[] { proxyAuth.getUserName(), new String(proxyAuth.getPassword()) };

			// Proxy credentials are set only when both user name and password are present and
			// non-empty; a partial pair leaves the proxy without authentication.
			if ((null != proxyUserAndPin) && (null != proxyUserAndPin[0]) && (!proxyUserAndPin[0].isEmpty())
					&& (null != proxyUserAndPin[1])&&(!proxyUserAndPin[1].isEmpty()))
			{
				Logger.logTrace("Setting a proxy user name and password for Amazon web service requests.");
				clientConfig.setProxyUsername(proxyUserAndPin[0]);
				clientConfig.setProxyPassword(proxyUserAndPin[1]);
			}
		}

		// The client is assigned before the bucket check, so if listing or creating the bucket
		// throws, the field still holds a client.
		s3Client = new AmazonS3Client(new BasicAWSCredentials(s3AccessKey, s3SecretKey), clientConfig);

		// Check whether the bucket exists. If not, create it.
		boolean bucketExists = false;
		try
		{
			final List<Bucket> existingBuckets = s3Client.listBuckets();
			for (final Bucket bucket : existingBuckets)
			{
				final String existingBucketName = bucket.getName();
				Logger.logVerbose("Existing bucket in the Amazon S3 account: " + existingBucketName);
				// The loop keeps going after a match so every bucket of the account gets logged.
				if (bucketName.equals(existingBucketName))
					bucketExists = true;
			}
		}
		catch (final AmazonServiceException ex)
		{
			Logger.logException(ex);
			throw new SecSignerException(
					"Could not list the Amazon S3 buckets: " + ex.getMessage() + ", HTTP status code: "
							+ ex.getStatusCode() + ", AWS error code " + ex.getErrorCode() + ", error type "
							+ ex.getErrorType() + ", request ID " + ex.getRequestId());
		}
		catch (final Exception ex)
		{
			Logger.logException(ex);
			throw new SecSignerException(
					"Could not send the request to list the Amazon S3 buckets: " + ex.getMessage());
		}

		if (bucketExists)
		{
			final String bucketLocation = s3Client.getBucketLocation(bucketName);
			Logger.logInfo("Using the existing Amazon S3 bucket " + bucketName + " stored in " + bucketLocation);
		}
		else
		{
			// create a new bucket in the configured region
			Logger.logWarning("The configured Amazon S3 bucket name '" + bucketName
					+ "' does not exist yet. Creating it now in " + bucketRegion);
			try
			{
				// Region.valueOf takes the enum constant name, so the configured region must match
				// one exactly or an IllegalArgumentException is thrown and wrapped below.
				s3Client.createBucket(bucketName, Region.valueOf(bucketRegion));
			}
			catch (final AmazonServiceException ex)
			{
				Logger.logException(ex);
				throw new SecSignerException(
						"Could not create the Amazon S3 bucket: " + ex.getMessage() + ", HTTP status code: "
								+ ex.getStatusCode() + ", AWS error code " + ex.getErrorCode() + ", error type "
								+ ex.getErrorType() + ", request ID " + ex.getRequestId());
			}
			catch (final Exception ex)
			{
				Logger.logException(ex);
				throw new SecSignerException(
						"Could not send the request to create the Amazon S3 bucket: " + ex.getMessage());
			}
		}
	}

	final String getBucketName()
	{
		return bucketName;
	}

	// #########################################################################
	// The methods in this section deal with the storage and retrieval of the
	// document data .
	// #########################################################################

	/**
	 * Prepares the access to the document data: for storage type ID 2 the
	 * content file in the file system is assigned, for storage type ID 3 the
	 * Amazon S3 object key.
	 * 
	 * @param sdeDoc
	 *            the document to get data for.
	 * @param docLogId
	 *            the requester of the document, used in the error message.
	 * @return the same document with its content file or S3 key set.
	 * @throws SecResultException
	 *             if the storage type of the document is not supported.
	 */
	protected SdeDocument prepareDocument(final SdeDocument sdeDoc, final String docLogId)
			throws SecResultException
	{
		final long documentId = sdeDoc.getId();
		// Storage type 2 is the file system and 3 is Amazon S3; any other value is rejected.
		switch (sdeDoc.getDocStorageTypeId().intValue())
		{
			case 2:
				Logger.logTrace("Retrieving the encrypted document from the filesystem.");
				final File docFile = getDocumentFile(documentId);
				sdeDoc.setContentFile(docFile);
				return sdeDoc;
			case 3:
				// this is just to store the S3 object key in the object
				// returned to the caller of the method:
				sdeDoc.setContentS3Key("SecSign-Port-Doc-" + documentId);
				return sdeDoc;
			default:
				throw new SecResultException(
						"The document with ID " + documentId + " requested by " + docLogId + " has the "
								+ "unsupported storage type ID " + sdeDoc.getDocStorageTypeId());
		}
	}

	/**
	 * Derives the document file in the file system from the document ID.
	 * 
	 * @param documentId
	 *            the ID of the document record.
	 * @return the file in the file system to keep the content of the document.
	 */
	protected File getDocumentFile(final long documentId)
	{
		// File name is derived from the ID, e.g. ID 42 gives contentDir/docCont-42.
		return new File(new File(contentDir), "docCont-" + documentId);
	}

	/**
	 * Check access - empty implementation that does nothing at all.<br>
	 * This is protected because it will be overwritten by derived classes.
	 * 
	 * @param folderId
	 *            the ID of the folder to request information about.
	 * @param requeseterId
	 *            the SecSign ID of the requester (can be the same as the folder
	 *            owner).
	 * @param owner
	 *            the owner of the folder if that is known.
	 * @param name
	 *            the name of the folder.
	 * @param checker
	 *            the IP where the request comes from.
	 * @param conn
	 *            connection to the database.
	 * @throws SecResultException
	 *             if access is denied.
	 */
	protected void checkFolderAccess(final long folderId, final String requeseterId, final String owner,
			final String name, final InetAddress checker, final Connection conn) throws SecResultException
	{
	}

	/**
	 * Gets all folders owned by a SecSign ID from the data base.
	 * 
	 * @param ownerId
	 *            the SecSign ID of the folder owner.
	 * @param conn
	 *            DB connection to use.
	 * @return a list of folders owned by the specified SecSign ID.
	 * @throws SQLException
	 *             in case of DB problems.
	 */
	@NotNull
	public List<Folder> listFolders(final String ownerId, final Connection conn) throws SQLException
	{
		final Folder folderCriteria = new Folder();

		folderCriteria.setOwnerSecSignId(ownerId);
		final FolderDao dao = BlFactory.getInstance(FolderDao.class);
		return dao.findByExample(folderCriteria, conn);
	}

	/**
	 * Gets a folder owned by a SecSign ID from the data base.
	 * 
	 * @param ownerId
	 *            the SecSign ID of the folder owner.
	 * @param folderId
	 *            ID of the folder to retrieve.
	 * @param conn
	 *            DB connection to use.
	 * @return the folder with that ID.
	 * @throws SQLException
	 *             in case of DB problems.
	 * @throws FolderNotFoundException
	 *             if the folder could not be found with the specified owner or
	 *             was found more than once.
	 */
	@NotNull
	public Folder getFolder(final String ownerId, final Long folderId, final Connection conn)
			throws SQLException, FolderNotFoundException
	{
		final Folder folderCriteria = new Folder();

		folderCriteria.setOwnerSecSignId(ownerId);
		folderCriteria.setId(folderId);
		final FolderDao dao = BlFactory.getInstance(FolderDao.class);
		final List<Folder> folders = dao.findByExample(folderCriteria, conn);
		// The criteria match on both owner and ID, so a folder of another owner is reported as not
		// found.
		if (folders.isEmpty())
			throw new FolderNotFoundException("Folder with ID '" + folderId + "' could not be found.");
		if (folders.size() > 1)
			throw new FolderNotFoundException(
					"Found " + folders.size() + "instances of a folder with ID '" + folderId + "'.");
		return folders.get(0);
	}

	/**
	 * Creates a folder of type 7 in the data base.
	 * <p>
	 * The requester does not have to be the owner.
	 * </p>
	 * 
	 * @param ownerId
	 *            the SecSign ID of the requester.
	 * @param folderName
	 *            the name of the new folder.
	 * @param parentId
	 *            ID of its parent folder, <code>null</code> means the folder is
	 *            located in the folder "Home", that is created if needed.
	 * @param conn
	 *            the DB connection used for accessing the DB and for creating
	 *            the server events.
	 * @return the ID of the new folder.
	 * @throws SecResultException
	 *             if the folder could not be created
	 */
	public long createFolder(final String ownerId, final String folderName, final Long parentId, final Connection conn)
			throws SecResultException
	{
		return createFolder(ownerId, folderName, 7L, parentId, null, conn);
	}

	/**
	 * Creates a folder in the data base.
	 * <p>
	 * The requester does not have to be the owner.
	 * </p>
	 * 
	 * @param ownerId
	 *            the SecSign ID of the requester.
	 * @param folderName
	 *            the name of the new folder.
	 * @param folderType
	 *            the type of the folder to create.
	 * @param parentId
	 *            ID of its parent folder, <code>null</code> means the folder is
	 *            located in the folder "Home", that is created if needed
	 *            (unless the Home folder itself is created).
	 * @param resName
	 *            an optional resource name to store with the folder, can be
	 *            <code>null</code>.
	 * @param conn
	 *            the DB connection used for accessing the DB and for creating
	 *            the server events.
	 * @return the ID of the new folder.
	 * @throws SecResultException
	 *             if the folder could not be created
	 */
	public long createFolder(final String ownerId, final String folderName, final long folderType, Long parentId,
			final String resName, final Connection conn) throws SecResultException
	{
		Objects.requireNonNull(ownerId, "Missing the requesters's SecSign ID in create-folder-request.");
		Objects.requireNonNull(folderName, "Missing the folder name in create-folder-request.");
		// An empty name is rejected with code 1041002, while a null name throws a
		// NullPointerException above.
		if (folderName.isEmpty())
			throw new SecResultException("Could not create the folder '" + folderName + "' for SecSign ID " + ownerId,
					1041002);
		final FolderDao folderDao = new FolderDao(getContext(), null);
		Logger.logInfo("Creating the folder '" + folderName + "', type=" + folderType + " for SecSign ID " + ownerId
				+ " with parent folder ID " + parentId + ".");
		String parentFolderOwner = null;
		// Default error code, replaced below only when the insert failure is recognized.
		int errorCode = 3000000;
		Folder parentFolder = null;
		if (null != parentId)
		{
			// check who owns the parent folder and whether the requester has
			// access to it
			final Folder folderCriteria = new Folder();
			folderCriteria.setId(parentId);
			List<Folder> parentFolders;
			try
			{
				parentFolders = folderDao.findByExample(folderCriteria, conn);
			}
			catch (final Exception ex)
			{
				Logger.logException(ex);
				throw new SecResultException(
						"Could not check in the database who is the owner of the folder with ID " + parentId,
						3000000, ex);
			}
			final int parentFolderCount = parentFolders.size();
			if (parentFolders.size() == 1)
			{
				parentFolder = parentFolders.get(0);
				parentFolderOwner = parentFolder.getOwnerSecSignId();
				// Ownership is compared case-insensitively; other requesters go through
				// checkFolderAccess, which does nothing in this class.
				if (ownerId.equalsIgnoreCase(parentFolderOwner))
				{
					Logger.logTrace("Folder creation allowed because the requester is the owner of the parent folder.");
				}
				else
				{
					// intValue narrows the parent ID before it is widened back to long.
					checkFolderAccess(parentId.intValue(), ownerId, null, null, null, conn);
				}
			}
			else
				throw new SecResultException("Could not create a folder for SecSign ID '" + ownerId
						+ "' since the specified parent folder ID " + parentId + " was found " + parentFolderCount
						+ " times in the database.", 3000001);
		}
		else
		{
			parentFolderOwner = ownerId;
			// Only the Home folder (type 1) may be created without a parent; every other type is
			// placed into Home, creating Home first if needed.
			if (folderType != 1L)
				try
				{
					// assign the default parent folder:
					parentId = getOrCreateSystemFolder(1L, "Home", ownerId, conn);
				}
				catch (final Exception ex)
				{
					Logger.logException(ex);
					throw new SecResultException(
							"Could not get the 'Home' folder of the requester SecSign ID '" + ownerId + "'",
							3000002, ex);
				}
		}

		final Folder folder = new Folder();
		// The new folder gets the owner of the parent folder, not necessarily the requester.
		folder.setOwnerSecSignId(parentFolderOwner);
		folder.setName(folderName);
		folder.setFolderTypeId(folderType);
		folder.setParentId(parentId);
		if (resName != null)
			folder.setResourceName(resName);
		folder.setAccessType(Long.valueOf(4L));
		folder.setStatus(Long.valueOf(2L));
		folder.setFpc(Integer.valueOf(1));
		// the sort and label types that a folder of this version must have (by name, no label), and its date
		folder.setSortTypeId(Long.valueOf(1L));
		folder.setLabelTypeId(Integer.valueOf(0));
		folder.setDateCreated(new Date());
		try
		{
			folderDao.insert(folder, conn);
		}
		catch (final Exception ex)
		{
			Logger.logException(ex);
			Logger.logError("Could not create the folder '" + folderName + "' for SecSign ID " + ownerId
					+ " with parent folder ID " + parentId + ".");
			String[] msgArgs = null;
			// Try to determine the reason for the failure.
			if (folderDao.getDbAdapter().isUniqueViolationError(ex))
			{
				errorCode = 4000000;
				msgArgs = new String[] { folderName };
			}
			else if (ex instanceof SQLException)
			{
				final String sqlStatus = ((SQLException) ex).getSQLState();
				// SQL state 72000 is mapped to the same error code as a name that is too long.
				if (("72000".equals(sqlStatus)))
				{
					errorCode = 1040009;
					msgArgs = new String[] { folderName };
				}
			}
			else if (ex instanceof LengthLimitException)
			{
				final LengthLimitException lengthEx = (LengthLimitException) ex;
				if (BoErrorType.TOO_LONG.equals(lengthEx.getErrorTypeId()))
				{
					errorCode = 1040009;
					msgArgs = new String[] { folderName };
				}
			}
			throw new SecResultException("Could not create the folder '" + folderName + "' for SecSign ID " + ownerId,
					errorCode, msgArgs, ex);
		}
		// Only folder types 7 and 10 record a creation event; system folders do not.
		if (folderType == 7L || folderType == 10L)
		{
			final String eventTitle = "New folder was created";
			final String eventText = "A new folder '" + folderName + "' was created in '"
					+ (parentFolder != null ? parentFolder.getName() : "null") + "'.";
			// Relies on the insert having filled in the generated ID and creation date.
			final long folderId = folder.getId().longValue();
			recordFolderEvent(folderId, folder.getDateCreated(), ownerId, 2,
					folderName, 1, true, true, eventTitle, eventText, conn);
		}
		// The long ID is narrowed through intValue, so IDs above Integer.MAX_VALUE would be
		// returned wrongly.
		return folder.getId().intValue();
	}

	/**
	 * Gets the system folder of a type such as "Sent". First it checks
	 * whether exactly one folder of the specified type exists. If none exists,
	 * it creates it, inside "Home" unless that type is the Home folder (type
	 * 1). An existing system folder that is not inside "Home" is moved there.
	 * 
	 * @param type
	 *            the type of the folder.
	 * @param name
	 *            the name if the folder needs to be created.
	 * @param ownerId
	 *            the SecSign ID of the folder owner.
	 * @param conn
	 *            the DB connection used for accessing the DB.
	 * @return the ID of the folder.
	 * @throws SecResultException
	 *             if the folder could not be retrieved or created
	 */
	protected long getOrCreateSystemFolder(final long type, final String name, final String ownerId,
			final Connection conn) throws SecResultException
	{
		// Home is the root and has no parent, so the parent lookup and move are skipped for it.
		final boolean isHome = type == 1L;
		final FolderDao folderDao = new FolderDao(getContext(), null);
		final Folder folderCriteria = new Folder();
		folderCriteria.setOwnerSecSignId(ownerId);
		folderCriteria.setFolderTypeId(type);
		List<Folder> folderList;
		try
		{
			folderList = folderDao.findByExample(folderCriteria, conn);
		}
		catch (final Exception ex)
		{
			Logger.logException(ex);
			throw new SecResultException(
					"Could not retrieve the " + name + " folder of the SecSign ID '" + ownerId + "': "
							+ ex.getMessage());
		}

		if (folderList.isEmpty())
		{
			// Create the folder:
			Logger.logVerbose(
					"The folder '" + name + "' of the SecSign ID '" + ownerId + "' does not exist yet. Creating it now.");
			Long inboxsParentId = null;
			// Need the ID of the Home folder as the parent
			if (!isHome)
			{
				final Folder homeCriteria = new Folder();
				homeCriteria.setOwnerSecSignId(ownerId);
				homeCriteria.setFolderTypeId(Long.valueOf(1L));
				final List<Folder> homeList;
				try
				{
					homeList = folderDao.findByExample(homeCriteria, conn);
				}
				catch (final Exception ex)
				{
					Logger.logException(ex);
					throw new SecResultException(
							"Could not retrieve the Home folder of the SecSign ID '" + ownerId + "': "
									+ ex.getMessage());
				}

				if (homeList.isEmpty())
				{
					Logger.logVerbose(
							"The folder Home of the SecSign ID '" + ownerId + "' does not exist yet. Creating it now.");
					// Creating Home here goes through createFolder with type 1, which does not
					// look up a parent and so cannot recurse back into this method.
					inboxsParentId = Long.valueOf(
							createFolder(ownerId, "Home", 1L, null, null, conn));
				}
				else
				{
					if (homeList.size() != 1)
						throw new SecResultException("Found " + homeList.size() + " instances of the "
								+ "folder " + "Home" + " of the SecSign ID '" + ownerId
								+ "' in the data base.");
					inboxsParentId = homeList.get(0).getId();
				}
			}
			return createFolder(ownerId, name, type, inboxsParentId, null, conn);
		}
		else if (folderList.size() == 1)
		{
			final Folder systemFolder = folderList.get(0);
			if (!isHome)
			{
				final Folder parentCriteria = new Folder();
				parentCriteria.setOwnerSecSignId(ownerId);
				parentCriteria.setFolderTypeId(Long.valueOf(1L));
				Folder parentFolder;
				try
				{
					List<Folder> parentList;
					parentList = folderDao.findByExample(parentCriteria, conn);
					// Thrown inside the try so it is rewrapped by the catch below as a
					// SecResultException.
					if (parentList.size() != 1)
						throw new SecSignerException("Found " + parentList.size() + " instances of the "
								+ "folder " + "Home" + " of the SecSign ID '" + ownerId
								+ "' in the data base.");
					parentFolder = parentList.get(0);
				}
				catch (final Exception ex)
				{
					Logger.logException(ex);
					throw new SecResultException("Could not retrieve the Inbox folder of the "
							+ "SecSign ID '" + ownerId + "': " + ex.getMessage());
				}
				if (parentFolder != null)
				{
					final Long inboxParent = systemFolder.getParentId();
					// A system folder whose parent is not Home is moved there through
					// notifyFolderChange, which does nothing in this class.
					if (!parentFolder.getId().equals(inboxParent))
					{
						// The system folder is not inside the Home folder:
						// move it there.
						notifyFolderChange(new long[] { systemFolder.getId() }, ownerId, parentFolder.getId(), true,
								true, conn);
					}
				}
			}

			return systemFolder.getId().intValue();
		}
		else
			throw new SecResultException("Found " + folderList.size() + " instances of the "
					+ "folder " + name + " of the SecSign ID '" + ownerId + "' in the data base.");
	}

	/**
	 * Gets the folder ID of a system folder. If it is missing, the default
	 * folders are created.
	 * 
	 * @param type
	 *            the type of the folder to return.
	 * @param ownerId
	 *            the owner of the folder to find.
	 * @param conn
	 *            connection to the data base.
	 * @return
	 *         <ul>
	 *         <li><code>null</code> if no folder of that type was found and
	 *         creating the folder did not work.</li>
	 *         <li>The ID of the requested folder, otherwise.</li>
	 *         </ul>
	 * @throws SecResultException
	 *             if the folder could not be retrieved or exists more than
	 *             once.
	 */
	public Long getFolderId(final long type, final String ownerId, final Connection conn) throws SecResultException
	{
		// Passes createMissing true so a missing folder triggers creating the default folders
		// once.
		return lookupFolderId(type, ownerId, true, conn);
	}

	/**
	 * Private method for getFolderId.
	 * 
	 * @param type
	 *            the type of the folder to find.
	 * @param ownerId
	 *            the owner of the folder to find.
	 * @param createMissing
	 *            <code>false</code> means the missing folder shall not be
	 *            created, this is useful to avoid infinite recursion.
	 * @param conn
	 *            connection to the data base.
	 * @return
	 *         <ul>
	 *         <li><code>null</code> if no folder of that type was found and
	 *         creating the folder did not work.</li>
	 *         <li>The ID of the requested folder, otherwise.</li>
	 *         </ul>
	 * @throws SecResultException
	 *             if the folder could not be retrieved or conflicting folders
	 *             of the same type exist.
	 */
	private final Long lookupFolderId(final long type, final String ownerId, final boolean createMissing,
			final Connection conn) throws SecResultException
	{
		final FolderDao folderDao = new FolderDao(getContext(), null);
		final Folder folderCriteria = new Folder();
		folderCriteria.setOwnerSecSignId(ownerId);
		folderCriteria.setFolderTypeId(type);
		List<Folder> folderList;
		try
		{
			folderList = folderDao.findByExample(folderCriteria, conn);
		}
		catch (final Exception ex)
		{
			Logger.logException(ex);
			throw new SecResultException(
					"Could not retrieve the " + type + " folder of the SecSign ID '" + ownerId, ex);
		}

		final int folderCount = folderList.size();
		if (folderCount > 1)
			throw new SecResultException("Found " + folderList.size() + " instances of the "
					+ "folder " + type + " of the SecSign ID '" + ownerId + "' in the data base.");
		if (folderCount == 1)
			return folderList.get(0).getId();

		if (createMissing)
		{
			// Create all default folders, then look again.
			try
			{
				createDefaultFolders(ownerId, conn);
				// The second lookup passes false so a folder type that createDefaultFolders does
				// not create returns null instead of recursing forever.
				return lookupFolderId(type, ownerId, false, conn);
			}
			catch (final Exception ex)
			{
				Logger.logException(ex);
				// Any failure while creating the defaults is only logged and reported as null.
				return null;
			}
		}
		return null;
	}

	/**
	 * Creates the default folders "Home", "Inbox", "Sent", "Drafts" and
	 * "Applications" if they are still missing.
	 * 
	 * @param ownerId
	 *            the SecSign ID of the folder owner.
	 * @param conn
	 *            the DB connection used for accessing the DB.
	 * @return the ID of the "Home" folder.
	 * @throws SecResultException
	 *             if an error occurs
	 */
	public long createDefaultFolders(final String ownerId, final Connection conn) throws SecResultException
	{
		// Home is created first so the following system folders find it as their parent.
		final long homeId = getOrCreateSystemFolder(1L, "Home", ownerId, conn);
		getOrCreateSystemFolder(2L, "Inbox", ownerId, conn);
		getOrCreateSystemFolder(3L, "Sent", ownerId, conn);
		getOrCreateSystemFolder(5L, "Drafts", ownerId, conn);
		getOrCreateSystemFolder(8L, "Applications", ownerId, conn);
		return homeId;
	}

	/**
	 * Moves folders into a new parent folder - empty implementation.<br>
	 * This is protected because it will be overwritten by derived classes.
	 * 
	 * @param newState
	 *            IDs of the folders to move.
	 * @param ownerId
	 *            the owner of the folders.
	 * @param oldParentId
	 *            the ID of the folder to contain the listed folders.
	 * @param selfNotify
	 *            flag passed on by the callers.
	 * @param publish
	 *            flag passed on by the callers.
	 * @param conn
	 *            the DB connection used for accessing the DB and for creating
	 *            the server events.
	 * @throws SecResultException
	 *             if the change could not be made.
	 */
	protected void notifyFolderChange(final long[] newState, final String ownerId, final long oldParentId,
			final boolean selfNotify, final boolean publish, final Connection conn) throws SecResultException
	{
	}

	/**
	 * Records an event when a folder was created or modified - empty
	 * implementation.
	 * 
	 * @param folderId
	 *            ID of the folder the event affects.
	 * @param createDate
	 *            creation DB timestamp of the folder.
	 * @param ownerId
	 *            the SecSign ID of the requester.
	 * @param opCode
	 *            the type of the action that triggered the event.
	 * @param folderName
	 *            the name of the folder.
	 * @param source
	 *            the source of the event.
	 * @param isVisible
	 *            flag passed on by the callers.
	 * @param isReplayable
	 *            flag passed on by the callers.
	 * @param resName
	 *            a short string suitable as a subject to describe the event.
	 * @param resText
	 *            the text describing the event.
	 * @param conn
	 *            the DB connection used for accessing the DB and for creating
	 *            the server events.
	 * @throws SecResultException
	 */
	protected void recordFolderEvent(final long folderId, final Date createDate, final String ownerId,
			final int opCode, final String folderName, final int source, final boolean isVisible,
			final boolean isReplayable, final String resName, final String resText, final Connection conn)
			throws SecResultException
	{
	}
}
