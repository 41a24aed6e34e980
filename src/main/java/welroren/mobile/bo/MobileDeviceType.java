/*
 * Business object for a mobile device type that holds only the inherited description, plus a
 * static lookup from a numeric type code to a platform name. validate requires the description and
 * caps it at 125 characters.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class MobileDeviceType extends BusinessObject{
	private static final long serialVersionUID=100003L;
	private static final String[] attributeNames={"Description"};

	/**
	 * Only codes 1 to 5 map to a name; any other code, including 0 or a negative value, gives an
	 * empty string. For example, deviceTypeName(3) returns "Mac" and deviceTypeName(6) returns "".
	 */
	public static String deviceTypeName(int type){
		switch(type){
		case 1: return "iPhone";
		case 2: return "Android";
		case 3: return "Mac";
		case 4: return "Windows";
		case 5: return "Windows Phone";
		default: return "";
		}
	}
	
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
