/*
 * Group login setting tied to a login use case through grpLoginUseCaseId. Its attributes are that
 * id and the inherited description. Its own id is the inherited one, which setIdentifier sets.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BusinessObject;

public class GrpLoginSetting extends BusinessObject {
	private static final long serialVersionUID = 20201118001L;
	
    private Long grpLoginUseCaseId;
    
    public GrpLoginSetting() {
    	
    }
    
    /**
     * Alias that writes the inherited id through setId.
     */
    public void setIdentifier(Long identifier) {
        this.setId(identifier);
    }

    public void setGrpLoginUseCaseId(Long grpLoginUseCaseId) {
		this.grpLoginUseCaseId = grpLoginUseCaseId;
	}

	@Override
	public String[] defAttributes() {
		return new String[]
				{ "grpLoginUseCaseId", "description" };
	}
	
	@Override
	public String toString() {
		// Reads the inherited id field directly.
		return "GrpLoginSetting [_id=" + id + ", _grpLoginUseCaseId=" + grpLoginUseCaseId + "]";
	}

    

	public Long getGrpLoginUseCaseId() {
		return grpLoginUseCaseId;
	}
}
