/*
 * Links a position in a form, given by form id and sequence, to a workflow step id, with all three
 * together as the composite key reported to the inherited business-object code. validate rejects a
 * null sequence, logging a warning that points to SEQUENCE_NULL as the value to store when there
 * is no real position.
 */
package welroren.forms.bo;

import java.io.Serial;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;
import welroren.secsignersigg.Logger;

public class FormWorkflowStep extends BusinessObject
{
	// -----------------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------------

	@Serial
	private static final long serialVersionUID = 20210813001L;
	
    // ---------------------------------------------------------------------------
	// Constants
	// ---------------------------------------------------------------------------
	
    public final static Integer	SEQUENCE_NULL = 0;
    
	//----------------------------------------------------------------------------
	// Attributes
	//----------------------------------------------------------------------------
	
	private Long formId;	 									// form_workflow_step.form_id
	/**
	 * Must not be null at validation; store SEQUENCE_NULL (0) to mean no sequence.
	 */
	private Integer sequence; 									// form_workflow_step.sequence
	private Long workflowStepId; 								// form_workflow_step.workflow_step_id
	
	
	// -----------------------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------------------
	
	/**
	 * Create a Form Workflow Step object.
	 */
	public FormWorkflowStep()
	{
		
	}
	
	// -----------------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------------

	private static final String[]	attributeNames =
    {
	    "formId",
	    "sequence",
	    "workflowStepId"
	};

	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
	}
	
	@Override
	public void validate() throws LengthLimitException 
	{
		super.validate();
		
		// Only sequence is checked here; formId and workflowStepId, though also key parts, may be
		// null as far as this method goes. For example, setSequence(null) then validate logs the
		// warning and throws REQUIRED for sequence, while
		// setSequence(FormWorkflowStep.SEQUENCE_NULL) passes this check.
		if (this.sequence == null)
		{
			// Logged before the throw, so the message reaches the log whatever the caller does
			// with the exception.
			Logger.logWarning("FormWorkflowStep.sequence is part of the primary key and cannot be NULL, use FormWorkflowStep.SEQUENCE_NULL");
			throw new LengthLimitException(this, "sequence", BoErrorType.REQUIRED);
		}
	}

	/**
	 * @return the formId
	 */
	public Long getFormId() {
		return formId;
	}

	/**
	 * @param formId the formId to set
	 */
	public void setFormId(Long formId) {
		this.formId = formId;
	}

	/**
	 * @param sequence the sequence to set
	 */
	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	/**
	 * @param workflowStepId the workflowStepId to set
	 */
	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}
		
	@Override
	public String toString() {
		return "FormWorkflowStep [formId=" + formId + ", sequence=" + sequence + ", workflowStepId=" + workflowStepId + "]";
	}
	
	@Override
	public boolean isSingleKey()
	{
		// false since the key is made of several values.
		return false;
	}
	
	@Override
	public String getIdName()
	{
		// Three key parts in this order, each an attribute name from the list above.
		return "formId,sequence,workflowStepId";
	}


	public Integer getSequence() {
		return sequence;
	}

	public Long getWorkflowStepId() {
		return workflowStepId;
	}
}
