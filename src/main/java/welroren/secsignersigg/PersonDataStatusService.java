package welroren.secsignersigg;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.PersonDataStatus;

/**
 * DAO for PersonDataStatus rows. It adds nothing beyond the operations inherited from BaseDao.
 */
public class PersonDataStatusService extends BaseDao<PersonDataStatus>
{

  public PersonDataStatusService (@NotNull RequestContext context, @NotNull DaoConfig session)
  {
    super(context, session);
  }/* ----- end of method PersonDataStatusService::PersonDataStatusService ----- */


  /**
   * Creates a new instance of the bo.
   *
   * @return The newly created bo.
   */
  @Override
  protected PersonDataStatus createBo ()
  {
    return new PersonDataStatus();
  }/* ----- end of method PersonDataStatusService::createBo ----- */


}/* ----- end of class PersonDataStatusService ----- */
