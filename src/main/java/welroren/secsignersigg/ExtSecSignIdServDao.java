/*
 * DAO binding BaseDao to ExtSecSignIdServ; it supplies empty instances through createBo and
 * otherwise uses the operations inherited from BaseDao.
 */
package welroren.secsignersigg;

import welroren.user.bo.ExtSecSignIdServ;

public class ExtSecSignIdServDao extends BaseDao<ExtSecSignIdServ>
{
	
	
	
	
	public ExtSecSignIdServDao(RequestContext requestData, DaoConfig session)
	{
		super(requestData, session);
	}

	
	@Override
	protected ExtSecSignIdServ createBo()
	{
		return new ExtSecSignIdServ();
	}

}
