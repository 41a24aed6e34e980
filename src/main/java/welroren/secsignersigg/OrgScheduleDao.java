package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgSchedule;

/**
 * Access to per-org schedules of server processes. Reads by id check that the schedule belongs to
 * the given org.
 */
public class OrgScheduleDao extends BaseDao<OrgSchedule>
{
  public OrgScheduleDao(RequestContext sessionContext, DaoConfig session)
  {
    super(sessionContext, session);
  }

  @Override
  protected OrgSchedule createBo()
  {
    return new OrgSchedule();
  }

  /**
   * Retrieve the schedule for the given server process and organization.
   *
   * @param serverProcess the server process that is to be run
   * @param orgId the organization this schedule is for
   * @param con a database connection
   * @return the OrgSchedule found, or null, if there is no matching schedule
   * @throws SecSignerException if there are multiple such schedules
   * @throws SQLException if an error occurs while reading the database
   */
  public OrgSchedule getScheduleByProcess(String serverProcess, Long orgId, Connection con) throws SecSignerException, SQLException
  {
    if (orgId == null)
    {
      throw new SecSignerException("Cannot get orgschedules for server process and org. OrgId is null.");
    }
    else if (StringUtil.isNullOrEmpty(serverProcess))
    {
      throw new SecSignerException("Cannot get orgschedules for server process and org. ServerProcess is null.");
    }

    OrgSchedule schedule = new OrgSchedule();
    schedule.setOrgId(orgId);
    schedule.setServerProcess(serverProcess);

    // Filters on both org id and process name, so at most one row per pair is expected.
    List<OrgSchedule> existingSchedules = findByExample(schedule, con);

    if (existingSchedules.isEmpty())
    {
      // A missing schedule is not an error; nothing is returned instead.
      Logger.logDebug("Did not find an OrgSchedule for server process '" + serverProcess + "'.");
      return null;
    }
    else if (existingSchedules.size() > 1)
    {
      throw new SecSignerException("Found " + existingSchedules.size() + " orgschedules for server process '" + serverProcess + "' and org with ID '" + orgId + "'. Must be exactly 1!");
    }

    return existingSchedules.get(0);
  }

  /**
   * Get a schedule for the organization from its ID.
   *
   * @param scheduleId the schedule's ID
   * @param orgId the organization that is expected to own the schedule
   * @param con a database connection
   * @return the OrgSchedule with the given ID
   * @throws SQLException if an error occurs while reading the database
   * @throws SecSignerException if no entry for the ID exists, or the OrgId from the DB does not equal orgId
   */
  public OrgSchedule getScheduleForOrg(Long scheduleId, Long orgId, Connection con) throws SQLException, SecSignerException
  {
    if (scheduleId == null)
    {
      throw new SecSignerException("Cannot get orgschedule. OrgScheduleId is null.");
    }
    // If no row exists for the id, the outcome depends on getById; this method adds no check of
    // its own for that case.
    OrgSchedule orgSchedule = getById(scheduleId, con);
    // A row without an org id is rejected as well as one of another org, so one org cannot read
    // another's schedule by id.
    if (orgSchedule.getOrgId() != null && orgSchedule.getOrgId().equals(orgId))
    {
      // Just to see if OrgSchedule is existent and is associated with provided OrgId
      return orgSchedule;
    }
    else
    {
      throw new SecSignerException("OrgSchedule with ID '" + scheduleId + "' does not belong to orgh with ID '" + orgId + "'.");
    }
  }

  /**
   * Retrieve a list of all schedules configured for the organization.
   *
   * @param orgId the organization
   * @param con a database connection
   * @return a List of all OrgSchedules configured for the given organization. Inactive schedules are included
   * @throws SecSignerException if orgId is null
   * @throws SQLException if an error occurs while reading the database
   */
  @NotNull
  public List<OrgSchedule> getSchedules(Long orgId, Connection con) throws SecSignerException, SQLException
  {
    return getSchedulesFiltered(orgId, false, con);
  }

  /**
   * Retrieve a list of all schedules configured for the organization, or a list of those that are currently active.
   *
   * @param orgId the organization
   * @param activeOnly flag to indicate if only active schedules should be included (true) or all (false)
   * @param con a database connection
   * @return a List of the OrgSchedules configured for the given organization
   * @throws SecSignerException if orgId is null
   * @throws SQLException if an error occurs while reading the database
   */
  @NotNull
  public List<OrgSchedule> getSchedulesFiltered(Long orgId, boolean activeOnly, Connection con) throws SecSignerException, SQLException
  {
    if (orgId == null)
    {
      throw new SecSignerException("Cannot load the list of org schedules. OrgId is null.");
    }

    OrgSchedule schedule = new OrgSchedule();
    schedule.setOrgId(orgId);
    if (activeOnly)
    {
      schedule.setActive(Boolean.TRUE);
    }

    return findByExample(schedule, con);
  }

  /**
   * Retrieve a list of all schedules that are configured for any organization in the system.
   *
   * @param activeOnly flag to indicate if only active schedules should be included (true) or all (false)
   * @param con a database connection
   * @return a List of all OrgSchedules configured for the system
   * @throws SQLException if an error occurs while reading the database
   */
  public List<OrgSchedule> getAllSchedules(boolean activeOnly, Connection con) throws SQLException
  {
    OrgSchedule schedule = new OrgSchedule();
    if (activeOnly)
    {
      schedule.setActive(Boolean.TRUE);
    }

    return findByExample(schedule, con);
  }

  /**
   * Enable an OrgSchedule for an organization.
   *
   * @param scheduleId the schedule's ID
   * @param orgId the organization that is expected to own the schedule
   * @param con a database connection
   * @throws SQLException if an error occurs while writing to the database
   * @throws SecSignerException if no entry for the ID exists, or the OrgId from the DB does not equal orgId
   */
  public void startSchedule(Long scheduleId, Long orgId, Connection con) throws SecSignerException, SQLException
  {
    OrgSchedule existing = getScheduleForOrg(scheduleId, orgId, con);
    OrgSchedule newData = new OrgSchedule();
    newData.setActive(Boolean.TRUE);

    try
    {
      // The loaded row is used as the filter, so the update applies only while all of its stored
      // fields still match.
      update(newData, existing, con);
    }
    catch (BoException e)
    {
      throw new SecSignerException("Cannot start schedule with ID '" + scheduleId + "' in org with ID '" + orgId + "': " + e.getMessage(), e);
    }
  }

  /**
   * Enable an OrgSchedule for an organization, and update the Organization's schedules immediately.
   *
   * @param scheduleId the schedule's ID
   * @param orgId the organization that is expected to own the schedule
   * @param con a database connection
   * @throws SQLException if an error occurs while writing to the database
   * @throws SecSignerException if no entry for the ID exists, or the OrgId from the DB does not equal orgId
   */
  public void startScheduleAndRefresh(Long scheduleId, Long orgId, Connection con) throws SecSignerException, SQLException
  {
    startSchedule(scheduleId, orgId, con);

    // Runs after the database write, so the propagated schedules include the new state.
    DefaultOrgSchedule.propagateOrgId(orgId, context);
  }

  /**
   * Disables a schedule after checking that it belongs to orgId. The change is not propagated; use
   * stopScheduleAndRefresh for that.
   */
  public void stopSchedule(Long scheduleId, Long orgId, Connection con) throws SecSignerException, SQLException
  {
    OrgSchedule existing = getScheduleForOrg(scheduleId, orgId, con);
    OrgSchedule newData = new OrgSchedule();
    newData.setActive(Boolean.FALSE);

    try
    {
      update(newData, existing, con);
    }
    catch (BoException e)
    {
      throw new SecSignerException("Cannot stop schedule with ID '" + scheduleId + "' in org with ID '" + orgId + "': " + e.getMessage(), e);
    }
  }

  /**
   * Like startScheduleAndRefresh, the schedules are propagated only after the database write.
   */
  public void stopScheduleAndRefresh(Long scheduleId, Long orgId, Connection con) throws SecSignerException, SQLException
  {
    stopSchedule(scheduleId, orgId, con);

    DefaultOrgSchedule.propagateOrgId(orgId, context);
  }

  /**
   * Execute the schedule again.
   *
   * @param scheduleId the schedule's ID
   * @param orgId the organization that is expected to own the schedule
   * @param con a database connection
   * @throws SQLException if an error occurs while writing to the database
   * @throws SecSignerException if no entry for the ID exists, or the OrgId from the DB does not equal orgId
   */
  public void refreshSchedule(Long scheduleId, Long orgId, Connection con) throws SQLException, SecSignerException
  {
    // The ownership check runs before the schedule is executed.
    DefaultOrgSchedule.runSchedule(getScheduleForOrg(scheduleId, orgId, con), context);
  }
}
