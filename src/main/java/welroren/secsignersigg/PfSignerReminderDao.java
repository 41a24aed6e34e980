/*
 * Data access for WrkflPfSgnrRmdr records. BaseDao supplies the operations, createBo gives them a
 * new empty instance, and deleteByBo passes the object and connection straight to delete.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WrkflPfSgnrRmdr;

public class PfSignerReminderDao extends BaseDao<WrkflPfSgnrRmdr> {

  public PfSignerReminderDao(RequestContext c, DaoConfig session) {
    super(c, session);
  }

  @Override
  protected WrkflPfSgnrRmdr createBo() {
    return new WrkflPfSgnrRmdr();
  }

  @Override
  public void deleteByBo(BusinessObject bo, Connection _conn) throws SQLException, SecSignerException, LengthLimitException {
    delete(bo, _conn);
  }
}
