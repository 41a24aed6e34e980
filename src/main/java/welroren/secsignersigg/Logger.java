package welroren.secsignersigg;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import welroren.common.GeneralOptions;

/**
 * This Singleton class logs SecSigner information to stdout and to a log
 * file.
 */
public class Logger {

    /**
     * Writer for redirecting to System.out.
     */
    private PrintWriter stdoutWriter;

    /**
     * The 20 used here and in getInstance is the info level; messages whose level is above
     * maxLogType are dropped.
     */
    private boolean stdoutActive = true;
    private LogDispatcher fileLog;
    private int maxLogType = 20;
    private GeneralOptions options;

    /* The singleton instance of this class */
    private static volatile Logger instance = null;

    /**
     * Creates a default logger on first use, without options or a log directory.
     */
    public static synchronized Logger getInstance() {
        if (null == instance) {
            System.out.println("Automatically creating a log object.");
            instance = new Logger(null, null, 20);
        }
        return instance;
    }

    /**
     * Create a new Log with a given options and logging level
     * 
     * @param options
     * @param logDir
     * @param logType
     *            the log type to cap all messages above
     */
    public Logger(GeneralOptions options, File logDir, int logType) {

        // The writer has autoflush set, so every println shows up on stdout at once.
        stdoutWriter = new PrintWriter(
                new OutputStreamWriter(System.out, StandardCharsets.UTF_8), true);

        this.options = options;
        applyOptions(options, logType);

        // applyOptions must run before this line, because the dispatcher uses this.options.
        fileLog = new LogDispatcher(this.options, logDir);

        /*
         * If an old Log object is still there, remove it.
         */
        synchronized (getClass()) {
            if (instance != null) {
                logInfo("Closing this log object, "
                        + "because a new log object is being started.");
                instance.close();
            }
            instance = this;
        }
    }

    public File getLogFile() {
        return fileLog.getLogDirectory();
    }

    public String getLogFileName() {
        return fileLog.getLogFilePath();
    }

    public void setMaxLogType(int maxLogType, boolean logAlert) {
        this.maxLogType = maxLogType;
        fileLog.putProperty("maxLogType", " maxLogType="
                + this.maxLogType);

        if (logAlert) {
            logForced(
                    "maxLogType=" + this.maxLogType,
                    maxLogType);
        }
    }

    public int getMaxLogType() {
        return maxLogType;
    }

    /**
     * Apply the user options to the Logger
     * 
     * @param options
     * @param logType
     */
    private final void applyOptions(GeneralOptions options, int logType) {
        if (options != null) {
            this.maxLogType = options.getLogMaxLogType(logType);
            this.stdoutActive = options.isLogStdoutActive();
        }
    }

    /**
     * A new SimpleDateFormat is created on each call because the class is not thread-safe.
     */
    protected static String formatDate(Date d) {
        try {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS")
                    .format(d);
        } catch (Exception e) {
            logError("SimpleDateFormat: " + e.getMessage());
        }
        return d.toString();
    }

    @SuppressWarnings("unused")
    protected void onEntry(LogMessage le) {
        // NOP
    }

    /**
     * Creates a new log entry at the specified log level.
     * <p>
     * 
     * @param logMessage
     *            informational message text
     * @param logLevel
     *            the level of the message; it is suppressed if the level is
     *            greater than the maximum log type
     * @deprecated use one of the wrapper methods instead, e.g.
     *             {@link #logInfo(String)}
     */
    @Deprecated
    public static void logAt(String logMessage, int logLevel) {
        getInstance().logMessage(logMessage, logLevel);
    }

    /**
     * Logs an error. The program version is appended to the message.
     * 
     * @param logMessage
     */
    public static void logError(String logMessage) {
        String logMsg = appendVersion(logMessage);
        getInstance().logMessage(logMsg, 0);
    }

    /**
     * Use for messages that display problems with the data and might prevent
     * the operation from being correctly executed.
     * 
     * @param logMessage
     */
    public static void logWarning(String logMessage) {
        getInstance().logMessage(logMessage, 10);
    }

    /** Writes the given log message at info level. */
    public static void logEntry(LogMessage lm) {
        getInstance().writeEntry(lm, 20);
    }

    /**
     * Use for messages that list the current processing status
     * 
     * @param logMessage
     */
    public static void logInfo(String logMessage) {
        getInstance().logMessage(logMessage, 20);
    }

    /**
     * Use for messages that are needed to debug specific problems.
     * 
     * @param logMessage
     */
    public static void logDebug(String logMessage) {
        getInstance().logMessage(logMessage, 30);
    }

    /**
     * Use for detailed messages.
     * 
     * @param logMessage
     */
    public static void logVerbose(String logMessage) {
        getInstance().logMessage(logMessage, 40);
    }

    /**
     * Use for tracing messages.
     * 
     * @param logMsg
     */
    public static void logTrace(String logMsg) {
        getInstance().logMessage(logMsg, 50);
    }

    /**
     * Use for tracing the content of data packages (such as byte arrays).
     * 
     * @param logMessage
     */
    public static void logDump(String logMessage) {
        getInstance().logMessage(logMessage, 60);
    }

    /** Short forms of the log methods above, as the server and client classes call them. */
    public static void error(String logMessage) {
        logError(logMessage);
    }

    public static void error(Throwable t) {
        logException(t);
    }

    public static void error(Throwable t, String logMessage) {
        logError(logMessage);
        logException(t);
    }

    public static void warn(String logMessage) {
        logWarning(logMessage);
    }

    public static void warning(String logMessage) {
        logWarning(logMessage);
    }

    public static void info(String logMessage) {
        logInfo(logMessage);
    }

    public static void log(String logMessage) {
        logInfo(logMessage);
    }

    public static void debug(String logMessage) {
        logDebug(logMessage);
    }

    public static void verbose(String logMessage) {
        logVerbose(logMessage);
    }

    public static void detail(String logMessage) {
        logVerbose(logMessage);
    }

    public static void trace(String logMessage) {
        logTrace(logMessage);
    }

    public static void dump(String logMessage) {
        logDump(logMessage);
    }

    public static void exception(Throwable t) {
        logException(t);
    }

    protected static String appendVersion(String logMsg) {
        String vers = SecSignerVersion.describe();
        vers = " (Version " + vers + ")";
        return logMsg + vers;
    }

    public String logMessage(String logMessage, int logLevel) {
        // Lower numbers are more severe, 0 (error) through 60 (dump). A message is kept when its
        // level is at or below maxLogType.
        if (logLevel <= maxLogType) {
            LogMessage lm = new LogMessage(logLevel, logMessage, Thread
                    .currentThread().getName());
            onEntry(lm);
            return writeEntry(lm, logLevel);
        }
        return null;
    }

    /**
     * Writes the entry to stdout and passes it to the log file dispatcher.
     * 
     * @param lm
     * @param logLevel
     * @return returns the logged text or null if nothing was logged
     */
    public String writeEntry(LogMessage lm, int logLevel) {
        String logEntry = null;
        if (logLevel <= maxLogType) {

            logEntry = formatEntry(lm, logLevel);
            // Dispatcher-thread messages are not echoed to stdout. Nothing is echoed after close,
            // since fileLog is null then.
            if (stdoutActive && null != fileLog && !LogDispatcher.isManagerThreadMessage(lm)) {
	     stdoutWriter.println(logEntry);
            }

            if (fileLog != null) {
                fileLog.dispatch(lm);
            }
        }
        return logEntry;
    }

    /**
     * Ignores maxLogType. The alerted flag also drops the ERROR or WARNING prefix in formatEntry.
     */
    public void logForced(String message, int logType) {
        LogMessage lm = new LogMessage(logType, message, Thread
                .currentThread().getName());
        onEntry(lm);
        lm.setAlerted(true);
        String entry = formatEntry(lm, logType);

        if (stdoutActive) {
            stdoutWriter.println(entry);
        }

        if (fileLog != null) {
            fileLog.dispatch(lm);
        }
    }

    static String formatEntry(LogMessage lm, int logType) {

        StringBuilder bldr = new StringBuilder((formatDate(lm.getDateCreated())))
                .append(" ").append(lm.getThreadName()).append(": ");

        if (!lm.isAlerted()) {
            switch (lm.getLogLevel()) {
                case 0:
                    bldr.append("ERROR: ");
                    break;
                case 10:
                    bldr.append("WARNING: ");
                    break;
                /*
                 * Default: no message header.
                 */
            }

        }
        bldr.append(StringUtil.unescapeHtmlEntities(lm.getMessage()));
        return bldr.toString();
    }


    public static void logException(Throwable t) {

        CharArrayWriter caw = new CharArrayWriter();
        t.printStackTrace(new PrintWriter(caw));

        if (t instanceof BoException) {
            BoException bex = (BoException) t;
            // Stack traces are logged at info level, so they disappear when maxLogType is below
            // 20.
            logInfo(t + "\n" + bex.getDetail() + "\n" + caw);
        }else {
            logInfo(t + " " + caw);
        }
    }

    public static void logExceptionWithMessage(Throwable t, String msg) {

        CharArrayWriter caw = new CharArrayWriter();
        t.printStackTrace(new PrintWriter(caw));

        if (t instanceof BoException) {
            BoException bex = (BoException) t;
            logInfo(msg + "\n" + bex.getDetail() + "\n" + caw);
        } else {
            logInfo(msg + " " + caw);
        }
    }

    /**
     * Closes the logger. After closing the logger the object is useless and
     * should become eligible for garbage collection.
     */
    public void close() {

        // After close, putProperty and setMaxLogType throw NullPointerException, and getInstance
        // creates a new logger.
        if (fileLog != null) {
            fileLog.shutdown();
        }
        fileLog = null;
        options = null;

        synchronized (getClass()) {
            instance = null;
        }
    }

    /**
     * Closes the current singleton instance, if any.
     */
    public static synchronized void closeInstance() {
        if (instance != null) {
            instance.close();
        }
        instance = null;
    }

    public void putProperty(String key, String value) {
        fileLog.putProperty(key, value);
    }

}
