/*
 * Data-access manager for OverHashLock rows that replaces two BaseDao write paths. Save writes
 * every defined attribute through saveBoWith, using the object's own single-key setting. Chunked
 * batch inserts go to insertBatchChecked with false as the final flag.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.OverHashLock;

public class OverHashLockManager extends BaseDao<OverHashLock> {

	public OverHashLockManager(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected OverHashLock createBo() {
		return new OverHashLock();
	}

	@Override
	public void save(BusinessObject bo, Connection conn)
				throws SecSignerException, SQLException, LengthLimitException
	{
		saveBoWith(bo, getQualifiedTableName(bo), bo.defAttributes(), bo.defAttributes(),
				bo.isSingleKey(), conn);
	}

	@Override
	protected void insertBatchChunked(List<? extends BusinessObject> bo, boolean ignore,
			int rowsPerInsert, Connection conn)
			throws BoException, SecSignerException, SQLException
	{
		// Batch inserts pass false as the final flag to insertBatchChecked.
		insertBatchChecked(bo, ignore, rowsPerInsert, conn, false);
	}
}
