/*
 * Business object holding a single group login use case id, which is both its only attribute and
 * its key name. isSingleKey returns false, so the id value itself identifies the row.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BusinessObject;

public class GrpLoginSZUsage extends BusinessObject {
	private static final long serialVersionUID = 20201118001L;
	
    /**
     * Same name as the key of GrpLoginUseCase and the reference in GrpLoginSetting.
     */
    private Long grpLoginUseCaseId;

    public GrpLoginSZUsage() {
    	
    }
    
	@Override
	public String[] defAttributes() {
		return new String[]
				{ "grpLoginUseCaseId" };
	}
	
	@Override
	public String getIdName() {
        return "grpLoginUseCaseId";
    }

	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public String toString() {
		return "GrpLoginSZUsage [_grpLoginUseCaseId=" + grpLoginUseCaseId + "]";
	}
    

	public Long getGrpLoginUseCaseId() {
		return grpLoginUseCaseId;
	}

	public void setGrpLoginUseCaseId(Long grpLoginUseCaseId) {
		this.grpLoginUseCaseId = grpLoginUseCaseId;
	}
}
