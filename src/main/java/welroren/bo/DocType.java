package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/** 
 * Auflistung der möglichen Typen von Dokument-Anhängen
 *  
 */
public class DocType extends BusinessObject {	
	private static final long serialVersionUID = 100013L;

    /**
     * Deprecated ids kept for existing callers.
     */
    @Deprecated
    public static final Integer TYPE_1 = Integer.valueOf(1);

    @Deprecated
    public static final Integer TYPE_2 = Integer.valueOf(2);

    @Deprecated
    public static final Integer TYPE_10 = Integer.valueOf(10);

	/** Attribute fuer diese Business Objekt-Klasse */
    private static final String[] attributeNames = {
    	"Description",
    };

    @Override
    public String[] defAttributes() { return attributeNames; }

	/**
	 * Same rule as DocTimestampType: the description is required and at most 512 chars.
	 */
	@Override
	public void validate() throws LengthLimitException {
		String description = getDescription();
		if (description == null) {
			throw new LengthLimitException(this, "Description", BoErrorType.REQUIRED);
		} else if (description.length() > 512) {
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);
		}
	}

	/**
	 * @return the file extension of the type, which its description holds, e.g. ".pdf"
	 */
	public String getFileExtension() {
		return getDescription();
	}

}
