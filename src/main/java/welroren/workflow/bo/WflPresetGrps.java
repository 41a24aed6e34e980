/*
 * Associates a workflow preset with a generic user group by the pair of ids named in getIdName.
 * validate requires both ids and reports the first one missing. attributeNames spells them with a
 * leading capital, while getIdName uses lower camel case.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WflPresetGrps extends BusinessObject {
	private static final long serialVersionUID = 20220302001L;

	private Long workflowPresetId;
	private Long genericUserGroupId;

	private static final String[] attributeNames = {
		"WorkflowPresetId",
		"GenericUserGroupId"
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * Checks WorkflowPresetId before GenericUserGroupId. The field names in the errors use the
	 * same capitalised spelling as attributeNames.
	 */
	@Override
	public void validate() throws LengthLimitException {
		if (this.getWorkflowPresetId() == null) {
			throw new LengthLimitException(this, "WorkflowPresetId", BoErrorType.REQUIRED);
		}
		if (this.getGenericUserGroupId() == null) {
			throw new LengthLimitException(this, "GenericUserGroupId", BoErrorType.REQUIRED);
		}
	}
	
	public Long getWorkflowPresetId() {
		return workflowPresetId;
	}
	public void setWorkflowPresetId(Long workflowPresetId) {
		this.workflowPresetId = workflowPresetId;
	}
	
	public Long getGenericUserGroupId() {
		return this.genericUserGroupId;
	}
	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
	
	@Override
	public String getIdName() {
		return "workflowPresetId,genericUserGroupId";
	}
}
