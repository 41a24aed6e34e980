/*
 * Holds three ids (OIDC provider, generic user group and organisation) that together make up its
 * key, as listed by getIdName. It has no validate override, so any of the ids may be null.
 * isPersistent reports false to the base class, and the fields are set and read only through the
 * plain accessors.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * Maps an OIDC provider to a user group within an organisation.
 */
public class OidcAutoGroup extends BusinessObject{
	private static final long serialVersionUID=20230714001L;
	private static final String[] attributeNames={"oidcProviderID","genericUserGroupID","orgID"};
	private Long oidcProviderId;
	private Long genericUserGroupId;
	private Long orgId;
	
	@Override
	public String[] defAttributes(){
		return attributeNames;
	}
	
	@Override
	public boolean isPersistent(){
		return false;
	}
	
	@Override
	public String getIdName(){
		return "oidcProviderID,genericUserGroupID,orgID";
	}

	public void setOidcProviderId(Long oidcProviderId){
		this.oidcProviderId=oidcProviderId;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}
	
	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getOidcProviderId() {
		return oidcProviderId;
	}

	public Long getOrgId() {
		return orgId;
	}
}
