/*
 * Data access for EMailGroupType records: BaseDao holds the shared persistence logic, createBo
 * supplies empty business objects, and save always passes a false flag to saveBoFlagged.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.EMailGroupType;

public class EMailGroupTypeDao extends BaseDao<EMailGroupType>
{
  public EMailGroupTypeDao(RequestContext sessionContext, DaoConfig session)
  {
    super(sessionContext, session);
  }

  @Override
  protected EMailGroupType createBo()
  {
    return new EMailGroupType();
  }

  /**
   * Saves the object by delegating to saveBo with the flag set to false.
   */
  @Override
  public void save(BusinessObject bo, Connection con) throws SecSignerException, LengthLimitException, SQLException
  {
    saveBoFlagged(bo, con, false);
  }

  /**
   * Each constant carries a fixed int, readable through the public value field or getValue, e.g.
   * SignaturePortal gives 3.
   */
  public enum GroupKind
  {
    SecSignID(2), SignaturePortal(3);

    public final int value;

    private GroupKind(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return value;
    }
  }
}
