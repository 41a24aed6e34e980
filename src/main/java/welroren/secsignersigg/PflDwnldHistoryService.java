/*
 * Binds BaseDao to PflDwnldHistory and adds only the factory for new empty entities.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.PflDwnldHistory;

public class PflDwnldHistoryService extends BaseDao<PflDwnldHistory>
{
	public PflDwnldHistoryService(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	@Override
	protected PflDwnldHistory createBo() 
	{
		return new PflDwnldHistory();
	}
}
