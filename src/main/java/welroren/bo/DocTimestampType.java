/*
 * Lookup of document timestamp types, each known only by its description. validate requires the
 * description and allows at most 512 chars.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/** 
 * Auflistung der möglichen Typen von Dokument-Zeitstempel
 *  
 */
public class DocTimestampType extends BusinessObject {	
	private static final long serialVersionUID = 100011L;

	/** Attribute fuer diese Business Objekt-Klasse */
    private static final String[] attributeNames = {
    	"Description",
    };

    @Override
    public String[] defAttributes() { return attributeNames; }

	@Override
	public void validate() throws LengthLimitException {
		// Null raises REQUIRED and 513 chars raise TOO_LONG. An empty string passes.
		String description = getDescription();
		if (description == null) {
			throw new LengthLimitException(this, "Description", BoErrorType.REQUIRED);
		} else if (description.length() > 512) {
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);
		}
	}

}
