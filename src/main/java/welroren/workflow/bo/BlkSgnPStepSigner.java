/*
 * Links one bulk signing process to one workflow portfolio step signer by their two ids. validate
 * requires both ids to be non-null and at least 1, checking the process id first. isSingleKey and
 * isPersistent both return false.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class BlkSgnPStepSigner extends BusinessObject {

	private static final long serialVersionUID = 20240716001L;

	private Long bulkSignProcessId;
	private Long wflPfStepSignerId;

	/**
	 * The attribute names keep the field names' spelling with a lower-case start.
	 */
	private static final String[] attributeNames = { "bulkSignProcessId",
		"wflPfStepSignerId" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		// The null test must come before the range test, because comparing a null Long with 1
		// unboxes it and throws NullPointerException.
		if (getBulkSignProcessId() == null)
			throw new LengthLimitException(this, "bulkSignProcessId",
				BoErrorType.REQUIRED);
		// Ids below 1 are rejected with the same REQUIRED error as null, for example 0.
		if (getBulkSignProcessId() < 1)
			throw new LengthLimitException(this, "bulkSignProcessId",
				BoErrorType.REQUIRED);
		if (getWflPfStepSignerId() == null)
			throw new LengthLimitException(this, "wflPfStepSignerId",
				BoErrorType.REQUIRED);
		// The same two-step order applies here: null first, then any value below 1, such as 0 or
		// -5, gives REQUIRED.
		if (getWflPfStepSignerId() < 1)
			throw new LengthLimitException(this, "wflPfStepSignerId",
				BoErrorType.REQUIRED);
	}

	public Long getBulkSignProcessId() {
		return bulkSignProcessId;
	}

	public void setBulkSignProcessId(Long bulkSignProcessId) {
		this.bulkSignProcessId = bulkSignProcessId;
	}

	public Long getWflPfStepSignerId() {
		return wflPfStepSignerId;
	}

	public void setWflPfStepSignerId(Long wflPfStepSignerId) {
		this.wflPfStepSignerId = wflPfStepSignerId;
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

}
