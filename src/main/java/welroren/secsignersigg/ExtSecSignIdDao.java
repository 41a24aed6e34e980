/*
 * DAO binding BaseDao to ExtSecSignId. createBo supplies empty instances for BaseDao's generic
 * operations, and deleteByBo goes straight to the inherited delete on the caller's connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.ExtSecSignId;

public class ExtSecSignIdDao extends BaseDao<ExtSecSignId> {
	
	
	
	
	public ExtSecSignIdDao(RequestContext context, DaoConfig session){
		super(context, session);
	}
	
	
	@Override
	public void deleteByBo(BusinessObject bo, Connection conn) throws SQLException, SecSignerException, LengthLimitException {
		delete(bo, conn);
	}
	
	
	@Override
	protected ExtSecSignId createBo() {
		return new ExtSecSignId();
	}

	
}
