package welroren.secpki.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * Lookup type with a short name and a description.
 */
public class RemSigProvType extends BusinessObject {

	private static final long serialVersionUID = 20200414001L;
	private static final String[]attributeNames = { 
		"shortName",
		"description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
}
