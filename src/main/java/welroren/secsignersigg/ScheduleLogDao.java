/*
 * Queries and removes schedule log rows by building example objects, whose set fields and added
 * conditions form the match, and handing them to the base DAO.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import welroren.bo.ScheduleLog;

public class ScheduleLogDao extends BaseDao<ScheduleLog>
{

  public ScheduleLogDao(RequestContext serviceContext, DaoConfig daoConfig)
  {
    super(serviceContext, daoConfig);
  }


  @Override
  protected ScheduleLog createBo()
  {
    return new ScheduleLog();
  }


  public List<ScheduleLog> findLogsSince(Connection conn, Long scheduleId, Date timestamp, Long secPKIServerId) throws SQLException, AttributeNotFoundException, ConfigException, DatabaseException
  {
    ScheduleLog logQuery = new ScheduleLog();

    logQuery.setScheduleId(scheduleId);
    logQuery.addCondition("timestamp", 7, timestamp);
    logQuery.addCondition("SecPKIServerID", 11, secPKIServerId);
    // Ascending order puts the oldest matching entry first in the returned list.
    logQuery.setOrderBy("timestamp asc");

    return findByExample(logQuery, conn);
  }

  public void deleteLogsBefore(Connection conn, long scheduleId, long serverId, Timestamp endTimestamp) throws SQLException, AttributeNotFoundException, ConfigException, DatabaseException, ServiceException
  {
    ScheduleLog log = new ScheduleLog();
    // The IDs arrive as primitives here, so neither can be null, unlike findLogsSince, where a
    // null schedule or server ID goes into the pattern as given.
    log.setScheduleId(Long.valueOf(scheduleId));
    log.setSecpkiServerId(Long.valueOf(serverId));
    log.addCondition("timestamp", 8, endTimestamp);
    insertBo(log, conn);
  }
}
