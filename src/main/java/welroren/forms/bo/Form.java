package welroren.forms.bo;

import java.io.Serial;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Business object for a form layout, with a title id, a row and column grid, and page dimensions.
 */
public class Form extends BusinessObject
{
	// -----------------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------------

    @Serial
	private static final long serialVersionUID = 20220105001L;
	
	//----------------------------------------------------------------------------
	// Attributes
	//----------------------------------------------------------------------------
	
    private Long orgId;												// form.org_id
	private Boolean showSuggestion;									// form.show_suggestion
	private Long trlTitleId;										// form.trl_title_id
	private Long rowCount;											// form.row_count
	private Long columnCount;										// form.column_count
	private Long pageWidth;											// form.page_width
	private Long pageHeight;										// form.page_height
	
	
	// -----------------------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------------------
	
	/**
	 * Creates a Form object.
	 */
	public Form()
	{
		
	}

	// -----------------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------------

	private static final String[]	attributeNames =
    {
	    "orgId",
	    "name",
	    "showSuggestion",
	    "trlTitle",
	    "workflowContextId",
	    "rowCount",
	    "columnCount",
	    "pageWidth",
	    "pageHeight"
	};

	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
	}
   	
	/**
	 * After the base class checks, only orgId is required. The grid and page size values may be
	 * null.
	 */
	public void validate() throws LengthLimitException 
	{
	    super.validate();
	    
	    if (this.getOrgId() == null)
	    	throw new LengthLimitException(this, "orgId", BoErrorType.REQUIRED);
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
	 * @return the trlTitleId
	 */
	public Long getTrlTitleId() {
		return trlTitleId;
	}

	/**
	 * @param trlTitleId the trlTitleId to set
	 */
	public void setTrlTitleId(Long trlTitleId) {
		this.trlTitleId = trlTitleId;
	}

	/**
	 * @return the rowCount
	 */
	public Long getRowCount() {
		return rowCount;
	}

	/**
	 * @param rowCount the rowCount to set
	 */
	public void setRowCount(Long rowCount) {
		this.rowCount = rowCount;
	}

	/**
	 * @return the columnCount
	 */
	public Long getColumnCount() {
		return columnCount;
	}

	/**
	 * @param columnCount the columnCount to set
	 */
	public void setColumnCount(Long columnCount) {
		this.columnCount = columnCount;
	}

	/**
	 * @return the pageWidth
	 */
	public Long getPageWidth() {
		return pageWidth;
	}

	/**
	 * @param pageWidth the pageWidth to set
	 */
	public void setPageWidth(Long pageWidth) {
		this.pageWidth = pageWidth;
	}

	/**
	 * @return the pageHeight
	 */
	public Long getPageHeight() {
		return pageHeight;
	}

	/**
	 * @param pageHeight the pageHeight to set
	 */
	public void setPageHeight(Long pageHeight) {
		this.pageHeight = pageHeight;
	}
	

	@Override
	public String toString() {
		// orgId and the grid and page size values are not included in the output.
		return "Form [name=" + name + ", showSuggestion=" + showSuggestion + ", trlTitle=" + trlTitleId + "]";
	}

	private Long workflowContextId;

	public Long getTrlTitle() {
		return trlTitleId;
	}

	public void setTrlTitle(Long trlTitleId) {
		this.trlTitleId = trlTitleId;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}
}
