/*
 * Data access object for GrpLoginUseCase rows; its only addition to BaseDao is createBo, which
 * returns empty instances.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.GrpLoginUseCase;

public class GrpLoginUseCaseDao extends BaseDao<GrpLoginUseCase>
{
	public GrpLoginUseCaseDao(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see BusinessLogic#createBo()
	 */
	@Override
	protected GrpLoginUseCase createBo()
	{
		return new GrpLoginUseCase();
	}
	
}
