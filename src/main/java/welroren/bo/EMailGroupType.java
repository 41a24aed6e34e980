/*
 * Describes an e-mail group type whose key is the inherited id, exposed under the name
 * eMailGroupTypeId. It overrides isSingleKey and isPersistent to return false. validate requires
 * both shortName, at most 100 characters, and description, at most 255.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class EMailGroupType extends BusinessObject {
	private static final long serialVersionUID = 20210826001L;
	private static final String[] attributeNames = { "eMailGroupTypeId", "shortName","description" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public void validate() throws LengthLimitException {
		String shortName = getShortName();
		if (shortName == null) 
			throw new LengthLimitException(this, "ShortName", BoErrorType.REQUIRED);
		if (shortName.length() > 100) 
			throw new LengthLimitException(this, "ShortName", BoErrorType.TOO_LONG);
		
		String description = getDescription();
		if (description == null) 
			throw new LengthLimitException(this, "Description", BoErrorType.REQUIRED);
		if (description.length() > 255) 
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);
	}

	/**
	 * Names the key attribute. getEMailGroupTypeId and setEMailGroupTypeId map it onto the
	 * inherited id rather than onto a field.
	 */
	@Override
	public String getIdName() {
		return "eMailGroupTypeId";
	}


	public Long getEMailGroupTypeId() {
		return getId();
	}

	public void setEMailGroupTypeId(Long eMailGroupTypeId) {
		setId(eMailGroupTypeId);
	}
}
