package welroren.secpki.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * The <code>SecPKIAdmin</code> class is the part of the BO layer and 
 * contains the administration data of the secPKI module.  
 * 
 */
public class SecPKIAdmin extends BusinessObject {

    private static final long serialVersionUID = 100015L;
    /**
     * Package-private, unlike the other fields, so classes in this package can read it directly.
     */
    Long certStatChkTypeId;
    private Long orgId;
    private Long defaultUserGroupId;
 
    /**
     * The order of these names is fixed by the persistence layer, so the array and the getters
     * must stay in step.
     */
    private static final String[] attributeNames = {
    	"CertStatChkTypeId", "OrgId", "DefaultUserGroupId"
    };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }


    /**
     * OrgId alone names the id, yet isSingleKey below reports false, so lookup does not assume a
     * single generated key.
     */
    @Override
    public String getIdName() { return "OrgId"; }
    
    
    @Override
    public boolean isSingleKey() { return false; }

	/**
	 * @param certStatChkTypeId the certStatChkTypeId to set
	 */
	public void setCertStatChkTypeId(Long certStatChkTypeId) {
		this.certStatChkTypeId = certStatChkTypeId;
	}

	/**
	 * @return the certStatChkTypeId
	 */
	public Long getCertStatChkTypeId() {
		return certStatChkTypeId;
	}

	/**
	 * @param orgId the orgId to set
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * @return the orgId
	 */
	public Long getOrgId() {
		return orgId;
	}


	public void setDefaultUserGroupId(Long defaultUserGroupId) {
		this.defaultUserGroupId = defaultUserGroupId;
	}


	public Long getDefaultUserGroupId() {
		return defaultUserGroupId;
	}


    /**
     * Determines if this class implements a persistent business object that
     * corresponds to a table in the database or not.
     * @return false
     */
    @Override
    public boolean isPersistent() {
        return false;
    }
}
