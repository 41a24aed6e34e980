/*
 * Data-access manager for RemSigActionType rows; it only gives BaseDao the factory for new
 * RemSigActionType instances.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.RemSigActionType;

public class RemSigActionTypeManager extends BaseDao<RemSigActionType> {

	public RemSigActionTypeManager(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected RemSigActionType createBo() {
		return new RemSigActionType();
	}

}
