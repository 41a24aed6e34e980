/*
 * Represents one filled-in occurrence of a form, tying the inherited id to the form it belongs to
 * through formId. There is no validate override here, so only the inherited checks apply and this
 * class does not require formId.
 */
package welroren.forms.bo;

import java.io.Serial;

import welroren.secsignersigg.BusinessObject;

public class FormInstance extends BusinessObject
{
	// -----------------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------------

	@Serial
	private static final long serialVersionUID = 20210729001L;
	
	//----------------------------------------------------------------------------
	// Attributes
	//----------------------------------------------------------------------------
	
	private Long formId;
	
	// -----------------------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------------------
	
	/**
	 * Create a Form Instance object.
	 */
	public FormInstance()
	{
		
	}
	
	// -----------------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------------

	private static final String[]	attributeNames =
    {
	    "formId",
	};

	@Override
	public String[] defAttributes() 
	{
		// formId is the only attribute name published.
		return attributeNames;
	}
	
	/**
	 * @return the id (instanceId)
	 */
	public Long getId2() {
		// Reads the inherited id field directly; the javadoc calls this value the instance id.
		return id;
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

}
