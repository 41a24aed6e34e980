/*
 * Runs a configured server process on a timetable. The constructor splits the schedule's
 * serverProcess into a class and a method, checks the licence, resolves them by reflection and
 * asks the class whether it is enabled, then either runs once at once or starts a ScheduleWorker
 * that it hands itself to. Each runSchedule opens a connection and asks shouldRun, which takes a
 * lock row in the database and looks at recent schedule logs. It then writes a start log, invokes
 * the process, writes the end log and mails the status. Its finally block releases the lock when
 * the locked flag is set and closes the connection; stop sets the stopped flag, which the
 * constructor and runSchedule both check.
 */
package welroren.secsignersigg;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import welroren.bo.AlertAdmin;
import welroren.bo.Schedule;
import welroren.bo.ScheduleLock;
import welroren.bo.ScheduleLog;

public class ScheduleThread {

    private RequestContext context;
    private Schedule schedule;

    /** Determines when the schedule shall run. */
    private PeriodSet timing;

    /**
     * DefaultOrgSchedule.class for built-in organisation processes, otherwise the class named
     * before the last dot of serverProcess; createProcess builds a new instance of it for each
     * use.
     */
    private Class<?> processClass;
    /**
     * Resolved only for processes that are not organisation processes, so it stays null when
     * orgProcess is true.
     */
    private Method processMethod;

    /**
     * Set by stop(); checked after the worker is initialized and at the start of every runSchedule
     * call.
     */
    private boolean stopped;
    /** Whether the process is a built-in process of the organisations (DefaultOrgSchedule). */
    private boolean orgProcess;
    /**
     * Created only when the schedule is enabled; stop() cancels it, joins it and sets it to null.
     */
    private ScheduleWorker worker;
    /**
     * True only when the last acquireLock call in shouldRun returned 0; the finally block of
     * runSchedule reads it to decide whether to delete the lock row.
     */
    private boolean locked;

    /**
     * Initializes a new schedule thread.
     *
     * @param context the current context
     * @param schedule the current schedule
     * @param timing determines when the schedule shall run
     * @param name the name of the thread (can be used for distinguishing the threads between each other)
     * @param local runs the schedule once immediately instead of starting the worker thread
     * @throws ServiceException if the licence is missing or the process class cannot be initialized
     */
    public ScheduleThread(RequestContext context, Schedule schedule, PeriodSet timing, String name, boolean local)
            throws ServiceException {
        this.context = context;
        this.schedule = schedule;
        this.timing = timing;

        // serverProcess must contain a dot: "a.b.Task.run" gives class "a.b.Task" and method
        // "run", while a value without a dot makes substring(0, -1) throw before anything is
        // logged.
        String classPath = this.schedule.getServerProcess();
        int methodSeparatorIndex = classPath.lastIndexOf('.');
        String className = classPath.substring(0, methodSeparatorIndex);
        String methodName = classPath.substring(methodSeparatorIndex + 1);

        Logger.logVerbose("Start schedule thread '" + this.schedule.getName() + "' for org "
                + this.schedule.getOrgId() + ".");

        RequestContext.getInstance();
        // The licence is checked against the full class-and-method path, and a failure ends
        // construction before any reflection or worker is set up.
        if (!this.context.getLicence().isLicensed(classPath, false, true)) {
            throw new ServiceException(15, "Licence missing for schedule thread '" +
                    this.schedule.getName() + "'.");
        }

        // The built-in processes of the organisations name business logic of an older package
        // layout (e.g. welroren.mobile.bl.SecSignIDBL); they run through their DefaultOrgSchedule.
        this.orgProcess = DefaultOrgSchedule.isDefaultProcess(classPath);

        // create the specified process class with method name
        try {
            // For an unknown class name Class.forName throws ClassNotFoundException, which the
            // catch below turns into a ServiceException.
            this.processClass = this.orgProcess ? DefaultOrgSchedule.class : Class.forName(className);

            // if the class was found successfully
            if (null != this.processClass && !this.orgProcess) {
                Class<?>[] parameterTypes = new Class<?>[] {
                        this.schedule.getClass(), Connection.class };
                // getMethod finds only a public method whose parameters are exactly the schedule's
                // runtime class and Connection, which runSchedule later passes in that order.
                this.processMethod = this.processClass.getMethod(methodName, parameterTypes);

                if (null == this.processMethod) {
                    Logger.logError("Cannot find method: " + className + "." + methodName + " for schedule id "
                            + this.schedule.getId());
                }
            } else {
                String errorMessage = "Cannot find process class '"
                        + this.schedule.getServerProcess()
                        + "' for schedule id " + this.schedule.getId();
                Logger.logError(errorMessage);
            }

        } catch (Exception e) {
            String errorMessage = "Cannot initialize process class '"
                    + this.schedule.getServerProcess()
                    + "' method '" + methodName + "' for schedule with ID "
                    + this.schedule.getId()
                    + ": " + e.getMessage();

            Logger.logError(errorMessage);
            Logger.logException(e);
            // Any reflection failure aborts construction with the same message that was logged.
            throw new ServiceException(errorMessage);
        }

        // Call the method "is<TaskName>Enabled" if it exists to check whether the schedule task is enabled.
        String isEnabledMethodName = "is" + methodName.substring(0, 1).toUpperCase() + methodName.substring(1)
                + "Enabled";
        // Organisation processes take their enabled state from DefaultOrgSchedule; all other
        // processes count as enabled unless the check below returns false.
        boolean enabled = !this.orgProcess || DefaultOrgSchedule.isProcessEnabled(classPath, context);
        if (!this.orgProcess) try {
            // For method "run" this looks up a public no-argument "isRunEnabled"; if there is
            // none, getMethod throws, the catch logs a warning and enabled stays true.
            Method method = this.processClass.getMethod(isEnabledMethodName);
            if (null != method) {
                Object[] methodParams = null;
                // A separate process instance is built just for this check.
                Object object = this.createProcess();
                if (null != object) {
                    // If the method returns null, unboxing throws before the assignment, so
                    // enabled keeps its earlier value and only a warning is logged.
                    enabled = (Boolean) method.invoke(object, methodParams);
                } else {
                    // ignore this -> createProcess() already wrote an error message
                }
            }
        } catch (Exception e) {
            Logger.logWarning("Could not call " + className + "." + isEnabledMethodName
                    + " in order to check whether schedule '" + classPath + "'"
                    + " for schedule with ID "
                    + this.schedule.getId() + " is enabled:" + e.getMessage());
        }

        if (enabled) {
            // The worker is created even for a local run, because runSchedule and shouldRun read
            // its next run time.
            this.worker = new ScheduleWorker(this.schedule.getName(), this);
            // A local run happens once, synchronously inside the constructor, with
            // removeUnfreshLock false; the worker is never started.
            if (local) {
                // run immediately once
                runSchedule(false);
            } else {
                // start runner
                long nextRun = System.currentTimeMillis();
                // Appends the caller's name after a ">" so that the threads of different schedule
                // instances can be told apart.
                this.worker.setName(this.worker.getName() + ">" + name);

                try {
                    // A SecSignerException from initialize is wrapped into a ServiceException, so
                    // the worker is not started.
                    this.worker.initialize(timing, this.context.getSettings().getSchedulerStartMinimumDiffMillis());
                } catch (SecSignerException e) {
                    throw new ServiceException("Cannot initialize the runner of schedule '" + this.schedule.getName() + "': " + e.getMessage(), e);
                }

                // stop() may run while initialize is in progress; returning here leaves the worker
                // unstarted.
                if (stopped) {
                    // the thread was stopped while it was initialized
                    Logger.logVerbose("schedule thread '" + this.schedule.getName()
                            + "' not started, because it was stopped already");
                    return;
                }

                this.worker.start();
            }
        } else {
            // A disabled schedule leaves the worker null, so stop() has nothing to cancel.
            Logger.logInfo("Schedule '" + classPath + "'"
                    + " for schedule with ID "
                    + this.schedule.getId() + " is not enabled.");
        }
    }

    public Schedule getSchedule() {
        return this.schedule;
    }

    /**
     * Runs the task once.
     *
     * @param removeUnfreshLock indicates whether a lock left by this server ID may be removed before running.
     * @return <code>false</code> if the run failed with an error, otherwise <code>true</code>.
     */
    public boolean runSchedule(boolean removeUnfreshLock) {
        // A stopped thread does nothing and reports success.
        if (!this.stopped) {
            boolean success = false;
            Object[] params = null;
            // the current database connection
            Connection connection = null;

            try {
                Logger.logVerbose("Start schedule thread '" + this.schedule.getServerProcess() + "'");

                /*
                 * Initialize the service context (if necessary)
                 */
                RequestContext.getInstance();

                // open connection
                connection = this.context.getDbOperations().openConnection();
                // problem: connection failed
                if (null == connection) {
                    // Without a connection the admin is notified and the run reports failure; no
                    // lock was taken, so the finally block only calls closeConnection.
                    String message = new StringBuilder()
                            .append("Scheduler '")
                            .append(this.schedule.getServerProcess())
                            .append("' cannot run, because no data base ")
                            .append("connection is available.")
                            .toString();

                    Logger.logError(message);
                    notifyAdmin(this.schedule, message);
                    success = false;
                } else {

                    // Begins a request and stores the connection and a fresh DaoConfig as request
                    // attributes before any DAO below is used.
                    RequestContext.getInstance().beginRequest();
                    RequestContext.getInstance().setAttribute(Connection.class, connection);
                    RequestContext.getInstance().setAttribute(DaoConfig.class, DaoConfig.create());

                    // disable autocommit mode
                    connection.setAutoCommit(false);

                    // If the schedule should run now leave a first schedule log
                    if (shouldRun(connection, removeUnfreshLock)) {
                        // insert start log
                        ScheduleLog log = writeLog(null, true,
                                connection);

                        // A new process instance is built for each run; organisation processes
                        // need none.
                        Object object = this.orgProcess ? null : createProcess();
                        if (null == object && !this.orgProcess) {
                            // createProcess() already wrote an error message
                            return false;
                        }
                        // The schedule's end date is set to the worker's next run, and the
                        // description is cleared so that any text found after the call was set by
                        // this run.
                        this.schedule.setDateEnd(new Date(this.worker.getNextRun()));
                        this.schedule.setDescription((String) null);
                        if (this.orgProcess) {
                            // Organisation processes run through DefaultOrgSchedule for the
                            // schedule's organisation instead of the reflected method.
                            DefaultOrgSchedule.runActiveSchedules(this.schedule.getServerProcess(), this.schedule.getOrgId(), this.context, connection);
                        } else {
                        // invoke the process method
                        params = new Object[] {
                            this.schedule, connection };
                        // Anything the process throws arrives here wrapped in an
                        // InvocationTargetException.
                        this.processMethod.invoke(object, params);
                        }

                        // Adds the end time to the start log; a null log is left unchanged.
                        log = this.writeLog(log, false, connection);

                        // A description set by the process becomes the status line of the mail.
                        String statusMessage = this.schedule.getDescription();
                        if (null != statusMessage) {
                            sendStatusMail(log, statusMessage);
                        } else {
                            // when no message, send confirmation if demanded.
                            Boolean alertAlways = schedule.getAlertAlways();
                            // A null alertAlways counts as false, so a confirmation mail goes out
                            // only for an explicit TRUE.
                            if (Boolean.TRUE.equals(alertAlways)) {
                                sendStatusMail(log,
                                        "Der Schedule '" + schedule.getName() + "' wurde erfolgreich ausgeführt");
                            }
                        }

                    } // if (shouldRun(connection))
                    else {
                        String message = new StringBuilder()
                                .append("Failed to run the schedule '")
                                .append(this.schedule.getName())
                                .append("'.")
                                .toString();

                        // Skipping the run because shouldRun returned false still ends with
                        // success true; only the schedule description records it.
                        this.schedule.setDescription(message);
                    }

                    Logger.logVerbose("Finish schedule thread '" + this.schedule.getServerProcess() + "'");
                    success = true;
                }

            } catch (InvocationTargetException e) {
                // The process's own exception, not the reflection wrapper, supplies the error
                // text.
                Throwable invokeException = e.getCause();

                handleError(e, invokeException, connection);

                success = false;

            } catch (Exception e) {
                handleError(e, null, connection);

                success = false;
            } finally {
                // The finally block also runs after the early return false above, so a lock taken
                // by shouldRun is released on every path out of the try.
                if ((null != connection) && this.locked) {
                    releaseLock(connection);
                }
                try {
                    // closeConnection is called even when the connection is null; any exception it
                    // throws is only logged.
                    this.context.getDbOperations().closeConnection(connection);
                } catch (Exception e2) {
                    Logger.logException(e2);
                }
            }
            return success;
        } // if (!this.stopped)
        return true;
    }

    /**
     * This method constructs the process class.
     *
     * @return the new process instance
     * @throws NoSuchMethodException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private final Object createProcess()
            throws
            NoSuchMethodException, InstantiationException,
            IllegalAccessException, InvocationTargetException {
        Object result;

        // prepare constructor arguments
        Class<?>[] parameterTypes = new Class<?>[] {
                RequestContext.class, DaoConfig.class };
        // The process class needs a public constructor taking exactly (RequestContext, DaoConfig).
        Constructor<?> processConstructor = this.processClass.getConstructor(parameterTypes);
        Object[] parameters = new Object[] {
                this.context, DaoConfig.create() };
        result = processConstructor.newInstance(parameters);
        if (null == result) {
            Logger.logError(new StringBuilder().append("Cannot create an instance of process class '")
                    .append(this.schedule.getServerProcess())
                    .append("' for schedule id ")
                    .append(this.schedule.getId())
                    .toString());
        }

        return result;
    }

    /**
     * Logs the error, stores it on the schedule, mails the admin and hands the connection to the
     * database layer's handleError, whose failure is only logged.
     */
    private final void handleError(Exception e, Throwable invocationException, Connection connection) {
        String errorMessage = null;

        // Prefers the cause's toString, then e.getMessage, then e.toString: a wrapped
        // IllegalStateException("x") yields "java.lang.IllegalStateException: x".
        if (null != invocationException) {
            errorMessage = invocationException.toString();
        }

        if (null == errorMessage) {
            errorMessage = e.getMessage();

            if (null == errorMessage) {
                errorMessage = e.toString();
            }
        }

        Logger.logError("Error executing process: " + errorMessage);
        Logger.logException(e);
        this.schedule.setErrorMessage(errorMessage);
        notifyAdmin(this.schedule, "Scheduler, error executing process: " + errorMessage);

        try {
            Logger.logError("Rollback scheduled process due to: " + errorMessage);
            this.context.getDbOperations().handleError(connection, e);
        } catch (SQLException sqle) {
            Logger.logException(sqle);
            Logger.logError("Rollback of scheduled process failed due to: " + sqle.getMessage());
        }
    }

    /**
     * Works in two modes: with start true it inserts a new log and prunes old logs; otherwise it
     * sets the end time on the given log. Both modes end in a single commit, and any failure mails
     * the admin and goes to the database layer's handleError; the method still returns log as it
     * was at that point.
     */
    private final ScheduleLog writeLog(ScheduleLog log, boolean start, Connection connection) {
        try {
            ScheduleLogDao scheduleLogDao = new ScheduleLogDao(this.context, null);
            connection.setAutoCommit(false);
            if (start) {
                Timestamp dateTime = new Timestamp(System.currentTimeMillis());
                log = new ScheduleLog();
                log.setScheduleId(this.schedule.getId());
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                // Only the seconds are set to zero: 10:15:42.318 becomes 10:15:00.318.
                cal.set(Calendar.SECOND, 0);
                log.setTimestamp(new Timestamp(cal.getTimeInMillis()));
                long serverId = this.context.getServerId();
                log.setSecpkiServerId(serverId);
                log.setDateStart(dateTime);
                scheduleLogDao.saveBoFlagged(log, connection, false);

                // Old logs are pruned only when the thread has a timetable.
                if (null != this.timing) {
                    // old logs will be deleted.
                    Timestamp delDateTime = new Timestamp(System.currentTimeMillis());
                    // One week in milliseconds, 604,800,000.
                    long periodLength = 7L * 24 * 60 * 60 * 1000;

                    // Anzahl an Perioden, die in einer Woche zusammen kommen:
                    int prPeriodCount = this.timing.totalDuration();
                    // totalDuration() is taken as the number of periods per week: for 168,
                    // prPeriod is 3,600,000 ms and logs older than 30 hours are deleted; a result
                    // of 0 throws an ArithmeticException, which lands in the catch below before
                    // commit is reached.
                    long prPeriod = periodLength / prPeriodCount;
                    // Zur Sicherheit: 30 Perioden wirklich behalten
                    delDateTime.setTime(delDateTime.getTime() - 30 * prPeriod);

                    // Deletes only this schedule's logs for this server ID that are older than the
                    // cutoff.
                    scheduleLogDao.deleteLogsBefore(connection, this.schedule.getId(), serverId, delDateTime);
                }
            } else if (null != log) {
                log.setDateEnd(new Timestamp(System.currentTimeMillis()));
                scheduleLogDao.updateBoDefault(log, connection);
            }

            connection.commit();
        } catch (Exception e) {
            notifyAdmin(this.schedule, "Scheduler insertScheduleLog: " + e);

            try {
                Logger.logException(e);
                Logger.logError("Rollback due to: " + e.getMessage());
                this.context.getDbOperations().handleError(connection, e);
            } catch (SQLException sqle) {
                Logger.logException(sqle);
                Logger.logError("Rollback failed due to: " + sqle.getMessage());
            }
        }

        return log;
    }

    /**
     * Inserts a lock row for this schedule and server ID and returns 0 when that succeeds, 2 when
     * it removed a blocking lock that is stale or left by this server, and 1 in every other case.
     */
    private final int acquireLock(Connection connection, boolean removeUnfreshLock) {
        ScheduleLockDao lockDao = new ScheduleLockDao(this.context, null);

        ScheduleLock newLock = new ScheduleLock();
        // The server ID is stored through setDateCreated.
        newLock.setScheduleId(this.schedule.getId());
        // serverId
        newLock.setDateCreated(this.context.getServerId());

        try {
            Logger.logTrace("Aquiring lock for schedule " + this.schedule.getId());
            // The insert is committed at once, so other servers see the lock while this run is
            // still going.
            lockDao.insert(newLock, connection);
            connection.commit();

            return 0;   // lock was aquired

        } catch (Exception e) {

            // Only a unique-key violation means that another lock row exists; any other failure
            // falls through to return 1.
            if (this.context.getDbOperations().isUniqueViolationError(e)) {
                Logger.logInfo("Could not aquire lock for schedule " + this.schedule.getId() + " (" + this.schedule.getName()
                        + ") . Another SecPKI seems to be have started this task already: " + e);

                ScheduleLock searchLock = new ScheduleLock();
                searchLock.setScheduleId(this.schedule.getId());

                try {
                    List<ScheduleLock> locks = lockDao.findByExample(searchLock, connection);
                    // The blocking row may have been deleted in the meantime; the caller then
                    // waits rather than trying again.
                    if (locks.isEmpty()) {
                        return 1;    // not removed -> keep on waiting
                    }

                    ScheduleLock existingLock = locks.get(0);
                    Date dateCreated = existingLock.getStartDate();
                    long currentTime = System.currentTimeMillis();
                    // Lock age in whole seconds.
                    long lockAge = (currentTime - dateCreated.getTime()) / 1000;

                    Logger.logTrace("Remote schedule lock is from " + dateCreated + " and " + lockAge
                            + " seconds old. ServerID " + existingLock.getSecpkiserverId());

                    long acceptedLockAgeMins = 360; // 6 hours
                    // The schedule's retry times, if set, replace the default limit of 360
                    // minutes.
                    if (null != schedule.getRetryTimes()) {
                        acceptedLockAgeMins = schedule.getRetryTimes().intValue();
                    }

                    // Whole minutes are compared with integer division: a 7-hour lock (25,200 s,
                    // 420 min) is removed under the default limit, but one of 360 min 59 s gives
                    // 360, which is not greater, and is kept.
                    if (lockAge / 60 > acceptedLockAgeMins) {
                        Logger.logWarning("Remote schedule lock for '" + this.schedule.getName() + "' is too old ("
                                + lockAge + " seconds) and will be removed. Perhaps the owner does not work any more. "
                                + "ServerID of the owner is " + existingLock.getSecpkiserverId());
                        // Deletes by the same example used for the search, then commits before the
                        // caller tries the insert again.
                        lockDao.delete(searchLock, connection);
                        connection.commit();
                        return 2;    // removed -> no wait
                    }

                    long serverIdFromTable = existingLock.getSecpkiserverId().intValue();
                    long serverId = this.context.getServerId();
                    // A fresh lock held by another server is never removed here.
                    if (serverIdFromTable != serverId) {
                        return 1;    // not removed -> wait
                    }
                    // A lock from this server ID is removed only when the caller allows it.
                    if (!removeUnfreshLock) {
                        Logger.logWarning("Schedule lock for '" + this.schedule.getName()
                                + "' is from my own server ID. But this run is not allowed to remove such locks.");
                        return 1;    // not removed -> keep on waiting
                    }

                    Logger.logWarning("Schedule lock for '" + this.schedule.getName()
                            + "' is from my own server ID and will be removed. Probably the lock originates from an "
                            + "interrupted run of the scheduler.");
                    lockDao.delete(searchLock, connection);
                    connection.commit();
                    return 2;    // removed -> no wait

                } catch (Exception e2) {
                    // An error while inspecting or deleting the existing lock counts as waiting,
                    // not as acquired.
                    Logger.logError("Could not check how old the remote schedule lock is: " + e2);
                    Logger.logException(e2);
                    return 1;    // not removed -> keep on waiting
                }
            }
            // not a unique constraint violation -> This is something different than the schedule
            // being executed by another SecPKI.
            Logger.logInfo("Could not aquire lock for schedule " + this.schedule.getId() + " (" + this.schedule.getName() + ": " + e);
            Logger.logException(e);
            return 1;    // not removed -> keep on waiting
        }
    }

    /**
     * Deletes the lock row that matches this schedule and this server ID; no match, more than one
     * match, or a database error only logs a warning.
     */
    private final void releaseLock(Connection connection) {
        ScheduleLockDao lockDao = new ScheduleLockDao(this.context, null);

        ScheduleLock newLock = new ScheduleLock();
        newLock.setScheduleId(this.schedule.getId());
        // serverId
        newLock.setDateCreated(this.context.getServerId());

        try {
            // Searches by schedule and server ID, so a lock held by another server is not found
            // here.
            List<ScheduleLock> locks = lockDao.findByExample(newLock, connection);
            if (locks.isEmpty()) {
                throw new ServiceException("Schedule lock disappeared.");
            }
            if (1 != locks.size()) {
                throw new ServiceException("Schedule lock size " + locks.size());
            }

            lockDao.delete(newLock, connection);
            connection.commit();

        } catch (Exception e) {
            Logger.logWarning("Could not release lock after schedule-run. Another SecPKI seems to have done it already. "
                    + "The scheduled task may have run twice.");
            Logger.logException(e);
        }
    }

    /**
     * Sends an email to the admin, if the schedule requires that.
     * When the user has entered some mailSubject and/or mailText,
     * they will be used for the mail subject and text.
     * @param schedule the schedule whose alert settings are used
     * @param errorMessage the error message to send
     */
    private final void notifyAdmin(Schedule schedule, String errorMessage) {
        // Mails the admin only when the schedule's alert flag is TRUE; any exception is logged and
        // swallowed, so a failed mail never changes the outcome of a run.
        try {
            // if scheduleEntry should be reported via email
            if ((null != schedule.getAlertEmailFlag()) && schedule.getAlertEmailFlag().booleanValue()) {

                MailSettings mailSettings = this.context.getComponentHolder().getMailSettings();
                boolean useSsl = false;
                AlertAdmin alertAdmin = schedule.getAlertAdmin();

                // Recipient and subject come from the AlertAdmin record when it exists, otherwise
                // from the global mail settings and the schedule name.
                String recipient = (null == alertAdmin) ? null : alertAdmin.getMailTo();
                if (null == recipient) {
                    // this is the default, for the case the alert_email record is missing.
                    recipient = mailSettings.getToAddress();
                }
                String ccRecipient = (null == alertAdmin) ? null : alertAdmin.getMailCC();

                String senderEmailAddress = mailSettings.getFromAddress();
                // The subject carries the local IP so that the sending server can be identified.
                String subject = "ERROR: " + ((null == alertAdmin) ? this.schedule.getName() : alertAdmin.getMailSubject())
                        + " (" + Url.getLocalIp() + ")";

                StringBuilder mailTextBuilder = new StringBuilder();
                if ((null != alertAdmin) && (null != alertAdmin.getAlertText())) {
                    mailTextBuilder.append(alertAdmin.getAlertText()).append("\n");
                }
                mailTextBuilder.append("SecPKI-ID: " + this.context.getServerId() + "\n");
                mailTextBuilder.append(errorMessage);

                String mailText = mailTextBuilder.toString();

                // A null minimum interval becomes 0, and the same value is passed for both timeout
                // arguments.
                int timeout = mailSettings.getMinInterval() == null ? 0 : mailSettings.getMinInterval();
                MailSender.sendMail(mailText, null, recipient, ccRecipient, senderEmailAddress, subject, null,
                        mailSettings.getHostPort(), this.context.getTlsSessionCache(), timeout, timeout);
            }
        } catch (Exception e2) {
            // throws only Exceptions -> good place to catch that
            Logger.logError("Exception send email in ServerScheduleThread: " + e2);
            Logger.logException(e2);
        }
    }

    /**
     * This method checks the data base in order to determine whether the schedule shall be run. If another server
     * ran this schedule in time, this schedule is not carried out.
     *
     * @param connection the connection to the data base.
     * @return <code>true</code> if the schedule shall be run, otherwise <code>false</code>.
     */
    private final boolean shouldRun(Connection connection, boolean removeUnfreshLock) {
        // Returns true only when the process is licensed and either concurrency checking is off,
        // or this server holds the lock and no other log entry in the window below shows a started
        // run; any exception counts as false.
        if (!this.context.getLicence().isLicensed(this.schedule.getServerProcess(), false, true)) {
            return false;
        }

        boolean result = false;

        try {
            long serverId = this.context.getServerId();
            // A null checkConcurrent counts as true, so by default runs go through the lock.
            boolean checkConcurrent = true;
            if (this.schedule.getCheckConcurrent() != null) {
                checkConcurrent = this.schedule.getCheckConcurrent();
            }
            // Log entries are searched from one second after the worker's next-run time; a value
            // of 0 or less means no earlier run is known.
            long lastRun = worker.getNextRun();
            Date lastRunDate = lastRun > 0 ? new Date(lastRun + 1000) : null;

            // With concurrency checking off, no lock is taken, locked keeps its previous value and
            // the run always goes ahead.
            if (!checkConcurrent) {
                result = true;
            } else {
                int lockAcquisitionResult = acquireLock(connection, removeUnfreshLock);

                // After a stale lock is removed, exactly one more insert is tried; a second
                // failure leaves locked false.
                if (lockAcquisitionResult == 2) {
                    Logger.logTrace("Remote schedule lock was removed. Try again to set a lock.");
                    lockAcquisitionResult = acquireLock(connection, removeUnfreshLock);
                }

                this.locked = (lockAcquisitionResult == 0);
                if (!this.locked) {
                    result = false;
                } else if (null == lastRunDate) {
                    // On the first run since start-up the log check is skipped.
                    result = true;
                    Logger.logTrace("First run of this schedule since this server was started.");
                } else {
                    ScheduleLogDao scheduleLogDao = new ScheduleLogDao(this.context, null);
                    // Looks up this schedule's logs from lastRunDate onward, passing this server's
                    // ID to the query.
                    List<ScheduleLog> scheduleLogs = scheduleLogDao.findLogsSince(connection, this.schedule.getId(), lastRunDate,
                            Long.valueOf(serverId));

                    Logger.logTrace("Looking for concurrent scheduled threads from " + lastRunDate);

                    boolean foundDateStart = false;
                    boolean foundDateEnd = false;
                    boolean foundDateAbort = false;

                    for (ScheduleLog scheduleLog : scheduleLogs) {
                        foundDateStart = foundDateStart || (null != scheduleLog.getDateStart());
                        foundDateEnd = foundDateEnd || (null != scheduleLog.getDateEnd());
                        foundDateAbort = foundDateAbort || (null != scheduleLog.getDateAbort());
                        Logger.logTrace("Found concurrent scheduled thread: " + scheduleLog.toDebugString());
                    }
                    // Any log with a start date stops this run, whether that run has ended or not;
                    // abort dates are collected but do not change the result.
                    if (foundDateStart) {
                        if (foundDateEnd) {
                            Logger.logVerbose("Schedule: '" + this.schedule.getName()
                                    + "' was done by another SecPKI -> do nothing.");
                            result = false;
                        } else {
                            Logger.logVerbose("Schedule: '" + this.schedule.getName()
                                    + "' is being done by another SecPKI -> do nothing.");
                            result = false;
                        }
                    } else {
                        result = true;
                    }
                }
            } // schedule.getCheckConcurrent
        } catch (Exception e) {
            // A failure while reading the logs skips the run; if the lock was already taken,
            // locked stays true, so runSchedule still releases it.
            Logger.logError("Read schedulelog: " + e);
            result = false;
        }

        return result;
    }

    /**
     * Sends an email indicating that the process has been executed.
     * @param log the schedule log entry of the run
     * @param status the status message on the result of the method
     */
    private final void sendStatusMail(ScheduleLog log, String status) {
        // Builds the same recipients and subject as notifyAdmin, without the "ERROR:" prefix, and
        // a body listing start, end, method, the schedule's alert text and the status; it is sent
        // only when the alert flag is TRUE, and any exception is logged and swallowed.
        try {
            // if scheduleEntry should be reported via email
            if ((null != schedule.getAlertEmailFlag()) && schedule.getAlertEmailFlag().booleanValue()) {

                MailSettings mailSettings = this.context.getComponentHolder().getMailSettings();
                boolean useSsl = true;
                AlertAdmin alertAdmin = this.schedule.getAlertAdmin();

                String recipient = (null == alertAdmin) ? null : alertAdmin.getMailTo();
                if (null == recipient) {
                    // this is the default, for the case the mail_to record is missing.
                    recipient = mailSettings.getToAddress();
                }
                String ccRecipient = (null == alertAdmin) ? null : alertAdmin.getMailCC();

                String senderEmailAddress = mailSettings.getFromAddress();
                String subject = ((null == alertAdmin) ? this.schedule.getName() : alertAdmin.getMailSubject()) + " (" + Url.getLocalIp()
                        + ")";

                StringBuilder mailTextBuilder = new StringBuilder();
                if ((null != alertAdmin) && (null != alertAdmin.getAlertText())) {
                    mailTextBuilder.append(alertAdmin.getAlertText()).append("\n");
                }
                mailTextBuilder.append("SecPKI-ID: " + this.context.getServerId() + "\n");
                // log must not be null here; the resulting NullPointerException would be caught
                // and only logged.
                mailTextBuilder.append("Start:     " + log.getDateStart() + "\n");
                mailTextBuilder.append("Ende:      " + log.getDateEnd() + "\n");
                mailTextBuilder.append("Methode:   " + this.schedule.getServerProcess() + "\n");
                mailTextBuilder.append("Hinweis:   " + this.schedule.getAlertText() + "\n");
                if (null != status) {
                    mailTextBuilder.append("Status: " + status + "\n");
                }
                String mailText = mailTextBuilder.toString();

                Logger.logTrace("Sending schedule status e-mail to " + recipient
                        + ((ccRecipient == null) ? "" : (", CC " + ccRecipient))
                        + ". Status: " + status);

                int timeout = mailSettings.getMinInterval() == null ? 0 : mailSettings.getMinInterval();
                MailSender.sendMail(mailText, null, recipient, ccRecipient, senderEmailAddress, subject, null,
                        mailSettings.getHostPort(), this.context.getTlsSessionCache(), timeout, timeout);
            }
        } catch (Exception e2) {
            // throws only Exceptions -> good place to catch that
            Logger.logError("Exception send email in ServerScheduleThread: " + e2);
            Logger.logException(e2);
        }
    }

    /**
     * Stops the current thread.
     */
    public void stop() {
        // The flag is set before cancel so that a constructor still initializing the worker
        // returns without starting it.
        stopped = true;

        if (null != this.worker) {
            Logger.logTrace("Waiting for schedule thread " + this.worker + " to die.");
            this.worker.cancel();
        }

        // Joins at most three times for 10 seconds each, so stop() waits about 30 seconds at most;
        // only an interrupted join leads to another try.
        int tries = 0;
        // wait for the thread to terminate before attempting to run it again
        while ((null != this.worker) && (tries < 3)) {
            tries++;
            try {
                this.worker.join(10 * 1000);
                // Reached only when join returns, which ends the loop whether or not the thread
                // has died.
                this.worker = null;
            } catch (InterruptedException e) {
                Logger.logException(e);
                Logger.logInfo("Interrupted while waiting for " + this.worker + " to die.");
            }
        }

        // The reference is dropped even if the thread is still alive after three interrupted
        // joins.
        this.worker = null;
    }
}
