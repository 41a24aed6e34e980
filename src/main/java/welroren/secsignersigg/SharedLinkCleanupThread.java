/*
 * Background thread that periodically deletes expired shared access links from the portaldb
 * database and mails each link's creator about the removal. run loops endlessly, calling
 * removeExpiredLinks and then sleeping for the configured interval. Each pass opens one
 * connection, fetches candidate links by creation date, deletes those whose creation time plus
 * retention has passed, and commits once at the end. If any step outside the mail block throws,
 * every deletion of that pass is rolled back.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SharedAccess;

public class SharedLinkCleanupThread extends Thread
{
	/**
	 * Age limits in days, read from the settings at construction; the constructor rejects a
	 * free-user limit higher than the premium one.
	 */
	private int freeAgeLimit;
	private int premiumAgeLimit;
	/**
	 * Derived from the configured minutes, so 15 minutes gives 900000 ms.
	 */
	private long cleanupIntervalMs;
	private RequestContext context;
	private DocumentFolderService service;
	
	public SharedLinkCleanupThread(RequestContext context, DocumentFolderService service)
	throws SignerException
	{
		super();
		setName("SharedLinkCleanup-" + ThreadNameUtil.getThreadName(this));
		
		ServerConfig settings = context.getSettings();
		freeAgeLimit = settings.getSharedLinkFreeUserMaxAgeDays();
		premiumAgeLimit = settings.getSharedLinkPremiumMaxAgeDays();
		cleanupIntervalMs = settings.getSharedLinkCleanupIntervalMinutes() * 60 * 1000;
		this.context = context;
		this.service = service;
		Logger.logInfo("Shared access links created by free users will be removed after " + freeAgeLimit + " days if no earlier date is specified by the sender.");
		Logger.logInfo("Shared access links created by premium users will be removed after " + premiumAgeLimit + " days if no earlier date is specified by the sender.");
		if (freeAgeLimit > premiumAgeLimit) {
			throw new SignerException("The age limit for shared access links of free users is configured higher than the limit for premium users.");
		}
	}
	
	/**
	 * Names the shared item for the notification mail by checking the folder id, then the document
	 * id, then the message id, so the first non-null id wins; a link with none of them gives
	 * "unknown" and logs a warning.
	 */
	public static String describeAccess(SharedAccess sharedLink, DocumentFolderService service,
	Connection connection)
	throws SecResultException
	{
		// determine the kind of item the shared access link refers to
		Long folderId = sharedLink.getFolderId();
		Long documentId = sharedLink.getSdeDocumentId();
		Long messageId = sharedLink.getSdeMessageId();
		if (null != folderId) {
			Folder folder = service.getFolder(folderId.intValue(), connection);
			return "the folder \"" + folder.getName() + "\"";
		}
		else if (null != documentId) {
			return "the document \"" + service.getDocumentName(documentId.intValue(), connection) + "\"";
		}
		else if (null != messageId) {
			return "the message with the subject \"" + service.loadMessage(messageId.longValue(), false, false, connection).getSubject() + "\"";
		}
		else {
			Logger.logWarning("The shared access link with ID " + sharedLink.getId()
				+ " neither refers to a folder nor to a message nor to a document.");
			return "unknown";
		}
	}
	
	@Override
	public void run()
	{
		for (;;)
		{
			removeExpiredLinks();
			
			// sleep for a while until running the cleanup task the next time
			try {
				// An interrupt only logs a warning and does not exit the loop, which continues
				// with the next pass.
				sleep(cleanupIntervalMs);
			} catch (InterruptedException e) {
				Logger.logWarning("Shared access link clean-up thread interrupted during its sleep: " + e.getMessage());
			}
		}
	}
	
	private final void removeExpiredLinks()
	{
		Connection connection = null;
		try
		{
			connection = context.getDatabase("portaldb").openConnection();
			
			Date now = new Date();
			
			// get the date when shared links created by free users expire
			Date freeSharedLinkExpirationDate = DateUtils.daysFromNow(0);
			Logger.logInfo("Will remove all shared access links created by free users before " + freeSharedLinkExpirationDate + " from the database.");

			// get the date when shared links created by premium users expire		
			Date premiumSharedLinkExpirationDate = DateUtils.daysFromNow(-premiumAgeLimit);
			Logger.logInfo("Will remove all shared access links created by premium users before " + premiumSharedLinkExpirationDate + " from the database.");
			
			// get all shared access links which were created so long ago that they might have expired
			Logger.logTrace("Getting all shared access links older than " + freeSharedLinkExpirationDate + " from the database.");
			SharedAccess filter = new SharedAccess();
			// Condition 9 on datecreated is applied with the free-user cutoff; each returned link
			// is then tested against its own retention below, so this filter only narrows the
			// candidates.
			filter.addCondition("datecreated", 9, freeSharedLinkExpirationDate);
			SharedAccessRepository sharedAccessRepository = new SharedAccessRepository(context, null);
			Collection<SharedAccess> sharedLinks = sharedAccessRepository.find(filter, connection);
			
			// remove all shared links that are expired
			int removedLinks = 0;
			for (SharedAccess sharedLink : sharedLinks)
			{
				String donorId = sharedLink.getDonorId();
				// Expiry is the creation time plus the link's retention in milliseconds; a link
				// created at t with retention r is deleted once now is at or past t + r.
				Date sharedLinkExpirationDate = new Date(sharedLink.getDateCreated().getTime() + sharedLink.getRetentionMillis());
				if (!sharedLinkExpirationDate.after(now))
				{
					// The delete uses a fresh filter carrying only the id, so exactly one row must
					// match; any other count throws, which rolls back every deletion of this pass.
					SharedAccess sharedLinkToDelete = new SharedAccess();
					sharedLinkToDelete.setId(sharedLink.getId());
					long deletedLines = sharedAccessRepository.delete(sharedLinkToDelete, connection);
					if (deletedLines != 1) {
						throw new SecResultException("Removed " + deletedLines + " shared access links having the ID "
							+ sharedLink.getId() + " from the database instead of 1.");
					}
					
					// send an e-mail message to the donor
					try
					{
						// Mail failures in this block are caught below, so they neither roll back
						// the deletion nor stop the loop, and the link still counts as removed.
						PortalUser donorProfile = service.getProfile(donorId, connection);
						if (null != donorProfile)
						{
							String donorEMail = donorProfile.getEmail();
							if (null != donorEMail && !donorEMail.isEmpty())
							{
								// describeAccess looks up the folder, document or message rather
								// than the deleted link row, so the delete above does not affect
								// it.
								String formattedSharedItem = describeAccess(sharedLink, service, connection);
								String mailSubject = "Shared link removed in the Acme Portal";
								String mailBody = "Your shared link referring to " + formattedSharedItem
									+ " has been removed from the Acme Portal."
									+ " It had been created using your Acme ID \"" + donorId + "\".";
								mailBody += " Shared access links will be removed automatically after "
									+ premiumAgeLimit + " days.\n\n";
								mailBody += "Your Acme team";
								service.sendMail(donorEMail, Boolean.TRUE.equals(donorProfile.getHtmlMail()),
									donorId, mailSubject, mailBody);
							}
						}
					}
					catch (Exception ex) // log the error without a rollback
					{
						Logger.logError("Could not send an e-mail to the owner of an expired shared access link: " + ex.getMessage());
						Logger.logException(ex);
					}
					removedLinks++;
				}
			}
			Logger.logTrace("Removed " + removedLinks + " expired shared access links from the database.");
			// A single commit for the whole pass, made after all deletions and mails.
			connection.commit();
		}
		catch (Exception ex)
		{
			// A rollback is only possible once a connection has been opened.
			if (null != connection) {
				Logger.logError("Rollback the Acme ID database in the shared access link clean-up thread due to: " + ex.getMessage());
				try {
					context.getDatabase("portaldb")
						.rollback(connection, ex);
				} catch (SQLException e) {
					Logger.logException(e);
					Logger.logError("Rollback the Acme ID database in the shared access link clean-up thread failed due to: " + e.getMessage());
				}
			}
		}
		finally
		{
			// Closed in every case through the same database object that opened it.
			if (null != connection) {
				context.getDatabase("portaldb")
					.closeConnection(connection);
			}
		}
	}
}
