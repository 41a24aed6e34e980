package welroren.secsignersigg;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for the implementation of all different notifications.
 */
public abstract class UserNotification {

	/**
	 * Always null in this class; getId therefore returns null.
	 */
	private final Long id = null;

	private final Long userId;

	private final Long orgId;

	private final NotificationRefId notificationKey;

	private Map<String, Object> parameters;

	private boolean visible;

	private boolean displayed;

	/**
	 * Empty until show is called, and emptied again by hide. It is never null.
	 */
	private Optional<Instant> displayedAt;

	private boolean mailable;

	/**
	 * Empty until the first recordSend. isRepeatIntervalElapsed treats empty as elapsed.
	 */
	private Optional<Instant> lastSentAt;

	/**
	 * Starts at 0 and only grows through recordSend. isNeverSent, isSendCountAtMost and
	 * withUnreadMarker all read it, so 0 means never sent.
	 */
	private Long sendCount;

	private final Instant createdAt;

	/**
	 * Once markSilent sets this, nothing in this class clears it.
	 */
	private boolean silent;
	
	/**
	 * The creation time and the notification key are set here, not taken from arguments; the send
	 * count starts at 0.
	 */
	protected UserNotification(@NotNull Long userId,
							@NotNull Long orgId,
							@NotNull Map<String, Object> parameters,
							boolean mailable) {
		this.userId = userId;
		this.orgId = orgId;
		// Each instance gets a fresh key, so two notifications that are equal by parameters still
		// carry different keys.
		this.notificationKey = NotificationRefId.create();
		// The map is kept by reference. Later changes by the caller therefore change equality and
		// the parameter getters.
		this.parameters = parameters;
		this.createdAt = Instant.now();
		this.displayedAt = Optional.empty();
		this.lastSentAt = Optional.empty();
		this.mailable = mailable;
		this.sendCount = 0L;
	}

	//GENERAL
	public Long getId() {
		return id;
	}

	public Long getUserId() {
		return userId;
	}

	public Long getOrgId() {
		return orgId;
	}

	/**
	 * Resolved from the runtime subclass, so every concrete subclass needs an entry in
	 * UserNotificationType or this throws IllegalArgumentException.
	 */
	public UserNotificationType getType() {
		return UserNotificationType.fromHandlerClass(this.getClass());
	}

	public String getTypeName() {
		// Throws like getType for an unregistered subclass.
		return getType().name();
	}

	public abstract boolean isDismissable();

	public abstract boolean isActive();

	// TEXT
	/**
	 * Renders the body text of this notification for a given locale and organization theme.
	 *
	 * @param locale the {@link Locale} to use for localizing the content
	 * @param orgTheme the {@link OrgTheme} specifying the organizational branding context
	 * @return a {@link StringBuilder} containing the body text
	 */
	public abstract StringBuilder renderBody(Locale locale, OrgTheme orgTheme);

	// MAIL
	
	/**
	 * Reminder template of this notification.
	 * @return reminder template, if any
	 */
	public abstract Optional<SignatureRequestBase> getReminderTemplate();

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public NotificationRefId getNotificationKey() {
		return notificationKey;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isDisplayed() {
		return displayed;
	}

	public boolean isMailable() {
		return mailable;
	}

	public Optional<Instant> getLastSentAt() {
		return lastSentAt;
	}

	public Instant getCreatedAt() {
		return createdAt;
	}

	public Long getSendCount() {
		return sendCount;
	}

	public Optional<Instant> getDisplayedAt() {
		return displayedAt;
	}

	public boolean isSilent() {
		return silent;
	}

	/**
	 * Returns the string parameter with the specified name, if present.
	 */
	public Optional<String> getStringParameter(String parameterName) {
		// A value stored under the name with another type yields empty, the same as a missing
		// name.
		return Optional.ofNullable(parameters.get(parameterName))
				.filter(String.class::isInstance)
				.map(String.class::cast);
	}

	/**
	 * Returns long parameter with specified parameterKey
	 */
	public Optional<Long> getLongParameter(String parameterName) {
		// Only Long values pass. An Integer 5 stored under the name yields empty, not 5.
		return Optional.ofNullable(parameters.get(parameterName))
				.filter(Long.class::isInstance)
				.map(Long.class::cast);
	}
	
	/**
	 * Subclasses override this to leave parameters out of equals; the default list is empty, so
	 * every parameter counts.
	 */
	public List<String> getIgnoredParameterNames() {
		// A new list is built on each call. The default empty list means every parameter takes
		// part in equals.
		return new ArrayList<>();
	}
	
	public boolean hasIgnoredParameters() {
		return !getIgnoredParameterNames().isEmpty();
	}

	public UserNotification setParameters(Map<String, Object> parameters) {
		// Replaces the whole map. hashCode ignores parameters, so an instance already in a hash
		// set keeps its bucket, but its equality changes.
		this.parameters = parameters;
		return this;
	}
	
	public UserNotification show() {
		this.displayed = true;
		// Showing also makes the notification visible; hiding clears the display time but leaves
		// visibility unchanged.
		this.displayedAt = Optional.ofNullable(Instant.now());
		this.visible = true;
		return this;
	}

	public UserNotification hide() {
		this.displayed = false;
		this.displayedAt = Optional.empty();
		return this;
	}
	
	public UserNotification makeVisible() {
		this.visible = true;
		return this;
	}

	public UserNotification makeInvisible() {
		this.visible = false;
		return this;
	}
	
	/**
	 * A silent notification is shown as well, so it counts as displayed.
	 */
	public UserNotification markSilent() {
		this.silent = true;
		this.show();
		return this;
	}

	public boolean isHidden() {
		// Depends only on displayed, so a hidden notification may still be visible.
		return !this.displayed;
	}

	
	public boolean isInactive() {
		return !isActive();
	}

	public boolean isActiveNonSilent() {
		return this.isActive() && !this.isSilent();
	}
	
	
	//AUDIENCE
	/**
	 * Equality is determined by comparing the parameters of two objects.
	 * Additionally, it is ensured that both objects are of the same class.
	 * However, there can be exceptions to this rule.
	 * Therefore, parameters can also be excluded using the getIgnoredParameterNames method.
	 * @param o other Object, which is compared to this instance
	 * @return true if the Objects have equal parameters except ignored keys
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The classes must match exactly, so a subclass instance never equals an instance of its
		// parent.
		if (o == null || getClass() != o.getClass()) return false;
		UserNotification that = (UserNotification) o;
		return hasSameParametersExcept(this.getParameters(), that.getParameters(), this.getIgnoredParameterNames());
	}

	/**
	 * Copies are made so removing ignored keys leaves both notifications' own maps untouched. The
	 * ignore list comes from this side only, so the result can differ when the arguments are
	 * swapped.
	 */
	private final boolean hasSameParametersExcept(Map<String, Object> params1, Map<String, Object> params2, List<String> parameterNamesToIgnore) {
		// A null parameter map on either side throws NullPointerException here.
		Map<String, Object> copy1 = new HashMap<>(params1);
		Map<String, Object> copy2 = new HashMap<>(params2);

		for (String key : parameterNamesToIgnore) {
			copy1.remove(key);
			copy2.remove(key);
		}

		return copy1.equals(copy2);
	}

	/**
	 * Retrieves the audience rule of the notification to be evaluated.
	 */
	public abstract NotificationConfig getAudienceRule();

	/**
	 * The notification is matched against the requesting user's context to determine whether it should be displayed or not.
	 * @param context
	 * @return true if the context fulfills the audience targeting of the notification.
	 */
	public boolean matchesAudience(NotificationSettings context) {
		// A null audience rule throws NullPointerException.
		return this.getAudienceRule().isApplicable(context);
	}

	// LIFE CYCLE
	
	/**
	 * Retrieves the mail content of this notification. 
	 * This consists of the subject and the body of the reminder mail.
	 * @param lang
	 * @param theme
	 * @return the mail content, if available
	 */
	public abstract Optional<ReminderMailContent> getMailContent(Locale lang, OrgTheme theme);
	
	/**
	 * Checks whether this notification is due for sending a reminder mail.
	 * 
	 * @param maxReminderCount
	 * @param repeatInterval
	 * @return true if it is sent at the first time or when it is active, the send count is lower or equal then the maxReminderCount and 
	 * 		sufficient time to the last send time has elapsed.
	 */
	public boolean isDue(Long maxReminderCount, Duration repeatInterval) {
		// A notification never sent is always due, even when inactive. Otherwise it must be
		// active, within the count limit and past the interval. E.g. max 3 allows sends at counts
		// 1, 2 and 3, so up to 4 mails in all.
		return this.isNeverSent() || (
				this.isActive() && this.isSendCountAtMost(maxReminderCount) && this.isRepeatIntervalElapsed(repeatInterval)
		);
	}

	private final boolean isNeverSent() {
		// Objects.equals keeps a null count from throwing here. A null count is treated as already
		// sent.
		return Objects.equals(this.sendCount,0L);
	}
	
	/**
	 * Updates the notification send time and send count.
	 */
	public UserNotification recordSend() {
		// The count is unboxed, so a null count throws NullPointerException.
		this.sendCount += 1;
		this.lastSentAt = Optional.of(Instant.now());
		return this;
	}
	
	public UserNotification disableMail() {
		this.mailable = false;
		// isDue does not read this flag, so mail scheduling must check isMailable separately.
		return this;
	}

	/**
	 * A null maximum or a null send count throws NullPointerException when unboxed.
	 */
	private final boolean isSendCountAtMost(Long maximum) {
		return sendCount <= maximum;
	}

	/**
	 * Checks if the minimum time interval between notifications has elapsed.
	 * @param repeatInterval
	 * @return true if it is the first time or the repeat interval is elapsed.
	 */
	private final boolean isRepeatIntervalElapsed(Duration repeatInterval) {
		// Strictly after: at exactly the last send plus the interval it is not yet elapsed.
		return lastSentAt
				   .map(last -> last.plus(repeatInterval).isBefore(Instant.now()))
				   .orElse(true);
	}

	// TECHNICAL
	@Override
	public int hashCode() {
		// Uses only the class name, so it stays consistent with equals, which needs matching
		// classes; all notifications of one type share a bucket.
		return getClass().getTypeName().hashCode();
	}

	/**
	 * The comparison unboxes sendCount, so a null count throws NullPointerException.
	 */
	protected String withUnreadMarker(String base) {
		// Only notifications already sent at least once get the bell marker.
		if (sendCount > 0L) {
			return "\uD83D\uDD14 " + base;
		}
		return base;
	}


}
