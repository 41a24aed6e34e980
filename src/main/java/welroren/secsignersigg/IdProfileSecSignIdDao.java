/*
 * Gives the base DAO a fresh IdProfileSecSignId through createBo; all database work is inherited.
 */
package welroren.secsignersigg;

import welroren.user.bo.IdProfileSecSignId;

public class IdProfileSecSignIdDao extends BaseDao<IdProfileSecSignId> {

	public IdProfileSecSignIdDao(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected IdProfileSecSignId createBo() {
		return new IdProfileSecSignId();
	}
}
