/*
 * Manages schedule rows and what hangs off them: schedule periods, log entries, locks, trusted-CA
 * references and the schedule threads run through the request context. Lookups load schedules by
 * example and attach their SchedulePeriods and, in some methods, the alert admin. Saving inserts
 * or updates a schedule, logs an event, replaces its periods and, for an active schedule, stops
 * and restarts its thread. Starting marks the row active for the session's org, fills negative
 * period fields with random times through randomizePeriods and hands the periods to the context.
 * Stopping halts the thread and marks the row inactive.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Schedule;
import welroren.bo.ScheduleLock;
import welroren.bo.ScheduleLog;
import welroren.bo.SchedulePeriod;
import welroren.secpki.bo.TrustedCA;

public class ScheduleDao extends BaseDao<Schedule> {

    public ScheduleDao(RequestContext rc, DaoConfig thread) {
        super(rc, thread);
    }

    @Override
    protected Schedule createBo() {
        return new Schedule();
    }

    /**
     * Returns the schedule for a server process.
     */
    public Schedule findByServerProcess(String serverProcess, Connection con)
            throws SecSignerException, SQLException {
        // Both a null and an empty server process are rejected with SecSignerException.
        if (StringUtil.isNullOrEmpty(serverProcess)) {
            throw new SecSignerException(
                    "Cannot get schedule for server process and org. ServerProcess is null.");
        }
        Schedule schedule = new Schedule();
        schedule.setServerProcess(serverProcess);
        List<Schedule> res = findByExample(schedule, con);
        // No match returns null and more than one match throws. Only a single match gets its
        // periods attached.
        if(res.isEmpty()) {
            return null;
        } else if(res.size() > 1) {
            throw new SecSignerException("Found " + res.size() + " schedules for server process '"
                    + serverProcess + "'. Must be exactly 1!");
        }
        return loadPeriods(res.get(0), con);
    }

    /**
     * Loads the schedule by ID through getById, then attaches its periods.
     */
    public Schedule findWithPeriods(final Long scheduleId, Connection con) throws SQLException, SecSignerException {
        return loadPeriods(getById(scheduleId, con), con);
    }

    /**
     * Returns the same schedule object. The periods array is set only when periods exist, so a
     * schedule without periods keeps whatever value it had.
     */
    private final Schedule loadPeriods(final Schedule schedule, Connection con) throws SQLException {
        SchedulePeriodDao dao = new SchedulePeriodDao(context, session);
        SchedulePeriod selectExample = new SchedulePeriod();
        selectExample.setScheduleId(schedule.getId());
        List<SchedulePeriod> periods = dao.findByExample(selectExample, con);
        if (!periods.isEmpty()) {
            schedule.setSchedulePeriods(periods.toArray(new SchedulePeriod[0]));
        }
        return schedule;
    }

    /**
     * Unlike loadPeriods, a schedule without any period makes the whole call fail with
     * SQLException. The period DAO is created only when at least one schedule matched, and an
     * empty list is returned unchanged.
     */
    @NotNull
    public List<Schedule> findAllWithPeriods(final Schedule scheduleExample, final Connection con) throws SQLException {
        final List<Schedule> schedules = findByExample(scheduleExample, con);
        if (!schedules.isEmpty()) {
            final SchedulePeriodDao dao = new SchedulePeriodDao(context, session);
            for (Schedule schedule : schedules) {
                final SchedulePeriod periodExample = new SchedulePeriod();
                periodExample.setScheduleId(schedule.getId());
                final List<SchedulePeriod> periods = dao.findByExample(periodExample, con);
                if (periods.isEmpty()) {
                    throw new SQLException("No SchedulePeriods found for schedule " + schedule.getId());
                }
                schedule.setSchedulePeriods(periods.toArray(new SchedulePeriod[0]));
            }
        }
        return schedules;
    }

    /**
     * A null ID means a new schedule: it is inserted and logged with event code 2020. Otherwise it
     * is updated and logged with 2022. In both cases its periods are then replaced with ps.
     */
    public void save(Connection con, PeriodSet ps, Schedule schedule)
            throws SecSignerException, BoException, SQLException {
        if (null == schedule.getId()) {
        	insert(schedule, con);
            getSettings().logEventFull(con, schedule.getOrgId(), 2020, "Schedule created '" + schedule.getDescription() + "'",
                    schedule.getId(), "schedule", 0L, null);
        } else {
        	updateBoDefault(schedule, con);
            getSettings().logEventFull(con, schedule.getOrgId(), 2022, "Schedule changed '" + schedule.getDescription() + "'",
                    schedule.getId(), "schedule", 0L, null);
        }
        SchedulePeriodDao schedDao = new SchedulePeriodDao(context, session);
        schedDao.replacePeriods(schedule, ps, con);
        // Thread handling depends on the feature flag for the schedule's server process. An
        // inactive schedule gets no thread change, and a disabled feature only produces a trace
        // log.
        if (context.getSettings().isClassFeatureEnabled(schedule.getServerProcess())) {
        	if (Boolean.TRUE.equals(schedule.getActive())) {
        		// The thread for this schedule ID is stopped first and then started again with ps
        		// and the freshly loaded alert admin.
        		context.stopScheduleThread(schedule.getId().intValue(), schedule.getOrgId(), con);
        		// reload values
        		if(null != schedule.getAlertAdminId()) {
        			AlertAdminBl managerBl = new AlertAdminBl(context, session);
        			schedule.setAlertAdmin(managerBl.getAlertAdmin(schedule.getAlertAdminId(), con));
        		}
        		context.startScheduleThread(schedule, ps, con);
        	}
        } else {
        	Logger.logTrace("Did not start schedule '" + schedule.getDescription()
        	+ "' because it has been disabled for this server in your configuration file.");
        }
    }

	/**
	 * Rows that carry this schedule ID are removed or cleared before the schedule row itself:
	 * periods, log entries and locks, then the trusted-CA reference. Each delete logs its count
	 * only when it is nonzero.
	 */
	public void deleteScheduleAndRelated(final long scheduleId, final Connection con)
	throws SecSignerException, BoException, SQLException {
		// The ID is boxed once here for the example setters of the dependent rows.
		final Long scheduleIdLong = scheduleId;
		final SchedulePeriodDao sPerDao = new SchedulePeriodDao(context, session);
		final SchedulePeriod sPerRemove = new SchedulePeriod();
		sPerRemove.setScheduleId(scheduleIdLong);
		final long sPerDels = sPerDao.delete(sPerRemove, con);
		if (0 != sPerDels) {
			Logger.logInfo("Removed " + sPerDels + " schedule periods of schedule " + scheduleId);
		}

		final ScheduleLogDao slogDao = new ScheduleLogDao(context, session);
		final ScheduleLog logRemove = new ScheduleLog();
		logRemove.setScheduleId(scheduleIdLong);
		final long slogDels = slogDao.delete(logRemove, con);
		if (0 != slogDels) {
			Logger.logInfo("Removed " + slogDels + " schedule log entries of schedule " + scheduleId);
		}

		final ScheduleLockDao slockDao = new ScheduleLockDao(context, session);
		final ScheduleLock lockRemove = new ScheduleLock();
		lockRemove.setScheduleId(scheduleIdLong);
		final long slockDels = slockDao.delete(lockRemove, con);
		if (0 != slockDels) {
			Logger.logInfo("Removed " + slockDels + " schedule locks of schedule " + scheduleId);
		}

		// Clear the schedule reference of trusted CAs
		final TrustedCAManager taMan = new TrustedCAManager(context, session);
		final TrustedCA newValue = new TrustedCA();
		// Only trusted CAs whose scheduleid equals this schedule's ID are matched by the
		// conditions object.
		newValue.setSelectedAttributes(new String[] { "scheduleid" });
		final TrustedCA conditions = new TrustedCA();
		conditions.setScheduleId(scheduleIdLong);
		taMan.update(newValue, conditions, con);

		final Schedule scheduleRemove = new Schedule();
		scheduleRemove.setId(scheduleIdLong);
		final long schedDels = delete(scheduleRemove, con);
		if (0 != schedDels) {
			Logger.logInfo("Removed " + schedDels + " schedules with ID " + scheduleId);
		}
		// The org ID is resolved from the context for both the removal event, code 2021, and the
		// thread stop. The thread is stopped only after the database rows are gone.
		Long orgId = OrgDao.resolveOrgId(context, session, con);
		getSettings().logEvent(con, 2021, "Removed schedule with ID " + scheduleId,
				scheduleIdLong, "schedule", orgId);
		Logger.logInfo("Removing the corresponding running schedule thread.");
		context.stopScheduleThread(scheduleId, orgId, con);
	}

    /**
     * Finds schedules with example and fills in their alert admins.
     *
     * @param con               database connection.
     * @param scheduleExample   a Schedule containing the properties to find by.
     * @return                  the schedules.
     */
    public List<Schedule> findWithReferences(final Connection con, final Schedule scheduleExample)
    throws SecSignerException, SQLException {
    	final List<Schedule> schedules = findByExample(scheduleExample, con);
    	// get alert admin data
    	AlertAdminBl alertAdminManager = new AlertAdminBl(context, session);
    	// Alert admins are fetched one call per schedule; schedules without an alert admin ID are
    	// left as loaded.
    	for(Schedule schedule: schedules) {
    		if(null != schedule.getAlertAdminId()) {
    			schedule.setAlertAdmin(alertAdminManager.getAlertAdmin(schedule.getAlertAdminId(), con));
    		}
    	}
    	return schedules;
    }

    /**
     * The ID is narrowed to int because the request carries an int scheduler ID.
     * SecSignerException, SQLException and BoException from stopSchedule are all rethrown as
     * SecSignerException carrying the ID.
     */
    public void stop(Long scheduleId, Connection con) throws SecSignerException {
    	if(scheduleId == null) {
    		throw new SecSignerException("Cannot stop schedule. Schedule ID is null.");
    	}
    	StopSchedulerRequest request = new StopSchedulerRequest();
    	request.setSchedulerId(scheduleId.intValue());
    	try {
			stopSchedule(request, con);
		} catch (SecSignerException | SQLException | BoException e) {
			throw new SecSignerException("Could not stop schedule withb ID '" + scheduleId
					+ "': " + e.getMessage(), e);
		}
    }

    /**
     * A null request returns status 105 with no change to threads or rows. Otherwise the thread is
     * stopped for the resolved org, and then the row with that ID gets active set to FALSE.
     */
    public ProfileResponse stopSchedule(final StopSchedulerRequest req, Connection con)
            throws SQLException, SecSignerException, BoException {
        ProfileResponse result = new ProfileResponse();
        if (null == req) {
            Logger.logInfo("missing 'welroren.secpki.bo.ReqStoppScheduler' in request");
            result.setStatusCode(105);
            result.setStatusMsg("missing 'welroren.secpki.bo.ReqStoppScheduler' in request");
            return result;
        }
        final Long orgId = OrgDao.resolveOrgId(context, session, con);
		context.stopScheduleThread(req.getSchedulerId(), orgId, con);
		final Schedule setValues = new Schedule();
		final Schedule conditions = new Schedule();
		setValues.setActive(Boolean.FALSE);
		conditions.setId(Long.valueOf(req.getSchedulerId()));
		updateBo(setValues, conditions, con);
        result.setStatusMsg("OK");
        result.setStatusCode(0);
        return result;
    }

    /**
     * Executes a Schedule immediately.
     *
     * @param con           database connection.
     * @param scheduleInfo  the details of the schedule which must be executed.
     * @return              the status of the execution.
     */
    public ConfigResponse runOnce(final RunScheduleOnceRequest scheduleInfo, final Connection con)
    throws SQLException, SecSignerException {
    	// Status codes: 105 for a missing request or schedule, -1 when CRL downloads are disabled
    	// or the run reports an error message, and 0 for success.
    	final ConfigResponse result = new ConfigResponse();
        // Check parameters
        if (null == scheduleInfo) {
        	Logger.logError("missing 'welroren.secpki.bo.ReqRunScheduleOnce' in request");
        	result.setStatusCode(105);
        	result.setStatusMsg("missing 'welroren.secpki.bo.ReqRunScheduleOnce' in request");
        	return result;
        }
        // scheduleInfo fields which must be set
        final Schedule schedule = scheduleInfo.getSchedule();
        if (null == schedule) {
            Logger.logInfo("missing schedule in request");
            result.setStatusCode(105);
            result.setStatusMsg("missing schedule in request");
            return result;
        }
        // Configuration check for CRL scheme
        if(schedule.getServerProcess().contains("requestCertificateRevocationList")
        	&& null != context && !context.getSettings().isCrlDownloadEnabled()) {
        	result.setStatusMsg("The configuration of this SecPKIServer disables CRL downloads.");
        	result.setStatusCode(-1);
        	return result;
        }
        // Fills in AlertAdmin
        if (null != schedule.getAlertAdminId()) {
        	final AlertAdminBl managerBl = new AlertAdminBl(context, session);
        	schedule.setAlertAdmin(managerBl.getAlertAdmin(schedule.getAlertAdminId(), con));
        }
        // Any org ID in the request is replaced by the one resolved from the request context.
        schedule.setOrgId(OrgDao.resolveOrgId(context, session, con));
        Logger.logInfo("Assigned orgID " + schedule.getOrgId() + " to schedule " + schedule.getDescription());
        // Runs the schedule once
        new ScheduleThread(context, schedule, null, null, true);
        // The outcome is read from the schedule's error message once the ScheduleThread
        // constructor returns. Null yields "OK" with 0, and any message is returned with -1.
        String msg = schedule.getErrorMessage();
        if (null == msg) {
        	result.setStatusMsg("OK");
        	result.setStatusCode(0);
        } else {
        	result.setStatusMsg(msg);
        	result.setStatusCode(-1);
        }
        return result;
    }

    /**
     * Randomizes the periods of the given schedule: negative start values
     * get random values and the end values are derived from the interval.
     * @param con database connection.
     * @return the periods, or null if the schedule has none.
     */
    public PeriodSet randomizePeriods(final Schedule schedule, final Connection con)
    throws SQLException, SecSignerException {
        // Periods come from findPeriods by schedule ID. No periods gives null, which startSchedule
        // turns into an error.
        SchedulePeriodDao schedPerDao = new SchedulePeriodDao(context, session);
        final List<SchedulePeriod> periods = schedPerDao.findPeriods(schedule.getId(), con);
        if (periods.isEmpty()) {
            return null;
        }
        for (final SchedulePeriod period : periods) {
        	String random = null;
        	// The fifth int value is treated as an interval in seconds: the divisions below turn
        	// it into whole days, hours or minutes, capped at 7, 24 and 60.
        	final Integer interv = period.getFifthIntValue();
        	// A negative value in this field marks the day of week for randomizing; the hour and
        	// minute fields below use the same marker.
        	if (period.getSecondLongValue().intValue() < 0) {
        		final double range;
        		if (null == interv) {
        			range = 7;
        		} else {
        			range = Math.min(7, interv.intValue() / (24 * 60 * 60)); // seconds / day = days per interval
        		}
        		// day runs from 1 to range. Without an interval, range is 7 and day is 1 to 7; an
        		// interval under one day gives range 0, so day is 1 and endday 7.
        		final long day = 1 + (long) (Math.random() * range);
        		final long endday;
        		if (range > 0) {
        			// With range 7, the end day is the next day: day 3 gives 3+8-7 = 4, and day 7
        			// wraps to 7+1-7 = 1. With a two-day interval, range is 2: day 1 gives 1+8-2 =
        			// 7 and day 2 gives 2+1-2 = 1.
        			endday = day + ((day >= range) ? 1 : 8) - (long) range;
        		} else {
        			endday = 7;
        		}
        		period.setStartDayOfWeekId(Long.valueOf(day));
        		period.setEndDayOfWeekId(Long.valueOf(endday));
        		random = "Start day=" + day + ", end day=" + endday;
        	}
        	if (period.getFirstIntValue().intValue() < 0) {
        		final double range;
        		if (null == interv) {
        			range = 24;
        		} else {
        			range = Math.min(24, interv.intValue() / (60 * 60)); // seconds / hour = hours per interval
        		}
        		// hour runs from 0 to range-1, so with no interval, range 24, the end hour equals
        		// the start hour. A 6-hour interval (21600 s) gives range 6 and end hour 18+hour,
        		// e.g. 2 gives 20. Under one hour, range is 0, giving hour 0 and end 23.
        		final int hour = (int) (Math.random() * range);
        		final int endhour;
        		if (range > 0) {
        			if (hour > range) {
        				endhour = hour - (int) range;
        			} else {
        				endhour = 24 + hour - (int) range;
        			}
        		} else {
        			endhour = 23;
        		}
        		period.setStartHour(Integer.valueOf(hour));
        		period.setEndHour(Integer.valueOf(endhour));
        		random = "Start hour=" + hour + ", end hour=" + endhour;
        	}
        	if (period.getSecondIntValue().intValue() < 0) {
        		final double range;
        		if (null == interv) {
        			range = 60;
        		} else {
        			range = Math.min(60, interv.intValue() / 60); // seconds / minute = minutes per interval
        		}
        		// With no interval, range 60, the end minute equals the start minute. A 15-minute
        		// interval (900 s) gives end minute 45+min, e.g. 3 gives 48. Under one minute,
        		// range is 0, giving start 0 and end 59.
        		final int min = (int) (Math.random() * range);
        		final int endmin;
        		if (range > 0) {
        			if (min > range) {
        				endmin = min - (int) range;
        			} else {
        				endmin = 60 + min - (int) range;
        			}
        		} else {
        			endmin = 59;
        		}
        		period.setStartMinute(Integer.valueOf(min));
        		period.setEndMinute(Integer.valueOf(endmin));
        		random = "Start minute=" + min + ", end minute=" + endmin;
        	}
        	// Only periods with at least one randomized field are written back. A BoException
        	// becomes an SQLException carrying its message only.
        	if (null != random) {
        		try {
        			schedPerDao.updateBoDefault(period, con);
        			Logger.logInfo("Updated schedule period " + period.getId() + ": " + random);
        		} catch (final BoException bo) {
        			throw new SQLException("Could not update SchedulePeriod: " + bo.getMessage());
        		}
        	}
        }
        // The result holds every period, randomized or not.
        final PeriodSet result = new PeriodSet();
        result.addAll(periods);
        return result;
    }

    /**
     * Narrows the ID to int like stop does and rethrows any failure of startSchedule as
     * SecSignerException carrying the ID.
     */
    public void start(Long scheduleId, Connection con) throws SecSignerException {
    	if(scheduleId == null) {
    		throw new SecSignerException("Cannot start schedule. Schedule ID is null.");
    	}
    	StartSchedulerRequest request = new StartSchedulerRequest();
    	request.setSchedulerId(scheduleId.intValue());
    	try {
			startSchedule(request, con);
		} catch (SecSignerException | SQLException | BoException e) {
			throw new SecSignerException("Could not start schedule withb ID '" + scheduleId
					+ "': " + e.getMessage(), e);
		}
    }

    public DownloadResponse startSchedule(final StartSchedulerRequest req, final Connection con)
    throws SecSignerException, SQLException, BoException {
		// Loads the schedule with its periods by the request's int ID. The licence check for its
		// server process fails with SecSignerException code 15.
		final Schedule schedule = this.findWithPeriods(Long.valueOf(req.getSchedulerId()), con);
		if (!context.getLicence().isLicensed(schedule.getServerProcess(), false, true)) {
			throw new SecSignerException(15, "Licence missing for schedule thread '" + schedule.getDescription() + "'.");
		}
		AlertAdminBl adminBl = new AlertAdminBl(context, session);
        if (null != schedule.getAlertAdminId()) {
        	schedule.setAlertAdmin(adminBl.getAlertAdmin(schedule.getAlertAdminId(), con));
        }
        final Schedule setValues = new Schedule();
        final Schedule conditions = new Schedule();
        setValues.setActive(Boolean.TRUE);
        // The org comes from the session here, while stopSchedule and runOnce resolve it through
        // OrgDao. It is written to the row together with active TRUE.
        final Long orgId = session.getSessionOrgId();
		Logger.logTrace("assign orgId " + orgId + " to schedule '" + schedule.getDescription() + "'");
		schedule.setOrgId(orgId);
		setValues.setOrgId(orgId);
        conditions.setId(schedule.getId());
		updateBo(setValues, conditions, con);
		// The row is already marked active when randomizePeriods runs, so a schedule without
		// periods throws after that update. The thread starts only when the schema context enables
		// the server process.
		PeriodSet ps = randomizePeriods(schedule, con);
		if (null == ps) {
            throw new SecSignerException("Cannot find running periods for schedule with ID "
            		+ schedule.getId() + " in the data base.");
        } else {
    	    if (getSchemaContext().isClassFeatureEnabled(schedule.getServerProcess())) {
    	    	context.startScheduleThread(schedule, ps, con);
    	    } else {
    		    Logger.logTrace("Did not start schedule '" + schedule.getDescription()
    		    	+ "' because it has been disabled for this server in your configuration file.");
    	    }
        }
        DownloadResponse result = new DownloadResponse();
        result.setStatusMsg("OK");
        result.setStatusCode(0);
        return result;
    }
}
