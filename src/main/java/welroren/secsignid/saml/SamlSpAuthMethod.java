/*
 * Links a login type to a SAML service provider through two Long ids. Both ids appear in the
 * attribute names and, comma separated, in the identifier name. isSingleKey and isPersistent both
 * return false.
 */
package welroren.secsignid.saml;

import welroren.secsignersigg.BusinessObject;

/**
 * SAML login type to SAML service provider corelation.
 *
 */
public class SamlSpAuthMethod extends BusinessObject{
	
	private static final long serialVersionUID = -5076940021051718890L;
	
	private Long loginTypeId;
	
	private Long samlServiceProvId;

	/**
	 * Holds the same two names, in the same order, as getIdName; renaming a field means updating
	 * both.
	 */
	private static final String [] attributeNames = new String [] {
			"loginTypeId", "samlServiceProvId"};
	@Override
	public String[]defAttributes(){
		return attributeNames;
	}
	
	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}
	
	public void setLoginTypeId(Long loginTypeId) {
		this.loginTypeId = loginTypeId;
	}
	
	/**
	 * 
	 * @return samlServiceProvId Id of SAML service provider
	 */
	public Long getSamlServiceProvId() {
		return samlServiceProvId;
	}
	
	@Override
	public String getIdName() {
		return "loginTypeId,samlServiceProvId";
	}

	public Long getLoginTypeId() {
		return loginTypeId;
	}

	public void setSamlServiceProvId(Long samlServiceProvId) {
		this.samlServiceProvId = samlServiceProvId;
	}
}
