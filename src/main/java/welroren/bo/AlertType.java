package welroren.bo;

import welroren.secsignersigg.BusinessObject;

/** Fuehrt alle Alert Types auf
 * 
 */
public class AlertType extends BusinessObject {

	private static final long serialVersionUID = 20211024001L;

	/** Attribute fuer diese Business Objekt-Klasse */
	private static final String[] attributeNames = {
		"description", 
	};

	/**
	 * False here, in contrast to ArchPortfolio and others that return true.
	 */
	@Override
	public boolean isSingleKey() {
    	return false;
    }

    @Override
    public String[] defAttributes() { return attributeNames; }

    public AlertType() {
    }
    
}
