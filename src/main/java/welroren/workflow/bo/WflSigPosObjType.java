/*
 * Names a kind of signature position object. It exposes two fixed type ids as constants and
 * requires a name of at most 255 characters.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WflSigPosObjType extends BusinessObject {
	private static final long serialVersionUID = 20210612001L;
	public static final Long TYPE_1 = 1L;
	public static final Long TYPE_2 = 2L;
	
	private static final String[] attributeNames = {
		"Name"
    };
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws LengthLimitException {
		// A null name fails as REQUIRED before its length is read.
		String name = getName();
		if (name == null) {
			throw new LengthLimitException(this, "Name", BoErrorType.REQUIRED);
		} else if (name.length() > 255) {
			throw new LengthLimitException(this, "Name", BoErrorType.TOO_LONG);
		}
	}
}
