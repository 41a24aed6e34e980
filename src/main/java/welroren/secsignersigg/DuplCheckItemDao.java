/*
 * DAO for the duplicate-check items that DuplCheckConfDao attaches to a configuration. It supplies
 * empty DuplCheckItem instances to BaseDao and sends deleteByBo straight to the inherited delete.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.DuplCheckItem;

public class DuplCheckItemDao extends BaseDao<DuplCheckItem> {
	
	
	
	
	public DuplCheckItemDao(RequestContext context, DaoConfig session){
		super(context, session);
	}
	
	
	@Override
	protected DuplCheckItem createBo() {
		return new DuplCheckItem();
	}
	
	
	@Override
	public void deleteByBo(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
		delete(bo, conn);
	}
	
	
	
}
