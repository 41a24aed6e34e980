/*
 * Describes a reusable input field of a form for one organisation: its data type, translated label
 * and help-text ids, suggestion flag, allowed and displayed values, validation pattern, data
 * binding and workflow context. defAttributes publishes the attribute names to the inherited
 * business-object code, and validate requires orgId and datatypeId after the inherited checks. The
 * label id and the help-text id each have two accessor pairs that read and write the same field.
 */
package welroren.forms.bo;

import java.io.Serial;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class Field extends BusinessObject
{
	// -----------------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------------

    @Serial
	private static final long serialVersionUID = 20230214001L;
	
	// -----------------------------------------------------------------------------
	// Attributes
	// -----------------------------------------------------------------------------
	
    private Long 	orgId;											// field.org_id
	private Long 	datatypeId;										// field.datatype_id
	private Long 	trlLabelId;										// field.trl_label_id
	private Long 	trlHelpTextId;									// field.trl_help_text_id
	private Boolean showSuggestion;									// field.show_suggestion
	/**
	 * Not listed in attributeNames; it is read through getName4 and written through setName5.
	 */
	private String 	name4;
	/**
	 * Stored as given; nothing in this class checks or applies the pattern.
	 */
	private String 	validationPattern;								// field.validation_pattern

	
	// -----------------------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------------------
	
	public Field()
	{
		
	}

	// -----------------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------------
	
	private static final String[]	attributeNames =
    {
	    "orgId",
	    "name",
	    "datatypeId",
	    "trlLabel",
	    "trlHelpText",
	    "showSuggestion",
	    "allowedValues",
	    "displayValues",
	    "workflowContextId",
	    "validationPattern",
	    "dataBinding"
	};

	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
	}
	
	public void validate() throws LengthLimitException 
	{
		// Inherited checks run first; then each missing id throws at once, so with both orgId and
		// datatypeId null only orgId is reported.
		super.validate();
		
		if (this.getOrgId() == null)
			throw new LengthLimitException(this, "orgId", BoErrorType.REQUIRED);
		if (this.getDatatypeId() == null)
			throw new LengthLimitException(this, "datatypeId", BoErrorType.REQUIRED);
	}
	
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
	 * @return the datatypeId
	 */
	public Long getDatatypeId() {
		return datatypeId;
	}

	/**
	 * @param datatypeId the datatypeId to set
	 */
	public void setDatatypeId(Long datatypeId) {
		this.datatypeId = datatypeId;
	}

	/**
	 * @return the trlLabelId
	 */
	public Long getTrlLabelId() {
		return trlLabelId;
	}

	/**
	 * @param trlLabel the trlLabelId to set
	 */
	public void setTrlLabelId(Long trlLabel) {
		// Writes the same field as setTrlLabel, so either setter overwrites a value set through
		// the other.
		this.trlLabelId = trlLabel;
	}

	/**
	 * @return the trlHelpTextId
	 */
	public Long getTrlHelpTextId() {
		return trlHelpTextId;
	}

	/**
	 * @param trlHelpText the trlHelpTextId to set
	 */
	public void setTrlHelpTextId(Long trlHelpText) {
		this.trlHelpTextId = trlHelpText;
	}

	/**
	 * @return the showSuggestion
	 */
	public Boolean getShowSuggestion() {
		return showSuggestion;
	}

	/**
	 * @param showSuggestion the showSuggestion to set
	 */
	public void setShowSuggestion(Boolean showSuggestion) {
		this.showSuggestion = showSuggestion;
	}

	/**
	 * @return the validationPattern
	 */
	public String getValidationPattern() {
		return validationPattern;
	}

	/**
	 * @param validationPattern the validationPattern to set
	 */
	public void setValidationPattern(String validationPattern) {
		this.validationPattern = validationPattern;
	}

	/**
	 * @return the name4
	 */
	public String getName4() {
		return name4;
	}

	/**
	 * @param name5 the name4 to set
	 */
	public void setName5(String name5) {
		// Stores into name4, the field getName4 returns.
		this.name4 = name5;
	}

	@Override
	public String toString() {
		// name is not declared in this class, so it is the inherited field; the text leaves out
		// allowed and displayed values, the pattern, the binding and the workflow context.
		return "Field [orgId=" + orgId + ", name=" + name + ", datatypeId=" + datatypeId + ", trlLabel=" + trlLabelId + ", trlHelpText="
				+ trlHelpTextId + ", showSuggestion=" + showSuggestion + "]";
	}


	/**
	 * Declared after the methods yet listed in attributeNames; validate checks none of these, so
	 * all may stay null.
	 */
	private String allowedValues;
	private String displayValues;
	private Long workflowContextId;
	private String dataBinding;

	/**
	 * Matches the attribute name trlLabel in attributeNames and returns the same id as
	 * getTrlLabelId.
	 */
	public Long getTrlLabel() {
		return trlLabelId;
	}

	public void setTrlLabel(Long trlLabelId) {
		this.trlLabelId = trlLabelId;
	}

	/**
	 * Matches the attribute name trlHelpText and returns the same id as getTrlHelpTextId.
	 */
	public Long getTrlHelpText() {
		return trlHelpTextId;
	}

	public void setTrlHelpText(Long trlHelpTextId) {
		this.trlHelpTextId = trlHelpTextId;
	}

	public String getAllowedValues() {
		return allowedValues;
	}

	public void setAllowedValues(String allowedValues) {
		this.allowedValues = allowedValues;
	}

	public String getDisplayValues() {
		return displayValues;
	}

	public void setDisplayValues(String displayValues) {
		this.displayValues = displayValues;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}

	public String getDataBinding() {
		return dataBinding;
	}

	public void setDataBinding(String dataBinding) {
		this.dataBinding = dataBinding;
	}
}
