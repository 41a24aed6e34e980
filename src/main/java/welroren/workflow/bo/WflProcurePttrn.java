/*
 * Holds a procurement pattern made of a short name, a display name, an organisation id and an
 * index. validate enforces the name limits and throws on the first violation it finds.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WflProcurePttrn extends BusinessObject {
	private static final long serialVersionUID = 20210921001L;
	private String displayName;
	private Long orgId;
	private Long procurePttrnIndex;
	
	/**
	 * shortName has no field here; it is read through the inherited getShortName. Only the other
	 * three attributes are stored in this class.
	 */
	private static final String[] attributeNames = {
		"shortName",
		"displayName",
		"orgId",
		"procurePttrnIndex"
	};
	
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws LengthLimitException {
		String shortName = getShortName();
		if (shortName == null) {
			throw new LengthLimitException(this, "ShortName", BoErrorType.REQUIRED);
		} else if (shortName.length() > 255) {
			throw new LengthLimitException(this, "ShortName", BoErrorType.TOO_LONG, 20);
		}
		
		String displayName = getDisplayName();
		if (displayName != null && displayName.length() > 4000) {
			throw new LengthLimitException(this, "DisplayName", BoErrorType.TOO_LONG, 255);
		} 
		
	}
	

	/***  Data-handling *********************************************************/
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public Long getOrgId() {
		return orgId;
	}
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	public void setProcurePttrnIndex(Long procurePttrnIndex) {
		this.procurePttrnIndex = procurePttrnIndex;
	}
	



	public Long getProcurePttrnIndex() {
		return procurePttrnIndex;
	}
}
