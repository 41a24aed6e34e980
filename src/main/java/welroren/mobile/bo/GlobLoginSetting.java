/*
 * Organization-wide login setting that holds the ids of the OIDC and SAML providers used for
 * automatic redirect. It is declared non-single-key and non-persistent, and its attributes are
 * orgId and the two provider ids.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BusinessObject;

public class GlobLoginSetting extends BusinessObject{

	/**
	 * The two provider names start with a capital letter while the fields start lowercase;
	 * attribute order is orgId, then OIDC, then SAML.
	 */
	private static final String[] attributeNames = new String[] {"orgId", "AutoRedirOidcPrvId", "AutoRedirSamlPrvId"};
	private static final long serialVersionUID = 20210503001L;

	/**
	 * Either provider id may be null, since there is no validate override requiring it.
	 */
	private Long autoRedirOidcPrvId;
	private Long autoRedirSamlPrvId;

	private Long orgId;
	
	@Override
	public boolean isSingleKey() {
		return false;
	}
	
	@Override
	public boolean isPersistent() {
		return false;
	}
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getAutoRedirOidcPrvId() {
		return autoRedirOidcPrvId;
	}

	public void setAutoRedirOidcPrvId(Long autoRedirOidcPrvId) {
		this.autoRedirOidcPrvId = autoRedirOidcPrvId;
	}

	public Long getAutoRedirSamlPrvId() {
		return autoRedirSamlPrvId;
	}

	public void setAutoRedirSamlPrvId(Long autoRedirSamlPrvId) {
		this.autoRedirSamlPrvId = autoRedirSamlPrvId;
	}

	public Long getOrgId() {
		return orgId;
	}
}
