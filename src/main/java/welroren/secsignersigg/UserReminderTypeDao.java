/*
 * Data access for reminder types, where only the creation of an empty UserReminderType is added to
 * the base DAO.
 */
package welroren.secsignersigg;

import welroren.user.bo.UserReminderType;

public class UserReminderTypeDao extends BaseDao<UserReminderType>
{
    public UserReminderTypeDao(RequestContext context, DaoConfig serverThread)
    {
        super(context, serverThread);
    }

    @Override
    protected UserReminderType createBo() 
    {
        return new UserReminderType();
    }
}
