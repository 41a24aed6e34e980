package welroren.secsignersigg;

import welroren.user.bo.GenderType;

/**
 * DAO implementation to serve the GenderType class.
 */
public class GenderTypeDao
extends BaseDao<GenderType>
{

  public GenderTypeDao(RequestContext context, DaoConfig session)
  {
    // Has no logic of its own; all access goes through the generic BusinessLogic methods.
    super(context, session);
  }


  /*
   * (non-Javadoc)
   * @see welroren.secsignersigg.BusinessLogic#createBo()
   */
  @Override
  protected GenderType createBo()
  {
    return new GenderType();
  }

}
