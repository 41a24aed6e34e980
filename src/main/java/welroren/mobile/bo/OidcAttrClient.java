/*
 * Links an OIDC client to an OIDC token attribute by their two ids, which together form its key as
 * returned by getIdName. validate rejects the object when either id is null. It checks the client
 * id first, so a record missing both ids reports only OidcClientId.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OidcAttrClient extends BusinessObject{
	private static final long serialVersionUID=20210504001L;
	private Long oidcClientId;
	private Long oidcTokenAttribId;
	private static final String[] attributeNames={"OidcClientId","OidcTokenAttribId"};

	@Override
	public String[] defAttributes(){
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException{
		if(getOidcClientId()==null)
			throw new LengthLimitException(this,"OidcClientId",BoErrorType.REQUIRED);
		if(getOidcTokenAttribId()==null)
			throw new LengthLimitException(this,"OidcTokenAttribId",BoErrorType.REQUIRED);
	}

	public Long getOidcClientId(){
		return this.oidcClientId;
	}

	public void setOidcClientId(Long oidcClientId){
		this.oidcClientId=oidcClientId;
	}

	public Long getOidcTokenAttribId(){
		return this.oidcTokenAttribId;
	}

	public void setOidcTokenAttribId(Long oidcTokenAttribId){
		this.oidcTokenAttribId=oidcTokenAttribId;
	}

	/**
	 * Comma-separated names of the two key fields, client id first, in the same order as
	 * attributeNames.
	 */
	@Override
	public String getIdName(){
		return "oidcClientId,oidcTokenAttribId";
	}

}
