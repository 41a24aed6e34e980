/*
 * Data access for CertSignReq rows; it adds to BaseDao only the factory for empty CertSignReq
 * objects.
 */
package welroren.secsignersigg;

import welroren.ca.certmanage.bo.CertSignReq;

public class CertSignReqDao
extends BaseDao <CertSignReq> {

	
	public CertSignReqDao(RequestContext co, DaoConfig st) {
		super(co, st);
	}

	
	@Override
	protected CertSignReq createBo() {
		return new CertSignReq();
	}
	
}
