/*
 * Records which step id applies to a form position (form id and sequence) within one form
 * instance, a row keyed by all four values together. isSingleKey and getIdName tell the inherited
 * business-object code that the key is composite and name its parts in order. There is no validate
 * override, so this class itself requires none of the four values.
 */
package welroren.forms.bo;

import java.io.Serial;

import welroren.secsignersigg.BusinessObject;

public class FormWorkflPfStep extends BusinessObject
{
	// -----------------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------------

	@Serial
	private static final long serialVersionUID = 20210825001L;
	
	/**
	 * Zero serves as the default form id; the annotation silences the hiding warning for this
	 * name.
	 */
	@SuppressWarnings("hiding")
	public final static Long DEFAULT_FORM_ID = 0L;
	
	/**
	 * Zero serves as the default sequence, paired with DEFAULT_FORM_ID.
	 */
	@SuppressWarnings("hiding")
	public final static Integer DEFAULT_SEQUENCE = 0;
	
	//----------------------------------------------------------------------------
	// Attributes
	//----------------------------------------------------------------------------
	
	private Long formId; 											// form_workfl_pf_step.form_id
	private Integer sequence; 										// form_workfl_pf_step.sequence
	private Long formInstanceId;									// form_workfl_pf_step.form_instance_id
	private Long workflPfStepId; 									// form_workfl_pf_step.workfl_pf_step_id
	
	
	// -----------------------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------------------
	
	/**
	 * Create a Form Workfl Pf Step object.
	 */
	public FormWorkflPfStep()
	{
		
	}
	
	// -----------------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------------

	private static final String[]	attributeNames =
    {
	    "formId",
	    "sequence",
	    "formInstanceId",
	    "workflPfStepId"
	};

	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
	}

	/**
	 * @param formId the formId to set
	 */
	public void setFormId(Long formId) {
		this.formId = formId;
	}

	/**
	 * @return the sequence
	 */
	public Integer getSequence() {
		return sequence;
	}

	/**
	 * @param sequence the sequence to set
	 */
	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	/**
	 * @return the formInstanceId
	 */
	public Long getFormInstanceId() {
		return formInstanceId;
	}

	/**
	 * @param formInstanceId the formInstanceId to set
	 */
	public void setFormInstanceId(Long formInstanceId) {
		this.formInstanceId = formInstanceId;
	}

	/**
	 * @param workflPfStepId the workflPfStepId to set
	 */
	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}
		
	@Override
	public String toString() {
		// Prints all four key values, so the text identifies the row fully.
		return "FormWorkflPfStep [formId=" + formId + ", sequence=" + sequence 
				+ ", formInstanceId=" + formInstanceId	+ ", workflPfStepId=" + workflPfStepId +"]";
	}

	@Override
	public boolean isSingleKey()
	{
		// false because the row is identified by several values together, not by one id.
		return false;
	}
	
	@Override
	public String getIdName()
	{
		// Key parts, comma-separated in this order; each one is a name from attributeNames above.
		return "formId,sequence,formInstanceId,workflPfStepId";
	}


	public Long getFormId() {
		return formId;
	}

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}
}
