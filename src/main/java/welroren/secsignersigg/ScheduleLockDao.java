/*
 * Stores schedule lock records through the shared base DAO, overriding the save and batch-insert
 * paths so they pass fixed arguments.
 */
package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;

import welroren.bo.ScheduleLock;

public class ScheduleLockDao extends BaseDao<ScheduleLock>
{

  public ScheduleLockDao(RequestContext serviceContext, DaoConfig daoConfig)
  {
    super(serviceContext, daoConfig);
  }


  @Override
  protected ScheduleLock createBo()
  {
    return new ScheduleLock();
  }


  @Override
  public void save(BusinessObject bo, java.sql.Connection conn) throws ServiceException, SQLException, LengthLimitException
  {
    String nameUsedInSql = getQualifiedTableName(bo);
    // The object's defAttributes list is passed for both attribute arguments, together with a
    // fixed false flag.
    saveBoWith(bo, nameUsedInSql, bo.defAttributes(), bo.defAttributes(), false, conn);
  }

  @Override
  protected void insertBatchChunked(List<? extends BusinessObject> bo_list, boolean to_be_locked, int maxRecords, java.sql.Connection conn) throws DatabaseException, ServiceException, SQLException, LengthLimitException
  {
    // Forwards every argument unchanged and appends a fixed false flag.
    insertBatchChecked(bo_list, to_be_locked, maxRecords, conn, false);
  }
}
