/*
 * Serves REST access to an organization's server schedules. GET lists the schedules or returns one
 * of them, and POST either runs selected schedules once or updates one schedule's description or
 * active state. Every path first checks a named permission. Listing and detail calls also check
 * the schedule's own server process name as a permission, so schedules the user may not see are
 * left out or refused. Results go into the inherited result map, which createHtml renders through
 * HTML templates as a detail page or a sorted list.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.bo.OrgSchedule;

public class ServerScheduleHandler extends AbstractRestHandler
{
	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetPostPut;
	}

	@Override
	protected void doGet(final RequestContext context, final Connection dbcon) throws SQLException, ServiceException, RestException
	{
		// No path segment lists all schedules. One segment is a numeric id (for example "42") or,
		// if not numeric, a server process name. More segments are rejected.
		if (getPathParamCount() == 0)
		{
			result = listSchedules(context, dbcon);
		}
		else if (getPathParamCount() == 1)
		{
			if (StringUtil.isInteger(getPathParam(0)))
			{
				result = getScheduleDetails(getPathParamLong(0), context, dbcon);
			}
			else
			{
				result = getScheduleDetailsById(getPathParam(0), context, dbcon);
			}
		}
		else
		{
			throw wrongParameterCount();
		}
	}

	@Override
	protected void doPost(final RequestContext context, final Connection dbcon) throws SQLException, ServiceException, RestException
	{
		// isUsingRestDefaults gates every POST. The "op" parameter equal to "run" starts
		// schedules; any other value is treated as an update of the schedule in path segment 0.
		if (isUsingRestDefaults())
		{
			if ("run".equalsIgnoreCase(getFirstParamValue(new String[] { "op" })))
			{
				if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Schedule.runServerSchedule", context, dbcon))
				{
					throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to run, start or stop a server schedule.", 403);
				}
				final OrgScheduleDao schedMgr = new OrgScheduleDao(context, getIdentityProvider());

				final Long orgid = getOrgId();

				// Ids come from URL parameter 0 as a Long array; a missing list is a 400 error
				// before any schedule is touched.
				final Long[] scheduleids = getUrlParamAsLongArray(0);
				if (scheduleids == null)
				{
					throw new RestException("Cannot run schedule once. No schedule id was specified.", 400);
				}
				// run each schedule once, the run can be canceled between schedules
				this.progressMax = scheduleids.length;
				for (int i = 0; i < scheduleids.length; i++)
				{
					OrgSchedule orgSchedule = schedMgr.getScheduleForOrg(scheduleids[i], orgid, dbcon);
					this.progress = i + 1;
					this.nameOverride = orgSchedule.getDescription();
					// Cancellation is checked before and after each refresh, so a cancel stops the
					// run between schedules and never in the middle of one.
					if (this.canceled)
					{
						throw new ServiceException("The schedule '" + this.nameOverride + "' run was canceled.");
					}
					try
					{
						// Any refresh failure stops the loop with a 500. Schedules refreshed
						// earlier in the loop are not undone.
						schedMgr.refreshSchedule(scheduleids[i], orgid, dbcon);
					}
					catch (Exception e)
					{
						Logger.logException(e);
						throw new RestException("Could not start server schedule: " + e.getMessage(), 500);
					}
					if (this.canceled)
					{
						throw new ServiceException("The schedule '" + this.nameOverride + "' run was canceled.");
					}
				}
			}
			else
			{
				updateSchedule(getPathParamLong(0), context, dbcon);
			}
		}
		else
		{
			throw wrongParameterCount();
		}
	}

	@Override
	protected void doDelete(final RequestContext context, final Connection dbcon) throws RestException
	{
		throw methodNotAllowed();
	}

	private final Map<String, Object> listSchedules(RequestContext context, Connection dbcon) throws RestException, SQLException, ServiceException
	{
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Schedule.getServerScheduleList", context, dbcon))
		{
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of server schedules.", 403);
		}

		Map<String, Object> allSchedulesForOrg = new HashMap<>();
		final OrgScheduleDao schedMgr = new OrgScheduleDao(context, getIdentityProvider());
		// Schedules are kept only if the user holds the permission named by their server process.
		// They are keyed by their id as a string, which renderScheduleList iterates.
		for (OrgSchedule orgSchedule : schedMgr.getSchedules(getOrgId(), dbcon))
		{
			if (permissionChecker.hasPermission(orgSchedule.getServerProcess(), context, dbcon))
			{
				allSchedulesForOrg.put(String.valueOf(orgSchedule.getId()), scheduleToMap(orgSchedule));
			}
		}
		return allSchedulesForOrg;
	}

	private final Map<String, Object> getScheduleDetails(final Long changeid, RequestContext context, Connection dbcon) throws RestException,
		SQLException, ServiceException
	{
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails", context, dbcon))
		{
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of server schedule.", 403);
		}
		final OrgScheduleDao manager = new OrgScheduleDao(context, getIdentityProvider());
		OrgSchedule orgSchedule = manager.getScheduleForOrg(changeid, getOrgId(), dbcon);
		// The per-schedule permission is checked after the load, because the process name is known
		// only from the loaded schedule.
		if (!permissionChecker.hasPermission(orgSchedule.getServerProcess(), context, dbcon))
		{
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of server schedule.", 403);
		}
		return scheduleToMap(orgSchedule);
	}

	private final Map<String, Object> getScheduleDetailsById(final String serverProcess, RequestContext context, Connection dbcon) throws RestException,
		SQLException, ServiceException
	{
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails", context, dbcon))
		{
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of server schedule.", 403);
		}
		// Here the process name is the path segment itself, so both permissions are checked before
		// any database access.
		if (!permissionChecker.hasPermission(serverProcess, context, dbcon))
		{
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of server schedule.", 403);
		}
		final OrgScheduleDao manager = new OrgScheduleDao(context, getIdentityProvider());
		OrgSchedule orgSchedule = manager.getScheduleByProcess(serverProcess, getOrgId(), dbcon);
		return scheduleToMap(orgSchedule);
	}

	private final void updateSchedule(final Long scheduleId, RequestContext context, Connection dbcon) throws RestException, SQLException, ServiceException
	{
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Schedule.updateServerSchedule", context, dbcon))
		{
			throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update server schedule.", 403);
		}
		// The "update" parameter chooses the change: "schedule" sets the description and "status"
		// switches active state. Any other value gets unknownPostedParameter.
		final String op = getFirstParamValue(new String[] { "update" });
		final Long orgId = getOrgId();

		final OrgScheduleDao scheduleManager = new OrgScheduleDao(context, getIdentityProvider());
		final OrgSchedule schedule = scheduleManager.getScheduleForOrg(scheduleId, orgId, dbcon);
		if ("schedule".equalsIgnoreCase(op))
		{
			// A fresh OrgSchedule carrying only the new description is passed next to the loaded
			// one, so update receives the new and old values side by side.
			OrgSchedule newOrgSchedule = new OrgSchedule();
			newOrgSchedule.setDescription(getFirstParamValue(new String[] { "description" }));
			try
			{
				scheduleManager.update(newOrgSchedule, schedule, dbcon);
			}
			catch (DatabaseException dbe)
			{
				Logger.logExceptionWithMessage(dbe, "Cannot update org schedule: " + dbe.getMessage());
				throw new RestException("Cannot update org schedule: " + dbe.getMessage(), 500, dbe);
			}
		}
		else if ("status".equalsIgnoreCase(op))
		{
			// Only the exact value "1" means active; any other value means inactive.
			final Boolean newActive = getFirstParamValue(new String[] { "status" }).equals("1");
			if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Schedule.runServerSchedule", context, dbcon))
			{
				throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to run, start or stop a server schedule.", 403);
			}

			// Start or stop runs only when the requested state differs from the stored one, so
			// repeating the current state changes nothing.
			if (!schedule.getActive().equals(newActive))
			{
				if (newActive.equals(Boolean.TRUE))
				{
					scheduleManager.startScheduleAndRefresh(schedule.getId(), orgId, dbcon);
				}
				else
				{
					scheduleManager.stopScheduleAndRefresh(schedule.getId(), orgId, dbcon);
				}
			}
		}
		else
		{
			throw unknownPostedParameter();
		}
	}

	private final Map<String, Object> scheduleToMap(final OrgSchedule schedule)
	{
		// Adds the process name, a fixed schedule type and the active flag to the base fields;
		// putActive decides how the flag is stored in the map.
		Map<String, Object> theMap = toBaseMap(schedule);
		theMap.put("serverprocess", schedule.getServerProcess());
		theMap.put("scheduletype", "defaultschedule");
		putActive(schedule.getActive(), theMap);
		return theMap;
	}

	@Override
	public StringBuilder createHtml()
	{
		// With REST defaults, result holds one schedule's map and a detail page is rendered;
		// otherwise result holds the id-keyed list.
		if (isUsingRestDefaults())
		{
			return renderScheduleDetails();
		}
		else
		{
			return renderScheduleList();
		}
	}

	private final StringBuilder renderScheduleList()
	{
		StringBuilder content = createListHtml("serverschedule");

		StringBuilder templateListItem = getPatternText("pattern/pattern_serverschedule_listitem.html");

		// Entries are ordered by their "description" value. Each list item's replacement values
		// are merged with the nested "status" map, and values are escaped as they are inserted
		// into the template.
		for (String id : getSortedKeys(result, "description"))
		{
			Map<String, Object> serverschedule = (Map<String, Object>) result.get(id);

			Map<String, String> replacements = toReplaceValues(serverschedule);
			addReplaceValues(replacements, (Map<String, Object>) serverschedule.get("status"));

			StringBuilder info = new StringBuilder(templateListItem);
			StringUtil.replaceKeysEscaped(info, replacements);
			content.append(info);
		}
		content.append(getPatternText("pattern/pattern_listview_end.html"));
		return content;
	}

	private final StringBuilder renderScheduleDetails()
	{
		StringBuilder webpage = getPatternText("pattern/pattern_serverschedule_details.html");
		Map<String, String> values = toReplaceValues(result);
		// Every key of the single schedule map is replaced in the detail template with escaped
		// values.
		StringUtil.replaceKeysEscaped(webpage, values);
		return webpage;
	}
}
