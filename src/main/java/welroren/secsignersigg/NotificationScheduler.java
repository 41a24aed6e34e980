/*
 * Keeps each sys admin's stored notifications in line with what the checkers currently report, and
 * seeds initial notices. runPeriodicCheckForOrg finds users with the SysAdmin role in the org and
 * runs runPeriodicCheck for each with one shared checker list. runPeriodicCheck filters checker
 * results by the user's audience context and resolves stored entries no longer reported. It also
 * refreshes parameters of matched entries that ignore some parameters, persists unmatched results
 * as new, then stamps the periodic-check time. The load methods add the intro and latest-release
 * notices when no equal active notice exists.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import welroren.user.bo.UserRole;

public class NotificationScheduler {
	
	final NotificationDao notificationDao;
	final NotificationConfDao configDao;
	final UserIdService accessService;
	final OrgDao orgService;
	final RequestContext userService;
	final Clock clock;

	public NotificationScheduler(
			NotificationDao notificationDao,
			NotificationConfDao configDao,
			UserIdService accessService,
			OrgDao orgService,
			RequestContext userService) {
		this.clock = Clock.systemDefaultZone();
		this.notificationDao = notificationDao;
		this.configDao = configDao;
		this.accessService = accessService;
		this.orgService = orgService;
		this.userService = userService;
	}
	
	public void runPeriodicCheckForOrg(Long orgId, Connection connection, boolean isThrottled) {
		
		Logger.logInfo("Execute Periodic Notifications Check for Org " + orgId + " started.");
		
		// Built once per org call and shared by every admin in the loop. Here CertificateChecker
		// receives a CertificateCache, which the single-user path does not pass.
		final List<Checker> CHECKERS = Arrays.asList(
				new CertificateChecker(userService, connection, new CertificateCache()),
				new LicenseChecker(userService, connection),
				new MailConfigChecker(userService, connection),
				new PropertyChecker(userService, connection)	
		); 

		// getSysAdminIds returns an empty list on failure, so nothing runs then. Each user's
		// errors are logged and do not stop the next user.
		this.getSysAdminIds(orgId, connection).stream().forEach(userId -> {
			try {
				Logger.logTrace("Execute Periodic Notifications Check for Org " + orgId + " and User " + userId);
				runPeriodicCheck(userId, orgId, connection, CHECKERS, isThrottled);
			} catch (Exception e) {
				Logger.logError("Periodic job could not be executed for user " + userId + ". " + e.getMessage());
			}
		});
		
	}
	
	public void runPeriodicCheckForUser(Long userId, Long orgId, Connection connection) throws SecSignerException, BoException, SQLException, NotificationNotFoundException, IOException {

		final List<Checker> CHECKERS = Arrays.asList(
				new CertificateChecker(userService, connection),
				new LicenseChecker(userService, connection),
				new MailConfigChecker(userService, connection),
				new PropertyChecker(userService, connection)
		); 
		runPeriodicCheck(userId, orgId, connection, CHECKERS, true);
	}
	
	/**
	 * 1.Search for active notifications 
	 * 2.add missing notifications
	 * 3.remove dead notifications
	 */
	public void runPeriodicCheck(Long userId, Long orgId, Connection connection, List<Checker> checkers, boolean isThrottled) throws SecSignerException, SQLException, BoException, IOException, NotificationNotFoundException {
		
		NotificationConfiguration configuration = configDao.findOrCreateConfiguration(userId, orgId, connection);
		
		// Throttling applies only when requested. With a stamp at 10:00, a requested check is
		// skipped until 10:05. An unthrottled run always proceeds and still stamps the time at the
		// end.
		if (isThrottled && configuration.isPeriodicCheckThrottled(this.clock)) {
			Logger.logInfo("Execution ist not allowed.");
			return;
		}
		
		// Admin is always true. The first-org flag comes from comparing the org with OrgDao's
		// first org. Operations are the ServiceOperations this user has process rights for.
		NotificationSettings usrCtx = new NotificationSettingsBuilder()
				.setFirstOrgAdmin(this.orgService.getFirstOrgId(connection).equals(orgId))
				.setAdmin(true)
				.setOperations(this.getAllowedEndpoints(userId, connection))
				.build();
		
		// Results from all checkers are flattened, and any that fail the audience rule are dropped
		// before comparison with stored entries.
		final List<UserNotification> notificationFeed = checkers.stream()
				.map(c -> c.check(orgId, userId))
				.flatMap(Collection::stream)
				.filter(n -> n.matchesAudience(usrCtx))
				.collect(Collectors.toList());
		
		List<UserNotification> actives = notificationDao.findArchivedNotifications(userId, orgId, connection);
		// Starts as the whole feed. Each stored entry that finds a match removes its counterpart,
		// leaving only new results to persist.
		List<UserNotification> toPersist = new ArrayList<>(notificationFeed);
		
		for (UserNotification active : actives) {
			
			// Matching uses the stored entry's equals: same concrete class and equal parameters
			// apart from that entry's ignored names. If a type ignores a date parameter, a fresh
			// result differing only in that date still matches, and its parameters overwrite the
			// stored ones.
			Optional<UserNotification> matching = notificationFeed.stream()
					.filter(active::equals)
					.findFirst();
			
			matching.ifPresent((theMatch) -> {
				if (active.hasIgnoredParameters()) {
					try {
						notificationDao.update(active.setParameters(theMatch.getParameters()), connection);
					} catch (Exception e) {
						Logger.logError("Details update failed. " + e.getMessage());
					}
				}
				toPersist.remove(active);
			});
			
			if (!matching.isPresent()) {
				// A stored entry with no counterpart in the current feed is resolved.
				notificationDao.resolve(active.getNotificationKey(), orgId, connection);
			}
		}

		notificationDao.persistAll(toPersist, connection);

		// Stamped after persisting. If persistAll throws, the time stays unchanged and the next
		// throttled run is not skipped.
		configDao.updateConfiguration(configuration.setLastPeriodicCheckJobRun(clock), connection);
		
		Logger.logInfo("Periodic Notifications Check for org " + orgId + " were successfully executed. " 
		+ toPersist.size() + " new notifications were added.");
		
	}
	
	/**
	 * Tests every ServiceOperation. hasProcessRight returns false when the access check throws, so
	 * a failing check just leaves that operation out.
	 */
	private final List<ServiceOperation> getAllowedEndpoints(Long userId, Connection connection) {
		return Arrays.stream(ServiceOperation.values())
				.filter(operation -> this.hasProcessRight(userId, operation, connection))
				.collect(Collectors.toList());
	}
	
	public void loadInitialNotificationsForOrg(Long orgId, Connection connection) {

		Logger.logInfo("Load initial notifications for Org " + orgId + " started.");
		
		this.getSysAdminIds(orgId, connection).stream().forEach(userId -> {
			try {
				loadInitialNotificationsForUser(userId, orgId, connection);
			} catch (Exception e) {
				Logger.logError("Initial loading job could not be executed for user " + userId + ". " + e.getMessage());
			}
		});
	}
	
	public void loadInitialNotificationsForUser(Long userId, Long orgId, Connection connection) {

		// Fresh templates are built per user. contains relies on equals, so an active notice of
		// the same class with equal parameters keeps its template from being added again.
		List<UserNotification> INITIAL_TEMPLATES = Arrays.asList(
				new NotificationConfigNotice(userId, orgId),
				new ReleaseNotice(userId, orgId, SecPkiRelease.latest())
		);

		try {
			List<UserNotification> activeNotifications = notificationDao.findActiveNotifications(userId, orgId, connection);

			NotificationSettings usrCtx = new NotificationSettingsBuilder()
					.setFirstOrgAdmin(this.orgService.getFirstOrgId(connection).equals(orgId))
					.setAdmin(true)
					.setOperations(this.getAllowedEndpoints(userId, connection))
					.build();

			List<UserNotification> toPersist = INITIAL_TEMPLATES.stream()
					.filter(n -> !activeNotifications.contains(n))
					.filter(n -> n.matchesAudience(usrCtx))
					.collect(Collectors.toList());

			notificationDao.persistAll(toPersist, connection);
			Logger.logInfo("Initial notifications for user " + userId + " and org " + orgId + " were successfully loaded. " 
					+ toPersist.size() + " new notifications were added");
			
		} catch (Exception e) {
			
			// Any failure is logged here and not rethrown, so the org loop's own catch is not
			// reached.
			Logger.logError("Failed to load initial notifications for org " + orgId + ". " + e.getMessage());
			
		}
		
	}
	
	/**
	 * Looks up the group named SysAdmin in the org and maps its user roles to user id ids. Any
	 * exception yields an empty list and is logged without its message.
	 */
	public List<Long> getSysAdminIds(Long orgId, Connection connection) {
		
		try {
			Long roleId = new UserGroupDao(this.userService, null).findIdByName("SysAdmin", orgId, connection);
			return new UserRoleDao(this.userService, null).findUserRoles(roleId, orgId, connection)
					.stream()
					.map(UserRole::getUserIdId)
					.collect(Collectors.toList());
		} catch (Exception e) {
			Logger.logError("Error occured during retrieving SysAdmins for org " + orgId);
			return Collections.emptyList();
		}
		
	}

	public boolean hasProcessRight(Long userId, ServiceOperation operation, Connection connection) {
		try {
			// Passes the enum's operationName with a false flag and a null argument. An exception
			// counts as no right.
			return accessService.checkProcessAccessById(userId, operation.operationName, false, null, connection).isSuccessful();
		} catch (Exception e) {
			Logger.logWarning("Checking if user " + userId + " has process rights failed. " + e.getMessage());
			return false;
		}
	}

}
