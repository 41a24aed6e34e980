/*
 * Data-access manager for RemSigHstryView rows; it only supplies, to BaseDao, the factory for new
 * RemSigHstryView instances.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.RemSigHstryView;

public class RemSigHstryViewManager extends BaseDao<RemSigHstryView> {

	public RemSigHstryViewManager(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected RemSigHstryView createBo() {
		return new RemSigHstryView();
	}
}
