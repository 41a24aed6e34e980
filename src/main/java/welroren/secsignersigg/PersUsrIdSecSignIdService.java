package welroren.secsignersigg;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.PersUsrIdSecSignId;

/**
 * DAO for PersUsrIdSecSignId rows. It adds nothing beyond the operations inherited from BaseDao.
 */
public class PersUsrIdSecSignIdService extends BaseDao<PersUsrIdSecSignId>
{

  public PersUsrIdSecSignIdService (@NotNull RequestContext context,
                                    @NotNull DaoConfig session)
  {
    super(context, session);
  }/* ----- end of method PersUsrIdSecSignIdService::PersUsrIdSecSignIdService ----- */

  /**
   * Creates a new instance of the bo.
   *
   * @return The newly created bo.
   */
  @Override
  protected PersUsrIdSecSignId createBo ()
  {
    return new PersUsrIdSecSignId();
  }/* ----- end of method PersUsrIdSecSignIdService::createBo ----- */



}/* ----- end of class PersUsrIdSecSignIdService ----- */
