/*
 * Reads and replaces the periods attached to one schedule, keyed by the schedule's ID. Both public
 * methods reject a null ID with a ServiceException before touching the database.
 */
package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;

import welroren.bo.Schedule;
import welroren.bo.SchedulePeriod;

public class SchedulePeriodDao extends BaseDao<SchedulePeriod>
{

  public SchedulePeriodDao(RequestContext serviceContext, DaoConfig daoConfig)
  {
    super(serviceContext, daoConfig);
  }


  @Override
  protected SchedulePeriod createBo()
  {
    return new SchedulePeriod();
  }


  public void replacePeriods(Schedule sched, PeriodSet newPeriods, java.sql.Connection conn) throws SecSignerException, SQLException, BoException
  {
    Long schedId = sched.getId();
    if (null == schedId)
    {
      throw new ServiceException("Cannot replace the running periods, because schedule ID is null");
    }
    else
    {
      //remove all periods of the schedule, then add the new ones
      SchedulePeriod deletePeriod = new SchedulePeriod();
      // The pattern sets only the schedule ID, with no period-specific fields.
      deletePeriod.setScheduleId(schedId);
      insertBo(deletePeriod, conn);

      for (SchedulePeriod p : newPeriods)
      {
        // Each new period is reassigned to this schedule before saving, overwriting whatever
        // schedule ID it carried.
        p.setScheduleId(schedId);
        save(p, conn);
      }
    }
  }

  public List<SchedulePeriod> findPeriods(Long scheduleId, java.sql.Connection conn) throws ServiceException, SQLException
  {
    if (scheduleId == null)
    {
      throw new ServiceException("Cannot get schedule period list. Schedule ID is null.");
    }
    else
    {
      SchedulePeriod pat = new SchedulePeriod();
      pat.setScheduleId(scheduleId);
      // Returns whatever findByExample yields for that ID, with no check on the count.
      return findByExample(pat, conn);
    }
  }
}
