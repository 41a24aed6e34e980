/*
 * Lookup of contact types, each with a short name and a description, with three Long id constants.
 * It reports itself as not single-keyed. validate requires both text fields and limits them to 20
 * and 100 chars.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Contact types group contacts.
 *  
 */
public class ContactType extends BusinessObject {

	/**
	 * These are Long objects, so compare them with equals.
	 */
	public static final Long TYPE_1 = Long.valueOf(1);
	
	public static final Long TYPE_2 = Long.valueOf(2);
	
	public static final Long TYPE_3 = Long.valueOf(3);
	
	private static final long serialVersionUID = 20211024001L;

	/** Attribute fuer diese Business Objekt-Klasse */
	private static final String[] attributeNames = {
		"shortName", 
		"Description",
	};

	@Override
	public boolean isSingleKey() {
    	return false;
    }

    @Override
    public String[] defAttributes() { return attributeNames; }

    @Override
    public void validate() throws LengthLimitException {
		// The short name is checked before the description, so if both are missing only ShortName
		// is reported.
		String shortName = getShortName();
		if (shortName == null) {
			throw new LengthLimitException(this, "ShortName", BoErrorType.REQUIRED);
		} else if (shortName.length() > 20) {
			throw new LengthLimitException(this, "ShortName", BoErrorType.TOO_LONG);
		}
		String description = getDescription();
		if (description == null) {
			throw new LengthLimitException(this, "Description", BoErrorType.REQUIRED);
		} else if (description.length() > 100) {
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);
		}
    }
}
