/*
 * Configuration of an external OIDC identity provider for an organisation: endpoint URLs, client
 * credentials, scope, prompt, identity claim, external user group and flags for activity,
 * onboarding and use of a graph API. validate requires the name, authorization URL, client id,
 * token URL, client secret, active flag and redirect URI. It also limits those strings and the
 * optional text fields to 255 characters. The class serves as an ExtUserGroupProvider, overrides
 * the inherited getName and setName, and shows the redirect URI as its display name when no name
 * is set.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.ExtUserGroupProvider;
import welroren.secsignersigg.LengthLimitException;
import welroren.secsignersigg.StringUtil;

public class OidcIdentityProv extends BusinessObject implements ExtUserGroupProvider{
	private Long orgId;
	private Boolean active;
	private Boolean onBoarding;
	private Boolean useGraphApi;
	private String name;
	private String authorizationUrl;
	private String tokenUrl;
	private String clientId;
	private String clientSecret;
	private String redirectUri;
	private String authScope;
	private String authPrompt;
	private String claimIdentity;
	private String extUserGroup;
	private String urlAfterLogin;
	/**
	 * Fifteen names, passed on unchanged by defAttributes, with their mixed capitalisation kept as
	 * written.
	 */
	private static final String[] attributeNames={"OrgId","Name","AuthorizationUrl","TokenUrl","ClientId","ClientSecret","Active","RedirectUri","AuthScope","AuthPrompt","ClaimIdentity","OnBoarding","extUserGroup","urlAfterLogin","useGraphApi"};
	private static final long serialVersionUID=20230714001L;
	
	@Override
	public void validate() throws LengthLimitException{
		String s=getName();
		if(s==null)
			throw new LengthLimitException(this,"Name",BoErrorType.REQUIRED);
		if(s.length()>255)
			throw new LengthLimitException(this,"Name",BoErrorType.TOO_LONG);
		String d=getAuthorizationUrl();
		if(d==null)
			throw new LengthLimitException(this,"AuthorizationUrl",BoErrorType.REQUIRED);
		if(d.length()>255)
			throw new LengthLimitException(this,"AuthorizationUrl",BoErrorType.TOO_LONG);
		String f=getClientId();
		if(f==null)
			throw new LengthLimitException(this,"ClientId",BoErrorType.REQUIRED);
		if(f.length()>255)
			throw new LengthLimitException(this,"ClientId",BoErrorType.TOO_LONG);
		String g=getTokenUrl();
		if(g==null)
			throw new LengthLimitException(this,"TokenUrl",BoErrorType.REQUIRED);
		if(g.length()>255)
			throw new LengthLimitException(this,"TokenUrl",BoErrorType.TOO_LONG);
		String n=getClientSecret();
		if(n==null)
			throw new LengthLimitException(this,"ClientSecret",BoErrorType.REQUIRED);
		if(n.length()>255)
			throw new LengthLimitException(this,"ClientSecret",BoErrorType.TOO_LONG);
		// Boolean.FALSE passes; only an unset flag is rejected.
		if(getActive()==null)
			throw new LengthLimitException(this,"active",BoErrorType.REQUIRED);
		String c=getRedirectUri();
		if(c==null)
			throw new LengthLimitException(this,"RedirectUri",BoErrorType.REQUIRED);
		if(c.length()>255)
			throw new LengthLimitException(this,"RedirectUri",BoErrorType.TOO_LONG);
		// From here on the fields are optional: null is accepted and only a length above 255
		// fails, so a 300-character scope throws TOO_LONG.
		String a=getAuthScope();
		if(a!=null && a.length()>255)
			throw new LengthLimitException(this,"AuthScope",BoErrorType.TOO_LONG);
		String b=getAuthPrompt();
		if(b!=null && b.length()>255)
			throw new LengthLimitException(this,"AuthPrompt",BoErrorType.TOO_LONG);
		String m=getClaimIdentity();
		if(m!=null && m.length()>255)
			throw new LengthLimitException(this,"ClaimIdentity",BoErrorType.TOO_LONG);
		String e=getExtUserGroup();
		if(e!=null && e.length()>255)
			throw new LengthLimitException(this,"ExtUserGroup",BoErrorType.TOO_LONG);
	}

	public Long getOrgId(){
		return this.orgId;
	}

	public void setOrgId(Long orgId){
		this.orgId=orgId;
	}

	/**
	 * Overrides an inherited member to return this class's own field; validate and getDisplayName
	 * both read the name through this getter.
	 */
	@Override
	public String getName(){
		return this.name;
	}

	@Override
	public void setName(String name){
		this.name=name;
	}

	public String getAuthorizationUrl(){
		return this.authorizationUrl;
	}

	public void setAuthorizationUrl(String authorizationUrl){
		this.authorizationUrl=authorizationUrl;
	}

	public String getTokenUrl() {
		return tokenUrl;
	}

	public void setTokenUrl(String tokenUrl) {
		this.tokenUrl = tokenUrl;
	}

	public String getClientId(){
		return this.clientId;
	}

	public void setClientId(String clientId){
		this.clientId=clientId;
	}

	public String getClientSecret(){
		return this.clientSecret;
	}

	public void setClientSecret(String clientSecret){
		this.clientSecret=clientSecret;
	}

	public Boolean getActive() {
		return active;
	}
	
	public Boolean getUseGraphApi() {
		return this.useGraphApi;
	}
	
	public void setUseGraphApi(Boolean useGraphApi) {
		this.useGraphApi = useGraphApi;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getAuthScope() {
		return authScope;
	}

	public void setAuthScope(String authScope) {
		this.authScope = authScope;
	}

	public String getAuthPrompt() {
		return authPrompt;
	}

	public void setAuthPrompt(String authPrompt) {
		this.authPrompt = authPrompt;
	}

	public String getClaimIdentity() {
		return claimIdentity;
	}
	
	public void setClaimIdentity(String claimIdentity) {
		this.claimIdentity = claimIdentity;
	}
	
	public String getExtUserGroup() {
		return extUserGroup;
	}
	
	public void setExtUserGroup(String extUserGroup) {
		this.extUserGroup = extUserGroup;
	}
	
	public String getUrlAfterLogin() {
		return urlAfterLogin;
	}
	
	public void setUrlAfterLogin(String urlAfterLogin) {
		this.urlAfterLogin = urlAfterLogin;
	}
	
	@Override
	public String[] defAttributes(){
		return attributeNames;
	}
	
	// Falls back to the redirect URI when no name is set
	@Override
	public String getDisplayName(){
		// When this fallback is taken, the redirect URI is returned as it is, null included.
		if(StringUtil.isNullOrEmpty(getName())){
			return getRedirectUri();
		}
		return getName();
	}

	public void setOnBoarding(Boolean onBoarding) {
		this.onBoarding = onBoarding;
	}
	
	public Boolean getOnBoarding() {
		return onBoarding;
	}
	

}
