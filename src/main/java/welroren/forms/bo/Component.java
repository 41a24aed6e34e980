/*
 * Holds one reusable building block of a form, kept per organisation: its type, optional text,
 * image bytes, heading level, suggestion flag and workflow context. defAttributes publishes the
 * attribute names to the inherited business-object code, and validate checks the required ids and
 * the size of the text.
 */
package welroren.forms.bo;

import java.io.Serial;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class Component extends BusinessObject {
	
	// ---------------------------------------------------------------------------
	// Constants
	// ---------------------------------------------------------------------------
	
	@Serial
    private static final long serialVersionUID = 20210813001L;
	
	//--------------------------------------------------------------------------
	// Attributes
	// -------------------------------------------------------------------------
	
	private Long orgId;												// component.org_id
	private Long componentTypeId;									// component.component_type_id
	private String text;											// component.text
	/**
	 * Raw image bytes; per ComponentType.TYPE_IMAGE, components of that type keep their image
	 * here.
	 */
	private byte[] imageData;										// component.image
	
	
	/**
	 * Creates a Component object.
	 */
	public Component() {
		
	}

	//--------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------

   	/**
	 * String array with all supported attributes for this business object.
	 */
	private static final String[]	attributeNames =
    {
	    "orgId",
	    "componentTypeId",
	    "text",
	    "headingLevel",
	    "imageData",
	    "name",
	    "showsuggestion",
	    "workflowContextId"
	};

   	/**
   	 * Returns the shared static array itself, so a caller that writes into it changes the names
   	 * seen for every Component.
   	 */
   	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
	}
   	
   	public void validate() throws LengthLimitException 
	{
	    // Inherited checks run first, so their failures come before the ones below; each check
	    // throws at once, so one call reports at most one problem.
	    super.validate();
	    
	    // orgId and componentTypeId are both required; with orgId 5 and no type set, the second
	    // check throws REQUIRED for componentTypeId.
	    if (this.getOrgId() == null)
	    	throw new LengthLimitException(this, "orgId", BoErrorType.REQUIRED);
	    if (this.getComponentTypeId() == null)
	    	throw new LengthLimitException(this, "componentTypeId", BoErrorType.REQUIRED);
	    
	    // No null check comes before this, so whether an absent text passes is left to the
	    // inherited checkMaxBytes, given 4000 as the limit.
	    this.checkMaxBytes(this.getText(), "text", 4000);
	}
    
    // ---------------------------------------------------------------------------
   	// Getter-/Setter-methods
   	// ---------------------------------------------------------------------------

	/**
	 * @return the orgId
	 */
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * @param orgId the orgId to set
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	
	/**
	 * @return the componentTypeId
	 */
	public Long getComponentTypeId() {
		return componentTypeId;
	}

	/**
	 * @param componentTypeId the componentTypeId to set
	 */
	public void setComponentTypeId(Long componentTypeId) {
		this.componentTypeId = componentTypeId;
	}
	
	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Returns the stored array itself, not a copy, so changes made by the caller show up in this
	 * component.
	 */
	public byte[] getImageData() {
		return imageData;
	}
	
	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	/**
	 * Declared after the methods but listed in attributeNames like the fields above; validate
	 * checks none of the three, so all may stay null.
	 */
	private Integer headingLevel;
	private Boolean showsuggestion;
	private Long workflowContextId;

	public void setText(String text) {
		this.text = text;
	}

	public Integer getHeadingLevel() {
		return headingLevel;
	}

	public void setHeadingLevel(Integer headingLevel) {
		this.headingLevel = headingLevel;
	}

	public Boolean getShowsuggestion() {
		return showsuggestion;
	}

	public void setShowsuggestion(Boolean showsuggestion) {
		this.showsuggestion = showsuggestion;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}
}
