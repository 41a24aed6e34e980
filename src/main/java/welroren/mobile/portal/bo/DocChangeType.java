/*
 * Coded type of a document change whose only attribute is the inherited Name; validate requires
 * that name and allows at most 255 characters, so a name of 255 passes and one of 256 gives
 * TOO_LONG.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Kodierung des Typs einer Aenderung an einem Dokument.
 */
public class DocChangeType extends BusinessObject {
	
	/**
	 * serial version identifier
	 */
	private static final long serialVersionUID = 100005L;
	
	/**
	 * @category attributes
	 */
	private static final String[] attributeNames = {
		"Name",
	};
	
	@Override
	public void validate() throws LengthLimitException {
		String name = this.getName();
		if (name == null)
			throw new LengthLimitException(this,
					"Name",
					BoErrorType.REQUIRED);
		if (name.length() > 255)
			throw new LengthLimitException(this,
					"Name",
					BoErrorType.TOO_LONG);
	}
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

}
