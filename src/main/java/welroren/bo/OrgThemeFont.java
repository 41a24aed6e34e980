/*
 * Holds a font for an organisation's theme: name, description, style, weight and the font bytes.
 * validate runs the superclass checks first. It then passes name to checkRequiredMaxLength with
 * 255, and description and fontStyle to checkMaxLength with 512.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OrgThemeFont extends BusinessObject {
	private static final long serialVersionUID = 20240214001L;
	
	private static final String[] attributeNames = { "orgId", "name", "description", "fontStyle", "fontWeight", "font"};

	private Long orgId;
	private String fontStyle;
	/**
	 * fontWeight and the font bytes are not passed to any check in validate.
	 */
	private Integer fontWeight;
	private byte[] font;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		super.validate();
		
		checkRequiredMaxLength ("name", getName(), 255);
		checkMaxLength ("description", getDescription(), 512);
		checkMaxLength ("fontStyle", getFontStyle(), 512);
		
	}
	
	public void setOrgId(Long id) {
		orgId = id;
	}

	public String getFontStyle() {
		return fontStyle;
	}

	public void setFontStyle(String fontStyle) {
		this.fontStyle = fontStyle;
	}

	public Integer getFontWeight() {
		return fontWeight;
	}

	public byte[] getFont() {
		return font;
	}

	public void setFont(byte[] font) {
		this.font = font;
	}


	public Long getOrgId() {
		return orgId;
	}

	public void setFontWeight(Integer fontWeight) {
		this.fontWeight = fontWeight;
	}
}
