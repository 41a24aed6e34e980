package welroren.secsignersigg;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import welroren.common.GeneralOptions;

/**
 * Fans each log message out to a fixed set of sub-dispatchers: a Logstash writer if a Logstash URL
 * is configured, and a file writer if file logging is active. With null options it has no
 * sub-loggers and every dispatch is a no-op.
 */
public class LogDispatcher {

	/**
	 * Starts as an empty array so dispatch and shutdown loop zero times when no sub-logger was
	 * built.
	 */
	private LogDispatcher[] subLoggers = new LogDispatcher[0];
	/**
	 * Kept apart from subLoggers so the file-specific getters and putProperty can reach the file
	 * writer; null when file logging is off.
	 */
	private LogFileWriter fileLogger;

	public LogDispatcher(GeneralOptions options, File startupLogDir) {
		if (null != options) {
			ArrayList subs = new ArrayList();
			if (null != options.getLogstashUrl())
				subs.add(new LogstashWriter(options));
			if (options.isLogFileActive()) 
				subs.add(fileLogger = new LogFileWriter(options, startupLogDir));
			// getLogDirectory is called below and reads fileLogger, so the sub-loggers must exist
			// before the startup message is built.
			subLoggers = (LogDispatcher[]) subs.toArray(new LogDispatcher[0]);
			// log to the standard output/console the log type and log directory
			// (if it is active)
			LogMessage lm = new LogMessage(
				50,
				(options.isLogFileActive() ? "L" : "Do not l") + "og messages to folder '" + getLogDirectory() + "' and " 
				+ (null != options.getLogstashUrl() ? "" : "do not ") + "log messages to Logstash. Log level according to the properties file: "
				+ options.getLogMaxLogType(20) + ".",
				Thread.currentThread().getName());
			// create a print writer with UTF-8 character encoding set
			PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8), true);
			// Printed to the console before dispatch, so the configuration is visible even if no
			// sub-logger is active.
			printWriter.println(Logger.formatEntry(lm, 50));
			// dispatch the message to the sub-loggers
			dispatch(lm);
		}
	}
	
	// used for the subclasses
	protected LogDispatcher() {
		
	}

	/**
	 * Store a property key-value pair in the file logger, if there is one. The stored
	 * values are written whenever the logging continues in a new log file.
	 */
	public void putProperty(String key, String value) {
		// Without a file writer the property is dropped, because only the file writer replays
		// properties when it opens a new file.
		if (null != this.fileLogger) {
			this.fileLogger.putProperty(key, value);
		}
	}
	
	/**
	 * 
	 * @return the log message to be used when the logging starts
	 */
	protected static LogMessage startMessage() {
		return new LogMessage(20, "**************** START LOGGING ****************",
			Thread.currentThread().getName());
	}

	/**
	 * 
	 * @return The message with the information about the Java version used for
	 * the application. It is taken from the System property "java.version".
	 */
	protected static LogMessage javaVersionMessage() {
		return new LogMessage(20, "Java version is "
			+ System.getProperty("java.version"), 
				Thread.currentThread().getName()
		);
	}

	/**
	 * @return the logDirectory (it can be <code>null</code>, if it has not been
	 * defined yet, maybe because the logging to file is off)
	 */
	public File getLogDirectory() {
		return this.fileLogger == null ? null : this.fileLogger.getLogDirectory();
	}

	/** 
	 * @return the absolute path of the current log file, or the description of the
	 * FileDescriptor of the log stream, or <code>null</code> if neither is known
	 */
	public String getLogFilePath() {
		return this.fileLogger == null ? null : this.fileLogger.getLogFilePath();
	}

	/**
	 * Each sub-logger's dispatch only enqueues the message; the writing happens on that writer's
	 * own thread.
	 */
	protected void dispatch(LogMessage msg) {
		for (LogDispatcher subLogger : subLoggers) {
			subLogger.dispatch(msg);
		}
	}

	/**
	 * Only signals stop; the writer threads drain their queues and finish on their own.
	 */
	protected void shutdown() {
		for (LogDispatcher subDispatcher : subLoggers) {
			subDispatcher.shutdown();
		}
	}

	/**
	 * 
	 * @return <code>true</code>, if the given LogMessage is from one of the
	 * LogManager threads (i.e. either LogstashMgr-, or LogfileMgr-),
	 * <code>false</code> otherwise.
	 */
	protected static boolean isManagerThreadMessage(LogMessage lm) {
		String mName = lm.getThreadName();
		
		// Messages from the writer threads are skipped by the writers, so a writer never logs its
		// own activity back into its queue.
		return mName.startsWith("LogstashMgr-") || mName.startsWith("LogfileMgr-");
	}

}
