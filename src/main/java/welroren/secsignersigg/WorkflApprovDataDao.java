/*
 * DAO for WorkflApprovData records, plus the mapping between numeric delegation type ids and
 * scenario names. Deletion by approval id builds a pattern holding the approval id, hands it to
 * the inherited delete and returns its count. The nested enum can be looked up both ways, by id
 * and by scenario name, and both lookups throw on an unknown key.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import welroren.workflow.bo.WorkflApprovData;

public class WorkflApprovDataDao extends BaseDao<WorkflApprovData> {

	public WorkflApprovDataDao(RequestContext context, DaoConfig thread) {
		super(context, thread);
	}

	@Override
	protected WorkflApprovData createBo() {
		return new WorkflApprovData();
	}

	@Override
	public void insert(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
		saveBoFlagged(bo, conn, false);
	}

	/**
	 * Deletes the WorkflApprovData entries for the given approval id.
	 * 
	 * @param approvalId The approval id
	 * @param conn An open SQL connection
	 * @return The number of deleted entries
	 * @throws SecSignerException
	 * @throws SQLException
	 */
	public long deleteByApprovalId(Long approvalId, Connection conn) throws SecSignerException, SQLException {

		WorkflApprovData e = new WorkflApprovData();
		e.setWorkflPfApprovalId(approvalId);

		return delete(e, conn);
	}

	/**
	 * For any id other than 1, 2 or 3, including null, this throws the RuntimeException from
	 * fromTypeId; for example 2L yields "delegateFirstToChecker".
	 */
	public static String getScenarioName(Long delegationType) {
		DelegationType type = DelegationType.fromTypeId(delegationType);
		return type.getScenarioName();
	}

	public enum DelegationType {
		DELEGATE_TO_OTHER_SIGNER(1L, "delegateToOtherSigner"), //
		DELEGATE_FIRST_TO_CHECKER(2L, "delegateFirstToChecker"), //
		DELEGATE_ALSO_TO_SECOND_SIGNER(3L, "delegateAlsoToSecondSigner");

		private Long typeId;
		private String scenarioName;

		DelegationType(Long typeId, String scenarioName) {
			this.typeId = typeId;
			this.scenarioName = scenarioName;
		}

		public Long getTypeId() {
			return typeId;
		}

		public String getScenarioName() {
			return scenarioName;
		}

		public static DelegationType fromScenarioName(String scenarioName) {
			for (DelegationType t : DelegationType.values()) {
				if (Objects.equals(t.getScenarioName(), scenarioName)) {
					return t;
				}
			}

			throw new RuntimeException("Invalid delegationScenario " + scenarioName);
		}

		/**
		 * The comparison uses Objects.equals on boxed Longs, so a null typeId matches no constant
		 * and ends in the exception below rather than a NullPointerException.
		 */
		public static DelegationType fromTypeId(Long typeId) {
			for (DelegationType t : DelegationType.values()) {
				if (Objects.equals(t.getTypeId(), typeId)) {
					return t;
				}
			}

			throw new RuntimeException("Invalid delegationType " + typeId);
		}

	}

}
