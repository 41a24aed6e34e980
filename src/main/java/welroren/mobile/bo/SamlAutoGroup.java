/*
 * Records a link between a SAML provider, a generic user group and an organization, each held as a
 * Long id. defAttributes hands the base class the three attribute names, getIdName joins the same
 * three names with commas so the key spans all of them, and isPersistent reports false.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BusinessObject;

public class SamlAutoGroup extends BusinessObject {    
    private static final long serialVersionUID = 20230711001L;
    
    private static final String [] attributeNames =
            new String [] {"samlProviderID", "genericUserGroupID", "orgID"};
    private Long samlProviderId;
    private Long genericUserGroupId;
    private Long orgId;

    @Override
    public String [] defAttributes () {
        return attributeNames;
    }
    
    @Override
    public boolean isPersistent () { return false; }

    @Override
    public String getIdName () {
        // The order matches attributeNames, with no spaces around the commas.
        return "samlProviderID,genericUserGroupID,orgID";
    }

    public void setSamlProviderId (Long samlProviderId) {
        this.samlProviderId = samlProviderId;
    }
    
    public Long getGenericUserGroupId () {
        return this.genericUserGroupId;
    }
    
    public void setGenericUserGroupId (Long genericUserGroupId) {
        this.genericUserGroupId = genericUserGroupId;
    }
    
    public void setOrgId (Long orgId) {
        this.orgId = orgId;
    }

    public Long getSamlProviderID() {
        return samlProviderId;
    }

    public Long getOrgID() {
        return orgId;
    }
}
