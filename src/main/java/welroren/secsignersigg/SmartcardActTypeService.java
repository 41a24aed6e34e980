/*
 * Data access for SmartcardActType records; createBo gives BaseDao a fresh SmartcardActType
 * instance.
 */
package welroren.secsignersigg;

import welroren.ca.certmanage.bo.SmartcardActType;

public class SmartcardActTypeService extends BaseDao<SmartcardActType>
{
	public SmartcardActTypeService(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	@Override
	protected SmartcardActType createBo()
	{
		return new SmartcardActType();
	}
}
