/*
 * Access association that links a user group to an OIDC client, keyed by the pair of user group id
 * and client id named in getIdName. validate requires both ids and checks the user group id first.
 * getSource and getTarget both return null rather than loaded objects.
 */
package welroren.mobile.bo;

import welroren.bo.AccessAssociation;
import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OidcClientUsrGroup extends AccessAssociation{
	private Long userGroupId;
	private Long oidcClientId;
	private static final String[] attributeNames={"UserGroupId","OidcClientId"};
	private static final long serialVersionUID=20200928001l;
	
	@Override
	public String[] defAttributes(){
		return attributeNames;
	}
	
	@Override
	public void validate() throws LengthLimitException{
		if(getUserGroupId()==null)
			throw new LengthLimitException(this,"UserGroupId",BoErrorType.REQUIRED);
		if(getOidcClientId()==null)
			throw new LengthLimitException(this,"OidcClientId",BoErrorType.REQUIRED);
	}

	public Long getUserGroupId(){
		return this.userGroupId;
	}

	public void setUserGroupId(Long userGroupId){
		this.userGroupId=userGroupId;
	}

	public Long getOidcClientId(){
		return this.oidcClientId;
	}

	public void setOidcClientId(Long oidcClientId){
		this.oidcClientId=oidcClientId;
	}

	/**
	 * Comma-separated key names, user group id first, matching the order of attributeNames.
	 */
	@Override
	public String getIdName(){
		return "userGroupId,oidcClientId";
	}

	@Override
	public BusinessObject getSource() {
		return null;
	}

	@Override
	public BusinessObject getTarget() {
		return null;
	}

}
