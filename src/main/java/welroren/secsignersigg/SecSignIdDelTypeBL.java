package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignIdDelType;

/**
 * Business logic for SecSignIdDelType entries.
 */
public class SecSignIdDelTypeBL extends BaseDao<SecSignIdDelType>
{
  public SecSignIdDelTypeBL(RequestContext reqCtx, DaoConfig session)
  {
    super(reqCtx, session);
  }

  /**
   * Deletes the given business object, passing false as the last argument
   * of deleteBo.
   * 
   * @param bo The business object where the bo ID is set in its pattern.
   * @param dbConn
   * @throws SecSignerException
   * @throws SQLException
   * @throws LengthLimitException 
   */
  @Override
  public void deleteByBo(BusinessObject bo, Connection dbConn) throws SecSignerException,
      LengthLimitException, SQLException
  {
    // Always passes false for the third argument of deleteBo, in place of what the inherited
    // delete passes.
    delete(bo, dbConn);
  }

  @Override
  protected SecSignIdDelType createBo()
  {
    return new SecSignIdDelType();
  }
}
