/*
 * Data access object for MobileDeviceType rows; its only addition to BaseDao is createBo, which
 * returns a new empty instance.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.MobileDeviceType;

public class MobileDeviceTypeDao extends BaseDao<MobileDeviceType>
{
	public MobileDeviceTypeDao(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see BusinessLogic#createBo()
	 */
	@Override
	protected MobileDeviceType createBo()
	{
		return new MobileDeviceType();
	}
}
