/*
 * Names a certificate service manager type by a short name and a description, both of which
 * validate requires.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Certificate Service Manager type.
 */
public class CertSrvMgrType extends BusinessObject  {

	private static final long serialVersionUID = 20210422001L;

	private static final String[] attributeNames = {
		"ShortName",
		"Description",
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Checks run short name first, so only the first failing attribute is reported; each text must
	 * be non-null and at most 255 characters, so a 256-character value gives TOO_LONG.
	 */
	@Override
	public void validate() throws LengthLimitException {
		String tmp = getShortName();
		if (tmp == null) {
			throw new LengthLimitException(this, "ShortName",
					BoErrorType.REQUIRED);
		}
		if (tmp.length() > 255) {
			throw new LengthLimitException(this, "ShortName",
					BoErrorType.TOO_LONG);
		}

		tmp = getDescription();
		if (tmp == null) {
			throw new LengthLimitException(this, "Description",
					BoErrorType.REQUIRED);
		}
		if (tmp.length() > 255) {
			throw new LengthLimitException(this, "Description",
					BoErrorType.TOO_LONG);
		}
	}


}
