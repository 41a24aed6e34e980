package welroren.forms.bo;

import java.io.Serial;

import welroren.secsignersigg.BusinessObject;

/**
 * Business object for the value entered for one form component in one form instance. It has a
 * short string value and an optional large binary value.
 */
public class FormFieldValue extends BusinessObject 
{
	// -----------------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------------
	
	@Serial
	private static final long serialVersionUID = 20230627001L;
	
	//--------------------------------------------------------------------------
	// Attributes
	//--------------------------------------------------------------------------
	
	private Long formId; 											// form_field_value.form_id
	private Integer sequence; 										// form_field_value.sequence
	private Long formInstanceId; 									// form_field_value.form_instance_id
	private String value; 											// form_field_value.value
	private byte[] valueLob; 										// form_field_value.value_lob
	
	// -----------------------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------------------
	
	/**
	 * Create a Form Field Value object.
	 */
	public FormFieldValue()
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
	    "value",
	    "valueLob",
	};

	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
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
	 * @param formInstanceId the formInstanceId to set
	 */
	public void setFormInstanceId(Long formInstanceId) {
		this.formInstanceId = formInstanceId;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the valueLob
	 */
	public byte[] getValueLob() {
		return valueLob;
	}

	/**
	 * @param valueLob the valueLob to set
	 */
	public void setValueLob(byte[] valueLob) {
		this.valueLob = valueLob;
	}

	@Override
	public String toString() {
		return "FormFieldValue [formId=" + formId + ", sequence=" + sequence + ", formInstanceId=" + formInstanceId + ", value=" + value + "]";
	}

	@Override
	public boolean isSingleKey()
	{
		return false;
	}
	
	/**
	 * The composite key is formId, sequence and formInstanceId. Changing it requires the
	 * isSingleKey result to stay false.
	 */
	@Override
	public String getIdName()
	{
		return "formId,sequence,formInstanceId";
	}
	
	/**
	 * Returns false, so instances of this class are not treated as persistent.
	 */
	@Override
	public boolean isPersistent()
	{
		return false;
	}


	public Long getFormInstanceId() {
		return formInstanceId;
	}
}
