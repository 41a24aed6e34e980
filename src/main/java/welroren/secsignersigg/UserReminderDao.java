/*
 * Keeps a count of reminders sent per user and reminder type, with one record for each user-id and
 * type-id pair. findReminder looks that pair up by example and returns the single record or null.
 * incrementReminderCount builds on it: when no record exists it inserts one with count 1,
 * otherwise it writes the stored count plus one. Either way it stamps the current date as the last
 * reminder date. All reads and writes run on the connection the caller passes in.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.user.bo.UserReminder;

public class UserReminderDao extends BaseDao<UserReminder>
{
    public UserReminderDao(RequestContext context, DaoConfig serverThread)
    {
        super(context, serverThread);
    }

    @Override
    protected UserReminder createBo() 
    {
        return new UserReminder();
    }
    
    /**
     * Returns null when the pair has no record, and throws when more than one matches rather than
     * picking one arbitrarily.
     */
    public UserReminder findReminder(Long userIdId, int reminderType, Connection con) throws SecSignerException, SQLException
    {
        if (userIdId == null)
        {
            throw new SecSignerException("Cannot get user reminder entry for user. UserIdId is null.");
        }
        UserReminder ur = new UserReminder();
        ur.setUserIdId(userIdId);
        ur.setUserReminderTypeId((long) reminderType);
        List<UserReminder> urList = findByExample(ur, con);
        
        if (urList.isEmpty())
        {
            return null;
        }
        // For example, two rows for user 5 and type 3 throw with the message "Found 2 entries".
        if (urList.size() != 1)
        {
            throw new SecSignerException("Found " + urList.size() + " entries in UserReminder for userIdId '" + userIdId + "' and type " + reminderType + ". Must be exactly 1!");
        }
        
        return urList.get(0);
    }
    
    /**
     * Increments the number of reminders sent by
     * - inserting the first reminder to this user (if not yet done)
     * - updating the reminder count and setting the current date as date of last reminder
     */
    public void incrementReminderCount(Long userIdId, int reminderType, Connection con) throws SecSignerException, SQLException
    {
        // A null here selects the insert branch, and the record found otherwise supplies the count
        // for the update.
        UserReminder ur = findReminder(userIdId, reminderType, con);
        if (ur == null)
        {
            // Insert new reminder
            UserReminder ur2 = new UserReminder();
            ur2.setUserIdId(userIdId);
            ur2.setUserReminderTypeId((long) reminderType);
            ur2.setLastReminderDate(new Date());
            ur2.setReminderCount(1);
            try
            {
                insert(ur2, con);
            } catch (ServiceException | BoException e)
            {
                // Insert failures are rethrown as SecSignerException with the original cause
                // attached.
                throw new SecSignerException("Cannot insert new user reminder count for userIdId '" + userIdId + "' and type " + reminderType + ": " + e.getMessage(), e);
            }
        }
        else
        {
            // Update reminder
            UserReminder whereBo = new UserReminder();
            whereBo.setUserIdId(userIdId);
            whereBo.setUserReminderTypeId((long) reminderType);
            UserReminder setBo = new UserReminder();
            setBo.setLastReminderDate(new Date());
            // For example, a stored count of 4 becomes 5, and the where-object limits the update
            // to this user and type.
            setBo.setReminderCount(ur.getReminderCount()+1);

            try
            {
                updateBo(setBo, whereBo, con);
            } catch (BoException e)
            {
                throw new SecSignerException("Cannot update user reminder count for userIdId '" + userIdId + "' and type " + reminderType + ": " + e.getMessage(), e);
            }
        }
    }
}
