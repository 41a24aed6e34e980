/*
 * Gives data access to WorksFor objects through AbstractEntityBl, adding only the factory for
 * blank instances.
 */
package welroren.secsignersigg;

import welroren.user.bo.WorksFor;

/**
 * WorksFor business logic<br>
 *
 */
public class WorksForDao
        extends AbstractEntityBl<WorksFor>
{
	/**
	 * Constructor
	 */
	public WorksForDao(RequestContext context, DaoConfig session) {
		super(context, session);
	}
	
	// creation
	@Override
	protected WorksFor createBo() {
		return new WorksFor();
	}
}
