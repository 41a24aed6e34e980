/*
 * Plain data access for signature position object types; beyond the base class it only creates
 * empty WflSigPosObjType instances.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WflSigPosObjType;

public class SigPosObjTypeDao extends BaseDao<WflSigPosObjType> {

	public SigPosObjTypeDao(RequestContext rc, DaoConfig session) {
		super(rc, session);
	}
	
	@Override
	protected WflSigPosObjType createBo() {
		return new WflSigPosObjType();
	}

}
