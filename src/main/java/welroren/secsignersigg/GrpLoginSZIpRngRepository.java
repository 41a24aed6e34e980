/*
 * Plain BaseDao repository for GrpLoginSZIpRng, supplying only createBo so the generic base works
 * with this type.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.GrpLoginSZIpRng;

public class GrpLoginSZIpRngRepository extends BaseDao<GrpLoginSZIpRng>
{
	public GrpLoginSZIpRngRepository(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	@Override
	protected GrpLoginSZIpRng createBo()
	{
		return new GrpLoginSZIpRng();
	}
}
