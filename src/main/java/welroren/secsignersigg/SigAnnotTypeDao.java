/*
 * Data access object for SigAnnotType records, plus a static check that recognises two fixed type
 * IDs.
 */
package welroren.secsignersigg;

import welroren.bo.SigAnnotType;

public class SigAnnotTypeDao extends BaseDao<SigAnnotType>
{
  public static boolean isSignatureType(Integer id)
  {
    if (id == null) {
      return false;
    }
    // Any other ID, including null, yields false.
    return id.intValue() == 6 || id.intValue() == 1006;
  }

  public SigAnnotTypeDao(RequestContext serviceContext, DaoConfig daoConfig)
  {
    super(serviceContext, daoConfig);
  }


  @Override
  protected SigAnnotType createBo()
  {
    return new SigAnnotType();
  }
}
