package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mail.SmtpHostPort;
import welroren.user.bo.UserId;

/**
 * This class stores log messages into the data base
 */
public class DatabaseLogger extends Logger {

	protected RequestContext appContext;

	/** Set while this thread sends an error mail, so an error logged meanwhile is only written. */
	private final ThreadLocal<Boolean> mailing = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/**
	 * Creates the log of the application server from its settings; like every new {@link Logger}
	 * it replaces the process-wide log instance.
	 */
	public DatabaseLogger(RequestContext appContext) {
		super(appContext.getSettings(), null, 20);
		this.appContext = appContext;
	}

	/**
	 * Adds the user and process IDs of the current server thread, if it is one.
	 */
	@Override
	public void onEntry(LogMessage entry) {
		super.onEntry(entry);

		// if an application context has been provided and we are talking to
		// a client thread, add user and log ID to log message
		if (appContext != null
			&& Thread.currentThread() instanceof SecAppServerThread) {
			SecAppServerThread c = (SecAppServerThread) Thread.currentThread();
			if (c != null) {
				UserId uid = c.getUserId();
				entry.setUserId(uid == null ? null : uid.getId());
				entry.setDataProcessId(c.getLogEntryId());
			}
		}
	}
	
	/**
	 * Build a short log message with basic information only:
	 * Thread name from the calling thread, the given message text,
	 * an action code type ID if it is different from zero, and the given 
	 * orgId associated to the message.
	 * 
	 * @return a new log message object
	 */
	private final LogMessage buildLogMessageShort(String text, long actionCodeTypeId, Long orgId) {
		// The common builders all use level 20 and fill in the thread context before any
		// caller-specific fields.
		LogMessage lm = new LogMessage(20, text, Thread.currentThread().getName());
		
		// add the context (user and process ID)
		this.onEntry(lm);
		
		// additional information
		if (actionCodeTypeId != 0) 
			lm.setActionCodeTypeId(Long.valueOf(actionCodeTypeId));
		lm.setOrgId(orgId);	
		
		return lm;
	}
	
	private final LogMessage buildLogMessage(String text, long actionCodeTypeId, Long idAffected, String logSubject, Long orgId) {
		LogMessage lm = new LogMessage(20, text, Thread.currentThread().getName());
		
		// add the context (user and process ID)
		this.onEntry(lm);

		// additional information
		if (actionCodeTypeId != 0)
			lm.setActionCodeTypeId(Long.valueOf(actionCodeTypeId));

		lm.setIdAffected(idAffected);
		lm.setBoAffected(logSubject);
		lm.setOrgId(orgId);

		return lm;
	}
	
	private final LogMessage buildLogMessageFull(String text, long actionCodeTypeId, Long idAffected, String logSubject,
		Long idAffected2, String logSubject2, Long orgId) {

		LogMessage lm = new LogMessage(20, text, Thread.currentThread().getName());
		
		// add the context (user and process ID)
		this.onEntry(lm);

		// additional information
		if (actionCodeTypeId != 0)
			lm.setActionCodeTypeId(Long.valueOf(actionCodeTypeId));
		lm.setIdAffected(idAffected);
		lm.setBoAffected(logSubject);
		lm.setIdAffected2(idAffected2);
		lm.setBoAffected2(logSubject2);
		lm.setOrgId(orgId);

		return lm;
	}

	/**
	 * Log an action.
	 * @param orgId may be <code>null</code>
	 * @throws SecSignerException
	 */
	public void logAction(Connection conn, long actionCodeTypeId, String message, Long orgId)
		throws SecSignerException {

		storeMessage(conn, this.buildLogMessageShort(message, actionCodeTypeId, orgId));
	}

	public void logDataProcess(Connection conn, Integer logModuleId, Long userId, Long dataProcessId, Long orgId,
			long actionCodeTypeId, String message) throws SecSignerException {

		LogMessage lm = buildLogMessageShort(message, actionCodeTypeId, orgId);
		lm.setUserId(userId);
		lm.setDataProcessId(dataProcessId);
		// The log module ID is stored in the secStatus field.
		lm.setSecStatus(Long.valueOf(logModuleId.longValue()));
		storeMessage(conn, lm);
	}

	public void logEvent(Connection conn, int actionCodeTypeId, String message, Long idAffected, String logSubject, Long orgId)
		throws SecSignerException {
		
		storeMessage(conn, this.buildLogMessage(message, actionCodeTypeId, idAffected, logSubject, orgId));
	}

	/**
	 * Log an event with two affected objects.
	 * 
	 * @throws SecSignerException
	 */
	public void logEventFull(Connection conn, Long orgId, int actionCodeTypeId, String message, Long idAffected, String boAffected,
		Long idAffected2, String boAffected2) throws SecSignerException {

				storeMessage(conn, this.buildLogMessageFull(message, actionCodeTypeId, idAffected, boAffected,
						idAffected2, boAffected2, orgId));
	}

	/**
	 * Store a log message
	 * 
	 * @param conn
	 * @param lm
	 */
	private final void storeMessage(Connection conn, LogMessage lm)
		throws SecSignerException {

		// check the message
		if (null == lm) {
			// Only the null case can reach this point, so the message always reads "is 'null'.".
			throw new SecSignerException("Log message " + (null == lm ? "is 'null'." : "has no org ID."));
		}
		// without an org ID, use the ID of the first org in the database
		if (lm.getOrgId() == null) {
			OrgDao orgStorage = new OrgDao(this.appContext, null);
			Long orgId;
			try {
				orgId = orgStorage.getFirstOrgId(conn);
			} catch (Exception e) {
				logWarning("There is no orgId yet. Hence, this log message cannot be stored in the corresponding database table: "
					+ lm.getMessage());
				return;
			}
			lm.setOrgId(orgId);
			// orgId may be null here; then the message is still passed on with a null org.
			logInfo("The log message \"" + lm.getMessage() + "\" has no org ID." + (null == orgId ? ""
				: " Using ID " + orgId + " of first org in data base to insert the log message into the database."));
		}
		
		// This is the single point where every database log message is passed to the base logger.
		logEntry(lm);
	}

	/**
	 * Log a message. For error messages (type 0) an e-mail is sent as well.
	 * An error logged while this thread sends an error mail is only written.
	 * 
	 * @param message The message to log
	 */
	@Override
	public String logMessage(String message, int type) {
		String msg = super.logMessage(message, type);
		if (type == 0 && !mailing.get()) {
			mailing.set(Boolean.TRUE);
			try {
				mailError(msg);
			} finally {
				mailing.set(Boolean.FALSE);
			}
		}
		return msg;
	}

	private final void mailError(String msg) {
		
		// appContext is dereferenced here before the null check further down, so it must be set
		// whenever an error is logged.
		ComponentHolder compHolder = this.appContext.getComponentHolder();
		if (null == compHolder || null == compHolder.getMailSettings()) {
			String message = "Could not get SmtpConfiguration, can not send error mail for error message: " + msg;
			// These messages are logged with super.logMessage, and those MailSender logs while the
			// mail is sent only written, so a failure to mail does not trigger another mail attempt.
			super.logMessage(message, 0);
			return;
		}
		MailSettings conf = compHolder.getMailSettings();
		if (null == conf.getFromAddress()) {
			String message = "Can not send error message, from address is null: " + msg;
			super.logMessage(message, 0);
			return;
		}
		if (null == conf.getToAddress()) {
			String message = "Can not send error message, to address is null; " + msg;
			super.logMessage(message, 0);
			return;
		}
		// is the RequestContext okay?
		if (null == this.appContext || msg == null)
			return;

		// get the mail configuration
		SmtpHostPort shp = conf.getHostPort();
		String sendPassword = conf.getFromAddress();
		String sendUserId = conf.getToAddress();
		boolean sendMail = Boolean.TRUE.equals(conf.getSendErrorMail());

		if (null != shp && sendMail) {

			// build a subject from the error part of the message, at most 60 characters long
			String subject;
			
			String errMsgPrefix = "ERROR:";
			int errMsgPrefixPos = msg.indexOf(errMsgPrefix);
			// A mail is sent only if the message contains "ERROR:". The subject starts there and
			// is cut to 60 characters.
			if (errMsgPrefixPos > -1) {
				subject = msg.substring(errMsgPrefixPos);
				if (subject.length() > 60)
					subject = msg.substring(errMsgPrefixPos, errMsgPrefixPos + 60);
				
				try {
					MailSender.sendMail(
						msg, null,
						sendUserId, null, sendPassword,
						subject, null, shp, this.appContext.getTlsSessionCache(),
						conf.getMinInterval(), conf.getMinInterval());
				} catch (SecSignerException e) {
					super.logMessage("Could not send an e-mail about the error message \"" + msg + "\" being written to the log file: " + e.getMessage(), 0);
					Logger.logException(e);
				}
			}
				
		}
	}

}
