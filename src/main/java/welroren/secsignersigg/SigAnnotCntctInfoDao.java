/*
 * Data access object for SigAnnotCntctInfo records; it only tells the base DAO how to create an
 * empty instance.
 */
package welroren.secsignersigg;

import welroren.bo.SigAnnotCntctInfo;

public class SigAnnotCntctInfoDao extends BaseDao<SigAnnotCntctInfo>
{

  public SigAnnotCntctInfoDao(RequestContext serviceContext, DaoConfig daoConfig)
  {
    super(serviceContext, daoConfig);
  }


  @Override
  protected SigAnnotCntctInfo createBo()
  {
    return new SigAnnotCntctInfo();
  }
}
