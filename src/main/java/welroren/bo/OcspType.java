/*
 * Describes an OCSP type by its description alone, which validate requires and caps at 512
 * characters. isSingleKey returns false.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OcspType extends BusinessObject {
	private static final long serialVersionUID = 100010L;
	private static final String[] attributeNames = { "Description" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public void validate() throws LengthLimitException {
		String description = getDescription();
		if (description == null) 
			throw new LengthLimitException(this, "Description", BoErrorType.REQUIRED);
		// A 512-character description passes, and 513 characters throw TOO_LONG.
		if (description.length() > 512) 
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);
		
	}

}
