package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.AccessToken;

/**
 * A thread that cleans up all expired tokens from the database
 * and stale entries from the map of unfinished access token requests.
 */
public class AccessTokenCleanupThread extends Thread {

	/**
	 * Creates a clean-up thread to remove expired tokens from the DB and the cache.
	 * 
	 */
	public AccessTokenCleanupThread() {
		
		// Daemon thread, so it never keeps the JVM alive on its own.
		setName("AccessTokenCleanup" + ThreadNameUtil.getThreadName(this) + ">" + ThreadNameUtil.getCurrentThreadName());
		setDaemon(true);
	}
	
	/**
	 * Starts the thread and logs it.
	 */
	@Override
	public synchronized void start() {
		super.start();
		Logger.logInfo("Access Token Cleanup Thread started.");
	}
	
	@Override
	public void run() {
		
		Logger.logTrace("Starting run loop for Access Token Cleanup Thread");
		
		// Sleeps before the first pass, so the first cleanup happens about 15 minutes after start.
		while (true) {
			
			// An interrupt is only logged; the loop goes on to clean up early and never ends.
			try {
				// run every 15 Minutes
				sleep(15 * 60 * 1000);
			} catch (InterruptedException e) {
				Logger.logError("Access Token Cleanup Thread interrupted while waiting: " + e.getMessage());
				Logger.logException(e);
			}
			
			// The two cleanups are independent, and a failure in the database step is caught
			// inside it, so the map cleanup still runs.
			deleteExpiredTokens();
			
			removeStaleRequests();
		}
	}

	/**
	 * Removes all stale entries in the cache of unfinished
	 * access token requests.
	 * 
	 */
	private static void removeStaleRequests() {
		
		// remove entries older than 5 minutes
		Set<String> keySet = AccessTokenRestResource.getUnfinishedRequests().keySet();
		// The keys are collected first and removed afterwards, so the map is not changed while its
		// key set is being iterated.
		List<String> deleteKeys = new LinkedList<String>();
		Date olderThan = DateUtils.minutesFromNow(-5);
		for (String key: keySet) {
			Map<String,Object> map = AccessTokenRestResource.getUnfinishedRequests().get(key);
			// Every entry is expected to be a map holding a "DateCreated" Date; a missing value
			// would throw here and end the thread.
			Date date = (Date)map.get("DateCreated");
			if (date.before(olderThan))
				deleteKeys.add(key);
		}
		
		Logger.logTrace("Will remove " + deleteKeys.size() + " unfinished requests for access tokens older than " + olderThan);
		for (String key: deleteKeys)
			AccessTokenRestResource.getUnfinishedRequests().remove(key);
	}

	/**
	 * Removes all expired tokens from the database.
	 * 
	 * A new database connection is retrieved.
	 * 
	 */
	private static void deleteExpiredTokens() {

		Connection connection = null;
		try {
			// Uses the "secpkidb" connection, and all deletions happen in one transaction.
			connection = RequestContext.getInstance().getDatabase("secpkidb").openConnection();
			connection.setAutoCommit(false);
			AccessTokenDao dao = new AccessTokenDao(RequestContext.getInstance(), null);
			List<AccessToken> expiredTokens = dao.findExpiredTokens(connection);
			if (!expiredTokens.isEmpty()) {
				Logger.logTrace("Deleting " + expiredTokens.size() + " expired Access Tokens from the DB");
				for (AccessToken t : expiredTokens) {
					Logger.logTrace("Deleting expired AccessToken from the DB for SecSignIdId " 
								+ t.getSecSignIdId() + " created on " + t.getDateCreated() + " valid until " + t.getValidUntil());
					// A fresh object carrying only the id is passed to deleteToken, presumably so
					// that only the id selects the row.
					AccessToken at = new AccessToken();
					at.setId(t.getId());
					dao.delete(at, connection);
				}
			}
			else {
				Logger.logTrace("No expired Access Tokens to delete from the DB");
			}
			connection.commit();
		} catch (Exception e) {
			Logger.logError("Exception in Access Token Cleanup Thread: " + e.getMessage());
			Logger.logException(e);
			try {
				// handle error during expiredTokens or rollback after error
				RequestContext.getInstance().getDbOperations().handleError(connection, e);
				
			} catch (SQLException e2) {
				Logger.logException(e2);
				Logger.logError("Rollback of Access Token Cleanup Thread failed due to: " + e2.getMessage());
			}
		} finally {
			RequestContext.getInstance().getDatabase("secpkidb").closeConnection(connection);
		}
	}
}
