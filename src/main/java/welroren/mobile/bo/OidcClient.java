/*
 * Stores an OIDC client of an organisation: its client id, redirect URI, secret, login description
 * and logo bytes, plus a deprecated token-endpoint user id. validate checks the client id, then
 * the redirect URI, then that user id, and stops at the first failure. The org id, secret,
 * description and logo are not checked.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OidcClient extends BusinessObject{
	private static final long serialVersionUID=20240112001L;
	private Long orgId;
	private String clientId;
	private String redirectUri;
	private String secret;
	private byte[] loginLogo;
	@Deprecated
	private Long tokenEndAuthUserId;
	private String loginDescription;
	/**
	 * Order of names handed to the base class through defAttributes; the deprecated
	 * TokenEndAuthUserId is still among them.
	 */
	private static final String[] attributeNames={"OrgId","ClientId","RedirectUri","TokenEndAuthUserId","Secret","LoginDescription","LoginLogo"};
	
	@Override
	public String[] defAttributes(){
		return attributeNames;
	}

	/**
	 * Client id and redirect URI must be non-null and at most 255 characters, so a 256-character
	 * redirect URI throws TOO_LONG while an empty string passes. The deprecated TokenEndAuthUserId
	 * is still required, so a client without it fails here even when the other fields are valid.
	 */
	@Override
	public void validate() throws LengthLimitException{
		String s=getClientId();
		if(s==null)
			throw new LengthLimitException(this,"ClientId",BoErrorType.REQUIRED);
		if(s.length()>255)
			throw new LengthLimitException(this,"ClientId",BoErrorType.TOO_LONG);
		String d=getRedirectUri();
		if(d==null)
			throw new LengthLimitException(this,"RedirectUri",BoErrorType.REQUIRED);
		if(d.length()>255)
			throw new LengthLimitException(this,"RedirectUri",BoErrorType.TOO_LONG);
		if(getTokenEndAuthUserId()==null)
			throw new LengthLimitException(this,"TokenEndAuthUserId",BoErrorType.REQUIRED);
	}

	public Long getOrgId(){
		return this.orgId;
	}

	public void setOrgId(Long orgId){
		this.orgId=orgId;
	}

	public String getClientId(){
		return this.clientId;
	}

	public void setClientId(String clientId){
		this.clientId=clientId;
	}
	
	public String getLoginDescription() {
		return loginDescription;
	}
	
	public void setLoginDescription(String loginDescription) {
		this.loginDescription = loginDescription;
	}

	public String getRedirectUri(){
		return this.redirectUri;
	}

	public void setRedirectUri(String redirectUri){
		this.redirectUri=redirectUri;
	}

	public String getSecret(){
		return this.secret;
	}
	
	public void setSecret(String secret){
		this.secret=secret;
	}
	
	/**
	 * Returns the held array itself rather than a copy, so a caller that changes its bytes changes
	 * this client's logo.
	 */
	public byte[] getLoginLogo() {
		return loginLogo;
	}
	
	public void setLoginLogo(byte[] loginLogo) {
		this.loginLogo = loginLogo;
	}

	@Deprecated
	public Long getTokenEndAuthUserId(){
		return this.tokenEndAuthUserId;
	}

	@Deprecated
	public void setTokenEndAuthUserId(Long tokenEndAuthUserId){
		this.tokenEndAuthUserId=tokenEndAuthUserId;
	}
	

	/**
	 * The fields that an update of this client leaves as they are stored; an update writes only the
	 * attributes that have a value, so these are left empty.
	 */
	private String[] ignoreFields;

	public void setIgnoreFields(String[] ignoreFields) {
		this.ignoreFields = ignoreFields;
	}
}
