/*
 * Holds one user's notification bookkeeping for one org: when the email job and the periodic check
 * last ran, plus the user's settings. The two throttle tests read those times. Each returns false
 * when no run is recorded, and true while less than its interval has passed since the recorded
 * run. The setters stamp the given clock's current instant and return the same object, so callers
 * can hand the result straight to a DAO update.
 */
package welroren.secsignersigg;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

public class NotificationConfiguration {

	/**
	 * Window for the periodic check. With a last run at 10:00, a check at 10:04:59 is throttled. A
	 * check at exactly 10:05 is not, because compareTo returns 0 there, not below 0.
	 */
	private final Duration PERIODIC_CHECK_THROTTLE_INTERVAL = Duration.ofMinutes(5);
	
	/**
	 * Window for reminder mail. With a last email run at 08:00, mail is throttled until 20:00.
	 */
	private final Duration MAIL_THROTTLE_INTERVAL = Duration.ofHours(12);
	
	private final Long userId;
	
	private final Long orgId;
	
	private Optional<Instant> lastEmailJobRun;
	
	private Optional<Instant> lastPeriodicCheckJobRun;
	
	private final NotificationUserSettings userSettings;
	

	public Long getUserId() {
		return userId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public Optional<Instant> getLastEmailJobRun() {
		return lastEmailJobRun;
	}

	public NotificationConfiguration setLastEmailJobRun(Clock clock) {
		this.lastEmailJobRun = Optional.of(clock.instant());
		return this;
	}

	public Optional<Instant> getLastPeriodicCheckJobRun() {
		return lastPeriodicCheckJobRun;
	}

	public NotificationConfiguration setLastPeriodicCheckJobRun(Clock clock) {
		this.lastPeriodicCheckJobRun = Optional.of(clock.instant());
		return this;
	}

	public NotificationUserSettings getUserSettings() {
		return userSettings;
	}

	public NotificationConfiguration(Long userId, Long orgId, 
			Optional<Instant> maybeLastEmailJobRun,
			Optional<Instant> maybeLastPeriodicCheckJobRun,
			NotificationUserSettings userSettings) {
		this.userId = userId;
		this.orgId = orgId;
		this.lastEmailJobRun = maybeLastEmailJobRun;
		this.lastPeriodicCheckJobRun = maybeLastPeriodicCheckJobRun;
		this.userSettings = userSettings;
	}
	
	/**
	 * Starts with no recorded runs, so neither throttle applies until a setter stamps a time.
	 * Settings start as a fresh default NotificationUserSettings.
	 */
	public NotificationConfiguration(Long userId, Long orgId) {
		this.userId = userId;
		this.orgId = orgId;
		this.lastEmailJobRun = Optional.empty();
		this.lastPeriodicCheckJobRun = Optional.empty();
		this.userSettings = new NotificationUserSettings();
	}

	public boolean isPeriodicCheckThrottled(Clock clock) {
		return checkPeriodicCheckThrottle(clock);
	}
	
	public boolean isMailThrottled(Clock clock) {
		return checkMailThrottle(clock);
	}
	
	private final boolean checkPeriodicCheckThrottle(Clock clock) {
		if (lastPeriodicCheckJobRun.isPresent()) {
			// If the stored time is later than the clock's now, Duration.between is negative and
			// still compares below the interval, so the check counts as throttled.
			final boolean throttle = Duration
					.between(lastPeriodicCheckJobRun.get(), clock.instant())
					.compareTo(PERIODIC_CHECK_THROTTLE_INTERVAL) < 0;
			if (throttle) {
				Logger.logInfo("Periodic Notification Check execution should be throttled.");
			}
			return throttle;
		}
		return false;
	}
	
	private final boolean checkMailThrottle(Clock clock) {
		if (lastEmailJobRun.isPresent()) {
			final boolean throttle = Duration
					.between(lastEmailJobRun.get(), clock.instant())
					.compareTo(MAIL_THROTTLE_INTERVAL) < 0;
			if (throttle) {
				Logger.logInfo("Send Mail Job Execution should be throttled.");
			}
			return throttle;

		}
		return false;
	}

	@Override
	public String toString() {
		return "Configurations{" +
				"PERIODIC_CHECK_THROTTLE_INTERVAL=" + PERIODIC_CHECK_THROTTLE_INTERVAL +
				", MAIL_THROTTLE_INTERVAL=" + MAIL_THROTTLE_INTERVAL +
				", userId=" + userId +
				", orgId=" + orgId +
				", maybeLastEmailJobRun=" + lastEmailJobRun +
				", maybeLastPeriodicCheckJobRun=" + lastPeriodicCheckJobRun +
				", userSettings=" + userSettings +
				'}';
	}
}
