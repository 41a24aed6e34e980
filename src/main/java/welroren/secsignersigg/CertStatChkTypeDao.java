/*
 * Data access for CertStatChkType rows; it adds to BaseDao only the factory for empty
 * CertStatChkType objects.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.CertStatChkType;

public class CertStatChkTypeDao
extends BaseDao <CertStatChkType> {

	
	public CertStatChkTypeDao(RequestContext co, DaoConfig st) {
		super(co, st);
	}

	
	@Override
	protected CertStatChkType createBo() {
		return new CertStatChkType();
	}
	
	
}
