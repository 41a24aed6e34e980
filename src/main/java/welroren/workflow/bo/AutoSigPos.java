/*
 * Holds one rule for placing a signature automatically: a search phrase, a horizontal and a
 * vertical alignment, a page mode with optional page indices, and either an auto-seal flag or a
 * workflow action type with a teaser text. validate(allowMissingInput) checks the fields in a
 * fixed order and throws LengthLimitException at the first failure. When allowMissingInput is
 * true, null required fields pass, but any value that is set is still checked for length and
 * allowed values. validate also changes the object: it clears wflActionTypeId and teaserText when
 * isAutoSeal is true, and it clears pageIndices when the page mode is valid and not "custom".
 */
package welroren.workflow.bo;

import java.util.Arrays;
import java.util.regex.Pattern;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class AutoSigPos extends AuditedBusinessObject {

	private static final long serialVersionUID = 20221021001L;

	/**
	 * Attribute names in the order defAttributes hands them to the base class; they start with
	 * capitals, unlike the field names, and the validation errors use the same spelling.
	 */
	private static final String[] attributeNames = {"OrgId", "Active", "SearchPhrase",
		"XAlignment", "YAlignment", "PageMode", "PageIndices", "IsAutoSeal", "WflActionTypeId",
		"DateCreated", "DateChanged", "CreatedBy", "ModifiedBy", "TeaserText", "PriorityIndex"};

	private Long orgId;
	private Boolean active19;
	private String searchPhrase;
	private String xAlignment;
	private String yAlignment;
	private String pageMode;
	private String pageIndices;
	private Boolean isAutoSeal;
	private Long wflActionTypeId;
	private String teaserText;
	/**
	 * Protected, unlike the other fields, and not checked by validate, so any value including null
	 * is accepted.
	 */
	protected Long priorityIndex;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isSingleKey() {
		return true;
	}

	public void validate(boolean allowMissingInput) throws LengthLimitException {
		// These four checks fail only on null and only when allowMissingInput is false; a null
		// type id is reported under "CreatedBy" and a null start date under "DateCreated".
		if (getOrgId() == null && !allowMissingInput)
			throw new LengthLimitException(this, "OrgId", BoErrorType.REQUIRED);
		if (getTypeId() == null && !allowMissingInput)
			throw new LengthLimitException(this, "CreatedBy", BoErrorType.REQUIRED);
		if (getStartDate() == null && !allowMissingInput)
			throw new LengthLimitException(this, "DateCreated", BoErrorType.REQUIRED);
		if (getActive() == null && !allowMissingInput)
			throw new LengthLimitException(this, "Active", BoErrorType.REQUIRED);
		Boolean autoSeal = getIsAutoSeal();
		// Three cases: null is an error unless missing input is allowed; true clears the action
		// type and teaser so an auto-seal rule carries neither; false falls through to the next
		// check, which then demands an action type.
		if (autoSeal == null) {
			if (!allowMissingInput)
				throw new LengthLimitException(this, "IsAutoSeal", BoErrorType.REQUIRED);
		} else if (autoSeal) {
			setWflActionTypeId((Long) null);
			setTeaserText(null);
		}
		// Boolean.FALSE.equals makes a null flag skip this check, so with allowMissingInput true
		// both the flag and the action type may stay null.
		if (getWflActionTypeId() == null && Boolean.FALSE.equals(autoSeal)
				&& !allowMissingInput)
			throw new LengthLimitException(this, "WflActionTypeId", BoErrorType.REQUIRED);

		// The limit is 255 characters; an empty phrase passes because only null and length are
		// tested.
		String lPattern = getSearchPhrase();
		if (getSearchPhrase() == null) {
			if (!allowMissingInput)
				throw new LengthLimitException(this, "SearchPhrase", BoErrorType.REQUIRED);
		} else if (lPattern.length() > 255) {
			throw new LengthLimitException(this, "SearchPhrase", BoErrorType.TOO_LONG, 255);
		}

		String alignmentStr = getXAlignment();
		if (alignmentStr == null) {
			if (!allowMissingInput)
				throw new LengthLimitException(this, "XAlignment", BoErrorType.REQUIRED);
		} else {
			// Length is tested before membership, so an over-long value reports TOO_LONG;
			// List.contains compares with equals, so "center" passes and "Center" fails.
			if (alignmentStr.length() > 255) {
				throw new LengthLimitException(this, "XAlignment", BoErrorType.TOO_LONG, 255);
			} else if (!Arrays.asList(new String[] {"start", "end", "left", "right", "center"})
					.contains(alignmentStr)) {
				throw new LengthLimitException(this, "XAlignment");
			}
		}

		// alignmentStr is reused; the vertical value must be exactly "top", "bottom" or "center".
		alignmentStr = getYAlignment();
		if (alignmentStr == null) {
			if (!allowMissingInput)
				throw new LengthLimitException(this, "YAlignment", BoErrorType.REQUIRED);
		} else {
			if (alignmentStr.length() > 255) {
				throw new LengthLimitException(this, "YAlignment", BoErrorType.TOO_LONG, 255);
			} else if (!Arrays.asList(new String[] {"top", "bottom", "center"})
					.contains(alignmentStr)) {
				throw new LengthLimitException(this, "YAlignment");
			}
		}

		// From here on alignmentStr holds the page mode, which the page-indices check below reads.
		alignmentStr = getPageMode();
		if (alignmentStr == null) {
			if (!allowMissingInput)
				throw new LengthLimitException(this, "PageMode", BoErrorType.REQUIRED);
		} else {
			if (alignmentStr.length() > 255) {
				throw new LengthLimitException(this, "PageMode", BoErrorType.TOO_LONG, 255);
			} else if (!Arrays.asList(new String[] {"all", "first", "last", "custom"})
					.contains(alignmentStr)) {
				throw new LengthLimitException(this, "PageMode");
			} else if (!alignmentStr.equals("custom")) {
				// Because the indices are cleared here for every valid mode other than "custom",
				// the check below only ever sees indices when the mode is "custom" or null.
				setPageIndices((String) null);
			}
		}

		// The teaser text is optional and only its length is checked.
		String value = getTeaserText();
		if (value != null && value.length() > 255)
			throw new LengthLimitException(this, "TeaserText", BoErrorType.TOO_LONG, 255);

		// Pattern.matches needs the whole string to match: "1,3,10" passes, while "1, 3", "1," and
		// "" fail. With a null page mode, set indices are still checked for length and format.
		value = getPageIndices();
		if (value != null) {
			if (alignmentStr != null && !alignmentStr.equals("custom"))
				throw new LengthLimitException(this, "PageIndices");

			if (value.length() > 255) {
				throw new LengthLimitException(this, "PageIndices", BoErrorType.TOO_LONG, 255);
			} else if (!Pattern.matches("\\d+(?:,\\d+)*", value)) {
				// page indices must be a comma-separated list of numbers
				throw new LengthLimitException(this, "PageIndices");
			}
		} else if ("custom".equals(alignmentStr)) {
			// A "custom" mode without indices fails even when allowMissingInput is true, since
			// this branch does not test that flag.
			throw new LengthLimitException(this, "PageIndices");
		}
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * The active flag is kept in the field active19, which setActive writes.
	 */
	public Boolean getActive() {
		return this.active19;
	}

	public void setActive(Boolean active) {
		this.active19 = active;
	}

	public String getSearchPhrase() {
		return searchPhrase;
	}

	public void setSearchPhrase(String value) {
		this.searchPhrase = value;
	}

	public String getXAlignment() {
		return xAlignment;
	}

	public void setXAlignment(String xAlignment) {
		this.xAlignment = xAlignment;
	}

	public String getYAlignment() {
		return yAlignment;
	}

	public void setYAlignment(String yAlignment) {
		this.yAlignment = yAlignment;
	}

	public String getPageMode() {
		return pageMode;
	}

	public void setPageMode(String pageMode) {
		this.pageMode = pageMode;
	}

	public String getPageIndices() {
		return pageIndices;
	}

	public void setPageIndices(String pageIndices) {
		this.pageIndices = pageIndices;
	}

	public Boolean getIsAutoSeal() {
		return this.isAutoSeal;
	}

	/**
	 * Returns the same field as getIsAutoSeal.
	 */
	public Boolean isAutoSeal() {
		return this.isAutoSeal;
	}

	public void setIsAutoSeal(Boolean isAutoSeal) {
		this.isAutoSeal = isAutoSeal;
	}

	public String getTeaserText() {
		return teaserText;
	}

	public void setTeaserText(String value) {
		this.teaserText = value;
	}

	public Long getPriorityIndex() {
		return this.priorityIndex;
	}

	public void setPriorityIndex(Long priorityIndex) {
		this.priorityIndex = priorityIndex;
	}

	public Long getWflActionTypeId() {
		return wflActionTypeId;
	}

	public void setWflActionTypeId(Long target) {
		this.wflActionTypeId = target;
	}
}
