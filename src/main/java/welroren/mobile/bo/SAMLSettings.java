/*
 * One named SAML setting value of an organisation. isSingleKey and isPersistent both report false
 * to the base class, and getIdName gives a two-part comma-separated key that starts with orgId.
 * There is no validate override, so the name, value and org id may all be null.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BusinessObject;

public class SAMLSettings extends BusinessObject{
	private static final long serialVersionUID=318591856661573147L;
	private String settingName;
	private String settingValue;
	private Long orgId;
	private static final String[] attributeNames={"settingName","settingValue","orgId"};

	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	public String getSettingName() {
		return settingName;
	}

	public void setSettingName(String settingName) {
		this.settingName = settingName;
	}

	public String getSettingValue() {
		return settingValue;
	}

	public void setSettingValue(String settingValue) {
		this.settingValue = settingValue;
	}

	public void setOrgId(Long orgId) {
		this.orgId=orgId;
	}
	
	@Override
	public String getIdName() {
		return "orgId,name";
	}
	

	public Long getOrgId() {
		return orgId;
	}
}
