/*
 * Holds the display settings for a signature annotation, keyed by sigAnnotationID: whether date,
 * name and reason are shown, plus the reason text. validate enforces the length limit on reason
 * and requires the id and the three show flags. The flags are Boolean wrappers, so null means
 * unset and is rejected rather than read as false.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WfPfAnnotOptions extends BusinessObject {
	private static final long serialVersionUID = 20240619001L;
	private Long sigAnnotationID;
	private Boolean showDate;
	private Boolean showName;
	private Boolean showReason;
	private String reason;

	private static final String[] attributeNames = {
		"sigAnnotationID",
		"showDate",
		"showName",
		"showReason",
		"reason"
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * The length test runs first, so a reason over 255 characters is reported even when required
	 * fields are also missing. A null reason is allowed. Example: a 256-character reason fails
	 * with TOO_LONG and the limit 255, while 255 characters pass.
	 */
	@Override
	public void validate() throws LengthLimitException {
		String reason = getReason();
		if (reason != null && reason.length() > 255) {
			throw new LengthLimitException(this, "Reason", BoErrorType.TOO_LONG, 255);
		}
		if (this.getSigAnnotationID() == null) {
			throw new LengthLimitException(this, "sigAnnotationID", BoErrorType.REQUIRED);
		}
		if (this.getShowName() == null) {
			throw new LengthLimitException(this, "showName", BoErrorType.REQUIRED);
		}
		if (this.getShowDate() == null) {
			throw new LengthLimitException(this, "showDate", BoErrorType.REQUIRED);
		}
		if (this.getShowReason() == null) {
			throw new LengthLimitException(this, "showReason", BoErrorType.REQUIRED);
		}
	}
	
	public Long getSigAnnotationID() {
		return sigAnnotationID;
	}
	public void setSigAnnotationID(Long sigAnnotationID) {
		this.sigAnnotationID = sigAnnotationID;
	}
	
	public Boolean getShowName() {
		return showName;
	}
	public void setShowName(Boolean showName) {
		this.showName = showName;
	}
	
	public Boolean getShowDate() {
		return showDate;
	}
	public void setShowDate(Boolean showDate) {
		this.showDate = showDate;
	}
	
	public Boolean getShowReason() {
		return showReason;
	}
	public void setShowReason(Boolean showReason) {
		this.showReason = showReason;
	}
	
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
}
