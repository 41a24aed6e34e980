/*
 * Holds an image for an organisation's theme as raw bytes, with a name and description. validate
 * runs the superclass checks first. It then checks name against 255 with checkRequiredMaxLength
 * and description against 512 with checkMaxLength. The image bytes are not checked.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OrgThemeImage extends BusinessObject {
	private static final long serialVersionUID = 20240214001L;
	
	private static final String[] attributeNames = { "orgId", "name", "description", "image" };

	private Long orgId;
	private byte[] image;
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		super.validate();
		
		checkRequiredMaxLength ("name", getName(), 255);
		checkMaxLength ("description", getDescription(), 512);
		
	}
	
	public void setOrgId(Long id) {
		orgId = id;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}


	public Long getOrgId() {
		return orgId;
	}
}
