/*
 * Reference type for folder labels that carries only a name. validate rejects a null name with
 * REQUIRED and a name over 255 characters with TOO_LONG.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class LabelType extends BusinessObject
{

	private static final long	serialVersionUID	= 100001L;
	private static final String[] attributeNames =
	{
		"Name"
	};


	@Override
	public void validate() throws LengthLimitException {

		String name;
		
		name = getName();
		if (name == null) {
			throw new LengthLimitException(this, "Name", BoErrorType.REQUIRED );
		}
		if (name.length() > 255) {
			throw new LengthLimitException(this, "Name", BoErrorType.TOO_LONG);
		}
	
	}

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}


}
