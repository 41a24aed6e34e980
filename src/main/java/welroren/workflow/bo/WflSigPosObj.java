/*
 * Places one object inside a signature position, giving its type, the id of the owning position, x
 * and y coordinates, a size, and optional free text. validate rejects the object if any of the six
 * numeric values is null and limits the extra text to 1024 characters.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WflSigPosObj extends BusinessObject {
	private static final long serialVersionUID = 20210613001L;
	//type attribute refers to attribute typeId2
	private Long typeId2;
	private Long sigPosId;
	private Long posX;
	private Long posY;
	private Long width;
	private Long height;
	private String additionalData;
	
	private static final String[] attributeNames = {
			"TypeId", 
			"SigPosId", 
			"PosX", 
			"PosY", 
			"Width", 
			"Height", 
			"AdditionalData"
		};


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws LengthLimitException {
		if (getTypeId2() == null) {
			// The error uses the attribute-list label TypeId for the typeId2 field, so the message
			// matches the listed name.
			throw new LengthLimitException(this, "TypeId", BoErrorType.REQUIRED);
		}
		if (getSigPosId() == null) {
			throw new LengthLimitException(this, "SigPosId", BoErrorType.REQUIRED);
		}
		if (getPosX() == null) {
			throw new LengthLimitException(this, "PosX", BoErrorType.REQUIRED);
		}
		if (getPosY() == null) {
			throw new LengthLimitException(this, "PosY", BoErrorType.REQUIRED);
		}
		if (getWidth() == null) {
			throw new LengthLimitException(this, "Width", BoErrorType.REQUIRED);
		}
		if (getHeight() == null) {
			throw new LengthLimitException(this, "Height", BoErrorType.REQUIRED);
		}
		String additionalData = getAdditionalData();
		// Null is allowed; 1025 characters fail and 1024 pass.
		if (additionalData != null && additionalData.length() > 1024) {
			throw new LengthLimitException(this, "AdditionalData", BoErrorType.TOO_LONG);
		}
	}


	/***  Data-handling *********************************************************/

	public Long getTypeId2() {
		return typeId2;
	}

	public void setTypeId2(Long typeId2) {
		this.typeId2 = typeId2;
	}

	public Long getSigPosId() {
		return sigPosId;
	}

	public void setSigPosId(Long sigPosId) {
		this.sigPosId = sigPosId;
	}
	
	public Long getPosX() {
		return posX;
	}
	public void setPosX(Long posX) {
		this.posX = posX;
	}
	public Long getPosY() {
		return posY;
	}
	public void setPosY(Long posY) {
		this.posY = posY;
	}
	public Long getWidth() {
		return width;
	}
	
	public void setWidth(Long width) {
		this.width = width;
	}
	public Long getHeight() {
		return height;
	}
	public void setHeight(Long height) {
		this.height = height;
	}
	public String getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(String additionalData) {
		this.additionalData = additionalData;
	}

}
