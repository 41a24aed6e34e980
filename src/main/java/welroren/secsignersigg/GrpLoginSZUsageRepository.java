/*
 * Plain BaseDao repository for GrpLoginSZUsage, supplying only createBo so the generic base works
 * with this type.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.GrpLoginSZUsage;

public class GrpLoginSZUsageRepository extends BaseDao<GrpLoginSZUsage>
{
	public GrpLoginSZUsageRepository(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	@Override
	protected GrpLoginSZUsage createBo()
	{
		return new GrpLoginSZUsage();
	}
}
