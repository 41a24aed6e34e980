/*
 * Sends log messages to a Logstash URL as JSON over HTTP on its own daemon thread. Callers hand
 * messages to dispatch, which only queues them. The worker thread takes them in order, drops those
 * from the log manager threads, and posts the rest one by one. The queue and the stop flag are
 * shared between callers and the worker under this object's monitor. After shutdown the queue is
 * still drained before the thread ends.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import welroren.common.GeneralOptions;

/**
 * Handler for logging to Logstash
 */
public class LogstashWriter extends LogDispatcher implements Runnable {

	/**
	 * Set by shutdown under the monitor; the worker reads it inside takeNextMessage.
	 */
	private volatile boolean stopRequested;
	/**
	 * Touched only inside synchronized methods, so callers and the worker never modify it at the
	 * same time.
	 */
	private LinkedList<LogMessage> messageQueue = new LinkedList<LogMessage>();

	private String logstashUrl;

	/**
	 * Provide a new logging to Logstash.
	 */
	public LogstashWriter(GeneralOptions options) {
		
		// The no-argument parent constructor leaves subLoggers empty, so this writer dispatches to
		// nothing further.
		super();
		
		this.logstashUrl = options.getLogstashUrl();

		// The thread starts inside the constructor, so messages can be queued as soon as the
		// object exists. Being a daemon, it does not keep the JVM alive.
		Thread t = new Thread(this);
		t.setName("LogstashMgr-" + ThreadNameUtil.getThreadName(t) 
			+ ">" + ThreadNameUtil.getCurrentThreadName());
		t.setDaemon(true);
		t.start();

	}
	
	/**
	 * Put message to list to be sent asynchronously to Logstash
	 * @param msg
	 */
	@Override
	protected synchronized void dispatch(LogMessage msg) {
		messageQueue.addLast(msg);
		// Wakes the single worker if it is waiting on an empty queue.
		notify();
	}

	/**
	 * Returns queued messages first and gives null only when the queue is empty and a stop was
	 * requested. An interrupt is printed and the loop keeps waiting.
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
				System.out.println("InterruptedException by wait() in removefirst of LogstashMgr");
			}
		}
	}

	/**
	 * Builds the JSON from the non-null fields only, so absent values produce no key.
	 */
	private final void sendToLogstash(LogMessage msg) {

		
		// map the values from an LogMessage object to a map entries
		Map entries = new HashMap();
		String str;
		Integer i;
		Long l;
		Date d;
		
		if (null != (str = msg.getThreadName()))
			entries.put("threadName", str);
		if (null != (str = msg.getMessage()))
			entries.put("message", str);
		if (null != (i = msg.getLogLevel()))
			entries.put("logLevel", i);
		if (null != (d = msg.getDateCreated()))
			entries.put("dateCreated", d);
		if (null != (l = msg.getActionCodeTypeId()))
			entries.put("actionCodeTypeId", l);
		// The key is written as "userIdId"; anything reading this JSON must use that exact name.
		if (null != (l = msg.getUserId()))
			entries.put("userIdId", l);
		if (null != (l = msg.getDataProcessId()))
			entries.put("dataProcessId", l);
		if (null != (l = msg.getIdAffected()))
			entries.put("idAffected", l);
		if (null != (str = msg.getBoAffected()))
			entries.put("boAffected", str);
		if (null != (l = msg.getIdAffected2()))
			entries.put("idAffected2", l);
		if (null != (str = msg.getBoAffected2()))
			entries.put("boAffected2", str);
		if (null != (l = msg.getOrgId()))
			entries.put("orgId", l);
		if (null != (l = msg.getSecStatus()))
			entries.put("secStatus", l);
		

		
		String json = Json.toJson(entries);
		byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
		
		// send the JSON to Logstash with the HTTP client
		try {
			HttpResponse resp = null;
			HashMap headers = new HashMap();
			// Each message is one POST with a JSON body. Any exception is caught below, so a
			// failed send loses only that message and the loop goes on.
			HttpClient.httpRequest(this.logstashUrl, "POST", headers, jsonBytes, "application/json", false, true, RequestContext.getInstance().getTlsSessionCache(), 0, Integer.MAX_VALUE, null, false);
			
		} catch (Exception ioe) {
			// The stack trace and the error go to the console, not through the logger, so a failed
			// send queues no further message.
			Thread.dumpStack();
			System.err.println("Could not send a log message to Logstash at " + this.logstashUrl + ": " + ioe.getMessage());
		}
	}

	@Override
	protected synchronized void shutdown() {
		stopRequested = true;
		// notifyAll lets a waiting worker recheck the flag; it ends only once the queue is empty.
		notifyAll(); // wake up waiting threads
	}

	@Override
	public void run() {
		while (true) {
			LogMessage msg = takeNextMessage();
			if (msg == null) {
				System.out.println("Logging to Logstash stopped");
				return;
			}
			// ignore log messages from the LogManager itself
			if (LogDispatcher.isManagerThreadMessage(msg))
				continue;
			// Runs outside the monitor, so dispatch can keep queuing while an HTTP request is in
			// progress.
			sendToLogstash(msg);
		}
	}
}
