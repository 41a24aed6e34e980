package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WorkflPfStatus;

/**
 * DAO for the workflow portfolio status entries, and the home of the fixed id tables that map each
 * portfolio status (the detailed code kept in portfolioState and in the history) to its status
 * category (the coarse code kept in workflPfStatusId). A category is itself one of the status ids.
 */
public class WorkflPfStatusDao extends BaseDao<WorkflPfStatus> {

	public WorkflPfStatusDao(RequestContext context, DaoConfig thread) {
		super(context, thread);
	}

	/** Category of a portfolio that was created but not started yet. */
	public static final int CREATED = 1;

	/** Category of a started portfolio that waits for the action of a signer. */
	public static final int STARTED = 2;

	/** Category of a finished portfolio. */
	public static final int FINISHED = 3;

	/** Category of a refused portfolio. */
	public static final int REFUSED = 4;

	/** Category of a portfolio that ended with an error. */
	public static final int ERROR = 5;

	/** Category of a deleted portfolio. */
	public static final int DELETED = 8;

	/** Category of a canceled portfolio. */
	public static final int CANCELED = 19;

	/** Category of an invalidated portfolio. */
	public static final int INVALIDATED = 33;

	/** Status of a history entry whose step has been processed (signed) by its signer. */
	public static final int PROCESSED = 10;

	/**
	 * Statuses that mark a deletion of the portfolio.
	 */
	public static final int[] deletedStatusIds = new int[] { 8, 9, 25, 41 };

	/**
	 * Statuses of history entries in which a signer has signed the documents of a step.
	 */
	public static final int[] signedStatusIds = new int[] { 10, 11, 20, 43, 44 };

	/**
	 * Statuses of history entries that change the signers or the steps of a portfolio.
	 */
	public static final int[] signerChangeStatusIds = new int[] { 22, 26, 27, 28, 29 };

	/** Description of each known status; unknown ids are described by their number. */
	private static final Map<Integer, String> descriptionByStatus;

	/** Category of each status that is not in the started category. */
	private static final Map<Integer, Integer> categoryByStatus;

	static {
		// The maps must be filled before the status arrays below are built. Those arrays are
		// declared after this block for that reason; moved above it, statusesOf would meet a null
		// map. A status missing here is described as unknown and left out of runningStatusIds and
		// pendingStatusIds.
		Map<Integer, String> map = new HashMap<Integer, String>();
		map.put(1, "CREATED");
		map.put(2, "STARTED");
		map.put(3, "FINISHED");
		map.put(4, "REFUSED");
		map.put(5, "ERROR");
		map.put(6, "UNLOCKED");
		map.put(7, "LOCKED");
		map.put(8, "DELETED");
		map.put(9, "DELETED_BY_ADMIN");
		map.put(10, "STEP_SIGNED");
		map.put(11, "FINISHED_WITH_REMARK");
		map.put(12, "STEP_ACTIVATED");
		map.put(13, "SIGNER_REPLACED");
		map.put(14, "REMINDED");
		map.put(15, "DIRECT_SIGNING_COMPLETED");
		map.put(16, "SIGNATURE_EDITS_DELETED");
		map.put(17, "DELEGATION_APPROVED");
		map.put(18, "DELEGATION_DENIED");
		map.put(19, "CANCELED");
		map.put(20, "FORM_FILLED");
		map.put(21, "VIEWED_AND_CHECKED");
		map.put(22, "STEP_CHANGED");
		map.put(23, "TIMESTAMPED");
		map.put(24, "STARTED_DELAYED");
		map.put(25, "DELETED_EXPIRED");
		map.put(26, "SIGNER_DELEGATED");
		map.put(27, "PLACEHOLDER_SIGNER_SET");
		map.put(28, "STEP_MODIFIED");
		map.put(29, "STEP_INSERTED");
		map.put(30, "FORM_COMPLETED");
		map.put(31, "DOCUMENTS_UPLOADED");
		map.put(32, "DOCUMENTS_CHECKED");
		map.put(33, "INVALIDATED");
		map.put(34, "WORKFLOW_STARTED");
		map.put(35, "DOCUMENT_ADDED");
		map.put(36, "DOCUMENT_REMOVED");
		map.put(37, "SIGNATURE_POSITION_ADDED");
		map.put(38, "SIGNATURE_POSITION_UPDATED");
		map.put(39, "SIGNATURE_POSITION_REMOVED");
		map.put(40, "NAMES_CHANGED");
		map.put(41, "DELETED_INACTIVE");
		map.put(42, "FINISHED_AND_SEALED");
		map.put(43, "POSTAL_REQUEST_ACCEPTED");
		map.put(44, "SIGNER_DELEGATED_BY_PRESET");
		map.put(45, "REFUSED_AS_DUPLICATE");
		map.put(46, "COMMENTED");
		map.put(47, "INVALIDATION_PENDING");
		map.put(48, "INVALIDATION_REVOKED");
		map.put(49, "STEP_REOPENED");
		map.put(50, "PERMALINK_USED");
		descriptionByStatus = Collections.unmodifiableMap(map);

		// Only statuses that end or precede a run are listed. Every other status, e.g. 10 or 24,
		// falls into STARTED by default, so a new ending status must be added here or it counts as
		// running.
		Map<Integer, Integer> cat = new HashMap<Integer, Integer>();
		cat.put(1, CREATED);
		cat.put(3, FINISHED);
		cat.put(11, FINISHED);
		cat.put(42, FINISHED);
		cat.put(4, REFUSED);
		cat.put(45, REFUSED);
		cat.put(5, ERROR);
		// deletedStatusIds is declared above this block, so it is already filled when this loop
		// runs.
		for (int i : deletedStatusIds) {
			cat.put(i, DELETED);
		}
		cat.put(19, CANCELED);
		cat.put(33, INVALIDATED);
		categoryByStatus = Collections.unmodifiableMap(cat);
	}

	/**
	 * Statuses of a running portfolio, i.e. every known status in the started category.
	 */
	public static final Integer[] runningStatusIds = statusesOf(STARTED, new int[0]);

	/**
	 * Statuses of a running portfolio that waits for a signer; one whose start is delayed does not.
	 */
	public static final Integer[] pendingStatusIds = statusesOf(STARTED, new int[] { 24 });

	/**
	 * The ids are sorted because HashMap key order is unspecified. For STARTED this gives 2, 6, 7,
	 * 10, 12 and so on, including 24; with except {24} it gives the same list without 24.
	 */
	private static Integer[] statusesOf(int category, int[] except) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Integer id : descriptionByStatus.keySet()) {
			if (toStatusCategory(id) == category && !contains(except, id)) {
				ids.add(id);
			}
		}
		Collections.sort(ids);
		return ids.toArray(new Integer[0]);
	}

	private static boolean contains(int[] ids, int id) {
		for (int i : ids) {
			if (i == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the category of a status. Every status that does not end or precede the run of a
	 * portfolio, including unknown ids, belongs to the started category.
	 */
	public static int toStatusCategory(int statusId) {
		Integer category = categoryByStatus.get(statusId);
		// Unknown ids, e.g. 99, also give STARTED, so isAwaitingAction(99) is true.
		return category != null ? category.intValue() : STARTED;
	}

	/**
	 * Never returns null; unknown ids produce a readable text that includes the id.
	 */
	public static String getStatusDescription(int statusId) {
		String description = descriptionByStatus.get(statusId);
		if (description == null) {
			// E.g. 9 gives "DELETED_BY_ADMIN (9)" and 99 gives "UNKNOWN PORTFOLIO STATUS (99)".
			return "UNKNOWN PORTFOLIO STATUS (" + statusId + ")";
		}
		return description + " (" + statusId + ")";
	}

	/**
	 * @return {@code true}, if the status or category means a finished portfolio.
	 */
	public static boolean isFinished(int statusId) {
		// This also works on categories, because each category maps to itself: isFinished(3) and
		// isFinished(11) are both true.
		return toStatusCategory(statusId) == FINISHED;
	}

	/**
	 * @return {@code true}, if the status or category means a deleted portfolio.
	 */
	public static boolean isDeleted(int statusId) {
		return toStatusCategory(statusId) == DELETED;
	}

	/**
	 * A removed portfolio ended without being finished: refused, failed, deleted or canceled.
	 */
	public static boolean isRemoved(int statusId) {
		int category = toStatusCategory(statusId);
		// INVALIDATED is not a removal; isClosed adds it separately.
		return category == REFUSED || category == ERROR || category == DELETED || category == CANCELED;
	}

	/**
	 * A closed portfolio takes no further action: finished, invalidated or removed.
	 */
	public static boolean isClosed(int statusId) {
		int category = toStatusCategory(statusId);
		return category == FINISHED || category == INVALIDATED || isRemoved(statusId);
	}

	/**
	 * A final status is one of a closed portfolio.
	 */
	public static boolean isFinalStatus(int statusId) {
		return isClosed(statusId);
	}

	/**
	 * @return {@code true}, if the portfolio of this status or category waits for a signer.
	 */
	public static boolean isAwaitingAction(int statusId) {
		// Unlike pendingStatusIds, this counts the delayed start 24 and every unknown id as
		// awaiting action.
		return toStatusCategory(statusId) == STARTED;
	}

	/**
	 * @return {@code true} for the statuses 'created' and 'started', including a delayed start.
	 */
	public static boolean isCreatedOrStarted(int statusId) {
		// This compares raw ids, not categories: 6 and 10 give false, though both are in the
		// started category.
		return statusId == 1 || statusId == 2 || statusId == 24;
	}

	/**
	 * @return {@code true}, if the status records a change of the signers or steps.
	 */
	public static boolean isSignerChange(int statusId) {
		return contains(signerChangeStatusIds, statusId);
	}

	@Override
	protected WorkflPfStatus createBo() {
		return new WorkflPfStatus();
	}
}
