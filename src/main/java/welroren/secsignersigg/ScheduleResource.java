/*
 * Serves server schedules over REST. GET returns either the list of schedules the caller may see,
 * keyed by id, or one schedule found by numeric id or by server process name. POST either runs a
 * batch of schedules once or updates one schedule's settings, periods or active status. Every
 * handler first checks a named permission through permissionChecker, the read handlers also check
 * organization access, and ScheduleDao does all reading and writing. Handlers leave a map in the
 * inherited result field, and createHtml later reads that same field to fill HTML patterns, so it
 * must run after a handler.
 */
package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.Schedule;
import welroren.bo.SchedulePeriod;

/**
 * REST resource for server schedules. GET lists schedules or returns one schedule, POST runs
 * schedules or updates one, and DELETE is always rejected. Handlers store their result in
 * responseData, and createHtml() turns it into HTML.
 */
public class ScheduleResource extends RestRequest
{

  /**
   * Returns the inherited methodsGetPost set; doDelete below still rejects every call on its own.
   */
  @Override
  protected Set<Integer> allowedMethods()
  {
    return methodsGetPost;
  }

  @Override
  protected void doGet(
      RequestContext requestContext,
      Connection connection
      )
      throws SQLException,
             SecSignerException,
             SecResultException
  {
    // Runs before any path or parameter accessor is used, in both doGet and doPost.
    prepareRequest(requestContext, connection);

    // Zero path segments lists all visible schedules and one segment selects a single schedule.
    // Two or more segments fail with a wrong-parameter-count error.
    if(getPathParamCount() == 0)
    {
      this.result = getScheduleList(requestContext, connection);
    }
    else
    if(getPathParamCount() == 1)
    {
      // A segment that StringUtil.isInteger accepts, such as 42, is used as a schedule id. Any
      // other text is matched against the schedule's server process instead.
      if(StringUtil.isInteger(getPathParam(0)))
      {
        this.result = getScheduleDetails(getPathParamLong(0), requestContext, connection);
      }
      else
      {
        this.result = getScheduleDetailsByName(
            getPathParam(0), requestContext, connection
        );
      }
    }
    else
    {
      throw wrongParameterCount();
    }
  }

  @Override
  protected void doPost(
      RequestContext requestContext,
      Connection connection
      )
      throws SQLException,
             SecSignerException,
             SecResultException
  {
    prepareRequest(requestContext, connection);

    // Only requests where isUsingRestDefaults holds are handled; any other POST is rejected as a
    // wrong parameter count.
    if(isUsingRestDefaults())
    {
      // The op parameter chooses the action. "run", in any letter case, executes schedules once,
      // while any other value or a missing one falls through to updateSchedule, because
      // equalsIgnoreCase returns false for null.
      String scheduleOpName = getFirstParamValue(new String[]{"op"});

      if("run".equalsIgnoreCase(scheduleOpName))
      {
        // Running needs its own permission, which is checked once for the whole batch before any
        // schedule is loaded.
        if(! permissionChecker.hasPermission(
            "welroren.secsignid.rest.v1.Schedule.runServerSchedule",
            requestContext,
            connection
            )
        )
        {
          throw new SecResultException(
              "User '" +
              permissionChecker.getUserName() +
              "' is not allowed to run, start or stop a server schedule.",
              HttpURLConnection.HTTP_FORBIDDEN
              );
        }

        // The ids come from the first URL parameter as an array, so one request can run several
        // schedules in array order. A missing parameter gives null and a 400.
        Long[] scheduleIds = getUrlParamAsLongArray(0);
        if(scheduleIds == null)
        {
          throw new SecResultException(
              "Cannot run schedule once. No schedule id was specified.",
              HttpURLConnection.HTTP_BAD_REQUEST
              );
        }

        // progressMax and progress report batch progress. With three ids, progress goes
        // 1, 2, 3 as each one starts.
        progressMax = scheduleIds.length;
        // One manager is shared by all iterations and is used here only for the three
        // download-enabled property checks.
        TrustedCAManager trustedcaManager =
            new TrustedCAManager(requestContext, getIdentityProvider());

        for(int i = 0; i < scheduleIds.length; i++)
        {
          // A new ScheduleDao is built for each id, and it both loads the schedule and runs it.
          ScheduleDao scheduleAccess =
              new ScheduleDao(requestContext, getIdentityProvider());

          Schedule schedule =
              scheduleAccess.getById(scheduleIds[i], connection);

          // Each of three guarded schedules is matched by either its fixed id or its exact
          // description and is refused while its download property is off. The batch stops at the
          // first refusal, so with ids [5, 108] and the property off, schedule 5 has already run
          // when the error is thrown.
          if(
              (schedule.getScheduleId() == 108 ||
               schedule.getDescription().equals(
                   "Download WelroRen certificate stack"
                   )
              )
              &&
              (trustedcaManager.isCertStackDownloadEnabled() == false)
              )
          {
            throw new SecResultException(
                "Cannot start/run schedule '" +
                schedule.getDescription() +
                "' as property 'secappserver.certstackimport.download.enable' " +
                "is not enabled and set to on."
                );
          }

          if(
              (schedule.getScheduleId() == 116 ||
               schedule.getDescription().equals(
                   "Download WelroRen algorithm catalogue"
                   )
              )
              &&
              (trustedcaManager.isAlgorithmCatalogDownloadEnabled() == false)
              )
          {
            throw new SecResultException(
                "Cannot start/run schedule '" +
                schedule.getDescription() +
                "' as property 'secappserver.algocatimport.download.enable' " +
                "is not enabled and set to on."
                );
          }

          if(
              (
                  (schedule.getScheduleId() == 118 ||
                   schedule.getDescription().equals(
                       "eIDAS Trusted Lists download"
                       )
                  )
                  )
              &&
              (trustedcaManager.isEidasDownloadEnabled() == false)
              )
          {
            throw new SecResultException(
                "Cannot start/run schedule '" +
                schedule.getDescription() +
                "' as property 'secappserver.eidastrustedlists.download." +
                "enable' is not enabled and set to on."
                );
          }

          // progress and nameOverride are set before the cancel check, so a cancel message
          // names the schedule that was about to run.
          progress = i + 1;
          nameOverride = schedule.getDescription();

          // Checked before the run, so a cancel that arrives between schedules stops the batch
          // without starting the next one. Schedules that already ran stay as they are.
          if(canceled)
          {
            throw new SecSignerException(
                "The schedule '" + nameOverride + "' run was canceled."
                );
          }

          // Every exception inside this block is caught below, including the SecResultException
          // thrown for a nonzero status. It is rethrown as a 500, so a status failure reads as
          // "Could not start server schedule: Server schedule failed: <msg>".
          try
          {
            RunScheduleOnceRequest specificParameter =
                new RunScheduleOnceRequest();
            specificParameter.setSchedule(schedule);

            ConfigResponse result =
                scheduleAccess.runOnce(specificParameter, connection);

            // Status code 0 means success, and any other code aborts the rest of the batch.
            if(result.getStatusCode() != 0)
            {
              throw new SecResultException(
                  "Server schedule failed: " + result.getStatusMsg(),
                  HttpURLConnection.HTTP_INTERNAL_ERROR
                  );
            }
          }
          catch(Exception ex)
          {
            Logger.logException(ex);
            throw new SecResultException(
                "Could not start server schedule: " + ex.getMessage(),
                HttpURLConnection.HTTP_INTERNAL_ERROR
                );
          }

          // Checked again after the run, so a cancel during a long run keeps the next id from
          // starting.
          if(canceled)
          {
            throw new SecSignerException(
                "The schedule '" + nameOverride + "' run was canceled."
                );
          }
        }
      }
      else  // schedule
      {
        // Without op=run, the first path segment is the id of the schedule to update.
        updateSchedule(getPathParamLong(0), requestContext, connection);
      }
    }
    else
    {
      throw wrongParameterCount();
    }
  }

  @Override
  protected void doDelete(RequestContext requestContext, Connection connection)
      throws SecResultException
  {
    throw methodNotAllowed();
  }

  /**
   * Builds a map from schedule id string to schedule map. Only schedules whose server process
   * string is granted to the caller as a permission are included.
   */
  private final Map<String, Object> getScheduleList(
      RequestContext requestContext,
      Connection connection
      )
      throws SecResultException,
             SQLException
  {
    if(! permissionChecker.hasPermission(
        "welroren.secsignid.rest.v1.Schedule.getServerScheduleList",
        requestContext,
        connection
        )
    )
    {
      throw new SecResultException(
          "User '" +
          permissionChecker.getUserName() +
          "' is not allowed to get list of server schedules.",
          HttpURLConnection.HTTP_FORBIDDEN
          );
    }

    // Check access
    Long orgId = getOrgId();
    if(! requestContext.hasOrgAccess(orgId, connection))
    {
      // Only users who belong to the organization may enumerate its schedules.
      throw new SecResultException(
          "User '" +
          permissionChecker.getUserName() +
          "' of org " +
          orgId +
          " is not allowed to get list of server schedules.",
          HttpURLConnection.HTTP_FORBIDDEN
          );
    }

    // Enumerate
    ScheduleDao daoScheduleAccess = new ScheduleDao(requestContext, getIdentityProvider());

    // The loaded schedules carry their periods, which toMap needs for both the period list and the
    // chart image.
    List<Schedule> schedules =
        daoScheduleAccess.findAllWithPeriods(new Schedule(), connection);

    Map<String, Object> scheduleList = new HashMap<String, Object>();

    Iterator<Schedule> scheduleListIterator = schedules.iterator();
    while(scheduleListIterator.hasNext())
    {
      Schedule schedule = scheduleListIterator.next();

      // The schedule's server process string is passed as the permission name, so the caller sees
      // a schedule only when that permission is granted.
      if(! permissionChecker.hasPermission(
          schedule.getServerProcess(),
          requestContext,
          connection
          )
      )
      {
        // Display only those the user has access to
        continue;
      }

      // List entries get a 450 x 25 chart image, while the single-schedule views pass -1, -1 and
      // get none.
      scheduleList.put(
          String.valueOf(schedule.getScheduleId()),
          toMap(schedule, 450, 25)
          );
    }

    return scheduleList;
  }

  /**
   * Returns one schedule with its periods but no chart image. If no schedule has the given id, the
   * lookup returns null and the request ends with a 404.
   */
  private final Map<String, Object> getScheduleDetails(
      Long scheduleId,
      RequestContext requestContext,
      Connection connection
      )
      throws SecResultException,
             SQLException,
             SecSignerException
  {
    if(! permissionChecker.hasPermission(
        "welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails",
        requestContext,
        connection
        )
    )
    {
      throw new SecResultException(
          "User '" +
          permissionChecker.getUserName() +
          "' is not allowed to get details of server schedule.",
          HttpURLConnection.HTTP_FORBIDDEN
          );
    }

    // Check access
    Long orgId = getOrgId();
    if(! requestContext.hasOrgAccess(orgId, connection))
    {
      // Only users who belong to the organization may access its schedules.
      throw new SecResultException(
          "User '" +
          permissionChecker.getUserName() +
          "' of org " +
          orgId +
          " is not allowed to get details of server schedule.",
          HttpURLConnection.HTTP_FORBIDDEN
          );
    }

    // Read
    ScheduleDao daoScheduleAccess = new ScheduleDao(requestContext, getIdentityProvider());
    Schedule schedule = daoScheduleAccess.findWithPeriods(scheduleId,
                                                          connection);
    if(schedule == null)
    {
      throw new SecResultException(
          "Schedule with ID '" + scheduleId + "' could not be found.",
          HttpURLConnection.HTTP_NOT_FOUND
          );
    }

    // Return
    return toMap(schedule, -1, -1);
  }

  /**
   * Uses the same permission check, organization check and 404 handling as getScheduleDetails, but
   * the path segment is matched against the schedule's server process.
   */
  private final Map<String, Object> getScheduleDetailsByName(
      String serverProcess,
      RequestContext requestContext,
      Connection connection
      )
      throws SecResultException,
             SQLException,
             SecSignerException
  {
    if(! permissionChecker.hasPermission(
        "welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails",
        requestContext,
        connection
        )
    )
    {
      throw new SecResultException(
          "User '" +
          permissionChecker.getUserName() +
          "' is not allowed to get details of server schedule.",
          HttpURLConnection.HTTP_FORBIDDEN
          );
    }

    // Check access
    Long orgId = getOrgId();
    if(! requestContext.hasOrgAccess(orgId, connection))
    {
      // Only users who belong to the organization may access its schedules.
      throw new SecResultException(
          "User '" +
          permissionChecker.getUserName() +
          "' of org " +
          orgId +
          " is not allowed to get details of server schedule.",
          HttpURLConnection.HTTP_FORBIDDEN
          );
    }

    // Read
    Schedule schedule = (new ScheduleDao(requestContext, getIdentityProvider())).findByServerProcess(serverProcess, connection);
    if(schedule == null)
    {
      throw new SecResultException(
          "Schedule with server process '" + serverProcess + "' could not be found.",
          HttpURLConnection.HTTP_NOT_FOUND
          );
    }

    // Return
    return toMap(schedule, -1, -1);
  }

  /**
   * The update parameter chooses what changes. "schedule" sets description and retry times,
   * "periods" builds a new period set from the JSON body, and "status" starts or stops the
   * schedule. Any other value gives an unknown-parameter error. The stored schedule is loaded
   * first, and every branch works against it.
   */
  private final void updateSchedule(
      Long scheduleId,
      RequestContext requestContext,
      Connection connection
      )
      throws SecResultException,
             SQLException,
             SecSignerException
  {
    // Check access
    if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Schedule.updateServerSchedule", requestContext, connection))
    {
      throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to update server schedule.", HttpURLConnection.HTTP_FORBIDDEN);
    }
    
    String updateTarget = getFirstParamValue(new String[]{"update"});
    
    ScheduleDao daoScheduleAccess = new ScheduleDao(requestContext, getIdentityProvider());
    Schedule scheduleOriginal = daoScheduleAccess.getById(scheduleId, connection);
    
    // Initialize schedule to update
    if("schedule".equalsIgnoreCase(updateTarget))
    {
      Schedule scheduleData = new Schedule();
      scheduleData.setDescription(getFirstParamValue(new String[]{"description"}));
      // conflicttimeout feeds setRetryTimes, and toMap reports the same field back as "timeout". A
      // non-numeric value makes Integer.valueOf throw NumberFormatException, which the BoException
      // handler below does not catch.
      scheduleData.setRetryTimes(Integer.valueOf(getFirstParamValue(new String[]{"conflicttimeout"})));
      
      // Update
      try
      {
        // update receives both the newly posted values and the stored original.
        daoScheduleAccess.update(scheduleData, scheduleOriginal, connection);
      }
      catch(BoException boEx)
      {
        Logger.logExceptionWithMessage(boEx, "Cannot update schedule: " + boEx.getMessage());
        throw new SecResultException("Cannot update schedule: " + boEx.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, boEx);
      }
    }
    else
    // Update periods
    if("periods".equalsIgnoreCase(updateTarget))
    {
      try
      {
        // Get post JSON
        JsonArray jsonArray = getRequest().getJsonBody().getArray("periods");
      
        // The set holds only the periods in the posted array, and an empty array gives an empty
        // set.
        PeriodSet updated_periods = new PeriodSet();
        
        for(int i = 0; i < jsonArray.size(); i++)
        {
          Map<String, Object> period = jsonArray.getObject(i).toMap();

          // Has interval
          boolean isInterval = Boolean.parseBoolean(String.valueOf(period.get("repeat")));

          SchedulePeriod s = new SchedulePeriod();
          // Each field goes through String.valueOf before parsing, so a number and a numeric
          // string both work: 9 and "9" both give 9. A missing key becomes "null" and throws
          // NumberFormatException, which neither catch clause below handles. The key names match
          // those toPeriodMap writes.
          s.setStartDayOfWeekId(Long.valueOf(String.valueOf(period.get("startday"))));
          s.setStartHour(Integer.valueOf(String.valueOf(period.get("starthour"))));
          s.setStartMinute(Integer.valueOf(String.valueOf(period.get("startmin"))));

          s.setEndDayOfWeekId(Long.valueOf(String.valueOf(period.get("endday"))));
          s.setEndHour(Integer.valueOf(String.valueOf(period.get("endhour"))));
          s.setEndMinute(Integer.valueOf(String.valueOf(period.get("endmin"))));
          
          // interval is read only for repeating periods. Otherwise it keeps the value a new
          // SchedulePeriod starts with, and toPeriodMap reports a null interval as 0.
          if(isInterval)
          {
            s.setInterval(Integer.valueOf(String.valueOf(period.get("interval"))));
          }
          
          updated_periods.add(s);
        }
        
        daoScheduleAccess.save(connection, updated_periods, scheduleOriginal);

      }
      catch(JsonException jsonEx)
      {
        Logger.logExceptionWithMessage(jsonEx, "Cannot get values for periods to be updated: " + jsonEx.getMessage());
        throw new SecResultException("Cannot get values for periods to be updated: " + jsonEx.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, jsonEx);
      }
      catch(BoException boEx)
      {
        Logger.logExceptionWithMessage(boEx, "Cannot update schedule periods: " + boEx.getMessage());
        throw new SecResultException("Cannot update schedule periods: " + boEx.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, boEx);
      }
    }
    else
    // Update status enabled/disabled
    if("status".equalsIgnoreCase(updateTarget))
    {
      // Only the exact string "1" enables the schedule. Any other value, such as "0" or "true",
      // means disabled.
      Boolean status = getFirstParamValue(new String[]{"status"}).equals("1") ? true : false;
      
      // Starting or stopping needs the run permission in addition to the update permission checked
      // at the top.
      if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Schedule.runServerSchedule", requestContext, connection))
      {
          throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to run, start or stop a server schedule.", HttpURLConnection.HTTP_FORBIDDEN);
      }
      
      // start or stop is called only when the requested state differs from the stored one, so
      // posting the current state changes nothing.
      if(!scheduleOriginal.getActive().equals(status))
      {
        if(status.equals(true))
          daoScheduleAccess.start(scheduleOriginal.getScheduleId(), connection);
        else
          daoScheduleAccess.stop(scheduleOriginal.getScheduleId(), connection);
      }
    }
    else
    {
      throw unknownPostedParameter();
    }
  }

  /**
   * Converts a schedule into its response map. imageWidth and imageHeight must both be positive
   * for a period chart to be drawn, as with 450 and 25 in the list, while -1 skips the chart.
   */
  private final Map<String, Object> toMap(
      Schedule schedule,
      int imageWidth,
      int imageHeight
      )
  {
    Map<String, Object> retVal = toBusinessObjectMap(schedule);

    retVal.put("serverprocess", schedule.getServerProcess());
    retVal.put("timeout", schedule.getRetryTimes());
    retVal.put("checkconcurrent", schedule.getCheckConcurrent());
    retVal.put("scheduletype", "schedule");

    //Enabled Flag
    boolean enabledFlag = putActive(schedule.getActive(), retVal);

    //Periods
    SchedulePeriod[] periods = schedule.getSchedulePeriods();
    // Without periods, the map gets neither a periods list nor an image.
    if(periods != null)
    {
      List<Map<String, Object>> periodMaps = new ArrayList<Map<String, Object>>();
      for(SchedulePeriod period : periods)
      {
        // Each period is passed through the NumericFieldAccessors view, which toPeriodMap reads by
        // position.
        periodMaps.add(toPeriodMap((NumericFieldAccessors)period));
      }
      retVal.put("periods", periodMaps);
      
      if(imageWidth > 0 && imageHeight > 0)
      {
        // The chart renderer also receives the enabled flag that putActive returned for this
        // schedule.
        BufferedImage pimg = ScheduleChartRenderer.drawSchedule(imageWidth, imageHeight, Arrays.asList(periods), enabledFlag);
        try
        {
          // An encoding failure is logged and only the image key is left out; the map is still
          // returned.
          retVal.put("periodimgbase64", ImageUtils.toBase64(pimg));
        }
        catch(java.io.UncheckedIOException ioEx)
        {
          Logger.logExceptionWithMessage(ioEx, "Cannot encode schedule period image: " + ioEx.getMessage());
        }
      }
    }

    return retVal;
  }

  /**
   * Reads the period through positional getters. The first long is the schedule id and the second
   * and third longs are the start and end day. The first to fourth ints are start hour, start
   * minute, end hour and end minute, and the fifth int is the interval.
   */
  private static Map<String, Object> toPeriodMap(
      NumericFieldAccessors schedulePeriod
      )
  {
    Map<String, Object> mapScheduleEntry =
        toBusinessObjectMap((BusinessObject)schedulePeriod);

    mapScheduleEntry.put("scheduleid", schedulePeriod.getFirstLongValue());

    mapScheduleEntry.put("startday", schedulePeriod.getSecondLongValue());
    mapScheduleEntry.put("starthour", schedulePeriod.getFirstIntValue());
    mapScheduleEntry.put("startmin", schedulePeriod.getSecondIntValue());

    mapScheduleEntry.put("endday", schedulePeriod.getThirdLongValue());
    mapScheduleEntry.put("endhour", schedulePeriod.getThirdIntValue());
    mapScheduleEntry.put("endmin", schedulePeriod.getFourthIntValue());

    // A null interval is reported as 0, so a non-repeating period shows interval 0.
    if(schedulePeriod.getFifthIntValue() == null)
    {
      mapScheduleEntry.put("interval", 0);
    }
    else
    {
      mapScheduleEntry.put("interval", schedulePeriod.getFifthIntValue());
    }

    return mapScheduleEntry;
  }

  @Override
  public StringBuilder createHtml()
  {
    // When isUsingRestDefaults holds, result is rendered as a single schedule; otherwise it is
    // treated as the id-keyed map from getScheduleList.
    if(isUsingRestDefaults())
    {
      return renderDetails();
    }
    
    return renderList();
  }

  private final StringBuilder renderList()
  {
    StringBuilder stringBuilder = createListHtml("serverschedule");
    StringBuilder itemPattern =
        getPatternText("pattern/pattern_serverschedule_listitem.html");

    // Header
    Map<String, String> patternTerms = new HashMap<String, String>();
    // Header placeholders are filled before any item is appended, so this pass does not touch item
    // text.
    addListMeta(patternTerms, this.result);
    StringUtil.replaceKeys(stringBuilder, patternTerms);

    // List items
    List<String> keys = getSortedKeys(this.result, "description");
    for(String key : keys)
    {
      StringBuilder itemBuilder;

      // Item data
      Map<String, Object> m = (Map<String, Object>) this.result.get(key);
      Map<String, String> itemData = toPatternTerms(m);
      // The item's "status" entry, itself a map, supplies extra replacement values on top of the
      // item terms.
      Map<String, Object> lastResult = (Map<String, Object>) m.get("status");
      addReplaceValues(itemData, lastResult);

      // Item pattern
      itemBuilder = new StringBuilder(itemPattern);
      StringUtil.replaceKeys(itemBuilder, itemData);

      // Result
      stringBuilder.append(itemBuilder);
    }

    stringBuilder.append(getPatternText("pattern/pattern_listview_end.html"));

    return stringBuilder;
  }

  private final StringBuilder renderDetails()
  {
    StringBuilder stringBuilder =
        getPatternText("pattern/pattern_serverschedule_details.html");

    // Pattern data
    Map<String, String> patternTerms =
        toPatternTerms(this.result);

    // Schedule fields are replaced before the period rows are inserted, so this pass does not
    // touch the rows' text.
    StringUtil.replaceKeys(stringBuilder, patternTerms);

    //Periods
    Map<String, String> secondPatternTerms = new HashMap<String, String>();
    // The periods list that toMap built is rendered with the shared list renderer and placed into
    // the %periodslist% placeholder.
    StringBuilder scheduleListBuilder = renderList((List<Map<String, Object>>) this.result.get("periods"), "serverschedule_period", false);
    secondPatternTerms.put("%periodslist%", scheduleListBuilder.toString());
    StringUtil.replaceKeysWithFlag(stringBuilder, secondPatternTerms, false);
    
    return stringBuilder;
  }
}
