package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Lookup of the action types of workflow steps; the ids are the ones WorkflActionTypeDao
 * classifies and names.
 */
public class WorkflActionType extends BusinessObject {
	private static final long serialVersionUID = 1L;
	private Integer actionTypeId;

	/**
	 * description is the only declared attribute; validate checks it before anything is stored.
	 */
	private static final String[] attributeNames = {
			"description"
		};

	/**
	 * The fixed action types, by the id stored in the database and the name
	 * WorkflActionTypeDao.getActionTypeName gives them.
	 */
	public enum Type {
		/**
		 * The ids have gaps (6, 7 and 10 to 16 have no constant), so an id cannot be used as an
		 * index into values().
		 */
		VIEW_AND_CHECK(1),
		SIMPLE_SIGNATURE(2),
		ADVANCED_SIGNATURE(3),
		QUALIFIED_SIGNATURE(4),
		QUALIFIED_SEAL(5),
		ADVANCED_REMOTE_SIGNATURE(8),
		QUALIFIED_REMOTE_SIGNATURE(9),
		QUALIFIED_REMOTE_SEAL(17),
		SIMPLE_REMOTE_SIGNATURE(18),
		TIMESTAMP(19),
		FILL_FORM(20),
		GENERAL_SIGNATURE(21),
		UPLOAD_DOCUMENT(22),
		CHECK_DOCUMENT(23),
		INITIALS(24),
		BULK_SIGNATURE(25),
		ACKNOWLEDGEMENT(26);

		/**
		 * Kept as a primitive; getId boxes it on each call, so compare the results with equals,
		 * not ==.
		 */
		private final long id;

		Type(long id) {
			this.id = id;
		}

		public Long getId() {
			return id;
		}

		/**
		 * @return the type of the given name, or null for an unknown or null name
		 */
		public static Type fromName(String name) {
			// Compares exactly and case-sensitively: "VIEW_AND_CHECK" finds a type,
			// "view_and_check" gives null.
			for (Type type : values()) {
				if (type.name().equals(name)) {
					return type;
				}
			}
			return null;
		}
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public void validate() throws LengthLimitException {
		String description = getDescription();
		// The null check comes first, so length() is never called on a missing description.
		if (description == null) {
			throw new LengthLimitException(this, "Description", BoErrorType.REQUIRED);
		}

		// A description of exactly 100 characters passes; 101 characters fail as TOO_LONG.
		if (description.length() > 100) {
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);
		}
	}

	/***  Data-handling *********************************************************/

	public Integer getActionTypeId() {
		return actionTypeId;
	}
}
