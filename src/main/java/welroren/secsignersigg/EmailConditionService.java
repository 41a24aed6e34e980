package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailCondition;
import welroren.secpki.bo.EmailConditionHistory;

/**
 * Business logic for e-mail conditions.
 */
public abstract class EmailConditionService<T extends BusinessObject> extends BaseDao<T> {

	/**
	 * Constructor.
	 */
	protected EmailConditionService(RequestContext context, DaoConfig session) {
		super(context, session);
	}


	/**
	 * Create a template for e-mail conditions.
	 */
	abstract protected EmailCondition createConditionTemplate();


	/**
	 * Return a history e-mail condition entry.
	 */
	abstract protected EmailConditionHistory createHistoryEntry();


	/**
	 * Sets the condition's id in the given e-mail.
	 */
	abstract protected void setConditionId(Email email, Long conditionId);


	/**
	 * Checks whether e-mails are directly linked to the given condition.
	 * @param  condition A condition.
	 * @return True if there are e-mails that are linked to the condition.
	 */
	private final boolean isConditionInUse(EmailCondition condition, Connection con) throws SQLException {
		// A null condition or a condition without an id counts as unused, and no query is made.
		Long conditionId = (null == condition) ? null : condition.getId();
		if (null != conditionId) {
			SmtpSignMailHandler mailHandler = new SmtpSignMailHandler(context, session);

			Email email = new Email();
			// The id goes into an otherwise empty e-mail example through the subclass hook, so
			// only e-mails carrying exactly this condition id match.
			setConditionId(email, conditionId);
			List matches = mailHandler.findByExample(email, con);

			return !matches.isEmpty();
		}

		return false;
	}


	/**
	 * Updates the given e-mail condition.
	 * @param condition E-mail condition to update.
	 * @return          The new list of sorted e-mail conditions.
	 */
	public List<EmailCondition> updateCondition(EmailCondition condition, Connection con) throws BoException, SQLException, SecSignerException {

		if (null != condition) {
			if (isConditionInUse(condition, con)) {
				throw new SecSignerException("Condition is currently used directly: Some e-mails in SecPKIServer's queue have been marked accordingly. Try to delete the condition later.");
			}

			Long id = condition.getId();
			Long superId = condition.getSuperConditionId();
			List<EmailCondition> knownConditions = loadSortedConditions(con);
			// One timestamp for every history entry written by this update, so they all share the
			// same archive date.
			Date now = new Date();

			// Assign unmodifiable dummy value.
			if (null == knownConditions) {
				// loadSortedConditions returns null when the org has no conditions. With the empty
				// list, the lookup below then throws "Could not find Condition".
				knownConditions = Collections.emptyList();
			}

			// Get the condition to replace...
			EmailCondition oldCondition = knownConditions
					.stream()
					.filter(e -> sameId(e.getId(), id))
					.findFirst()
					.orElseThrow(() -> new SecSignerException("Could not find Condition with id " + id + " in database."));
			// Conditions form a chain: each condition's super id is the id of the one before it,
			// and the head has a null super id. oldSuperId is the current position and superId the
			// requested one.
			Long oldSuperId = oldCondition.getSuperConditionId();

			// Remember old condition in our history.
			archiveCondition(oldCondition, now, con);

			List<EmailCondition> result = new ArrayList<EmailCondition>();
			// With the position unchanged, only the row is updated, and the list keeps its order
			// with the loaded entry swapped for the given object.
			if (sameId(oldSuperId, superId)) {
				// Same hierarchy, no problem here...
				update(condition, oldCondition, con);

				result = knownConditions
						.stream()
						.map(e -> sameId(e.getId(), id) ? condition : e)
						.collect(Collectors.toList());
			} else {
				// Link our old successor to our old super condition.
				EmailCondition successor = knownConditions
						.stream()
						.filter(e -> sameId(e.getSuperConditionId(), id))
						.findAny()
						.orElse(null);
				// This closes the gap before the move. Moving 2 out of 1<-2<-3 makes 3 point at 1.
				if (null != successor) {
					archiveCondition(successor, now, con);
					successor.setSuperConditionId(oldSuperId);
					updateBoDefault(successor, con);
				}

				// Relink another condition and update ourselves.
				EmailCondition ref = knownConditions
						.stream()
						.filter(e -> sameId(e.getSuperConditionId(), superId))
						.findAny()
						.orElse(null);

				/*
				 * If the new hierarchy is empty this will be a move to the top.
				 * If no condition has been found for a superconditionid associate
				 * with another condition this will be a move in between.
				 */
				if (null != ref) {
					// The condition that followed superId now follows this one. For a target 5
					// with 6 after it, 6 gets this id, so this condition lands between 5 and 6.
					// Each relinked row is archived before it is changed.
					archiveCondition(ref, now, con);
					ref.setSuperConditionId(id);
					updateBoDefault(ref, con);
				}

				// At this point there should not be any conditions that point to our superconditionid.
				condition.setSelectedAttributes(new String[] { "superconditionid" });
				update(condition, oldCondition, con);

				// Reload the whole list in its new order.
				result = loadSortedConditions(con);
			}

			return result;
		}

		throw new SecSignerException("Cannot update empty condition.");
	}


	/**
	 * Checks whether the given two ids are equal.
	 * @param id1 First incoming id.
	 * @param id2 Second incoming id.
	 * @return    TRUE if both ids are null OR if both ids have the same value.
	 */
	private static boolean sameId(Long id1, Long id2) {
		// Compares values, not Long references, because == on boxed Longs only holds for cached
		// small values. null equals only null.
		return (null == id1) ? null == id2 : id2 != null && (id1.longValue() == id2.longValue());
	}


	/**
	 * Copies the given e-mail condition's properties to a new history object and saves it.
	 *
	 * @param  condition E-mail condition to archive.
	 * @param  archivedAt Set this date in the history object.
	 * @throws SQLException  Cannot communicate with DB.
	 * @throws SecSignerException Bad logic.
	 * @throws BoException Inserting trouble.
	 */
	private final void archiveCondition(EmailCondition condition, Date archivedAt, Connection con) throws SQLException, SecSignerException, BoException {

		EmailConditionHistory eHist = createHistoryEntry();
		eHist.copyFrom(condition, archivedAt);
		save(eHist, con);
	}


	/**
	 * Deletes the given condition and links its successor to the deleted condition's super condition.
	 * @param  condition E-mail condition to remove.
	 * @return           The new list of sorted e-mail conditions.
	 * @throws SQLException  Cannot communicate with DB.
	 * @throws BoException Deleting mishappened.
	 * @throws SecSignerException Cannot delete condition.
	 */
	public List<EmailCondition> deleteCondition(EmailCondition condition, Connection con) throws BoException, SQLException, SecSignerException {
		if (null == condition) {
			throw new SecSignerException("Cannot delete empty condition.");
		}

		if (isConditionInUse(condition, con)) {
			throw new SecSignerException("Condition is currently used: Some e-mails in SecPKIServer's queue have been marked accordingly. Try to delete the condition later.");
		}

		Long id = condition.getId();
		if (null == id) {
			throw new SecSignerException("Id has disappered from " + condition.getClass().getName() + " '" + condition.getDescription() + "'.");
		}

		Date archiveDate = new Date();
		// Successors are relinked to the super id of the given object, not of the loaded row.
		Long ref = condition.getSuperConditionId();
		List<EmailCondition> knownConditions = loadSortedConditions(con);
		List<EmailCondition> result = new ArrayList<EmailCondition>();
		// With no stored conditions the loop is skipped, but the delete below still runs.
		int conCount = knownConditions == null ? 0 : knownConditions.size();
		EmailCondition tmp;

		for (int i = 0; i < conCount; ++i) {
			tmp = knownConditions.get(i);
			if (sameId(tmp.getId(), id)) {
				if (isConditionInUse(tmp, con)) {
					throw new SecSignerException("Condition is currently used as reference: Some e-mails in SecPKIServer's queue have been marked accordingly. Try to delete the Condition later.");
				}

				// Found to be removed -> save nothing in result.
				archiveCondition(tmp, archiveDate, con);
			} else {
				// The direct successor now points at the deleted condition's predecessor, so
				// deleting 2 from 1<-2<-3 gives 1<-3. The result keeps the sorted order without
				// the deleted entry.
				if (sameId(tmp.getSuperConditionId(), id)) { // Found to be changed.
					archiveCondition(tmp, archiveDate, con);
					tmp.setSuperConditionId(ref);
					updateBoDefault(tmp, con);
				}

				result.add(tmp);
			}
		}

		// The row is deleted only after its successors have been relinked away from it.
		deleteByBo(condition, con);

		return result;
	}


	/**
	 * First insert and than update.
	 * @param  condition E-mail condition to insert.
	 * @return           The new list of sorted e-mail conditions.
	 * @throws BoException  Inserting error.
	 * @throws SQLException Cannot connect to DB.
	 * @throws SecSignerException Bad logic exception.
	 */
	public List<EmailCondition> insertCondition(EmailCondition condition, Connection con) throws BoException, SQLException, SecSignerException {

		if (null == condition) {
			throw new SecSignerException("Cannot insert empty condition.");
		}

		// The list is loaded before the save, so the new condition is not in the list it is linked
		// into.
		List<EmailCondition> knownConditions = loadSortedConditions(con);

		// Save first.
		saveBoFlagged(condition, con, true);

		// Assign unmodifiable dummy value.
		if (null == knownConditions) {
			knownConditions = Collections.emptyList();
		}

		Long ref = condition.getSuperConditionId();
		List<EmailCondition> result = new ArrayList<EmailCondition>();
		boolean newCondNeedsUpdate = true;
		for (EmailCondition c : knownConditions) {
			// A condition with the same super id as the new one becomes its successor and is
			// relinked to the id assigned by the save. Inserting 4 with super 1 into 1<-2 gives
			// 1<-4<-2.
			if (sameId(c.getSuperConditionId(), ref)) {
				// Remember old condition in our history.
				archiveCondition(c, new Date(), con);

				// Update old condition.
				c.setSuperConditionId(condition.getId());
				updateBoDefault(c, con);

				// The new condition is placed before the relinked one.
				result.add(condition);
				newCondNeedsUpdate = false;
			}

			result.add(c);
		}

		// If no successor was found (empty list, or insertion after the last condition), the new
		// condition goes at the end.
		if (newCondNeedsUpdate) {
			result.add(condition);
		}

		return result;
	}


	/**
	 * Load all EmailConditions.
	 * @return Sorted e-mail conditions with lowest at 0 and highest at the last index, or null if there are none.
	 * @throws SQLException Cannot connect to DB.
	 */
	public List<EmailCondition> loadSortedConditions(Connection con) throws SQLException {
		EmailCondition wanted = createConditionTemplate();
		Long orgId = null;
		if (session != null) {
			orgId = session.getSessionOrgId();
		}

		if (orgId == null) {
			// Without a session org, the first org is used.
			orgId = OrgDao.getFirstOrgIdOrLoad(context, con);
		}

		wanted.setOrgId(orgId);

		List knownConditions = findByExample(wanted, con);

		// No conditions gives null, not an empty list.
		if (knownConditions.isEmpty()) {
			return null;
		}

		// Sort the conditions.
		List<EmailCondition> sortedConditions = new ArrayList<EmailCondition>();
		EmailCondition[] conArr = (EmailCondition[]) knownConditions.toArray(new EmailCondition[0]);
		int conArrLen = conArr.length;
		boolean[] usedArr = new boolean[conArrLen];
		int j;
		boolean foundNext = false;
		boolean matched;
		boolean corruptDbOrgaWeirdFromUsableSql = false;

		// Initialize.
		Arrays.fill(usedArr, false);
		Long ref = null;

		// Walks the chain from the head (super id null). Each pass takes the unused condition
		// whose super id is the id just placed, so rows {3 sup 2, 1 sup null, 2 sup 1} sort to 1,
		// 2, 3. Runtime is quadratic in the number of conditions.
		for (int i = 0; i < conArrLen; i++) {
			// Find the matching sorted successor.
			foundNext = false;
			for (j = 0; j < conArrLen; j++) {
				matched = !usedArr[j] && sameId(conArr[j].getSuperConditionId(), ref);

				if (matched) {
					foundNext = true;
					sortedConditions.add(conArr[j]);
					usedArr[j] = true;
					ref = conArr[j].getId();
					break;
				}
			}

			// A broken chain stops the walk, and the error is logged.
			if (!foundNext) {
				getSettings();

				corruptDbOrgaWeirdFromUsableSql = true;
				Logger.logError("Sorting email conditions: No condition referencing super condition " + ref + " could be found.");
				break;
			}
		}

		// Conditions not reached by the walk are appended in query order, so none is dropped from
		// the result.
		if (corruptDbOrgaWeirdFromUsableSql) {
			for (int k = 0; k < conArrLen; k++) {
				if (!usedArr[k]) {
					sortedConditions.add(conArr[k]);
				}
			}
		}

		return sortedConditions;
	}
}
