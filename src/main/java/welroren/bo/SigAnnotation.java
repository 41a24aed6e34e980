/*
 * Holds one configuration record for a signature annotation: many nullable settings covering text
 * flags, colors, images, layout indexes, sizes and padding. Plain getters and setters expose the
 * settings with no logic between them. The name array returned by defAttributes is ordered
 * differently from the field declarations, so code that relies on its order must use the array,
 * not the source order. validate reads every value through its getter and throws a
 * LengthLimitException at the first rule broken, so callers must set all required values before
 * calling it.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Adds no constructor, so every field starts null until a setter runs; a freshly built instance
 * therefore fails validate at its first check, on orgId.
 */
public class SigAnnotation extends BusinessObject {
	private static final long serialVersionUID = 20240216001L;

	/**
	 * Required: validate rejects null here before any other check runs.
	 */
	private Long orgId;

	/**
	 * Also required, and checked second; with both ids null, the error names OrgId, not this one.
	 */
	private Integer sigAnnotTypeId;

	/**
	 * Optional, but at most 255 characters when set.
	 */
	private String signatureDescr;

	/**
	 * Required flag; null fails validate with REQUIRED, like the other mandatory Boolean fields.
	 */
	private Boolean allowUserSigImg;

	private Boolean userSigImgAsBackgr;

	private Boolean useBigUserSigImg;

	/**
	 * Required by validate although it is an Integer; any value, zero or negative included,
	 * passes, because only null is checked.
	 */
	private Integer userSigImgLayout;

	/**
	 * Also required, with no range check, so an index outside any list's bounds is not caught
	 * here.
	 */
	private Integer userSigImgIdx;

	private Boolean showUserSigImg;

	private Boolean invisibleSig;

	private Boolean showLabels;

	private Boolean showName;

	/**
	 * Not checked by validate, so null is accepted.
	 */
	private Integer sigAnnotCntctInfo;

	private Boolean showDate;

	private Boolean showTime;

	private Boolean showLocation;

	private Boolean showReason;

	private Boolean showDescription;

	private Boolean showSignedPhrase;

	private Boolean userChangeTextInfo;

	private Boolean userChangeAllInfo;

	/**
	 * Optional; text longer than 255 characters fails validate with TOO_LONG.
	 */
	private String location;

	/**
	 * Same 255-character rule as location.
	 */
	private String reason;

	private Boolean showTextOverlay;

	/**
	 * Optional and at most 25 characters; the content itself is not parsed or checked for any
	 * color format in this class.
	 */
	private String backgroundColor;

	private Boolean transparentBg;

	/**
	 * Neither image array is checked by validate, so null and empty arrays both pass.
	 */
	private byte[] backgroundImg;

	/**
	 * Required, though only non-null is checked.
	 */
	private Integer bgImgLayout;

	/**
	 * At most 25 characters; its error reports the name "frameColor" in lower camel case, unlike
	 * the other length checks.
	 */
	private String frameColor;

	/**
	 * Unchecked, so null, zero or negative values all pass validate.
	 */
	private Integer frameThickness;

	private byte[] signerIconImg;

	private Boolean useBigSignerIcon;

	private Integer signerIconLayout;

	private Integer signerIconIdx;

	private Boolean showSignerIcon;

	/**
	 * width, height and the padding values have no validate rules, so null or negative numbers
	 * reach whatever reads them.
	 */
	private Integer width;

	private Integer height;

	/**
	 * A general padding kept beside the four side values; this class never combines them or
	 * derives one from the others.
	 */
	private Integer padding;

	private Integer paddingLeft;

	private Integer paddingTop;

	private Integer paddingRight;

	private Integer paddingBottom;

	private Boolean scaleAnnotElems;

	private Boolean userChangeDim;

	private Boolean adjustWidth;

	private Boolean adjustHeight;

	/**
	 * Unchecked, like initialFontSize, so null passes.
	 */
	private Integer fontSize;

	/**
	 * Optional and at most 25 characters.
	 */
	private String fontColor;

	private Integer initialFontSize;

	/**
	 * One of the few Boolean fields validate leaves optional, along with initialFontStyle.
	 */
	private Boolean defaultForType;

	/**
	 * Stored as a Boolean and not checked by validate.
	 */
	private Boolean initialFontStyle;

	private Boolean allowSigUpload;

	private Boolean allowSigDraw;

	private Boolean allowSigText;

	private Boolean allowWfOptions;

	private Boolean loadSigFromProfile;

	/**
	 * Optional; validate never reads it, so null is allowed.
	 */
	private Long workflowContextId;

	/**
	 * Shared by all instances and returned as-is by defAttributes. The order does not follow the
	 * field declarations; for example, location and reason come before userChangeTextInfo. The
	 * names use the lower camel case of the fields.
	 */
	private static final String[] attributeNames = {"orgId", "sigAnnotTypeId", "signatureDescr",
			"allowUserSigImg", "userSigImgAsBackgr", "useBigUserSigImg", "userSigImgLayout", "userSigImgIdx",
			"showUserSigImg", "invisibleSig", "showLabels", "showName", "sigAnnotCntctInfo", "showDate",
			"showTime", "showLocation", "showReason", "showDescription", "showSignedPhrase", "location",
			"reason", "userChangeTextInfo", "userChangeAllInfo", "transparentBg", "backgroundColor",
			"frameColor", "frameThickness", "backgroundImg", "bgImgLayout", "signerIconImg", "useBigSignerIcon",
			"signerIconLayout", "signerIconIdx", "showSignerIcon", "showTextOverlay", "width", "height",
			"padding", "paddingLeft", "paddingTop", "paddingRight", "paddingBottom", "scaleAnnotElems",
			"userChangeDim", "adjustWidth", "adjustHeight", "fontSize", "fontColor", "initialFontSize",
			"initialFontStyle", "defaultForType", "allowSigUpload", "allowSigDraw", "allowSigText",
			"loadSigFromProfile", "allowWfOptions", "workflowContextId"};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		// The three free-text limits are 255 characters and the three color limits are 25; a
		// length equal to the limit passes, and one more fails.
		final int MaxSignatureDescrLen = 255;
		final int MaxLocationLen = 255;
		final int MaxReasonLen = 255;
		final int MaxBackgrColorLen = 25;
		final int MaxFrameColorLen = 25;
		final int MaxFontColorLen = 25;
		// These locals shadow the fields of the same names; they are filled from the getters, so a
		// subclass that overrides a getter changes what is checked.
		String signatureDescr;
		String location;
		String reason;
		String bgColor;
		String frameColor;
		String fontColor;
		// Missing-value and too-long failures both use LengthLimitException; the BoErrorType
		// argument tells them apart.
		if (getOrgId() == null)
			throw new LengthLimitException(this, "OrgId", BoErrorType.REQUIRED);
		if (getSigAnnotTypeId() == null)
			throw new LengthLimitException(this, "SigAnnotTypeId", BoErrorType.REQUIRED);
			
		signatureDescr = getSignatureDescr();
		// Null skips the length test. Example: a 256-character description gives 256 > 255 and
		// throws TOO_LONG with limit 255, while 255 characters passes.
		if ((signatureDescr != null) && (signatureDescr.length() > MaxSignatureDescrLen))
			throw new LengthLimitException(this, "SignatureDescr", 
					BoErrorType.TOO_LONG, MaxSignatureDescrLen);
		location = getLocation();
		if ((location != null) && (location.length() > MaxLocationLen))
			throw new LengthLimitException(this, "Location", 
					BoErrorType.TOO_LONG, MaxLocationLen);
		reason = getReason();
		if ((reason != null) && (reason.length() > MaxReasonLen))
			throw new LengthLimitException(this, "Reason", 
					BoErrorType.TOO_LONG, MaxReasonLen);
		bgColor = getBackgroundColor();
		if ((bgColor != null) && (bgColor.length() > MaxBackgrColorLen))
			throw new LengthLimitException(this, "BackgroundColor", 
					BoErrorType.TOO_LONG, MaxBackgrColorLen);
		frameColor = getFrameColor();
		if ((frameColor != null) && (frameColor.length() > MaxFrameColorLen))
			throw new LengthLimitException(this, "frameColor", 
					BoErrorType.TOO_LONG, MaxFrameColorLen);
		fontColor = getFontColor();
		if ((fontColor != null) && (fontColor.length() > MaxFontColorLen))
			throw new LengthLimitException(this, "FontColor", BoErrorType.TOO_LONG);
		// From here on only null is tested, so a false flag or an Integer of any value, zero
		// included, passes. The names in these messages are in lower camel case, unlike most of
		// the names above.
		if (getAllowUserSigImg() == null)
			throw new LengthLimitException(this, "allowUserSigImg", BoErrorType.REQUIRED);
		if (getInvisibleSig() == null)
			throw new LengthLimitException(this, "invisibleSig", BoErrorType.REQUIRED);
		if (getShowLabels() == null)
			throw new LengthLimitException(this, "showLabels", BoErrorType.REQUIRED);
		if (getShowName() == null)
			throw new LengthLimitException(this, "showName", BoErrorType.REQUIRED);
		if (getShowDate() == null)
			throw new LengthLimitException(this, "showDate", BoErrorType.REQUIRED);
		if (getShowTime() == null)
			throw new LengthLimitException(this, "showTime", BoErrorType.REQUIRED);
		if (getShowLocation() == null)
			throw new LengthLimitException(this, "showLocation", BoErrorType.REQUIRED);
		if (getShowReason() == null)
			throw new LengthLimitException(this, "showReason", BoErrorType.REQUIRED);
		if (getShowDescription() == null)
			throw new LengthLimitException(this, "showDescription", BoErrorType.REQUIRED);
		if (getTransparentBg() == null)
			throw new LengthLimitException(this, "transparentBg", BoErrorType.REQUIRED);
		if (getShowTextOverlay() == null)
			throw new LengthLimitException(this, "showTextOverlay", BoErrorType.REQUIRED);
		if (getUserSigImgAsBackgr() == null)
			throw new LengthLimitException(this, "userSigImgAsBackgr", BoErrorType.REQUIRED);
		if (getUseBigSignerIcon() == null)
			throw new LengthLimitException(this, "useBigSignerIcon", BoErrorType.REQUIRED);
		if (getShowSignerIcon() == null)
			throw new LengthLimitException(this, "showSignerIcon", BoErrorType.REQUIRED);
		if (getScaleAnnotElems() == null)
			throw new LengthLimitException(this, "scaleAnnotElems", BoErrorType.REQUIRED);
		if (getUserChangeDim() == null)
			throw new LengthLimitException(this, "userChangeDim", BoErrorType.REQUIRED);
		if (getAllowSigUpload() == null)
			throw new LengthLimitException(this, "allowSigUpload", BoErrorType.REQUIRED);
		if (getAllowSigDraw() == null)
			throw new LengthLimitException(this, "allowSigDraw", BoErrorType.REQUIRED);
		if (getAllowSigText() == null)
			throw new LengthLimitException(this, "allowSigText", BoErrorType.REQUIRED);
		if (getLoadSigFromProfile() == null)
			throw new LengthLimitException(this, "loadSigFromProfile", BoErrorType.REQUIRED);
		if (getUseBigUserSigImg() == null)
			throw new LengthLimitException(this, "useBigUserSigImg", BoErrorType.REQUIRED);
		// The layout and index Integer settings for the user image are required here, with no
		// range check.
		if (getUserSigImgLayout() == null)
			throw new LengthLimitException(this, "userSigImgLayout", BoErrorType.REQUIRED);
		if (getUserSigImgIdx() == null)
			throw new LengthLimitException(this, "userSigImgIdx", BoErrorType.REQUIRED);
		if (getShowUserSigImg() == null)
			throw new LengthLimitException(this, "showUserSigImg", BoErrorType.REQUIRED);
		if (getShowSignedPhrase() == null)
			throw new LengthLimitException(this, "showSignedPhrase", BoErrorType.REQUIRED);
		if (getUserChangeTextInfo() == null)
			throw new LengthLimitException(this, "userChangeTextInfo", BoErrorType.REQUIRED);
		if (getUserChangeAllInfo() == null)
			throw new LengthLimitException(this, "userChangeAllInfo", BoErrorType.REQUIRED);
		if (getAllowWfOptions() == null)
			throw new LengthLimitException(this, "allowWfOptions", BoErrorType.REQUIRED);
		// The background image and signer icon layouts are required, even though validate does not
		// require the image bytes themselves.
		if (getBgImgLayout() == null)
			throw new LengthLimitException(this, "bgImgLayout", BoErrorType.REQUIRED);
		if (getSignerIconLayout() == null)
			throw new LengthLimitException(this, "signerIconLayout", BoErrorType.REQUIRED);
		if (getSignerIconIdx() == null)
			throw new LengthLimitException(this, "signerIconIdx", BoErrorType.REQUIRED);
		// Last checks: a record that reaches the end without throwing has every required value set
		// and every checked length within its limit.
		if (getAdjustWidth() == null)
			throw new LengthLimitException(this, "adjustWidth", BoErrorType.REQUIRED);
		if (getAdjustHeight() == null)
			throw new LengthLimitException(this, "adjustHeight", BoErrorType.REQUIRED);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Integer getSigAnnotTypeId() {
		return sigAnnotTypeId;
	}

	public void setSigAnnotTypeId(Integer sigAnnotTypeId) {
		this.sigAnnotTypeId = sigAnnotTypeId;
	}

	public String getSignatureDescr() {
		return signatureDescr;
	}

	public void setSignatureDescr(String signatureDescr) {
		this.signatureDescr = signatureDescr;
	}

	public Boolean getAllowUserSigImg() {
		return allowUserSigImg;
	}

	public void setAllowUserSigImg(Boolean allowUserSigImg) {
		this.allowUserSigImg = allowUserSigImg;
	}

	public Boolean getUserSigImgAsBackgr() {
		return userSigImgAsBackgr;
	}

	public void setUserSigImgAsBackgr(Boolean userSigImgAsBackgr) {
		this.userSigImgAsBackgr = userSigImgAsBackgr;
	}

	public Boolean getInvisibleSig() {
		return invisibleSig;
	}

	public void setInvisibleSig(Boolean invisibleSig) {
		this.invisibleSig = invisibleSig;
	}

	public Boolean getShowLabels() {
		return showLabels;
	}

	public void setShowLabels(Boolean showLabels) {
		this.showLabels = showLabels;
	}

	public Boolean getShowName() {
		return showName;
	}

	public void setShowName(Boolean showName) {
		this.showName = showName;
	}

	public Integer getSigAnnotCntctInfo() {
		return sigAnnotCntctInfo;
	}

	public void setSigAnnotCntctInfo(Integer sigAnnotCntctInfo) {
		this.sigAnnotCntctInfo = sigAnnotCntctInfo;
	}

	public Boolean getShowDate() {
		return showDate;
	}

	public void setShowDate(Boolean showDate) {
		this.showDate = showDate;
	}

	public Boolean getShowTime() {
		return showTime;
	}

	public void setShowTime(Boolean showTime) {
		this.showTime = showTime;
	}

	public Boolean getShowLocation() {
		return showLocation;
	}

	public void setShowLocation(Boolean showLocation) {
		this.showLocation = showLocation;
	}

	public Boolean getShowReason() {
		return showReason;
	}

	public void setShowReason(Boolean showReason) {
		this.showReason = showReason;
	}

	public Boolean getShowDescription() {
		return showDescription;
	}

	public void setShowDescription(Boolean showDescription) {
		this.showDescription = showDescription;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public Boolean getAllowWfOptions() {
		return allowWfOptions;
	}

	public void setAllowWfOptions(Boolean allowWfOptions) {
		this.allowWfOptions = allowWfOptions;
	}

	public Boolean getTransparentBg() {
		return transparentBg;
	}

	public void setTransparentBg(Boolean transparentBg) {
		this.transparentBg = transparentBg;
	}

	/**
	 * Returns the stored array itself, so changes made through the result change this record.
	 */
	public byte[] getBackgroundImg() {
		return backgroundImg;
	}

	/**
	 * Keeps the caller's array reference, so the caller modifying it afterwards alters this
	 * record's image.
	 */
	public void setBackgroundImg(byte[] backgroundImg) {
		this.backgroundImg = backgroundImg;
	}

	/**
	 * Same as getBackgroundImg: the stored array is handed out directly.
	 */
	public byte[] getSignerIconImg() {
		return signerIconImg;
	}

	/**
	 * Keeps the given reference, as setBackgroundImg does.
	 */
	public void setSignerIconImg(byte[] signerIconImg) {
		this.signerIconImg = signerIconImg;
	}

	public Boolean getUseBigSignerIcon() {
		return useBigSignerIcon;
	}

	public void setUseBigSignerIcon(Boolean useBigSignerIcon) {
		this.useBigSignerIcon = useBigSignerIcon;
	}

	public Boolean getShowTextOverlay() {
		return showTextOverlay;
	}

	public void setShowTextOverlay(Boolean showTextOverlay) {
		this.showTextOverlay = showTextOverlay;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getPadding() {
		return padding;
	}

	public void setPadding(Integer padding) {
		this.padding = padding;
	}

	public Integer getPaddingLeft() {
		return paddingLeft;
	}

	public void setPaddingLeft(Integer paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	public Integer getPaddingTop() {
		return paddingTop;
	}

	public void setPaddingTop(Integer paddingTop) {
		this.paddingTop = paddingTop;
	}

	public Integer getPaddingRight() {
		return paddingRight;
	}

	public void setPaddingRight(Integer paddingRight) {
		this.paddingRight = paddingRight;
	}

	public Integer getPaddingBottom() {
		return paddingBottom;
	}

	public void setPaddingBottom(Integer paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	public Boolean getScaleAnnotElems() {
		return scaleAnnotElems;
	}

	public void setScaleAnnotElems(Boolean scaleAnnotElems) {
		this.scaleAnnotElems = scaleAnnotElems;
	}

	public Boolean getUserChangeDim() {
		return userChangeDim;
	}

	public void setUserChangeDim(Boolean userChangeDim) {
		this.userChangeDim = userChangeDim;
	}

	public Boolean getUseBigUserSigImg() {
		return useBigUserSigImg;
	}

	public void setUseBigUserSigImg(Boolean useBigUserSigImg) {
		this.useBigUserSigImg = useBigUserSigImg;
	}

	public Integer getUserSigImgLayout() {
		return userSigImgLayout;
	}

	public void setUserSigImgLayout(Integer userSigImgLayout) {
		this.userSigImgLayout = userSigImgLayout;
	}

	public Integer getUserSigImgIdx() {
		return userSigImgIdx;
	}

	public void setUserSigImgIdx(Integer userSigImgIdx) {
		this.userSigImgIdx = userSigImgIdx;
	}

	public Boolean getShowSignedPhrase() {
		return showSignedPhrase;
	}

	public void setShowSignedPhrase(Boolean showSignedPhrase) {
		this.showSignedPhrase = showSignedPhrase;
	}

	public Boolean getUserChangeTextInfo() {
		return userChangeTextInfo;
	}

	public void setUserChangeTextInfo(Boolean userChangeTextInfo) {
		this.userChangeTextInfo = userChangeTextInfo;
	}

	public Boolean getShowUserSigImg() {
		return showUserSigImg;
	}

	public void setShowUserSigImg(Boolean showUserSigImg) {
		this.showUserSigImg = showUserSigImg;
	}

	public Boolean getUserChangeAllInfo() {
		return userChangeAllInfo;
	}

	public void setUserChangeAllInfo(Boolean userChangeAllInfo) {
		this.userChangeAllInfo = userChangeAllInfo;
	}

	public Boolean getShowSignerIcon() {
		return showSignerIcon;
	}

	public void setShowSignerIcon(Boolean showSignerIcon) {
		this.showSignerIcon = showSignerIcon;
	}

	public Integer getBgImgLayout() {
		return bgImgLayout;
	}

	public void setBgImgLayout(Integer bgImgLayout) {
		this.bgImgLayout = bgImgLayout;
	}

	public String getFrameColor() {
		return frameColor;
	}

	public void setFrameColor(String frameColor) {
		this.frameColor = frameColor;
	}

	public Integer getFrameThickness() {
		return frameThickness;
	}

	public void setFrameThickness(Integer frameThickness) {
		this.frameThickness = frameThickness;
	}

	public Integer getSignerIconLayout() {
		return signerIconLayout;
	}

	public void setSignerIconLayout(Integer signerIconLayout) {
		this.signerIconLayout = signerIconLayout;
	}

	public Integer getSignerIconIdx() {
		return signerIconIdx;
	}

	public void setSignerIconIdx(Integer signerIconIdx) {
		this.signerIconIdx = signerIconIdx;
	}

	public Boolean getAdjustWidth() {
		return adjustWidth;
	}

	public void setAdjustWidth(Boolean adjustWidth) {
		this.adjustWidth = adjustWidth;
	}

	public Boolean getAdjustHeight() {
		return adjustHeight;
	}

	public void setAdjustHeight(Boolean adjustHeight) {
		this.adjustHeight = adjustHeight;
	}

	public Integer getFontSize() {
		return fontSize;
	}

	public void setFontSize(Integer fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public Integer getInitialFontSize() {
		return initialFontSize;
	}

	public void setInitialFontSize(Integer initialFontSize) {
		this.initialFontSize = initialFontSize;
	}

	public Boolean getDefaultForType() {
		return defaultForType;
	}

	public void setDefaultForType(Boolean defaultForType) {
		this.defaultForType = defaultForType;
	}

	public Boolean getAllowSigUpload() {
		return allowSigUpload;
	}

	public void setAllowSigUpload(Boolean allowSigUpload) {
		this.allowSigUpload = allowSigUpload;
	}

	public Boolean getAllowSigDraw() {
		return allowSigDraw;
	}

	public void setAllowSigDraw(Boolean allowSigDraw) {
		this.allowSigDraw = allowSigDraw;
	}

	public Boolean getAllowSigText() {
		return allowSigText;
	}

	public void setAllowSigText(Boolean allowSigText) {
		this.allowSigText = allowSigText;
	}
	
	public Boolean getLoadSigFromProfile() {
		return loadSigFromProfile;
	}

	public void setLoadSigFromProfile(Boolean loadSigFromProfile) {
		this.loadSigFromProfile = loadSigFromProfile;
	}

	public void setInitialFontStyle(Boolean initialFontStyle) {
		this.initialFontStyle = initialFontStyle;
	}

	public Long getWorkflowContextId() {
		return workflowContextId;
	}

	public void setWorkflowContextId(Long workflowContextId) {
		this.workflowContextId = workflowContextId;
	}

	public Boolean getInitialFontStyle() {
		return initialFontStyle;
	}
}
