/*
 * Data access object for SecPKIServer records, adding only a factory for empty instances to the
 * base DAO.
 */
package welroren.secsignersigg;

import welroren.bo.SecPKIServer;

public class SecPKIServerDao extends BaseDao<SecPKIServer>
{

  public SecPKIServerDao(RequestContext serviceContext, DaoConfig daoConfig)
  {
    super(serviceContext, daoConfig);
  }


  @Override
  protected SecPKIServer createBo()
  {
    return new SecPKIServer();
  }
}
