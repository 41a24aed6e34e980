/*
 * Lookup of the positions where a function can be shown on the dashboard. The id is kept in the
 * base class and exposed as dashbrdPositionId, which getIdName also returns. It reports itself as
 * not persistent and not single-keyed, and it has no validation.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;

/** 
 * Auflistung der moeglichen Anzeigepositionen einer Funktion im Dashboard
 * 
 */
public class DashbrdPosition extends BusinessObject {
	
	private static final long serialVersionUID = 20240208001L;
	
	private static final String[] attributeNames = {
		"dashbrdPositionId", 
		"description",
	}; 

	public DashbrdPosition() {
    }
    
    @Override
    public String[] defAttributes() { return attributeNames; }

    @Override
	public boolean isPersistent() {
		return false;
	}

    @Override
	public boolean isSingleKey() {
		return false;
	}
    
    @Override
	public String getIdName() {
		return "dashbrdPositionId";
	}
	

	public Long getDashbrdPositionId() {
		// Reads the base id, so setId and setDashbrdPositionId change the same value.
		return getId();
	}

	public void setDashbrdPositionId(Long dashbrdPositionId) {
		setId(dashbrdPositionId);
	}
}
