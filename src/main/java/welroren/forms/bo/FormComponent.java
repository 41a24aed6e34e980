package welroren.forms.bo;

import java.io.Serial;
import java.util.Objects;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Business object that places either a field or a component on a form. It is keyed by form id and
 * sequence, and stores position, grid, font and default-value data.
 */
public class FormComponent extends BusinessObject
{
	// -----------------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------------

	@Serial
	private static final long serialVersionUID = 20230627001L;
	
	//----------------------------------------------------------------------------
	// Attributes
	//----------------------------------------------------------------------------
	
	private Long formId; 											// form_component.form_id
	private Integer sequence; 										// form_component.sequence
	private Long fieldId; 											// form_component.field_id
	private Long componentId; 										// form_component.component_id
	private Integer page; 											// form_component.page
	private Boolean isRequired; 									// form_component.is_required
	private Long posX; 												// form_component.pos_x
	private Long posY; 												// form_component.pos_y
	private Long width; 											// form_component.width
	private Long height; 											// form_component.height
	private Long rowIndex; 											// form_component.row_index
	private Long colIndex; 											// form_component.col_index
	private Long rowSpan; 											// form_component.row_span
	private Long colSpan; 											// form_component.col_span
	private Integer fontFamilyId; 									// form_component.font_family_id
	private Integer fontSize; 										// form_component.font_size
	private Integer fontStyleId; 									// form_component.font_style_id
	private String fontColor; 										// form_component.font_color
	private String backgroundColor; 								// form_component.background_color
	private Boolean hidden; 										// form_component.hidden
	private String defaultValue;									// form_component.default_value
	private byte[] defaultValueLob;									// form_component.default_value_lob
	
	// -----------------------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------------------
	
	/**
	 * Create a Form Component object.
	 */
	public FormComponent()
	{
		
	}
	
	// -----------------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------------

	private static final String[]	attributeNames =
    {
	    "formId",
	    "sequence",
	    "fieldId",
	    "componentId",
	    "isRequired",
	    "name",
	    "page",
	    "posX",
	    "posY",
	    "width",
	    "height",
	    "rowIndex",
	    "colIndex",
	    "rowSpan",
	    "colSpan",
	    "fontFamilyId",
	    "fontSize",
	    "fontStyleId",
	    "fontColor",
	    "backgroundColor",
	    "isHidden",
	    "defaultValue",
	    "defaultValueLob"
	};

	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
	}
	
	@Override
	public void validate() throws LengthLimitException 
	{
	    // At least one of componentId and fieldId must be set. The error always names componentId,
	    // even when only fieldId is set.
	    if (this.getComponentId() == null && this.getFieldId() == null)
	    		throw new LengthLimitException(this, "componentId", BoErrorType.REQUIRED);	    
	    
	    // The default value limit is measured in bytes, not characters. defaultValueLob is not
	    // size-checked.
	    this.checkMaxBytes(this.getDefaultValue(), "defaultValue", 4000);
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
	 * @return the formFieldId
	 */
	public Long getFieldId() {
		return fieldId;
	}

	/**
	 * @param formFieldId the formFieldId to set
	 */
	public void setFieldId(Long formFieldId) {
		this.fieldId = formFieldId;
	}

	/**
	 * @return the componentId
	 */
	public Long getComponentId() {
		return componentId;
	}

	/**
	 * @return the page
	 */
	public Integer getPage() {
		return page;
	}

	/**
	 * @param page the page to set
	 */
	public void setPage(Number page) {
		// A null argument leaves the current page unchanged rather than clearing it. Non-integer
		// Numbers are truncated by intValue, so 2.9 becomes 2.
		if (page != null)
			this.page = page.intValue();
	}

	
	/**
	 * @return the posX
	 */
	public Long getPosX() {
		return posX;
	}

	/**
	 * @param posX the posX to set
	 */
	public void setPosX(Long posX) {		
		this.posX = posX;
	}

	/**
	 * @return the posY
	 */
	public Long getPosY() {
		return posY;
	}

	/**
	 * @param posY the posY to set
	 */
	public void setPosY(Long posY) {
		this.posY = posY;
	}

	/**
	 * Get the width of component box.
	 * 
	 * @return the width of component box.
	 */
	public Long getWidth() {
		return width;
	}

	/**
	 * Set the width of the component box.
	 * 
	 * @param width the width to set
	 */
	public void setWidth(Long width) {
		this.width = width;
	}

	/**
	 * Get the height of the component box.
	 * 
	 * @return the height
	 */
	public Long getHeight() {
		return height;
	}

	/**
	 * Set the height of the component box.
	 * 
	 * @param height the height to set
	 */
	public void setHeight(Long height) {
		this.height = height;
	}

	/**
	 * @return the fontFamilyId
	 */
	public Integer getFontFamilyId() {
		return fontFamilyId;
	}

	/**
	 * @return the fontSize
	 */
	public Integer getFontSize() {
		return fontSize;
	}

	/**
	 * @return the fontStyleId
	 */
	public Integer getFontStyleId() {
		return fontStyleId;
	}

	/**
	 * @return the fontColor
	 */
	public String getFontColor() {
		return fontColor;
	}

	/**
	 * @return the backgroundColor
	 */
	public String getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * @return the isRequired
	 */
	public Boolean getIsRequired() {
		return isRequired;
	}

	/**
	 * @param isRequired the isRequired to set
	 */
	public void setIsRequired(Boolean isRequired) {
		this.isRequired = isRequired;
	}

	/**
	 * @return the hidden
	 */
	public Boolean getHidden() {
		return hidden;
	}

	/**
	 * @param hidden the hidden to set
	 */
	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Returns false, so instances of this class are not treated as persistent.
	 */
	@Override
	public boolean isPersistent()
	{
		return false;
	}
	
	/**
	 * The key is the composite pair formId and sequence. The names must match the attributes
	 * exactly, and isSingleKey returns false to match.
	 */
	@Override
	public String getIdName()
	{
		return "formId,sequence";
	}
	
	@Override
	public boolean isSingleKey()
	{
		return false;
	}

	/**
	 * @return the rowIndex
	 */
	public Long getRowIndex() {
		return rowIndex;
	}

	/**
	 * @return the colIndex
	 */
	public Long getColIndex() {
		return colIndex;
	}

	/**
	 * @return the rowSpan
	 */
	public Long getRowSpan() {
		return rowSpan;
	}

	/**
	 * @return the colSpan
	 */
	public Long getColSpan() {
		return colSpan;
	}
	
	@Override
	public String toString() {
		return "FormComponent [formId=" + formId + ", sequence=" + sequence + ", fieldId=" + fieldId + ", componentId=" + componentId
				+ ", page=" + page + ", isRequired=" + isRequired + ", posX=" + posX + ", posY=" + posY + ", width=" + width + ", height="
				+ height + ", rowIndex=" + rowIndex + ", colIndex=" + colIndex + ", rowSpan=" + rowSpan + ", colSpan=" + colSpan
				+ ", fontFamilyId=" + fontFamilyId + ", fontSize=" + fontSize + ", fontStyleId=" + fontStyleId + ", fontColor=" + fontColor
				+ ", backgroundColor=" + backgroundColor + ", hidden=" + hidden + ", defaultValue=" + defaultValue + "]";
	}

	/**
	 * @return the defaultValue
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * @param defaultValue the defaultValue to set
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * @return the defaultValueLob
	 */
	public byte[] getDefaultValueLob() {
		return defaultValueLob;
	}

	/**
	 * @param defaultValueLob the defaultValueLob to set
	 */
	public void setDefaultValueLob(byte[] defaultValueLob) {
		this.defaultValueLob = defaultValueLob;
	}

	/**
	 * @return Return the primary key of the form component.
	 */
	public PrimaryKey getPrimaryKey()
	{
		// Creates a new key object on each call. The key may hold null parts if formId or sequence
		// is unset.
		return new PrimaryKey(formId, sequence);
	}
	
	/**
	 * Types of font family.
	 */
	public enum FontFamily
	{
		ARIAL(1, "Arial"),
		COURIER(2, "Courier"),
		/**
		 * Shares code 2 with COURIER, so a lookup by code cannot tell the two apart.
		 */
		COURIERNEW(2, "CourierNew"),		// Same of COURIER id (mapping)
		HELVETICA(3, "Helvetica"),
		SYMBOL(4, "Symbol"),
		TIMES(5, "Times"),
		TIMESNEWROMAN(6, "TimesNewRoman"),
		ZAPFDINGBATS(7, "ZapfDingbats");
		
		private final Integer code;
		private final String label;
		
		private FontFamily(int code, String label) 
		{
			this.code = code;
			this.label = label;
		}
		
	}	
		
	/**
	 * Types of font style.
	 */
	public enum FontStyle
	{
		PLAIN(1),
		BOLD(2),
		ITALIC(3),
		BOLDITALIC(4);
		
		private final Integer code;
		
		private FontStyle(int code) 
		{
			this.code = code;
		}
	}
	
	/**
	 * Primary key of a form component.
	 */
	public static class PrimaryKey 
	{
	    /**
	     * Equality and hash code depend only on these two values. Two keys with null parts compare
	     * equal when their nulls are in the same positions.
	     */
	    private Long formId;
	    private Integer sequence;

	    /**
	     * Class constructor, instantiates a single primary key.
	     */
		private PrimaryKey(Long formId, Integer sequence)
		{
			this.formId = formId;
			this.sequence = sequence;
		}
		
		/**
		 * Retrieve the sequence.
		 * 
		 * @return The sequence.
		 */
		public Integer getSequence() 
		{
			return this.sequence;
		}
		
		/**
		 * Static factory method.
		 * 
		 * @param formId
		 * @param sequence
		 * @return The primary key.
		 */
		public static PrimaryKey of(Long formId, Integer sequence) 
		{
			return new PrimaryKey(formId, sequence);
		}
		
		@Override
	     public int hashCode() 
		{
			return Objects.hash(formId, sequence);
		}

		@Override
		public boolean equals(Object obj) 
		{
	        if (this == obj) 
	            return true;
	        
	        if (obj == null) 
	            return false;
	        
	        // This requires an exact class match, so a subclass instance is never equal to a
	        // PrimaryKey.
	        if (getClass() != obj.getClass()) 
	            return false;
	        
	        PrimaryKey other = (PrimaryKey) obj;
	        
	        return Objects.equals(formId, other.formId) &&
	        		Objects.equals(sequence, other.sequence);		
		}
		
		@Override
		public String toString() {
			return "FormComponentPK [_formId=" + formId + ", _sequence=" + sequence + "]";
		}
	}


	public void setComponentId(Long componentId) {
		this.componentId = componentId;
	}

	public void setRowIndex(Long rowIndex) {
		this.rowIndex = rowIndex;
	}

	public void setColIndex(Long colIndex) {
		this.colIndex = colIndex;
	}

	public void setRowSpan(Long rowSpan) {
		this.rowSpan = rowSpan;
	}

	public void setColSpan(Long colSpan) {
		this.colSpan = colSpan;
	}

	public void setFontFamilyId(Integer fontFamilyId) {
		this.fontFamilyId = fontFamilyId;
	}

	public void setFontSize(Integer fontSize) {
		this.fontSize = fontSize;
	}

	public void setFontStyleId(Integer fontStyleId) {
		this.fontStyleId = fontStyleId;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public Boolean getIsHidden() {
		return hidden;
	}

	public void setIsHidden(Boolean hidden) {
		this.hidden = hidden;
	}
}
