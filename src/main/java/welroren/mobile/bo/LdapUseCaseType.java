/*
 * LDAP use case type with an id, a short name and a description. The id comes from the inherited
 * getId. validate requires all three and bounds both texts.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Describe the type of Use Case.
 * 
 */
public class LdapUseCaseType extends BusinessObject {
	private static final long serialVersionUID = 20240716001L;
	
	private Long ldapUseCaseTypeId;

	private static final String[] attributeNames = new String[] {
			"ShortName", "Description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws LengthLimitException {
		if (getLdapUseCaseTypeId() == null)
			throw new LengthLimitException(this, "LdapUseCaseTypeId", BoErrorType.REQUIRED);

		String description = getDescription();
		if (description == null)
			throw new LengthLimitException(this, "Description", BoErrorType.REQUIRED);
		if (description.length() > 255)
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);
		String sn = getShortName();
		if (sn == null)
			throw new LengthLimitException(this, "ShortName", BoErrorType.REQUIRED);
		if (sn.length() > 100)
			throw new LengthLimitException(this, "ShortName", BoErrorType.TOO_LONG);
	}
	
	@Override
	public String getIdName() {
		return "LdapUseCaseTypeId";
	}

	/**
	 * Reads the inherited id, not the ldapUseCaseTypeId field.
	 */
	public Long getLdapUseCaseTypeId() {
		return getId();
	}

}
