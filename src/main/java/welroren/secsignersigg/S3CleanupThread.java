package welroren.secsignersigg;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.portal.bo.SdeDocument;

/**
 * A thread that removes all unreferenced S3 objects that are older than some retention time.
 * Uploads of objects that are unfinished after a shorter retention time are also removed. 
 */
public class S3CleanupThread extends Thread {

	/** The time in minutes after which an unfinished multipart upload is removed. */
	private int multipartAbortMinutes;
	
	/** The time in minutes after which an unreferenced object is removed. */
	private int objectRetentionMinutes;

	/** The interval how often this thread is called in milliseconds. */
	private long cleanupIntervalMillis;
	
	/** Needed for database access. */
	private RequestContext services;

	/** The client to connect to Amazon S3 to list and remove the objects older than the retention time. */
	private AmazonS3 s3Client;
	
	/** The name of the bucket to cleanup. */
	private String bucketName;

	/** In progress upload from portal desktop. */
	private Map<String, AbstractUpload> portalDesktopUploads;

	/** In progress downloads to portal desktop. */
	private Map<String, MultipartDownload> portalDesktopDownloads;

	/** In progress SecSignID message delivery. */
	private Map<String, PendingTransfer> portalDesktopMessages;
	
	/**
	 * Constructor for the cleanup flags and initial values.
	 * This constructor removes no entries from the portal desktop map.
	 * 
	 * @param services Has the database connections to be used from here.
	 * @param s3Client The client to connect to Amazon S3 to list and remove the objects older than the retention time.
	 * @param bucketName The name of the bucket to cleanup 
	 * @param multipartAbortMinutes The time in minutes after which an unfinished multipart upload is removed
	 * @param objectRetentionMinutes The time in minutes after which an object is removed
	 */
	public S3CleanupThread(RequestContext services, AmazonS3 s3Client, String bucketName, int multipartAbortMinutes, 
			int objectRetentionMinutes) {

		// These maps are private and empty, so the portal-desktop cleanups have nothing to remove.
		this(services, s3Client, bucketName, multipartAbortMinutes, objectRetentionMinutes, new HashMap<String, AbstractUpload>(), new HashMap<String, MultipartDownload>(), new HashMap<String, PendingTransfer>());
	}

	/**
	 * All-args constructor.
	 * This constructor can remove entries from the maps for portal desktop. A shared map
	 * must be used in that case.
	 * 
	 * @param services Has the database connections to be used from here.
	 * @param s3Client The client to connect to Amazon S3 to list and remove the objects older than the retention time.
	 * @param bucketName The name of the bucket to cleanup 
	 * @param multipartAbortMinutes The time in minutes after which an unfinished multipart upload is removed
	 * @param objectRetentionMinutes The time in minutes after which an object is removed 
	 * @param portalDesktopUploads In progress upload from portal desktop that needs to be cleanup
	 * @param portalDesktopDownloads In progress download to portal desktop that needs to be cleanup
	 * @param portalDesktopMessages In progress upload from SecSignID that needs to be cleanup
	 */
	public S3CleanupThread(RequestContext services, AmazonS3 s3Client, 
			String bucketName, int multipartAbortMinutes, int objectRetentionMinutes,
			Map<String, AbstractUpload> portalDesktopUploads, Map<String, MultipartDownload> portalDesktopDownloads, 
			Map<String, PendingTransfer> portalDesktopMessages) {

		setName("S3Cleanup-" + ThreadNameUtil.getThreadName(this));

		this.multipartAbortMinutes = multipartAbortMinutes;
		this.objectRetentionMinutes = objectRetentionMinutes;
		// The thread runs at half the longer of the two times. Example: 60 and 20 minutes give 30
		// minutes. The multiplication is done in long arithmetic, so long times do not overflow.
		this.cleanupIntervalMillis = Math.max(objectRetentionMinutes, multipartAbortMinutes) * 60L * 1000 / 2;
		this.services = services;
		this.s3Client = s3Client;
		this.bucketName = bucketName;
		this.portalDesktopUploads = portalDesktopUploads;
		this.portalDesktopDownloads = portalDesktopDownloads;
		this.portalDesktopMessages = portalDesktopMessages;
		
		// Log how S3 objects and unfinished multipart uploads will be removed.
		Logger.logInfo("Unreferenced S3 objects in the bucket " + bucketName + 
				" will be removed after " + objectRetentionMinutes + " minutes.");
		Logger.logInfo("Unfinished multi part uploads to the S3 bucket " + bucketName + 
				" will be removed after " + multipartAbortMinutes + " minutes.");
	}
	
	/**
	 * The residence loop that is run every X minutes by the thread
	 */
	@Override
	public void run() {
		
		while (true) {
			
			// The first pass runs immediately at start, before any sleep.
			cleanupS3Objects();
			
			cleanupUploads();

			cleanupLocalUploads();
			
			cleanupDownloads();
			
			cleanupMessages();
			
			// Instead of measuring the start times and sleeping, we just
			// sleep one cleanupInterval. Two starts will not occur at the
			// same time, and it also does not matter at which exact minute 
			// the object is deleted after the retention time.
			
			try {
				sleep(cleanupIntervalMillis);
			} catch (InterruptedException e) {
				Logger.logWarning("S3 clean-up thread interrupted during its sleep: " + e.getMessage());
			}
		}
	}

	/**
	 * Cleans up S3 objects from cloud storage
	 */
	private final void cleanupS3Objects() {
		
		// Calculate the date before which objects are erased.
		Date cutoff = DateUtils.minutesFromNow(-objectRetentionMinutes);

		Logger.logInfo("Removing all S3 objects in the bucket " + bucketName + " older than " + cutoff + 
				" if they are not referenced by an entry the table SdeDocument.");

		// Retrieve all portal document indices in the table SdeDocument.
		DbOperations portalDb = services.getDatabase("portaldb");
		Connection connection = null;
		try {
			connection = portalDb.openConnection();

			// Create the selection template that matches the document indices of all portal documents.
			SdeDocument documentTemplate = new SdeDocument();
			
			SdeDocument baseSdeDocument = new SdeDocument();
			// A base document id of -1 is the template that decides which SdeDocument rows count
			// as references.
			baseSdeDocument.setId(-1l);
			documentTemplate.setBaseSdeDocument(baseSdeDocument);
			SdeDocumentDao sdeDocumentDao = new SdeDocumentDao(services, null);
			
			Set<Long> documentIDs = new HashSet<Long>();
			
			// Select all portal documents that match only the base fields set above in
			// the template and put their indices into a set for quick lookup.
			List<SdeDocument> documents = sdeDocumentDao.findByExample(documentTemplate, connection);
			// With no documents, the set stays empty, so every old prefixed object counts as
			// unreferenced.
			if (!documents.isEmpty()) {
				
				documentIDs = new HashSet<Long>(documents.size());
				for (SdeDocument document : documents) 
					documentIDs.add(document.getId());

				Logger.logTrace("Found " + documentIDs.size() + " document IDs in the database.");
			}

			// Retrieve all objects in the S3 bucket.
			Logger.logTrace("Listing the objects in the Amazon S3 bucket " + bucketName);
			ObjectListing objectListing = s3Client.listObjects(bucketName);

			// Follows truncated listings until the whole bucket has been scanned.
			while (true) {
				
				for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {

					// If the object is older than its retention time then check if the object
					// is referenced by a portal document in the table SdeDocument.
					if (objectSummary.getLastModified().before(cutoff)) {

						boolean isReferenced = false;
						
						// The object name starts with a prefix that gives a hint if it was a portal document.
						String objectKey = objectSummary.getKey();
						// Only keys with this prefix are compared against the table; every other
						// old object is deleted as unreferenced.
						if (objectKey.startsWith("SecSign-Port-Doc-")) {
							
							// If this prefix seems to be part of a portal document name continue checking 
							// for the IDs in the main table. Remove the prefix first.
							String remainingKey = objectKey.substring(17);
							if (!remainingKey.isEmpty()) {
	
								// Check whether a document ID is contained in the table SdeDocument.
								Long objectID = null;
								try {
									// Long.decode also accepts hex and octal forms, so "0x1A"
									// resolves to 26.
									objectID = Long.decode(remainingKey);
								}
								catch (NumberFormatException e) {
									Logger.logWarning("The S3 object ley " + objectKey + " has no valid name format for a Portal document." );
								}
								
								if (objectID != null)
									isReferenced = documentIDs.contains(objectID);
								// A key whose suffix cannot be parsed is also treated as
								// unreferenced and deleted.
								if (!isReferenced)
									Logger.logWarning("The S3 object key " + objectKey + " looks like the content of a Portal document but there "
											+ "is no matching entry in the table SdeDocument. Will remove this S3 object.");
							}
						}

						// Remove all objects that are not referenced by a portal document.
						if (!isReferenced) {
							Logger.logWarning("Removing the S3 object " + objectKey + ".");
							s3Client.deleteObject(bucketName, objectKey);
						}
					}
				}

				// In case of a high numbers of objects in the object store we may receive only a partial list. 
				// In that case the isTruncated flag is assigned to true and we need to query the next batch.
				if (objectListing.isTruncated()) {

					Logger.logTrace("Listing the next batch of objects in the Amazon S3 bucket " + bucketName);
					objectListing = s3Client.listNextBatchOfObjects(objectListing);
				}
				else
					break;
			}
			
			// Commit the transaction, in case of an exception the rollback is done by the handler.
			connection.commit();
		}
		catch (Exception e) {
		
			Logger.logError("S3 clean-up thread failed: " + e.getMessage());
			Logger.logException(e);
			
			if (connection != null) {

				Logger.logError("Rollback the database in the S3 clean-up thread due to: " + e.getMessage());
				try {
					portalDb.handleError(connection, e);
				}
				catch (SQLException e2) {
					Logger.logException(e2);
					Logger.logError("Rollback the database in the S3 clean-up thread failed due to: " + e2.getMessage());
				}
			}
		}
		finally {
			if (connection != null)
				portalDb.closeConnection(connection);
		}
		
		// Calculate the date before which uploads are aborted, can be shorter than the retention time.
		Date abortDate = DateUtils.minutesFromNow(-multipartAbortMinutes);

		Logger.logInfo("Removing all unfinished multi part uploads to the Amazon S3 bucket " + bucketName + 
				" older than " + abortDate + ".");
		
		// Abort all unfinished multi part uploads of the S3 bucket.
		TransferManager transferManager = new TransferManager(s3Client);
		try {
			transferManager.abortMultipartUploads(bucketName, abortDate );
		}
		catch (Exception e) {
			Logger.logError("Could not abort the expired multipart uploads to Amazon S3: " + e.getMessage());
		}

		Logger.logTrace("Done removing unfinished multi part S3 uploads.");
	}
	
	/**
	 * Removes unfinished upload files from the local upload directory.
	 * This is done every time we look for old S3 objects.
	 */
	private final void cleanupLocalUploads() {

		// Calculate the date before which objects are erased.
		Date cutoff = DateUtils.minutesFromNow(-multipartAbortMinutes);
		long cutoff2 = cutoff.getTime();

		Logger.logInfo("Removing all unfinished uploads to the filesystem older than " + cutoff + ".");

		// Get all files from the upload directory with correct naming.
		String dir = services.getSettings().getTransferredFilesContentDir();
	    // listFiles returns null if the directory is missing or unreadable; then there is nothing to remove.
	    File[] files = new File(dir).listFiles(new FilenameFilter() { 
	             public boolean accept(File dir, String filename)
	                  { return filename.startsWith("upload-") && filename.endsWith(".tmp"); }
	    } );
		if (files == null)
			return;
		
		for (File f : files) {
			if (f.lastModified() < cutoff2) {
				Logger.logInfo("Deleting " + f.getName() + " with last modified date " + new Date(f.lastModified()));
				if (! f.delete()) {
					Logger.logError("Can't delete file " + f.getName());
				}
			}
		}
		
	}

	/**
	 * Cleans up uploads from the portal desktop that were abandoned.
	 */
	private final void cleanupUploads() {

		// Calculate the date before which objects are erased.
		Date cutoff = DateUtils.minutesFromNow(-multipartAbortMinutes);

		Logger.logInfo("Removing all unfinished portal desktop uploads older than " + cutoff + ".");

		// Retrieve all upload objects currently in the map.
		Set<String> keys = portalDesktopUploads.keySet();

		// The map is synchronized on itself while iterating.
		synchronized(portalDesktopUploads) {
			
			Logger.logInfo("There are currently " + keys.size() + " unfinished portal desktop uploads.");
			
			// Iterate over all current keys in the map.
			Iterator<String> iterator = keys.iterator();
			while (iterator.hasNext()) {
				AbstractUpload upload = portalDesktopUploads.get(iterator.next());
				
				if (upload != null && upload.getLastUpdate().before(cutoff)) {
					Logger.logInfo("Removing unfinished Portal Desktop Upload with Objectkey \"" + upload.getObjectKey() + "\" with last modified date " + upload.getLastUpdate());
					// The upload is aborted before its entry is removed, so no reference to it
					// remains in the map.
					upload.abort();
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Cleans up downloads to the portal desktop that were abandoned.
	 */
	private final void cleanupDownloads() {

		// Calculate the date before which objects are erased.
		Date cutoff = DateUtils.minutesFromNow(-multipartAbortMinutes);

		Logger.logInfo("Removing all unfinished portal desktop downloads older than " + cutoff + ".");

		// Retrieve all download objects currently in the map.
		Set<String> keys = portalDesktopDownloads.keySet();

		// The map is synchronized on itself while iterating.
		synchronized(portalDesktopDownloads) {
			
		Logger.logInfo("There are currently " + keys.size() + " unfinished portal desktop downloads.");
			
			// Iterate over all current keys in the map.
			Iterator<String> iterator = keys.iterator();
			while (iterator.hasNext()) {
				MultipartDownload download = portalDesktopDownloads.get(iterator.next());
				
				// Age is measured from the start time, not from the last activity, so a
				// long-running download may be closed.
				if (download != null && download.getStartTime().before(cutoff)) {
					Logger.logInfo("Removing unfinished Portal Desktop Download with Objectkey \"" + download.getTempName() + "\" with last modified date " + download.getStartTime());
					download.close();
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Cleans up message with attachments uploads to SecSignID that were abandoned.
	 */
	private final void cleanupMessages() {

		// Calculate the date before which objects are erased.
		Date cutoff = DateUtils.minutesFromNow(-multipartAbortMinutes);

		Logger.logInfo("Removing all unfinished portal desktop message uploads older than " + cutoff + ".");

		// Retrieve all message objects currently in the map.
		Set<String> keys = portalDesktopMessages.keySet();

		// The map is synchronized on itself while iterating.
		synchronized(portalDesktopMessages) {

			Logger.logInfo("There are currently " + keys.size() + " unfinished portal desktop message uploads.");
			
			// Iterate over all current keys in the map.
			Iterator<String> iterator = keys.iterator();
			while (iterator.hasNext()) {
				PendingTransfer message = portalDesktopMessages.get(iterator.next());
				
				if (message != null && message.getCreated().before(cutoff)) {
					Logger.logInfo("Removing unfinished Portal Desktop Message with Attachments Upload with Objectkey \"" + message.getToken() + "\" with last modified date " + message.getCreated());
					// Only the map entry is removed; the pending transfer is not closed or aborted
					// here.
					iterator.remove();
				}
			}
		}
	}
}
