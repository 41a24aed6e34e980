package welroren.secsignersigg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import welroren.common.GeneralOptions;

/**
 * Handler for logging to a local file
 */
public class LogFileWriter extends LogDispatcher implements Runnable {

	/**
	 * Writes one file-based log sink. Messages are queued by dispatch and written by a daemon
	 * thread started in the constructor.
	 */
	private final String lineSeparator = System.lineSeparator();
	private LinkedList<LogMessage> messageQueue = new LinkedList<LogMessage>();

	private boolean enabled;
	private String logFilename = "log.txt";
	private File logDirectory;
	private boolean alterFilename;
	private boolean dateInFilename;
	private boolean gzip;
	/**
	 * Compared by day of month in rotateIfNewDay; it starts at construction time, so the first
	 * rotation happens at the first day change after startup.
	 */
	private Date lastRollDate = new Date();
	private volatile boolean stopRequested;

	private File currentLogFile;
	private OutputStream logStream;

	/**
	 * The properties that shall be logged. The keys are the names of the property,
	 * and the values the value of the corresponding property. This map can be modified
	 * by the <code>putProperty</code> method.
	 * 
	 */
	private Map<String, String> contextProperties = new HashMap<String, String>();
	
	/**
	 * Create a new log file writer, reading the options to set.
	 */
	public LogFileWriter(GeneralOptions options, File startupLogDir) {
		this.logDirectory = startupLogDir;
		readOptions(options);

		// The stream stays null when file logging is disabled; run checks enabled before every
		// write, so nothing is written to the null stream.
		if (this.enabled)
			openLogFile();
		
		// A daemon thread, so a pending queue does not keep the JVM alive. The name prefix is what
		// isManagerThreadMessage looks for.
		Thread t = new Thread(this);
		t.setName("LogfileMgr-" + ThreadNameUtil.getThreadName(t) 
			+ ">" + ThreadNameUtil.getCurrentThreadName());
		t.setDaemon(true);
		t.start();
	}

	private final void readOptions(GeneralOptions options) {
		if (options != null) {
			this.enabled = options.isLogFileActive();
			this.logFilename = options.getLogFilename();
			String sLogDir = options.getLogDir();
			if (null != sLogDir)
				this.logDirectory = new File(sLogDir);
			this.alterFilename = options.isLogFilenameAlter();
			this.dateInFilename = options.isLogFilenameDate();
			this.gzip = options.isLogGzip();
		}
	}

	/**
	 * @return the log directory
	 */
	@Override
	public File getLogDirectory() {
		return this.logDirectory;
	}
	
	/** 
	 * @return the absolute path of this log file, or the description of the
	 * FileDescriptor of the log stream, or <code>null</code> if neither is known
	 */
	@Override
	public String getLogFilePath() {
		if (null != this.currentLogFile) 
			return this.currentLogFile.getAbsolutePath();
		// else try to get the file descriptor of the log stream
		if (this.logStream instanceof FileOutputStream) try {
			return ((FileOutputStream)this.logStream).getFD().toString();
		} catch (IOException ioe) {
			System.err.println("Error to get the file descriptor from log file stream: " + ioe.getMessage());
		}
		// return null, otherwise
		return null;
	}
	
	/**
	 * Open the log file, taking into account the properties for the definition
	 * of which log file shall be opened.
	 */
	private final void openLogFile() {
		// A non-null stream means this call is a rotation rather than the first open, so
		// continuation lines and properties are written. The stream is closed first but not
		// nulled, so the test still holds after closeStream.
		boolean append = (logStream != null);
		if (alterFilename) {
			currentLogFile = buildDatedFile();
			// we have changed log file, change the date too
			lastRollDate = new Date();
		} else
			currentLogFile = new File(logDirectory, logFilename);
		// A file last changed on an earlier day is deleted first, so a fixed or day-of-month
		// filename does not keep entries from a previous month.
		deleteIfStale(currentLogFile);
		try {
			// The second argument is the append flag. It is true only on the first open; after a
			// rotation the new file is truncated.
			logStream = new FileOutputStream(currentLogFile.getAbsolutePath(), append == false);
			if (logStream == null)
				throw new IOException("problems opening logfile " + currentLogFile.getAbsolutePath());
			if (append) {
				String msg = Logger.formatDate(new Date()) + " continued...";
				msg += lineSeparator;
				byte buffer[] = msg.getBytes(StandardCharsets.UTF_8);
				logStream.write(buffer);
				if (null != this.getProperties()) {
					String checkName = "secPKILicence";
					// The licence property is held back and written last; checkName takes the
					// key's real case so the lookup after the loop finds it.
					for (String name : this.getProperties().keySet()) {
						if (!name.equalsIgnoreCase(checkName)) {
							String value = getProperties().get(name);
							String propertyText = Logger.formatDate(new Date()) + value + lineSeparator;
							byte propertyBuffer[] = propertyText.getBytes(StandardCharsets.UTF_8);
							logStream.write(propertyBuffer);
						} else
							checkName = name;
					}
					// log the licence property last
					String value = getProperties().get(checkName);
					String propertyText = Logger.formatDate(new Date()) + value + lineSeparator;
					byte systemPropertyBuffer[] = propertyText.getBytes(StandardCharsets.UTF_8);
					logStream.write(systemPropertyBuffer);
				}
					
			}
			
			System.out.println("open logfile " + currentLogFile.getAbsolutePath());
		} catch (IOException e) {
			enabled = false;
			System.err.println("Problems opening logfile " + currentLogFile.getAbsolutePath() + ": "
				+ e.getMessage());
			return;
		}
		// The start banner goes only into the first file. Every opened file gets the Java version
		// line.
		if (append == false)
			writeMessage(startMessage());
		writeMessage(javaVersionMessage());
	}

	/**
	 * checks if the lastModified date of the file is from today. if not, the file gets
	 * deleted.
	 * @param file
	 */
	protected static void deleteIfStale(File file) {
		if (!file.exists())
			return;
		final Calendar now = Calendar.getInstance();
		now.setTime(new Date());

		final Calendar filedate = Calendar.getInstance();
		filedate.setTime(new Date(file.lastModified()));

		// The same calendar date means not stale. For example, a file touched yesterday at 23:59
		// is deleted today at 00:01.
		final boolean stale = !((now.get(Calendar.YEAR) == filedate.get(Calendar.YEAR))
			&& (now.get(Calendar.MONTH) == filedate.get(Calendar.MONTH)) && (now
			.get(Calendar.DAY_OF_MONTH) == filedate.get(Calendar.DAY_OF_MONTH)));
		if (stale)
			file.delete();
	}

	/**
	 * Put message to list to be carried out asynchronously
	 * @param msg
	 */
	@Override
	protected synchronized void dispatch(LogMessage msg) {
		// Runs on the caller's thread and only appends under the monitor; takeNextMessage waits on
		// the same monitor.
		messageQueue.addLast(msg);
		notify();
	}

	/**
	 * Blocks until a message is queued. It returns null only when stop was requested and the queue
	 * is empty, so queued messages are drained before the thread ends.
	 */
	private final synchronized LogMessage takeNextMessage() {
		while (true) {
			if (messageQueue.isEmpty() == false)
				return messageQueue.removeFirst();
			if (stopRequested)
				return null;
			try {
				wait();
			} catch (InterruptedException e) {
				System.out.println("InterruptedException by wait() in removefirst of LogMgr");
			}
		}
	}

	private final void writeMessage(LogMessage msg) {

		// The rotation check runs before every write, so the first message of a new day already
		// goes into the new file.
		rotateIfNewDay();
		
		byte buffer[] = Logger.formatEntry(msg, 20).getBytes(StandardCharsets.UTF_8);
		try {
			logStream.write(buffer);
			logStream.write(lineSeparator.getBytes(StandardCharsets.UTF_8));
			logStream.flush();

		} catch (IOException e) {
			System.err.println("Error writing to log file: " + e.getMessage());
		}
	}

	/**
	 * Starts a new logfile on calendar day change. Old file may be compressed.
	 */
	private final void rotateIfNewDay() {
		final Calendar previous = Calendar.getInstance();
		previous.setTime(lastRollDate);
		
		final Calendar current = Calendar.getInstance();
		current.setTime(new Date());
		// check if we need to roll the log file!
		if (alterFilename && (previous.get(Calendar.DAY_OF_MONTH) != current.get(Calendar.DAY_OF_MONTH))) {
			File oldFile = currentLogFile;
			closeStream();
			openLogFile();
			// The old file is compressed on a separate thread so the writer is not blocked.
			if (gzip) 
				new LogArchiver(oldFile).start();
		}
	}

	@Override
	protected synchronized void shutdown() {
		stopRequested = true;
		notifyAll(); // wake up waiting threads
	}

	/**
	 * Flush and close the log stream, if it is open.
	 */
	private final void closeStream() {
		if (logStream != null)
			try {
				logStream.flush();
				logStream.close();
			} catch (IOException e) {
				System.err.println("Error closing the log file: " + e.getMessage());
			}
	}

	/**
	 * Build a time stamped filename
	 * 
	 * @return time stamped file
	 */
	private final File buildDatedFile() {
		// With the date in the name, 20240305 gives index 20240305. Without it, only the day "05"
		// remains and is parsed as 5.
		String dateString = new SimpleDateFormat("yyyyMMdd").format(new Date());
		int idx;
		if (this.dateInFilename) 
			idx = Integer.valueOf(dateString);
		else
			idx = Integer.valueOf(dateString.substring(6));
		return getDatedFile(idx);
	}

	protected File getDatedFile(int idx) {
		return new File(logDirectory, buildDatedFilename(idx));
	}

	/**
	 * @return time stamped filename
	 */
	protected String buildDatedFilename(int idx) {
		Objects.requireNonNull(logFilename, "log filename is null");
		String t;
		t = Integer.toString(idx);
		// Single-digit days are padded to two digits, for example 5 becomes "05".
		if (t.length() < 2)
			t = "0" + t;
		String name;
		String filename = this.logFilename;
		int posSuffix = filename.lastIndexOf('.');
		// For "log.txt" and index 5 the name is "log05.txt"; for "log" it is "log05".
		String suffix = filename.substring(posSuffix + 1);
		// if there is no . in the filename, append the index to the whole name
		if (posSuffix == -1) 
			name = filename + t;
		else
			name = filename.substring(0, posSuffix) + t + "." + suffix;
		return name;
	}

	/**
	 * Runs on the LogfileMgr thread; the stream is closed only here, after the queue has drained
	 * on shutdown.
	 */
	@Override
	public void run() {
		while (true) {
			LogMessage msg = takeNextMessage();
			if (msg == null) {
				closeStream();
				System.out.println("Logging to file stopped");
				return;
			}
			
			// ignore log messages from the LogManager itself
			if (LogDispatcher.isManagerThreadMessage(msg))
				continue;
			if (this.enabled)
				writeMessage(msg); 
		}
	}
	
	/**
	 * Store a property key-value pair. The stored values are written whenever
	 * the logging continues in a new log file.
	 */
	@Override
	public void putProperty(String key, String value) {
		// Kept for the life of the writer and written out again at every later file continuation.
		this.getProperties().put(key, value);
	}

	public Map<String, String> getProperties() {
		return this.contextProperties;
	}

}
