/*
 * Checks a business object whose single declared attribute is Description, rejecting it as
 * TOO_LONG when the inherited description text runs past 100 characters.
 */
package welroren.ca.certmanage.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class CertProfAttrSel extends BusinessObject{

	private static final long serialVersionUID = 20220223001L;
	
	private static final String[] attributeNames = { "Description" }; 

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws LengthLimitException {
		String d = getDescription();
		// A null description passes; 100 characters pass and 101 throw.
		if ( null != d && d.length() > 100 )
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG); 
	}

}
