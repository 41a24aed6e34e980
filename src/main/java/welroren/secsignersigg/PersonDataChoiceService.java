package welroren.secsignersigg;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.PersonDataChoice;

/**
 * DAO for PersonDataChoice rows. It adds nothing beyond the operations inherited from BaseDao.
 */
public class PersonDataChoiceService
  extends BaseDao<PersonDataChoice>
{

  public PersonDataChoiceService (@NotNull RequestContext context, @NotNull DaoConfig session)
  {
    super(context, session);
  }/* ----- end of method PersonDataChoiceService::PersonDataChoiceService ----- */


  /**
   * Creates a new instance of the bo.
   *
   * @return The newly created bo.
   */
  @Override
  protected PersonDataChoice createBo ()
  {
    return new PersonDataChoice();
  }/* ----- end of method PersonDataChoiceService::createBo ----- */


}/* ----- end of class PersonDataChoiceService ----- */
