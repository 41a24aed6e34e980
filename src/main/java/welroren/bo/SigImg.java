/*
 * Records one signature image entry: a type id, an owning user id, optional text and image bytes,
 * a fixed flag, and creation and modifier data. validate requires the two ids and the flag and
 * limits the text length. The image bytes, date and modifier are never checked.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SigImg extends BusinessObject {
	private static final long serialVersionUID = 20230918001L;

	private Integer sigImgTypeId;
	
	private Long userIdId;
	
	private String sigText;

	private byte[] sigImg;
	
	private Boolean fixed;

	private java.util.Date dateCreated;

	private Long modifiedBy;

	private static final String[] attributeNames = {"sigImgTypeId", 
			"userIdId", "sigText", "sigImg", "dateCreated", "modifiedBy", "fixed"};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	// validate attributes
	@Override
	public void validate() throws LengthLimitException {
		if (getSigImgTypeId() == null)
			throw new LengthLimitException(this, "SigImgTypeId", BoErrorType.REQUIRED);
		if (getUserIdId() == null)
			throw new LengthLimitException(this, "UserIdId", BoErrorType.REQUIRED);
		String sigText = getSigText();
		// Null text passes; 255 characters passes and 256 throws TOO_LONG, with the limit written
		// inline rather than passed to the exception.
		if ((sigText != null) && (sigText.length() > 255))
			throw new LengthLimitException(this, "SigText", BoErrorType.TOO_LONG);
		// Checked last, so missing ids are reported before a missing flag.
		if (getFixed() == null)
			throw new LengthLimitException(this, "Fixed", BoErrorType.REQUIRED);
	}

	public Integer getSigImgTypeId() {
		return sigImgTypeId;
	}

	public void setSigImgTypeId(Integer sigImgTypeId) {
		this.sigImgTypeId = sigImgTypeId;
	}

	public String getSigText() {
		return sigText;
	}

	public void setSigText(String sigText) {
		this.sigText = sigText;
	}

	public byte[] getSigImg() {
		return sigImg;
	}

	public void setSigImg(byte[] sigImg) {
		this.sigImg = sigImg;
	}

	public Long getUserIdId() {
		return userIdId;
	}

	public void setUserIdId(Long userId) {
		this.userIdId = userId;
	}

	public Boolean getFixed() {
		return fixed;
	}

	public void setFixed(Boolean fixed) {
		this.fixed = fixed;
	}

	public java.util.Date getDateCreated() {
		return dateCreated;
	}

	/**
	 * Keeps the given Date object itself, so later changes to it show in this record.
	 */
	public void setDateCreated(java.util.Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}
}
