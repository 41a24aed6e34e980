/*
 * Stores one CSS variable value for an organisation's theme, keyed by orgId together with
 * cssVarName. isPersistent and isSingleKey both return false. validate runs the superclass checks
 * and then checks both strings against a limit of 255.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OrgThemeColor extends BusinessObject {
	private static final long serialVersionUID = 20240214001L;
	
	private static final String[] attributeNames = { "orgId", "cssVarName", "cssVarValue"};

	/**
	 * orgId lives in this class's own field, and setOrgId does not touch the inherited id.
	 */
	private Long orgId;
	private String cssVarName;
	private String cssVarValue;
	
	// composite key: one value per organisation and CSS variable
	@Override
	public String getIdName() {
		return "orgId,cssVarName";
	}

    @Override 
    public boolean isPersistent() {
        return false;
    }


	@Override
	public boolean isSingleKey() {
		return false;
	}
	
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		super.validate();
		
		checkRequiredMaxLength ("cssVarName", getCssVarName(), 255);
		checkRequiredMaxLength ("cssVarValue", getCssVarValue(), 255);
	}
	
	public void setOrgId(Long id) {
		orgId = id;
	}

	public String getCssVarName() {
		return cssVarName;
	}

	public void setCssVarName(String cssVarName) {
		this.cssVarName = cssVarName;
	}

	public String getCssVarValue() {
		return cssVarValue;
	}

	public void setCssVarValue(String cssVarValue) {
		this.cssVarValue = cssVarValue;
	}

	public Long getOrgId() {
		return orgId;
	}
}
