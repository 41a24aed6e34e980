/*
 * Public key type that holds only the inherited description, which validate requires and limits to
 * 125 characters, so a 126-character description throws TOO_LONG.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class PublicKeyType extends BusinessObject{
	private static final long serialVersionUID=100002L;
	private static final String[] attributeNames={"Description"};

	@Override
	public String[] defAttributes(){
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException{
		String s=getDescription();
		if(s==null)
			throw new LengthLimitException(this,"Description",BoErrorType.REQUIRED);
		if(s.length()>125)
			throw new LengthLimitException(this,"Description",BoErrorType.TOO_LONG);
	}
}
