/*
 * Sends reminder emails for an org's pending notifications. sendMailJobs proceeds only for the org
 * that OrgDao reports as the first org. It then runs sendMailJob for each pending notification and
 * logs a failure per notification without stopping the loop. sendMailJob loads or creates the
 * user's configuration and stops when mail is throttled or the notification is not due. Otherwise
 * it calls sendReminderMail when English content exists. sendReminderMail resolves the recipient
 * with findRecipient, stamps the configuration's last email run and sends through an email
 * pattern.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;

public class NotificationMailJob {
	
	final NotificationDao notificationDao;
	final NotificationConfDao configDao;
	final OrgDao firstOrgService;
	final RequestContext userService;
	/**
	 * Fixed to the system default zone at construction. It is used both for throttle tests and for
	 * the last-email timestamp.
	 */
	final Clock clock;

	public NotificationMailJob(
			NotificationDao notificationDao,
			NotificationConfDao configDao,
			OrgDao firstOrgService,
			RequestContext userService
	) {
		this.clock = Clock.systemDefaultZone();
		this.notificationDao = notificationDao;
		this.configDao = configDao;
		this.firstOrgService = firstOrgService;
		this.userService = userService;
	}

	public void sendMailJobs(Long orgId, Connection connection) throws BoException, SecSignerException, SQLException, IOException {

		Logger.logInfo("Execute Send Notifications Mail Job for Org " + orgId + " started.");

		// A null orgId never equals the first org id, so it also returns here before any
		// notification query.
		if (!firstOrgService.getFirstOrgId(connection).equals(orgId)) {
			Logger.logInfo("Currently Mail Job executions is only allowed for first org");
			return;
		}

		// Each notification gets its own try block, so one failing send does not stop the others.
		// Only the key is logged, not the exception.
		notificationDao.findPendingNotifications(orgId, connection).stream().forEach(notification -> {
			try {
				sendMailJob(notification, orgId, connection);
			} catch (Exception e) {
				Logger.logError("Execute Send Mail Job for notification " + notification.getNotificationKey() + " failed.");
			}
		});

	}

	public void sendMailJob(UserNotification notification, Long orgId, Connection connection) throws BoException, SecSignerException, SQLException, IOException {

		NotificationConfiguration configuration = configDao.findOrCreateConfiguration(
		notification.getUserId(), notification.getOrgId(),
				connection);

		// The throttle is per user. Once sendReminderMail stamps lastEmailJobRun and passes it to
		// updateConfiguration, later notifications for that user are skipped for 12 hours: a send
		// at 08:00 blocks them until 20:00.
		if (configuration.isMailThrottled(this.clock)) {
			Logger.logInfo("Sent Mail Job Execution is not allowed.");
			return;
		}

		Long userId = notification.getUserId();

		if (configuration.getUserSettings().isNotificationEnabled(notification.getType())) {
			Logger.logInfo("User " + userId + " opted out to receive the mail reminder for notification " + notification.getType().name());
			notificationDao.disableMailReminder(notification.getNotificationKey(), orgId, connection);

			return;
		}

		// Reminder frequency is passed as the maximum send count and the interval days become a
		// Duration. With a frequency of 3 and 2 days, a never-sent notification is due at once.
		// Otherwise it must be active, have a send count of at most 3, and have lastSentAt plus 2
		// days before now.
		if (!notification.isDue(configuration.getUserSettings().getReminderFrequency(),
				Duration.ofDays(
						configuration.getUserSettings().getReminderIntervalInDays()))) {
			Logger.logInfo("Reminder mail for Notification " + notification.getNotificationKey() + " and User " + userId + " will not be sent.");
			return;
		}

		// Check if mail content is available
		if (notification.getMailContent(Locale.ENGLISH, new OrgTheme(orgId)).isPresent()) {
			sendReminderMail(notification, configuration, orgId, userId, connection);
		} else {
			Logger.logTrace("Reminder mail content for Notification " + notification.getNotificationKey() + " with Type " + notification.getType().getKey()  + " and User " + userId + " not available.");
		}

	}

	private final void sendReminderMail(UserNotification notification, NotificationConfiguration configuration, Long orgId, Long userId, Connection connection) {


		// Increment reminder count
		if (notificationDao.incrementReminder(notification.getNotificationKey(), orgId, connection))
		{
			Logger.logInfo("Email succesfully sent. Notification " + notification.getNotificationKey() + " User " + userId + " Org " + orgId);
		}

		try {

			// Get user information
			final Optional<Recipient> optionalRecipient = findRecipient(orgId, userId, connection);
			if (!optionalRecipient.isPresent()) {
				Logger.logWarning("Cannot sent notification reminder mail to user " + userId + " due to missing email address.");
				return;
			}

			Recipient recipient = optionalRecipient.get();

			// Mail content in the recipient's language
			Optional<ReminderMailContent> optionalContent = notification.getMailContent(recipient.getLocale(), new OrgTheme(orgId));
			if (!optionalContent.isPresent()) {
				Logger.logWarning("Reminder mail content not available for Notification " + notification.getNotificationKey());
				return;
			}

			// Stamped only after both a recipient and localized content are found. A missing
			// address or missing content therefore does not start the 12-hour throttle.
			configDao.updateConfiguration(configuration.setLastEmailJobRun(clock), connection);

			// Sending notification mail
			Map<String, String> params = new HashMap<String, String>();
			params.put("%SUBJECT%", optionalContent.get().getSubject());
			params.put("%BODY%", optionalContent.get().getBody());

			this.userService.flush();
			this.userService.bindConnection(Connection.class, connection);
			EmailPatternUtils.create(73, orgId).addRecipient(recipient.toMailRecipient()).addParameters(params).send(
					recipient.getLocale().toLanguageTag(), connection);

		} catch (Exception e) {
			Logger.logError("Sending notification mail failed. " + e.getMessage());
		}

	}
	
	/**
	 * Resolves the numeric id to a UserId, then reads name and address from a person (type 1) or
	 * an ID profile (type 17). Any other type leaves the address null, so the result is empty. A
	 * lookup error in either branch is logged and ends the same way as a missing address.
	 */
	public Optional<Recipient> findRecipient(Long orgId, Long userId, Connection connection) throws SQLException, SecSignerException {
		
		UserId userIdObj = new UserIdService(this.userService, null).findUserId(userId, connection);
		
		String emailAddress = null;
		String nickName = null;
		String firstName = null;
		String lastName = null;
		int lang = 0;
		
		// user id of a person
		if (userIdObj.getUserIdTypeId().longValue() == 1L) {
			PersonDao pDao = new PersonDao(userService, null);
			try {
				Person person = pDao.loadPerson(connection, userIdObj.getPersonId(), false);
				nickName = person.getTitle();
				firstName = person.getFirstName();
				lastName = person.getLastName();
				emailAddress = person.getEmail();
				
			} catch (SQLException | SecSignerException e) {
				Logger.logException(e);
			}
		// user id of an ID profile
		} else if (userIdObj.getUserIdTypeId().longValue() == 17L) {
			IdProfileDao pDao = new IdProfileDao(userService, null);
			IdProfile userProfile;
			try {
				userProfile = pDao.findByUserIdId(userIdObj.getId(), connection);
				nickName = userProfile.getTitle();
				firstName = userProfile.getFirstName();
				lastName = userProfile.getLastName();
				emailAddress = userProfile.getEmailAddress();
				lang = LanguageDao.getLanguageId(userProfile.getLanguage());
			} catch (SecSignerException sse) {
				Logger.logException(sse);
			} 
		}
		
		// lang is still 0 for persons, for unresolved profile languages and for failed lookups.
		// Those recipients fall back to the request context's language.
		if (lang < 1) {
			lang = LanguageDao.getLanguageId(userService.getLocale().getLanguage());
		}
		
		Locale locale = LanguageDao.getLocale(lang);
		if (StringUtil.isNullOrEmpty(emailAddress)) {
			Logger.logWarning("Cannot sent notification reminder mail to user " + userIdObj + " due to missing email address.");
			return Optional.empty();
		}
		
		return Optional.of(new Recipient(emailAddress, nickName, firstName, lastName, locale));
		
	}
	
	/**
	 * Mail target built by findRecipient. toMailRecipient names the Signer2 by the email address
	 * and passes the stored title on as its nick name.
	 */
	public class Recipient {

		private String email;
		private String title;
		private String firstName;
		private String lastName;
		private Locale locale;

		public Recipient(String email, String nickName, String firstName, String lastName, Locale locale) {
			this.email = email;
			this.title = nickName;
			this.firstName = firstName;
			this.lastName = lastName;
			this.locale = locale;

		}

		public Signer2 toMailRecipient() {
			Signer2 user = Signer2.ofName(this.email);
			user.setNickName(title);
			user.setFirstName(firstName);
			user.setLastName(lastName);

			return user;
		}
		
		public String getEmail() {
			return email;
		}

		public Locale getLocale() {
			return locale;
		}

	}

}
