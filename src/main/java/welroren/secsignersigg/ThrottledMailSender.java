/*
 * Sends administrator mail through the inherited sendMail, but skips a non-forced mail when fewer
 * than the configured seconds have passed since the last attempt. The constructor optionally
 * starts a monitor thread for SMTP client connections and registers it with SmtpSession.
 * setLicence prepares a subject suffix that is appended only for recipients matching "@vendor.".
 */
package welroren.secsignersigg;

import welroren.mail.SmtpHostPort;

/**
 * Mail sender which sends administrator e-mails only if a minimal interval
 * has passed since the previous one, unless sending is forced.
 */
public class ThrottledMailSender extends MailSender {
	/**
	 * Minimum number of whole seconds between non-forced sends.
	 */
	private int minIntervalSeconds = 0;
	/**
	 * Starts at 0, so the first mail after construction is measured against the epoch and passes.
	 */
	private long lastSentMillis = 0;
	private String licenceSuffix = null;

	/**
	 * The monitor thread is started and registered only for a positive timeout; zero or negative
	 * means no monitor.
	 */
	public ThrottledMailSender(int minimalIntervalSeconds, int smtpClientConnectionsTimeout) {
		this.minIntervalSeconds = minimalIntervalSeconds;
		if (0 < smtpClientConnectionsTimeout) {
			final SmtpTimeoutMonitor monitor = new SmtpTimeoutMonitor(smtpClientConnectionsTimeout);
			monitor.setName("SmtpClientConnectionsMonitor-" + ThreadNameUtil.getThreadName(monitor));
			monitor.start();
			SmtpSession.setListener(monitor);
		}
	}

	public void setLicence(String licenceUserName) {
		// Stays null until setLicence is called, and while null no suffix is added.
		this.licenceSuffix = " [SecPKI Server licenced to: " + licenceUserName + "]";
	}
	
	public boolean sendThrottledMail(final String subject, final String contentType, final String recipients,
			final String from, final String replyTo, final String msgText, final ContentItem[] attachments,
			final SmtpHostPort hostPort, final TlsClientSessionCache tlsSessionManager, final int connectTimeoutMillis,
			final int readTimeoutMillis, final boolean forceSend) throws SecSignerException {
		if (null == recipients) {
			throw new SecSignerException("Cannot send e-mail since recipient is null.");
		}
		final long currentMillis = System.currentTimeMillis();
		// Integer division truncates, so 59999 ms counts as 59 seconds and is still blocked when
		// the minimum is 60.
		final long durationSeconds = (currentMillis - lastSentMillis) / 1000;
		if (!forceSend && (durationSeconds < this.minIntervalSeconds)) {
			Logger.logWarning("E-mail about \"" + subject + "\" is not sent to the administrator," +
					" because the previous e-mail was only " + durationSeconds + " seconds ago.");
			return false;
		}
		
		// The timestamp is updated before sending, so a send that later fails still starts a new
		// interval; forced sends reset it too.
		lastSentMillis = currentMillis;
		
		String mailSubject = subject;
		// The match ignores case and needs "@vendor." after position 0, so a recipient string
		// starting with it gets no suffix.
		if ((null != this.licenceSuffix) && (0 < recipients.toLowerCase().indexOf("@vendor."))) {
			// Append the licensee to the subject of e-mails sent to the vendor:
			mailSubject = subject + this.licenceSuffix;
		}
		return sendMail(mailSubject, contentType, recipients, from, replyTo, msgText, attachments, hostPort, tlsSessionManager, connectTimeoutMillis, readTimeoutMillis);
	}
}
