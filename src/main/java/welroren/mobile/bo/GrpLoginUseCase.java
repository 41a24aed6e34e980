/*
 * Login use case with an inherited id and a description. The description is stored in this class's
 * own field by the overridden getter and setter. getIdName names the key grpLoginUseCaseId, the
 * name other group login objects use to refer to it.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BusinessObject;

public class GrpLoginUseCase extends BusinessObject {
	private static final long serialVersionUID = 20201118001L;

	private String useCaseDescription;
        	
    public GrpLoginUseCase() {
    	
    }

    public void setIdentifier(Long identifier) {
        this.setId(identifier);
    }
    
    /**
     * Both description accessors go to useCaseDescription, so the inherited description storage is
     * bypassed for this class.
     */
    @Override
    public String getDescription() {
        return this.useCaseDescription;
    }

    @Override
    public void setDescription(String useCaseDescription) {
	this.useCaseDescription = useCaseDescription;
    }

    @Override
    public String getIdName() {
        return "grpLoginUseCaseId";
    }

	@Override
	public String[] defAttributes() {
		// The description attribute reaches the overridden accessors above.
		return new String[]
				{ "description" };
	}
	
	@Override
    public String toString() {
        return "GrpLoginUseCase [_id=" + id + ", _useCaseDescription=" + useCaseDescription + "]";
    }
    
}
