/*
 * Data access for CertSrvMgrType rows, plus a static lookup that gives a manager type's display
 * name.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.CertSrvMgrType;

public class CertSrvMgrTypeDao
extends BaseDao <CertSrvMgrType> {

	
	public CertSrvMgrTypeDao(RequestContext co, DaoConfig st) {
		super(co, st);
	}

	
	@Override
	protected CertSrvMgrType createBo() {
		return new CertSrvMgrType();
	}
	
	
	/** Maps a type ID to a display name.
	 */
	public static String getTypeName(Long typeId) {
		// A null ID becomes -1. Every ID other than 1 and 2 falls through to the generic text,
		// giving "unknown (-1)" for null or "unknown (3)" for 3.
		int i = (typeId != null) ? typeId.intValue() : -1;
		switch(i) {
		case 1:
			return "D-Trust CSM";
		case 2:
			return "D-Trust CSM Test";
		}
		return "unknown (" + i + ")";
	}

}
