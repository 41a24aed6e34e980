package welroren.mobile.portal.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * Business object of the portal's table of HTTP sessions. The portal checks that the table exists;
 * no code reads or writes its rows, so it names no attributes.
 */
public class HttpSession extends BusinessObject
{
	private static final long serialVersionUID = 100001L;

	/**
	 * An empty array rather than null, so callers of defAttributes can iterate it without a null
	 * check.
	 */
	private static final String[] attributeNames = {};

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
}
