package welroren.secsignersigg;

import welroren.user.bo.FrozenUser;

/**
 * DAO implementation to serve the FrozenUser class.
 */
public class FrozenUserDao
extends BaseDao<FrozenUser>
{

  public FrozenUserDao(RequestContext context, DaoConfig session)
  {
    // Has no logic of its own; all access goes through the generic BusinessLogic methods.
    super(context, session);
  }


  /*
   * (non-Javadoc)
   * @see welroren.secsignersigg.BusinessLogic#createBo()
   */
  @Override
  protected FrozenUser createBo()
  {
    return new FrozenUser();
  }
}
