/*
 * Data access for BBSExportHstry rows, using only the base DAO's generic operations.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.BBSExportHstry;

public class BbsExportHistDao
extends BaseDao<BBSExportHstry>
{
	
	public BbsExportHistDao(RequestContext context,DaoConfig session) {
		super(context,session);
	}
	
	@Override
	protected BBSExportHstry createBo() {
		return new BBSExportHstry();
	}

}
