/*
 * Answers GET requests with server, licence and diagnostic sections and POST requests that change
 * the log level or run an init script. doGet tests the section names in a fixed order. Each
 * section first checks its own permission. A section requested alone becomes the whole result and
 * returns early. Several sections are merged into the inherited result map, and the base info is
 * added last. createHtml later picks a pattern page from the same result map. Licence figures are
 * kept on permissionChecker under the attribute "licenseInfo", which loadLicenceInfo both reads
 * and refreshes.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import welroren.log.bo.SecPKILogLevel;
import welroren.mobile.bo.PushNotiSettings;
import welroren.workflow.bo.WorkflowHistory;

/**
 * Show server configuration and statistics.
 *<ul>
 *<li>GET -- Information about the server</li>
 *  <ul>
 *  <li>name=value -- Give access to detailed information sections. Currently there are
 *            "licence", "serverinfo", "licencecheck", "propertycheck", "certificatescheck",
 *            "loglevel" and "deleteddeactivatedids"</li>
 *  <li>download-logfile -- Get the log file of the server into the output stream.</li>
 *  </ul>
 *</li>
 *<li>POST with a parameter "update=value" to update properties of the server
 *  <ul>
 *    <li>update=loglevel -- Update the log level of the server. Provides the parameters
 *                 "jdbcloglevel" and "loglevel".
 *    </li>
 *    <li>update=initscript -- Import the content from the parameter "initscript"
 *                             as init script into the server.</li>
 *  </ul>
 *</li>
 *</ul>
 */
public class ServerConfigSection extends PropertiesHandler
{
  /**
   * Returned by getInfoParamNames. doGet tests these names in a different order than listed here,
   * with "deleteddeactivatedids" first and "loglevel" last.
   */
  private static final String[] SUPPORTED_SECTIONS = new String[] {
      "licence",
      "serverinfo",
      "licencecheck",
      "propertycheck",
      "certificatescheck",
      "loglevel",
      "deleteddeactivatedids"
  };

  /**
   * Returns the inherited methodsGetPost set, which matches the doGet and doPost overrides below.
   */
  @Override
  protected java.util.Set<Integer> allowedMethods()
  {
    return methodsGetPost;
  }

  /**
   * The facts that every section shows: the server's version, its id, its start time and uptime.
   */
  private Map<String, Object> getBaseInfo(RequestContext context, Connection conn)
  {
    // The start time is turned from epoch milliseconds into a Date, while uptime stays a raw
    // millisecond long.
    Map<String, Object> ret = new HashMap<String, Object>();
    ret.put("version", SignerApplication.getVersionString());
    ret.put("serverid", context.getServerId());
    ret.put("starttime", new Date(ManagementFactory.getRuntimeMXBean().getStartTime()));
    ret.put("uptime", ManagementFactory.getRuntimeMXBean().getUptime());
    return ret;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void doGet(RequestContext context, Connection conn)
      throws SQLException, SecResultException
  {
    // Rejected up front with a wrong-parameter-count error, so none of the sections below is
    // computed for such a request.
    if (isUsingRestDefaults()) throw wrongParameterCount();
    
    // The log download takes precedence over every info section. It replaces result with a map
    // holding the stream and returns before base info is added.
    if (hasParameter("download-logfile"))
    {
      result = getAllProperties(context, conn);
      return;
    }
    else if (hasInfoParam("deleteddeactivatedids"))
    {
      // This uses the same licence-info permission as getLicenceDetails and getLicenceCheck.
      if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Licence.getLicenceInfo", context, conn))
      {
        throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed to get licence info.", 403);
      }
      
      final LicenceOldIdsDao licenceOldIdsDao = BlFactory.getInstance(LicenceOldIdsDao.class);

      // Replaces result with the DAO's list for the org given by getOrgIdOrDefault and returns
      // without base info.
      result = licenceOldIdsDao.getStillCountedUsers(getOrgIdOrDefault(), conn);
      return;
    }
    else
    {
      // Each block below follows one pattern. If this is the only section asked for, its map
      // becomes result and the method returns. Otherwise it is merged, and later sections
      // overwrite equal keys. For example, info=licence plus info=serverinfo merges both maps and
      // then reaches the base info at the end.
      if (hasInfoParam("licence"))
      {
        Map<String, Object> licence_result = getLicenceDetails(context, conn);
        if (hasOnlyInfoParam("licence"))
        {
          result = licence_result;
          // A licence-only request also merges the server info. The caller therefore also needs
          // the server-configuration permission, or importProperties throws 403.
          result.putAll(importProperties(context, conn));
          return;
        }
        result.putAll(licence_result);
      }
      
      if (hasInfoParam("serverinfo"))
      {
        // importProperties already starts from getBaseInfo, so a serverinfo-only result carries
        // the version and uptime too.
        Map<String, Object> serverinfo_result = importProperties(context, conn);
        if (hasOnlyInfoParam("serverinfo"))
        {
          result = serverinfo_result;
          return;
        }
        result.putAll(serverinfo_result);
      }
      
      if (hasInfoParam("propertycheck"))
      {
        Map<String, Object> pce_res = getPropertyChecks(context,conn);
        if (hasOnlyInfoParam("propertycheck"))
        {
          result = pce_res;
          return;
        }
        result.putAll(pce_res);
      }
      
      if (hasInfoParam("licencecheck"))
      {
        Map<String, Object> cr_res = getLicenceCheck(context,conn);
        if (hasOnlyInfoParam("licencecheck"))
        {
          result = cr_res;
          return;
        }
        result.putAll(cr_res);
      }
      
      if (hasInfoParam("certificatescheck"))
      {
        Map<String, Object> cert_res = getCertificatesCheck(context,conn);
        if (hasOnlyInfoParam("certificatescheck"))
        {
          result = cert_res;
          return;
        }
        result.putAll(cert_res);
      }
      
      if (hasInfoParam("loglevel"))
      {
        // saveSubmittedProperties only reads here: it returns the stored or effective log levels
        // and, with permission, the log file listing.
        Map<String, Object> pce_res = saveSubmittedProperties(context,conn);
        if (hasOnlyInfoParam("loglevel"))
        {
          result = pce_res;
          return;
        }
        result.putAll(pce_res);
      }
    }
    
    // Reached when several sections or none were requested. Base info is put last, so its four
    // keys win over same-named keys from the sections. With no section, only these keys are added.
    result.putAll(getBaseInfo(context, conn));
  }

  @Override
  protected void doPost(RequestContext context, Connection conn)
      throws SQLException, SecSignerException, SecResultException
  {
    // Every POST goes through the "update" parameter dispatch; the returned map replaces result.
    result = getConfigUpdate(context, conn);
  }

  /**
   * Builds a download map for one log file. Without a "logfile" parameter it uses the logger's
   * current file. Otherwise it uses a name resolved inside the logger's log directory.
   */
  private Map<String, Object> getAllProperties(RequestContext context, Connection conn)
      throws SecResultException
  {
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerLogFile", context, conn))
    {
      throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed to get server log file.", 403);
    }

    Long orgId = getSessionOrgId();
    if (!context.hasOrgAccess(orgId, conn))
    {
      throw new SecResultException("User '"+permissionChecker.getUserName()+"' of org "+orgId+" is not allowed to get server log file.",403);
    }
    
    // An optional file name relative to the log directory, as listed under "logfiles" by
    // saveSubmittedProperties.
    String logFileName = getFirstParamValue(new String[]{"logfile"});
    final Logger logger = Logger.getInstance();

    String logFileFullName;
    Path logFilePath;
    if (StringUtil.isNullOrEmpty(logFileName))
    {
      /* No file given: use the current log file */
      logFileFullName = logger.getLogFileName();
      // The display name is the last path element, so a full name such as /srv/logs/server.log is
      // offered as server.log.
      logFilePath = Paths.get(logFileFullName);
      logFileName = (logFilePath!=null)?logFilePath.getFileName().toString():EnvPathUtils.getFileName(logFileFullName);
    }
    else
    {
      // The requested name is appended to the directory path as is, so it can still contain ".."
      // segments until the containment check below.
      logFileFullName = logger.getLogFile().getAbsolutePath()+"/"+logFileName;
      logFilePath = Paths.get(logFileFullName);
      // Only files inside the log directory may be downloaded
      if (!logFilePath.normalize().startsWith(logger.getLogFile().getAbsoluteFile().toPath().normalize()))
      {
        // Normalizing resolves "..", so logfile=../conf/x becomes a path beside the log directory,
        // fails startsWith and yields 400.
        throw new SecResultException("Invalid log file name.", 400);
      }
    }
    // Only these extensions count as already compressed; the result is used for the dirty flag and
    // the inverted "zip" entry below.
    boolean is_zipped = EnvPathUtils.endsWithAny(logFileName, ".gz", ".zip", ".gzip");

    try
    {
      /* Send the file to stream */
      long byteCount = Files.size(logFilePath);
      // The size is read before the stream is opened. The FileInputStream is not closed here; it
      // stays open inside the returned StreamDocument.
      StreamDocument logDoc = new StreamDocument(new FileInputStream(logFileFullName), byteCount, "UTF-8", logFileName, null);
      if (!is_zipped)
      {
        // Only uncompressed files are marked dirty, and for them "zip" is put as true.
        logDoc.setDirty(true);
      }
      Map<String, Object> dlInfo = new HashMap<String, Object>();
      dlInfo.put("logfile", logDoc);
      dlInfo.put("zip",!is_zipped);
      return dlInfo;
    }
    catch(Exception e)
    {
      // Any failure, including Files.size on a missing file, is reported as an internal error.
      throw internalError("Could not download log file", e);
    }
  }
  
  /**
   * Reports the log levels of this server and, for holders of the log-file permission, the current
   * log file and the list of files in the log directory.
   */
  private Map<String, Object> saveSubmittedProperties(RequestContext context, Connection conn)
      throws SQLException, SecResultException
  {
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.getLogLevelConfiguration", context, conn))
    {
      throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed to get server configuration loglevel details.", 403);
    }
    
    Long orgId = getSessionOrgId();
    if (!context.hasOrgAccess(orgId, conn))
    {
      throw new SecResultException("User '"+permissionChecker.getUserName()+"' of org "+orgId+" is not allowed to get server configuration loglevel details.",403);
    }
    
    Map<String, Object> ret = new HashMap<String, Object>();
    // The stored row for this server id is preferred. Without one, the levels come from the
    // running logger and from the settings' JDBC level for index 0.
    SecPKILogLevel llf = context.loadLogLevel(conn, context.getServerId());
    if (llf == null)
    {
      /* none stored yet: the levels this server runs with */
      llf = new SecPKILogLevel();
      llf.setMaxLogLevel(Logger.getInstance().getMaxLogType());
      llf.setJdbcDebugLevel(context.getSettings().getJdbcDebugLevel(0));
    }
    ret.put("loglevel", llf.getMaxLogLevel());
    ret.put("jdbcloglevel", llf.getJdbcDebugLevel());

    // Without the log-file permission the map holds only "loglevel" and "jdbcloglevel".
    if (permissionChecker.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerLogFile", context, conn))
    {
      final Logger logger = Logger.getInstance();
      final Path path = Paths.get(logger.getLogFileName());
      try
      {
        // The file name is put before the size is read, so it is still present when the size
        // lookup fails.
        ret.put("logfilename", logger.getLogFileName());
        ret.put("logfilesize", Files.size(path));
      }
      catch (IOException e)
      {
        Logger.logException(e);
        // -1 marks a size that could not be read.
        ret.put("logfilesize",-1L);
      }
      
      /* Collect information on available log files */
      boolean isFileLogEnabled = context.getSettings().isLogFileActive();
      ret.put("filelogactive", isFileLogEnabled);
      if (isFileLogEnabled)
      {
        // The prefix is the configured file name without extension. For server.log, the prefix
        // "server" matches server.log, server.log.1 and server.log.2.gz alike.
        final String logFilePattern = EnvPathUtils.stripExtension(context.getSettings().getLogFilename());

        // File.list returns null when the directory cannot be read, which is reported below as a
        // null "logfiles" entry.
        final String[] fileNames = logger.getLogFile().list((dir, name) -> name.startsWith(logFilePattern));
        if (fileNames == null)
        {
          ret.put("logfiles", null);
        }
        else
        {
          // The sort is plain string order, so server.log.10 comes before server.log.2.
          Arrays.sort(fileNames);
          ret.put("logfiles", Arrays.asList(fileNames));
        }
      }
    }
    
    return ret;
  }
  
  /**
   * Fetches licence and usage counters and turns them into a flat map. With isNoCache false it may
   * return the map cached on permissionChecker. Every fresh build replaces that cache.
   */
  private Map<String, Object> loadLicenceInfo(boolean isNoCache, RequestContext context, Connection conn)
      throws SecResultException, SQLException
  {
    if (!isNoCache && permissionChecker.hasAttribute("licenseInfo"))
    {
      // The cast is unchecked; the attribute is only ever set by this method, at the end.
      return (Map<String, Object>)permissionChecker.getAttribute("licenseInfo");
    }
    
    ProcessStatisticsResponse pr;
    LicenceInformationRequest ucpr = new LicenceInformationRequest();
    UserIdService ws = new UserIdService(context,null);
    try
    {
      // Any exception from the service is wrapped with its message into a SecResultException.
      pr = ws.getLicenceInformation(conn, ucpr);
    }
    catch (Exception e)
    {
      throw new SecResultException("Could not get licence information: "+e.getMessage(),e);
    }
    Map<String, Object> m = new HashMap<String, Object>();
    // Each key takes one counter from the response. This pairing is the only place that decides
    // which counter a client sees under which key.
    m.put("totalaccounts",pr.getJobCount());
    // A null limit is reported as the string "unlimited", so this value is either a String or a
    // number.
    m.put("availableaccounts",(pr.getQueuedCount() == null)?"unlimited": pr.getQueuedCount());
    m.put("mobileaccounts",pr.getErrorCount());
    m.put("smartcardaccounts",pr.getJobCount());
    m.put("pinaccounts",pr.getSuccessCount());
    m.put("externaluser",pr.getWarningCount());
    m.put("activeexternaluser",pr.getSkippedCount());
    m.put("siganddochash",pr.getLastRunTime());
    m.put("verifiedsigs",pr.getBytesIn());
    m.put("numpagesofverifiedsigs",pr.getBytesOut());
    m.put("verifiedemailsigs",pr.getMemoryFree());
    m.put("createdsimplesigs",pr.getPacketsIn());
    m.put("createdadvancedsigs",pr.getPacketsOut());
    m.put("rmtidentifications",pr.getConnectionsOpen());
    m.put("eididentifications",pr.getConnectionsClosed());
    m.put("createdadvancedsealsigs",pr.getRequestsTotal());
    m.put("createdqualifiedsealidsigs",pr.getRequestsFailed());
    m.put("createdqualifiedsigs",pr.getCacheHits());
    m.put("createdqualifiedsealsigs",pr.getCacheMisses());
    // The sum of the five local signature counters, for example 1, 2, 0, 3 and 4 give 10.
    m.put("createdlocalsigs",pr.getPacketsOut() + pr.getRequestsTotal() + pr.getRequestsFailed() + pr.getCacheHits() +
         pr.getCacheMisses());
    m.put("createdsimplermtsigs",pr.getDiskReads());
    m.put("createdadvancedrmtsigs",pr.getDiskWrites());
    m.put("createdqualifiedrmtsigs",pr.getNetReceived());
    m.put("createdqualifiedrmtsealsigs",pr.getNetSent());
    // The sum of the four remote counters put just above.
    m.put("createdremotesigs",pr.getDiskReads() + pr.getDiskWrites() + pr.getNetReceived() + pr.getNetSent());
    m.put("createdemailsigs",pr.getMemoryUsed());
    m.put("secrouterlogins",pr.getThreadsActive());
    m.put("secsignidlogins",pr.getThreadsIdle());
    m.put("passwordlogins",pr.getTaskQueued());
    m.put("fidologins",pr.getTaskCompleted());
    m.put("totplogins",pr.getTaskFailed());
    m.put("mailotplogins",pr.getTaskRetried());
    m.put("sms",pr.getTaskCancelled());
    m.put("deactivateddeletedids",pr.getRetryCount());

    DateUtil2 ccr = context.getLicence();
    m.put("allowedusers",ccr.getLicenceUserLimit());
    m.put("allowedexternaluser",ccr.getExternalUserLimit());
    // The start date is formatted with the JVM's default locale, and an empty string stands for no
    // start date.
    DateFormat df = DateFormat.getDateTimeInstance();
    Date startDate = pr.getStartDate();
    m.put("countyearstart", (null == startDate) ? "" : df.format(startDate));

    // These workflow keys exist only when the licence enables workflows; clients must allow for
    // their absence.
    if (context.getLicence().isWorkflowEnabled())
    {
      Long orgId = getSessionOrgId();
      
      WorkflowHistoryService wfhs = new WorkflowHistoryService(context, null);
      
      WorkflowHistory wfqbe = new WorkflowHistory();
      wfqbe.setOrgId(orgId);
      // Status ids 2 and 3 are counted as started and finished. The long count is narrowed to int
      // by the cast.
      wfqbe.setWorkflowPfStatusId(Long.valueOf(2L));
      int wfstart = (int) wfhs.countBo(wfqbe, conn);
      m.put("numofworkflowsstarted", wfstart);

      wfqbe = new WorkflowHistory();
      wfqbe.setOrgId(orgId);
      wfqbe.setWorkflowPfStatusId(Long.valueOf(3L));
      int wffinished = (int) wfhs.countBo(wfqbe, conn);
      m.put("numofworkflowsfinished", wffinished);

      {
        // Determine first search date
        WorkflowHistory qbe = new WorkflowHistory();
        qbe.setOrgId(orgId);
        // Ascending by creation with one row gives the earliest history entry. The value stays
        // null when the org has no history.
        qbe.setOrderBy("dateCreated ASC");
        qbe.setMaxBoNr(1L);
        Date dateFrom = null;
        List<WorkflowHistory> list = wfhs.findByExample(qbe, conn);
        if (!list.isEmpty())
        {
          dateFrom = list.get(0).getDateCreated();
        }
        m.put("signaturportaldatefrom", dateFrom);
      }
      
      wfqbe = new WorkflowHistory();
      wfqbe.setOrgId(orgId);
      // The three signature counts below share status 20 and condition code 12. They differ only
      // in the set of action type ids passed to addCondition.
      wfqbe.setWorkflowPfStatusId(Long.valueOf(20L));
      try
      {
        wfqbe.addCondition("wflActionTypeId", 12,
            ArrayUtils.toSet(WorkflActionTypeDao.advancedAndAboveTypes));
      } catch (BoException ex)
      {
        throw internalError("Cannot set QBE pattern for wflActionTypeId", ex);
      }
      m.put("numofsigtotal", wfhs.countBo(wfqbe, conn));

      wfqbe = new WorkflowHistory();
      wfqbe.setOrgId(orgId);
      wfqbe.setWorkflowPfStatusId(Long.valueOf(20L));
      try
      {
        wfqbe.addCondition("wflActionTypeId", 12,
            ArrayUtils.toSet(WorkflActionTypeDao.remoteSignatureTypes));
      } catch (BoException ex)
      {
        throw internalError("Cannot set QBE pattern for wflActionTypeId", ex);
      }
      m.put("numofsigremote", wfhs.countBo(wfqbe, conn));

      wfqbe = new WorkflowHistory();
      wfqbe.setOrgId(orgId);
      wfqbe.setWorkflowPfStatusId(Long.valueOf(20L));
      try
      {
        wfqbe.addCondition("wflActionTypeId", 12,
            ArrayUtils.toSet(WorkflActionTypeDao.finalizingTypes));
      } catch (BoException ex)
      {
        throw internalError("Cannot set QBE pattern for wflActionTypeId", ex);
      }
      m.put("numofsiglocal", wfhs.countBo(wfqbe, conn));
    }
    
    // The map is stored even when the cache was bypassed, so a later cached call sees these fresh
    // figures.
    permissionChecker.setAttribute("licenseInfo", m);
    return m;
  }

  /**
   * Gathers a diagnostic snapshot for the serverinfo section: JVM, OS, memory, host, sockets,
   * disks, system properties, pooled connections in use and threads of the current thread group.
   */
  private Map<String, Object> importProperties(RequestContext context, Connection conn)
      throws SecResultException, SQLException
  {
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.getServerConfiguration", context, conn))
    {
      throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed to get server info.", 403);
    }
    
    Long orgId = getSessionOrgId();
    if (!context.hasOrgAccess(orgId, conn))
    {
      throw new SecResultException("User '"+permissionChecker.getUserName()+"' of org "+orgId+" is not allowed to get server info.",403);
    }
    
    // Starting from the base info makes a serverinfo-only response complete without the final
    // merge in doGet.
    Map<String, Object> ret = getBaseInfo(context, conn);
    
    RequestContext.ensureInitialized();
    ret.put("serverid", context.getServerId());
    
    /* Java and JVM Versions */
    ret.put("java.vm.vendor", System.getProperty("java.vm.vendor"));
    ret.put("java.vm.name", System.getProperty("java.vm.name"));
    ret.put("java.vm.version", System.getProperty("java.vm.version"));
    ret.put("java.runtime.version", System.getProperty("java.runtime.version"));
    ret.put("java.vm.specification.vendor",System.getProperty("java.vm.specification.vendor"));
    
    /* OS and Hardware */
    ret.put("os.name", System.getProperty("os.name"));
    ret.put("os.arch", System.getProperty("os.arch"));
    ret.put("os.version", System.getProperty("os.version"));

    ret.put("serverroot", System.getProperty("user.dir"));

    final Logger logger = Logger.getInstance();
    ret.put("logdir",logger.getLogFile().getAbsolutePath());
    ret.put("logfile",logger.getLogFileName());
    
    /* Memory info */
    
    Runtime jvmRuntime = Runtime.getRuntime();
    ret.put("freemem", jvmRuntime.freeMemory());
    // MB values divide by 1,000,000 with integer truncation, so 536,870,912 bytes show as 536.
    ret.put("freememmb", jvmRuntime.freeMemory()/1000000L);
    ret.put("totalmem", jvmRuntime.totalMemory());
    ret.put("totalmemmb", jvmRuntime.totalMemory()/1000000L);
    ret.put("maxmem", jvmRuntime.maxMemory());
    ret.put("maxmemmb", jvmRuntime.maxMemory()/1000000L);
    ret.put("numofcpus",jvmRuntime.availableProcessors());
    
    OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
    // Two CPU counts are kept, one from Runtime and one from the OS bean.
    ret.put("numofcpus2", osBean.getAvailableProcessors());
    // The OS bean reports a negative load average where the platform offers none.
    ret.put("systemloadavg", osBean.getSystemLoadAverage());
    
    try
    {
      // If the local host cannot be resolved, both host entries are put as null instead of failing
      // the request.
      InetAddress localHost = InetAddress.getLocalHost();
      ret.put("hostname",localHost.getHostName());
      ret.put("hostaddress",localHost.getHostAddress());
    }
    catch (UnknownHostException e)
    {
      Logger.logException(e);
      ret.put("hostname",null);
      ret.put("hostaddress",null);
    }

    /* Open server sockets */
    List<Map<String, Object>> socketReps = new ArrayList<Map<String, Object>>(ServerSocketRegistry.getCount());
    for (Iterator<ServerSocket> iter=ServerSocketRegistry.getSockets(); iter.hasNext();)
    {
      ServerSocket sock = iter.next();
      Map<String, Object> one_sock = new HashMap<String, Object>();
      one_sock.put("thread", ServerSocketRegistry.getThreadName(sock));
      one_sock.put("servername", ServerSocketRegistry.getServerName(sock));
      one_sock.put("address", sock.getInetAddress());
      one_sock.put("port", sock.getLocalPort());
      one_sock.put("bound", sock.isBound()?1:0);
      one_sock.put("open", sock.isClosed()?0:1);
      socketReps.add(one_sock);
    }
    
    ret.put("openports",socketReps);

    /* Disk usage information */
    File[] roots = File.listRoots();
    // Each file system root gets byte values and the same values in MB, truncated by integer
    // division.
    List<Map<String, Object>> rootReps = new ArrayList<Map<String, Object>>(roots.length);
    for (File foo : roots)
    {
      Map<String, Object> one_file = new HashMap<String, Object>();
      one_file.put("root", foo.getAbsolutePath());
      one_file.put("totalspace", foo.getTotalSpace());
      one_file.put("totalspacemb", foo.getTotalSpace()/1000000);
      one_file.put("freespace", foo.getFreeSpace());
      one_file.put("freespacemb", foo.getFreeSpace()/1000000);
      one_file.put("usablespace", foo.getFreeSpace());
      one_file.put("usablespacemb", foo.getFreeSpace()/1000000);
      rootReps.add(one_file);
    }
    ret.put("fileroots",rootReps);
    
    /* Now get the whole list of system properties */
    Properties sysProp = System.getProperties();
    Map<String,Object> propReps = new HashMap<String,Object>();
    // Keys are turned into strings with String.valueOf; the values are stored as they are.
    sysProp.forEach((key,value)->propReps.put(String.valueOf(key), value));
    ret.put("systemproperties", propReps);
    
    /* Get a list of open connections from the connection manager */
    List<Map<String, Object>> connReps = new ArrayList<Map<String, Object>>(16);
    Iterator<ConnectionPool> poolIt = ConnectionManager.getInstance().getPools();
    while (poolIt.hasNext())
    {
      ConnectionPool cp = poolIt.next();
      Iterator<PooledConnection> it2 = cp.getConnectionsInUse();
      while (it2.hasNext())
      {
        PooledConnection pc_i = it2.next();
        Map<String, Object> one_conn = new HashMap<String, Object>();
        one_conn.put("pool", cp.getAlias());
        one_conn.put("identifier", pc_i.getDescription());
        one_conn.put("age", pc_i.getAge());
        one_conn.put("createdtime", pc_i.getCreationTime());
        one_conn.put("fetchtime", pc_i.getLastAccessTime());
        one_conn.put("thread", pc_i.getLabel());
        // A closed connection gets the marker "isClosed" and a null catalog, so no metadata or
        // catalog call is made on it.
        if (pc_i.isClosed())
        {
          one_conn.put("metadata", "isClosed");
          one_conn.put("catalog", null);
        }
        else
        {
          one_conn.put("metadata", pc_i.getMetaData());
          one_conn.put("catalog", pc_i.getCatalog());
        }
        connReps.add(one_conn);
      }
    }
    ret.put("dbconns", connReps);

    /* Now do a thread dump */
    
    ThreadMXBean tmxb = ManagementFactory.getThreadMXBean();
    // The dump covers the current thread's group. activeCount is read twice, and enumerate also
    // walks nested subgroups.
    ThreadGroup myThreadGroup = Thread.currentThread().getThreadGroup();
    ret.put("numofthreads", (long) myThreadGroup.activeCount());
    Thread[] tlist = new Thread[myThreadGroup.activeCount()];
    myThreadGroup.enumerate(tlist);
    List<Map<String, Object>> threadReps = new ArrayList<Map<String, Object>>(tlist.length);
    for (Thread t : tlist)
    {
      Map<String, Object> one_t = new HashMap<String, Object>();
      one_t.put("id",  t.getId());
      one_t.put("name",  t.getName());
      one_t.put("daemon", t.isDaemon()?1:0);
      one_t.put("priority", t.getPriority());
      one_t.put("state", String.valueOf(t.getState()));
      ThreadGroup tg = t.getThreadGroup();
      if (tg != null)
      {
        one_t.put("groupname", tg.getName());
      }
      else
      {
        one_t.put("groupname", "---");
      }
      ThreadInfo ti = tmxb.getThreadInfo(t.getId());
      // getLockInfo gives the lock a thread waits on, or null when it waits on none.
      one_t.put("waitingon", ti.getLockInfo());
      // Wait and blocked times are the accumulated totals; both times are -1 when contention
      // monitoring is off.
      one_t.put("waittime", ti.getWaitedTime());
      one_t.put("blockedtime", ti.getBlockedTime());
      // Thread times come in nanoseconds and are divided by one million into float milliseconds,
      // so 2,500,000 ns becomes 2.5.
      one_t.put("usertime",(float)tmxb.getThreadUserTime(t.getId()) / 1000000.0f);
      one_t.put("cputime",(float)tmxb.getThreadCpuTime(t.getId()) / 1000000.0f);
      threadReps.add(one_t);
    }
    
    // Deadlocked thread ids are only written to the trace log, not into the response; both arrays
    // are null when there is no deadlock.
    long[] deadLockedThreads = tmxb.findDeadlockedThreads();
    long[] monitorDeadLockedThreads = tmxb.findMonitorDeadlockedThreads();
    Logger.logTrace("deadLockedThreads: "+Arrays.toString(deadLockedThreads));
    Logger.logTrace("monitorDeadLockedThreads: "+Arrays.toString(monitorDeadLockedThreads));
    
    ret.put("threads", threadReps);
    
    return ret;
  }
  
  /**
   * Builds the licence section. It always bypasses the licence cache and adds the raw TLS
   * certificate bytes and the licence's text form.
   */
  private Map<String, Object> getLicenceDetails(RequestContext context, Connection conn)
      throws SecResultException
  {
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Licence.getLicenceInfo", context, conn))
    {
      throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed to get licence info.", 403);
    }
    
    Long orgId = getSessionOrgId();
    if (!context.hasOrgAccess(orgId, conn))
    {
      throw new SecResultException("User '"+permissionChecker.getUserName()+"' of org "+orgId+" is not allowed to get licence info.",403);
    }
    
    try
    {
      // Passing true forces a fresh load, which also refreshes the cached copy used by
      // getLicenceCheck.
      Map<String, Object> m = loadLicenceInfo(true, context, conn);
      
      // Only the certificate at chain 0, position 0 is read. Its raw bytes go into the map
      // unchanged, and the key is left out when no path or no bytes exist.
      String pathToSplStore = context.getSettings().getTlsServerCertFileName(0,0);
      if (pathToSplStore != null) {
        try {
          byte[] keyBytes = FileUtil.readFileBytes(pathToSplStore);
          if (keyBytes != null) {
            m.put("tlscertificate", keyBytes);
          }
        } catch(IOException e) {
          throw new SecResultException("Could not read TLS certificate to get expiration date: "+e.getMessage(), e);
        }
      }
      
      m.put("licensefile", context.getLicence().toString());
      
      return m;
    }
    catch (Exception e)
    {
      throw new SecResultException(e.getMessage(), 500, e);
    }
  }
  
  /**
   * Lists which optional setting groups are configured. It needs no permission and at present
   * yields one entry at most, for the two push certificate settings.
   */
  private static Map<String, Object> getPropertyChecks(RequestContext context, Connection conn)
  {
    final ServerConfig config = context.getSettings();
    
    /* Checks, which settings are done */
    Map<String, Object> m = new LinkedHashMap<>();

    if (config.getApsProviderCertFile() != null || config.getApsOsxProviderCertFile() != null)
    {
      m.put("secappserver.mobile.aps.*", "pushnotification");
    }
    
    return m;
  }
  
  /**
   * Returns the user limit and the account total for a licence check. It uses the cached licence
   * map when one exists.
   */
  private Map<String, Object> getLicenceCheck(RequestContext context, Connection conn)
      throws SecResultException, SQLException
  {
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.Licence.getLicenceInfo", context, conn))
    {
      throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed to check licence info.", 403);
    }
    
    Map<String, Object> m = new HashMap<String, Object>();
    // Without access to the org this section answers with an empty map rather than a 403.
    if (!context.hasOrgAccess(getSessionOrgId(), conn))
    {
      /* Without access to the org an empty result is returned */
      return m;
    }
    Map<String, Object> lic = loadLicenceInfo(false, context, conn);
    if (lic == null) throw new SecResultException("Could not read license information.");
    // The casts expect the types loadLicenceInfo stores under these keys.
    Long allowedusers = (Long) lic.get("allowedusers");
    Integer totalaccounts = (Integer) lic.get("totalaccounts");
    m.put("allowedusers",allowedusers);
    m.put("totalaccounts",totalaccounts);
    return m;
  }

  /**
   * Collects only problem certificates: the TLS chains, the push certificates of the session org
   * and the mobile signature API certificate. A certificate that is valid for more than three
   * months adds nothing, so an empty map means no findings.
   */
  private Map<String, Object> getCertificatesCheck(RequestContext context, Connection conn)
      throws SecResultException
  {
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.getCertificatesConfiguration", context, conn))
    {
      throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed to check certificates.", 403);
    }
    
    Map<String, Object> ret = new HashMap<String, Object>();
    
    final ServerConfig settings = context.getSettings();
    
    final Date now = new Date();
    
    int i=0;
    // Chains are checked from index 0 up to the first index without a key file name. With key
    // files at 0, 1 and 3, only two chains are checked and logged.
    for (; null != settings.getTlsServerKeyFileName(i); ++i)
    {
      final String propertyname = "secappserver.tls.server." + i + ".keyfilename";
      try
      {
        // A failure in one chain is recorded under that chain's property name with the error
        // message, and the loop moves on to the next chain.
        SoftCertKeyStore kst = new SoftCertKeyStore(
            new ChainCertNameProvider(settings, i),
            settings.getTlsServerKeyFileName(i),
            null,
            settings.getTlsServerKeyPassword(i)
        );
        X509Cert cert = kst.getSignatureCert();
        checkCertificateValidity(cert, now, settings.getTlsServerKeyFileName(i), propertyname, ret, null);
      }
      catch (Exception e)
      {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("error", e.getMessage());
        m.put("property", propertyname);
        m.put("cert", settings.getTlsServerKeyFileName(i));
        ret.put(propertyname, m);
      }
    }
    Logger.logInfo("Static TLS server certificate chain configuration finished with "+i+" chains.");
    
    try
    {
      // Push certificates are only checked when both certificate and password exist. The password
      // makes parseCertificate read them as PKCS#12. A failure records one "ApplePushCerts" entry
      // and skips any remaining push checks.
      PushNotiSettings pnSettings = new PushNotiSettingsDao(context, getIdentityProvider()).getSettingsForOrg(getSessionOrgId(), conn);
      if (pnSettings.getIOSCert() != null && pnSettings.getIOSPassword() != null)
      {
        checkCertificateValidity(parseCertificate(pnSettings.getIOSCert(), pnSettings.getIOSPassword()), now, null, "iOS", ret, "iOS");
      }
      if (pnSettings.getMacCert() != null && pnSettings.getMacPassword() != null)
      {
        checkCertificateValidity(parseCertificate(pnSettings.getMacCert(), pnSettings.getMacPassword()), now, null, "Mac", ret, "Mac");
      }
    }
    catch (Exception e)
    {
      Map<String, Object> m = new HashMap<String, Object>();
      m.put("error", e.getMessage());
      ret.put("ApplePushCerts", m);
    }
    
    // A configured certificate file wins. Otherwise a key file is loaded through CertNameProvider.
    // With neither, nothing is checked.
    String cname = "secappserver.mobile.signature.api.certfilename";
    String fpath = settings.getMobileSignatureApiCertFile();
    try {
      if (fpath == null)
      {
        if (settings.getMobileSignatureApiKeyFile() != null)
        {
          // The property name is switched before loading, so a failure here is reported under the
          // key file property, with the null fpath as "cert".
          cname = "secappserver.mobile.signature.api.keyfilename";
          SoftCertKeyStore kst = new SoftCertKeyStore(new CertNameProvider(settings),
              settings.getMobileSignatureApiKeyFile(),
              null,
              settings.getMobileSignatureApiPrivKeyPassword());
          X509Cert cert = kst.getSignatureCert();
          checkCertificateValidity(cert, now, settings.getMobileSignatureApiKeyFile(), cname, ret, null);
        }
      }
      else
      {
        byte[] fdata = FileUtil.readFileBytes(fpath);
        X509Cert cert = parseCertificate(fdata, null);
        checkCertificateValidity(cert, now, fpath, cname, ret, null);
      }
    } catch (Exception ex) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("error", ex.getMessage());
        m.put("property", cname);
        m.put("cert", fpath);
        ret.put(cname, m);
    }
    
    return ret;
  }
  
  /**
   * Returns null for null data, which checkCertificateValidity ignores. Without a password the
   * bytes are read as one certificate. With a password they are read as PKCS#12, preferring the
   * first signature entry and falling back to the first auth entry.
   */
  private static X509Cert parseCertificate(byte[] data, String p12password)
      throws SecResultException, SecSignerException, IOException, ParseException, SecSignerCheckException
  {
    if (data == null) return null;
    
    if (p12password == null)
    {
      // Without password the data is a single certificate
      return new X509Cert(data);
    }

    Pkcs12Keystore p12kst = new Pkcs12Keystore(new ByteArrayInputStream(data), p12password);
    // get signature chains
    X509Cert cert;
    // A null signature array leads to the auth entries; an empty one is an error without trying
    // them.
    X509Cert[] signatureChains = p12kst.getSignatureChains();
    if (signatureChains == null)
    {
      X509Cert[] authChains = p12kst.getAuthChains();
      if (authChains == null || authChains.length < 1)
      {
        throw new SecResultException("Did not find a certificate (auth) in pkcs12 container");
      }
      else
      {
        cert = authChains[0];
      }
    }
    else
    {
      if (signatureChains.length < 1)
      {
        throw new SecResultException("Did not find a certificate in pkcs12 container");
      }
      else
      {
        cert = signatureChains[0];
      }
    }
    return cert;
  }
  
  /**
   * Adds an entry under cname to m only when the certificate is not yet valid ("error"), expired
   * ("expired") or expires within three months ("warn"). Push entries carry the push label instead
   * of property and file name.
   */
  private static void checkCertificateValidity(X509Cert cert, Date now, String fname, String cname,
      Map<String, Object> m, String pushnoti)
  {
    if (cert == null) return;
    if (m == null) m = new HashMap<String, Object>();
    // Times are written with their zone offset, such as +0100.
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    
    final Date notBefore = cert.getNotBefore();
    final Date notAfter = cert.getNotAfter();
    if (now.before(notBefore))
    {
      Map<String, Object> m2 = new HashMap<String, Object>();
      m2.put("validNotBefore", sdf.format(notBefore));
      m2.put("validNotAfter", sdf.format(notAfter));
      m2.put("error", "not valid yet");
      if (pushnoti != null)
      {
        m2.put("pushnotification", pushnoti);
      }
      else
      {
        m2.put("property", cname);
        m2.put("cert", fname);
      }
      m.put(cname, m2);
    }
    else if (now.after(notAfter))
    {
      Map<String, Object> m2 = new HashMap<String, Object>();
      m2.put("validNotBefore", sdf.format(notBefore));
      m2.put("validNotAfter", sdf.format(notAfter));
      m2.put("expired", "expired");
      if (pushnoti != null)
      {
        m2.put("pushnotification", pushnoti);
      }
      else
      {
        m2.put("property", cname);
        m2.put("cert", fname);
      }
      m.put(cname, m2);
    }
    else
    {
      // The warning window is now plus three calendar months. A certificate ending in ten weeks
      // gets "warn"; one ending in four months gets no entry.
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTime(now);
      cal.add(Calendar.MONTH, 3);
      if (cal.getTime().after(notAfter))
      {
        Map<String, Object> m2 = new HashMap<String, Object>();
        m2.put("validNotBefore", sdf.format(notBefore));
        m2.put("validNotAfter", sdf.format(notAfter));
        m2.put("warn", "warn");
        if (pushnoti != null)
        {
          m2.put("pushnotification", pushnoti);
        }
        else
        {
          m2.put("property", cname);
          m2.put("cert", fname);
        }
        m.put(cname, m2);
      }
    }
  }

  /**
   * Dispatch a POST by its "update" parameter.
   */
  private Map<String, Object> getConfigUpdate(RequestContext context, Connection conn)
      throws SQLException, SecSignerException, SecResultException
  {
    // The value is lowercased, so "LogLevel" also matches. "configscript" is a second name for the
    // init script import.
    switch(getFirstParamValue(new String[]{"update"}).toLowerCase())
    {
    case "loglevel":
      return  updateLogLevel(context, conn);
    case "configscript":
    case "initscript":
      return importInitScript(context, conn);
    default: throw unknownPostedParameter();
    }
  }
  
  /**
   * Runs the non-comment lines of the posted "initscript" text as commands for the session org. It
   * reports the commands that did not finish, and clears permission cache entries for groups named
   * in task details.
   */
  private Map<String, Object> importInitScript(RequestContext context, Connection conn)
      throws SecResultException
  {
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.updateConfigScriptConfiguration", context, conn))
    {
      throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed to read in a config/init script for the server configuration.", 403);
    }
    
    try
    {
      Long orgId = getSessionOrgId();
      // Because this check sits inside the try, its 403 is caught below and surfaces as the 400
      // SecResultException built there.
      if (!context.hasOrgAccess(orgId, conn))
      {
        throw new SecResultException("User '"+permissionChecker.getUserName()+"' of org "+orgId+" is not allowed to read in a config/init script for the server configuration.",403);
      }
      
      Map<String, Object> res = new HashMap<String, Object>();
      List<SigningTaskStatus> tasklist = new ArrayList<SigningTaskStatus>();
      
      /* Get the submitted script */
      String scriptContent = getFirstParamValue(new String[]{"initscript"});
      // An absent or empty script returns an empty map without touching the processor.
      if(scriptContent == null || scriptContent.isEmpty())
      {
        return res;
      }
  
      /* Open a stream to read lines from the script extent */
      ByteArrayInputStream scriptStream = new ByteArrayInputStream(scriptContent.getBytes(StandardCharsets.UTF_8)); 
      // Lines are trimmed, and blank lines and lines starting with # are dropped. The text "#
      // setup" followed by "  add x  " yields one task named "add x".
      String line = StreamUtils.readLine(scriptStream);
      while (null != line)
      {
        line = line.trim();
        if (!line.startsWith("#") && !line.isEmpty())
        {
          SigningTaskStatus task = new SigningTaskStatus();
          task.setName(line);
          task.setDone(Boolean.FALSE);
          tasklist.add(task);
        }
        line = StreamUtils.readLine(scriptStream);
      }
      
      // A script of only comments returns an empty map as well.
      if (tasklist.isEmpty()) return res;

      Long userOrgId = getSessionOrgId();
      
      /* Feed it through the parser and processor */
      InitCommandProcessor icp = new InitCommandProcessor(getIdentityProvider());
      // The processor runs the whole task list and sets done, status and detail on each task.
      icp.processCommands(tasklist,userOrgId,conn);
      
      List<Map<String, Object>> taskerrors = new ArrayList<Map<String, Object>>();
      for (SigningTaskStatus task : tasklist)
      {
        // Each unfinished task becomes one error entry with its name and status.
        if (!task.getDone())
        {
          Map<String, Object> mtask = new HashMap<String, Object>();
          mtask.put("task", task.getName());
          mtask.put("status", task.getStatus());
          taskerrors.add(mtask);
        }
        // A detail is taken as a group name in the session org, whether or not the task finished.
        // If resolving the group or its members fails, clearPermissionCache is called with null
        // instead.
        if (task.getDetail() != null)
        {
          UserGroupDao ugDao = new UserGroupDao(context, getIdentityProvider());
          try
          {
            final Long groupId = ugDao.findIdByName(task.getDetail(), userOrgId, conn);
            final Long[] foo = ugDao.findUserIdValues(groupId, conn);
            SecAppServerThread.clearPermissionCache(foo);
          }
          catch (SecSignerException e)
          {
            Logger.logExceptionWithMessage(e, "Cannot clear permission cache entries for user group members: "+e.getMessage());
            SecAppServerThread.clearPermissionCache((Long[])null);
          }
        }
      }
      
      // A fully successful import returns an empty map; otherwise the error count and the failed
      // tasks are returned.
      if (!taskerrors.isEmpty())
      {
        res.put("error", taskerrors.size());
        res.put("tasks", taskerrors);
      }
      
      return res;
    }
    catch (Exception ex)
    {
      Logger.logException(ex);
      throw new SecResultException("Cannot import uploaded init script", 400, ex);
    }
  }
  
  /**
   * Persists new log levels for this server and then applies them to the context. Integer.valueOf
   * throws NumberFormatException for a missing or non-numeric parameter, and this method does not
   * catch it.
   */
  private Map<String, Object> updateLogLevel(RequestContext context, Connection conn)
      throws SecResultException, SecSignerException, SQLException
  {
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.updateLogLevelConfiguration", context, conn))
    {
      throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed to update the loglevel configuration.", 403);
    }
    
    Long orgId = getSessionOrgId();
    if (!context.hasOrgAccess(orgId, conn))
    {
      throw new SecResultException("User '"+permissionChecker.getUserName()+"' of org "+orgId+" is not allowed to update the loglevel configuration.",403);
    }
    
    SecPKILogLevel llf = new SecPKILogLevel();
    llf.setMaxLogLevel(Integer.valueOf(getFirstParamValue(new String[]{"loglevel"})));
    llf.setJdbcDebugLevel(Integer.valueOf(getFirstParamValue(new String[]{"jdbcloglevel"})));
    llf.setActive(Boolean.TRUE);
    llf.setSecPKIServerId(Long.valueOf(context.getServerId()));

    try
    {
      SecPKILogLevelStorage storage = new SecPKILogLevelStorage(context, getIdentityProvider());
      // An existing row for this server decides between insert and update, and the update is keyed
      // by server id alone.
      SecPKILogLevel foo0 = context.loadLogLevel(conn, context.getServerId());
      if (foo0 == null)
      {
        /* If we are on the first run, we need an INSERT */
        storage.save(llf, conn);
      }
      else
      {
        /* otherwise update the existing entry of this server */
        SecPKILogLevel qbe = new SecPKILogLevel();
        qbe.setSecPKIServerId(Long.valueOf(context.getServerId()));
        // Exactly one row must change. Two rows for the same server give c = 2 and a 500 error,
        // and setLogLevel is then not reached.
        long c = storage.updateBo(llf, qbe, conn);
        if (1L != c)
        {
          throw new SecResultException("The loglevel update in the database has changed " + c + " rows instead of 1.", 500);
        }
      }
      // The in-memory level is set only after the database write succeeded.
      context.setLogLevel(llf);
    } catch (BoException ex)
    {
      Logger.logExceptionWithMessage(ex, "Cannot update loglevel in database: "+ex.getMessage());
      throw internalError("Cannot update loglevel in database", ex);
    }
    
    // An empty map signals success.
    return new HashMap<String, Object>();
  }

  /**
   * Picks a pattern page by the single requested section. Combined requests, and requests without
   * a section, get the general page.
   */
  @Override
  public StringBuilder createHtml()
  {
    if (hasOnlyInfoParam("licence")) return buildLicenceInfoPage();
    // For this section result holds the DAO's answer from doGet, which is rendered as one item.
    if (hasOnlyInfoParam("deleteddeactivatedids")) return renderItem(result, "deleteddeactivatedids", true);
    if (hasOnlyInfoParam("serverinfo")) return buildServerInfoPage();    
    return buildPage();
  }

  @Override
  protected String[] getInfoParamNames()
  {
    return SUPPORTED_SECTIONS;
  }
  
  private StringBuilder buildPage()
  {
    // The page is the checks pattern followed by three dialog patterns and the details pattern, in
    // this order, before keys are replaced with escaped result values.
    StringBuilder rep = getPatternText("pattern/pattern_serverconfig_checks.html");

    /* The ID configuration dialog */
    StringBuilder idprofileConfDialog = getPatternText("pattern/pattern_serverconfig_idprofileconf_dialog.html");
    rep.append(idprofileConfDialog);
    
    /* The dialog to set 4 eyes principle */
    StringBuilder fourEyesConfDialog = getPatternText("pattern/pattern_serverconfig_4eyesconf_dialog.html");
    rep.append(fourEyesConfDialog);
    
    /* The dialog to set user in verification requests */
    StringBuilder userConfigDialog = getPatternText("pattern/pattern_serverconfig_userconfig_dialog.html");
    rep.append(userConfigDialog);

    StringBuilder details = getPatternText("pattern/pattern_serverconfig_details.html");
    rep.append(details);
      
    Map<String, String> repl = buildReplacements(result);
    StringUtil.replaceKeysEscaped(rep, repl);
    return rep;
  }

  private StringBuilder buildLicenceInfoPage()
  {
    StringBuilder rep = getPatternText("pattern/pattern_serverconfig_licenseinfo.html");
    Map<String, String> repl = buildReplacements(result);
    StringUtil.replaceKeysEscaped(rep, repl);
    return rep;
  }

  private StringBuilder buildServerInfoPage()
  {
    StringBuilder rep = getPatternText("pattern/pattern_serverconfig_serverinfo.html");
    Map<String, String> repl = buildReplacements(result);
    // Scalar keys are replaced before the table placeholders. The rendered table HTML is therefore
    // inserted by replaceKeysWithFlag afterwards and does not pass through this escaping step.
    StringUtil.replaceKeysEscaped(rep, repl);

    Map<String, Object> tblMap = new HashMap<String, Object>();

    /* File roots */
    StringBuilder frl = renderList((List<Map<String, Object>>)result.get("fileroots"), "serverinfo_fileroots", true);
    tblMap.put("%filerootlist%", frl.toString());
    
    /* Threads */
    StringBuilder threadl = renderList((List<Map<String, Object>>)result.get("threads"), "serverinfo_threads", true);
    tblMap.put("%threadlist%", threadl.toString());

    /* Open database connections */
    StringBuilder oshl = renderList((List<Map<String, Object>>)result.get("dbconns"), "serverinfo_dbconn", true);
    tblMap.put("%opendbconnlist%", oshl.toString());
    
    /*server sockets*/
    StringBuilder serversocketl = renderList((List<Map<String, Object>>)result.get("openports"), "serverinfo_serversocket", true);
    tblMap.put("%serversocketlist%", serversocketl.toString());
    
    /* System properties */
    StringBuilder sysprop = renderItem((Map<String, Object>)result.get("systemproperties"), "serverinfo_systemprops", true);
    tblMap.put("%systempropertieslist%", sysprop.toString());
    
    StringUtil.replaceKeysWithFlag(rep, tblMap, false);
    return rep;
  }

  /**
   * Supplies one entry for the mobile signature API keystore. Position 0 gets the fixed property
   * name as key file name and the configured certificate path as cert file name; every other
   * position gets null.
   */
  private static class CertNameProvider implements SoftKeyReader.FileNameProvider
  {
    private ServerConfig config;
    
    /**
     * The settings are kept to look up the certificate path on each call.
     */
    private CertNameProvider(ServerConfig settings)
    {
      config = settings;
    }
    
    @Override
    public String getKeyFileName(int position)
    {
      return (position==0)? "secappserver.mobile.signature.api.certfilename" : null;
    }
  
    @Override
    public String getCertFileName(int position)
    {
      return (position==0)? config.getMobileSignatureApiCertFile() : null;
    }
  }
  
  /**
   * Supplies key and certificate file names for one TLS chain by asking ServerConfig with the
   * fixed chain index and the requested position.
   */
  private static class ChainCertNameProvider implements SoftKeyReader.FileNameProvider
  {
    private ServerConfig config;
    /**
     * The chain index from the loop in getCertificatesCheck.
     */
    private int index;
    
    private ChainCertNameProvider(ServerConfig settings, int index)
    {
      config = settings;
      this.index = index;
    }
    
    @Override
    public String getKeyFileName(int position)
    {
      return ServerConfig.tlsServerCertKey(index, position);
    }
  
    @Override
    public String getCertFileName(int position)
    {
      return config.getTlsServerCertFileName(index, position);
    }
  }
}
