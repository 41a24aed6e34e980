package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntHistry;

/**
 * Holds the single shared instance; the counter updates themselves are static and never touch it.
 */
public class UserContingentCounters {
	
	private static UserContingentCounters instance;
	
	/**
	 * A second construction attempt fails, so getInstance is the only way to obtain the object.
	 */
	private UserContingentCounters() {
		if (null != instance)
			throw new IllegalStateException("There can only be one instance of UserContingentCounters.");
	}
	
	/**
	 * The null check and the assignment are not synchronized, so two threads calling this at the
	 * same time can both see null.
	 */
	public static UserContingentCounters getInstance(){
		if (instance == null)
			instance = new UserContingentCounters();
		
		return instance;
	}
	
	/**
	 * Updates the user contingent counters of the user with the given userId
	 * as described by delta. If the contingent is disabled for the user then nothing is done.
	 * </br>
	 * The current information about the user contingents is retrieved from the database.
	 * The update is applied. The history of user contingents is filled with the update data.</br>
	 * The user must have an assigned and confirmed contingent for a successful update.
	 * 
	 * @param delta delta of the contingent used. Null values are ignored. Use negative values to free used contingent items.
	 * @param userId with reference to User
	 * @param secSignId with reference to secSignID
	 * @throws SecSignerException Contingent reached / DB access failed   
	 */
	public static synchronized void updateCounters(UserContingentUpdate delta, Long userId, SecSignID secSignId, String signerEmail)
										throws SecSignerException {
		
		// If the contingent is disabled, this returns before any connection is opened or any
		// counter is checked.
		if (!UserConfigDao.isEnableUserContngnt(userId))
			return; // do nothing when contingent is disabled for that user
		
		UserContingentUpdate update = delta; 
		Connection connection = null;
		DbOperations dbOps = RequestContext.getInstance().getDbOperations();
		try {
			connection = dbOps.openConnection();
			// The counter update and the history insert run in one transaction, so either both are
			// committed or neither is.
			connection.setAutoCommit(false);
			
			applyUpdate(update, true, secSignId, signerEmail, connection);
			
			connection.commit();
		} catch (Exception e) {
			Logger.logError("Rollback user contingent counter update due to: " + e.getMessage());
			Logger.logException(e);
			try {
				dbOps.handleError(connection, e);
			} catch (SQLException e2) {
				Logger.logException(e2);
				Logger.logError("Rollback user contingent counter update failed due to: " + e2.getMessage());
			}
			// Only contingent errors are rethrown to the caller; database and other failures are
			// logged, rolled back and then swallowed.
			if (e instanceof SecSignerException) {
				// avoid masking the user contingent exceptions 
				try {
					// close the connection before rethrowing
					dbOps.closeConnection(connection);
				} catch (Exception e2) {
					Logger.logException(e2);
				} finally {
					// Setting the reference to null here makes the finally block pass null instead
					// of closing the same connection a second time.
					connection = null;
				}
				throw new SecSignerException(e.getMessage());
			}
		} finally {
			try {
				dbOps.closeConnection(connection);
			} catch (Exception e1) {
				Logger.logException(e1);
			}
		}
	}
	
	/**
	 * Runs the same quota check as updateCounters but persists nothing, on a connection supplied
	 * and owned by the caller.
	 */
	public static void checkCounters(UserContingentUpdate delta, Long userId, Connection connection)
	throws SecSignerException {
		
		if (!UserConfigDao.isEnableUserContngnt(userId))
			return; // do nothing when contingent is disabled for that user
		
	applyUpdate(delta, false, null, null, connection);		
	}
	
	/**
	 * Updates user contingent counters with or without persisting the result in DB.
	 * 
	 * @param update user contingent counter update
	 * @param persist boolean which determines if update is actually persisted to DB
	 * @param secSignId SecSignID of the user, or null to look it up by the userIdId of the update
	 * @param connection connection to DB
	 */
	private static void applyUpdate(UserContingentUpdate update, boolean persist, 
				SecSignID secSignId, String signerEmail, Connection connection) throws SecSignerException {
		// delta object must be set
		if (update == null) {
			throw new SecSignerException("Update object is null");
		}
		
		// Every later lookup of the assignment, the contingent and the user name is keyed by this
		// id.
		if(update.userIdId == null) {
			throw new SecSignerException("Update.userIdId object is null");
		}
		// seal counters are ignored
		update.advancedSeal = null;
		// This clears the caller's own delta object, so the seal fields stay null after the call
		// returns.
		update.qualifiedSealId = null;
		update.qualifiedSeal = null;
		// Check if update request has changes 
		if (update.simpleSig == null && update.advancedSig == null && 
			update.advancedSeal == null && update.qualifiedSealId == null && 
			update.qualifiedSig == null &&
			update.qualifiedSeal == null && update.simpleRmtSig == null && 
			update.advancedRmtSig == null && update.qualifiedRmtSig == null &&
			update.qualifiedRmtSeal == null &&
			update.identification == null) {
			// this update is empty, so nothing to do
			return;
		}
		// SQL and business-object errors are both rewrapped as SecSignerException, so callers only
		// ever see one exception type.
		try {
			// get the contingent assignment
			UsrCntngntAssignDao uAssignDao = new UsrCntngntAssignDao(RequestContext.getInstance(), null);
			UsrCntngntAssign uAssign = uAssignDao.getAssignByUserId(update.userIdId, connection);
			if (uAssign == null) {
				throw new SecSignerException("No user contingent assigned to sign or identify to userIdId " + update.userIdId + ".");
			}
			// The first check already threw on null, so only an assigned but unconfirmed
			// invitation reaches this error.
			if (uAssign != null && !uAssign.getConfirmed()) {
				throw new SecSignerException("The pending user contingent invitation is not confirmed yet. The user (userIdId " + update.userIdId + ") is not allowed to sign or identify.");
			}
			
			// find the corresponding contingent
			UserContingentDao userContingentDao = new UserContingentDao(RequestContext.getInstance(), null);
			UserContingent uContingent = userContingentDao.getById(uAssign.getUserContingentId(), connection);
			if (uContingent == null) {
				throw new SecSignerException("No user contingent found to sign or identify.");
			}
			
			Logger.logTrace("Checking UserContingentUpdate: " + update);
			Logger.logTrace("Current UserContingent: " + uContingent);
			
			// if the request has changes check them against the contingent
			checkQuota(update.simpleSig, uContingent.getSimpleSig(), "Simple Signatures");
			checkQuota(update.advancedSig, uContingent.getAdvancedSig(), "Advanced Signatures");
			checkQuota(update.advancedSeal, uContingent.getAdvancedSeal(), "Advanced Seals");
			checkQuota(update.qualifiedSealId, uContingent.getQualifiedSealId(), "Qualified Seal IDs");
			checkQuota(update.qualifiedSig, uContingent.getQualifiedSig(), "Qualified Signatures");
			checkQuota(update.qualifiedSeal, uContingent.getQualifiedSeal(), "Qualified Seals");
			checkQuota(update.simpleRmtSig, uContingent.getSimpleRmtSig(), "Simple Remote Signatures");
			checkQuota(update.advancedRmtSig, uContingent.getAdvancedRmtSig(), "Advanced Remote Signatures");
			checkQuota(update.qualifiedRmtSig, uContingent.getQualifiedRmtSig(), "Qualified Remote Signatures");
			checkQuota(update.qualifiedRmtSeal, uContingent.getQualifiedRmtSeal(), "Qualified Remote Seals");
			checkQuota(update.identification, uContingent.getIdentification(), "Identifications");
			
			// The new counters are built from the values read above, not from the current database
			// row. Concurrent writers are held off only by the synchronized updateCounters, so
			// callers that go around it are not protected.
			if (persist) { 
				// finally update the database entry for contingent and update the history
				// only changes in the DB if persist set to true
				UserContingent updatedUContingent = new UserContingent();
				// Only non-null deltas are set on the object, so presumably only those columns are
				// written. Example: a stored 10 plus a delta of -3 gives 7.
				if (update.simpleSig != null)
					updatedUContingent.setSimpleSig(uContingent.getSimpleSig() + update.simpleSig);
				if (update.advancedSig != null)
					updatedUContingent.setAdvancedSig(uContingent.getAdvancedSig() + update.advancedSig);
				if (update.advancedSeal != null)
					updatedUContingent.setAdvancedSeal(uContingent.getAdvancedSeal() + update.advancedSeal);
				if (update.qualifiedSealId != null)
					updatedUContingent.setQualifiedSealId(uContingent.getQualifiedSealId() + update.qualifiedSealId);
				if (update.qualifiedSig != null)
					updatedUContingent.setQualifiedSig(uContingent.getQualifiedSig() + update.qualifiedSig);
				if (update.qualifiedSeal != null)
					updatedUContingent.setQualifiedSeal(uContingent.getQualifiedSeal() + update.qualifiedSeal);
				if (update.simpleRmtSig != null)
					updatedUContingent.setSimpleRmtSig(uContingent.getSimpleRmtSig() + update.simpleRmtSig);
				if (update.advancedRmtSig != null)
					updatedUContingent.setAdvancedRmtSig(uContingent.getAdvancedRmtSig() + update.advancedRmtSig);
				if (update.qualifiedRmtSig != null)
					updatedUContingent.setQualifiedRmtSig(uContingent.getQualifiedRmtSig() + update.qualifiedRmtSig);
				if (update.qualifiedRmtSeal != null)
					updatedUContingent.setQualifiedRmtSeal(uContingent.getQualifiedRmtSeal() + update.qualifiedRmtSeal);
				if (update.identification != null)
					updatedUContingent.setIdentification(uContingent.getIdentification() + update.identification);
				
				Logger.logTrace("Updating UserContingent with " + updatedUContingent);
				
				// save to database
				UserContingent userContingent = new UserContingent();
				userContingent.setUserContingentId(uContingent.getUserContingentId());
				long result = userContingentDao.updateBo(updatedUContingent, userContingent, connection);
				
				// Exactly one row must change; any other count throws, and updateCounters then
				// rolls back the transaction.
				if (result != 1) {
					throw new SecSignerException("Can't update user contingent because update count is " + result + " but should be 1");
				}
				
				// add an entry to the UsrCntngntHistry
				UsrCntngntHistryDao usrCntngntHistryDao = new UsrCntngntHistryDao(RequestContext.getInstance(), null);
				UsrCntngntHistry entry = new UsrCntngntHistry();
				entry.setUserContingentId(uContingent.getUserContingentId());
				entry.setDateCreated(new Date());
				if (secSignId != null) {
					entry.setUserIdID(secSignId.getUserIdId());
					entry.setUsername(secSignId.getUserName());
				}
				else{	// look up the user name by userIdId
					SecSignIdBL secSignIdBl = new SecSignIdBL(RequestContext.getInstance(), null);
					entry.setUserIdID(update.userIdId); 
					entry.setUsername(secSignIdBl.getSecSignIdForUserIdId(update.userIdId, connection).getUserName());
				}
				if (signerEmail != null)
					entry.setExtSignerEmail(signerEmail);
				// The history records each delta, not the resulting totals, with zero for kinds
				// that were not updated.
				entry.setSimpleSig(update.simpleSig != null ? update.simpleSig : 0L);
				entry.setAdvancedSig(update.advancedSig != null ? update.advancedSig : 0L);
				entry.setAdvancedSeal(update.advancedSeal != null ? update.advancedSeal : 0L);
				entry.setQualifiedSealId(update.qualifiedSealId != null ? update.qualifiedSealId : 0L);
				entry.setQualifiedSig(update.qualifiedSig != null ? update.qualifiedSig : 0L);
				entry.setQualifiedSeal(update.qualifiedSeal != null ? update.qualifiedSeal : 0L);
				entry.setSimpleRmtSig(update.simpleRmtSig != null ? update.simpleRmtSig : 0L);
				entry.setAdvancedRmtSig(update.advancedRmtSig != null ? update.advancedRmtSig : 0L);
				entry.setQualifiedRmtSig(update.qualifiedRmtSig != null ? update.qualifiedRmtSig : 0L);
				entry.setQualifiedRmtSeal(update.qualifiedRmtSeal != null ? update.qualifiedRmtSeal : 0L);
				entry.setIdentification(update.identification != null ? update.identification : 0L);
				
				usrCntngntHistryDao.insert(entry, connection);
			}
		} catch (SQLException | BoException e) {
			Logger.logException(e);
			throw new SecSignerException("Can't check user contingent: " + e.getMessage());
		}
	}
	
	/**
	 * Throws only when a non-zero delta would drive the counter below zero. Example: a remaining 2
	 * with a delta of -3 gives -1 and is rejected; a remaining 2 with -2 gives 0 and is allowed.
	 */
	private static void checkQuota(Long delta, Long contingent, String kind) throws SecSignerException {
		if (delta != null && delta != 0 && contingent + delta < 0) {
			throw new SecSignerException("The remaining quota in your user contingent for " + kind + " is " + (contingent) + 
					". Your requests with the change of " + delta + " can't be processed until you increase your contingent.");
		}
	}
}
