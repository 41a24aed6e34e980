/*
 * Handles the object rows that belong to a signature position template, selected by the template
 * id set on an example object.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflSigPosObj;

public class SigPosObjDao extends BaseDao<WflSigPosObj> {

	public SigPosObjDao(RequestContext rc, DaoConfig s) {
		super(rc, s);
	}

	@Override
	protected WflSigPosObj createBo() {
		return new WflSigPosObj();
	}

	public List<WflSigPosObj> findBySigPosId(Long sigPosId, Connection conn) throws SecSignerException, SQLException {
		// A null id throws before any query is built.
		if(sigPosId==null) {
			throw new SecSignerException("Cannot get SigPos objects because sigPosId is null");
		}
		WflSigPosObj sigPosObj = new WflSigPosObj();
		sigPosObj.setSigPosId(sigPosId);
		// Returns all rows with that sigPos id, in whatever order findByExample yields them.
		return this.findByExample(sigPosObj, conn);
	}

	public long deleteBySigPosId(Long sigPosId, Connection conn) throws SecSignerException, SQLException {
		if(sigPosId==null) {
			throw new SecSignerException("Cannot delete SigPos objects because sigPosId is null");
		}
		WflSigPosObj sigPosObj = new WflSigPosObj();
		sigPosObj.setSigPosId(sigPosId);
		// The count from the base call goes back to the caller; SigPosDao.deleteTemplate logs it.
		return this.insertBo(sigPosObj, conn);
	}
}
