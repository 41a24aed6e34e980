/*
 * Data access for SignDataType records; createBo gives BaseDao a fresh SignDataType instance.
 */
package welroren.secsignersigg;

import welroren.bo.SignDataType;

public class SignDataTypeService extends BaseDao<SignDataType>
{
	public SignDataTypeService(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	@Override
	protected SignDataType createBo()
	{
		return new SignDataType();
	}
}
