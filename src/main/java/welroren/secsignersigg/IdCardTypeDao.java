/*
 * Gives the base DAO a fresh IdCardType through createBo and adds no operations of its own.
 */
package welroren.secsignersigg;

import welroren.user.bo.IdCardType;

public class IdCardTypeDao extends BaseDao<IdCardType> {

	public IdCardTypeDao(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected IdCardType createBo() {
		return new IdCardType();
	}	
}
