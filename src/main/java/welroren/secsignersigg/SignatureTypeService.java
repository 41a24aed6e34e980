/*
 * Data access for SignatureType records; createBo gives BaseDao a fresh SignatureType instance.
 */
package welroren.secsignersigg;

import welroren.bo.SignatureType;

public class SignatureTypeService extends BaseDao<SignatureType>
{
	public SignatureTypeService(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	@Override
	protected SignatureType createBo()
	{
		return new SignatureType();
	}
}
