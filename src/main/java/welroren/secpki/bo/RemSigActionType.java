/*
 * Business object whose only listed attribute is description, with no validation or accessors of
 * its own.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BusinessObject;

public class RemSigActionType extends BusinessObject {

	private static final long serialVersionUID = 20200414001L;
	private static final String[]attributeNames = { 
		"description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
}
