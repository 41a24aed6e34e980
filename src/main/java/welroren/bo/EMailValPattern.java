/*
 * Holds a named value pattern for an organisation, with a flag marking the default one. validate
 * requires orgId, a name of at most 255 characters and the flag. It allows a missing description,
 * and caps a present one at 255 characters.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class EMailValPattern extends BusinessObject {
	private static final long serialVersionUID = 20210826001L;
	private static final String[] attributeNames = { "orgId", "name",
			"Description", "defaultValPattern" };

	private Long orgId;
	private Boolean defaultValPattern;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		// orgId is checked first, so an object with several gaps reports OrgId before Name.
		if (getOrgId() == null) throw new LengthLimitException(this, "OrgId",
				BoErrorType.REQUIRED);

		String name = getName();
		if (name == null) throw new LengthLimitException(this, "Name",
				BoErrorType.REQUIRED);
		if (name.length() > 255) throw new LengthLimitException(this, "Name",
				BoErrorType.TOO_LONG);

		String description = getDescription();
		if ((description != null) && (description.length() > 255)) 
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);

		// The flag must be set explicitly: null throws REQUIRED, while false passes just as true
		// does.
		if (getDefaultValPattern() == null) throw new LengthLimitException(
				this, "defaultValPattern", BoErrorType.REQUIRED);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Boolean getDefaultValPattern() {
		return defaultValPattern;
	}


	public void setDefaultValPattern(Boolean defaultValPattern) {
		this.defaultValPattern = defaultValPattern;
	}
}
