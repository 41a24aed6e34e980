/*
 * Declares the attributes lastlogin and secSignId for a non-persistent login record, with a fixed
 * composite id name and no fields or validation of its own.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BusinessObject;

public class LastPortalLogin extends BusinessObject  {

	private static final long	serialVersionUID	= 100001L;


	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	private static final String[]	attributeNames = new String[]
    {	"lastlogin"
    	,"secSignId"
    };
	

	@Override
	public boolean isPersistent()
	{
		return false;
	}


	@Override
	public String getIdName()
	{
		return "lastlogin,secsignid"; // should never be persistent
	}

}
