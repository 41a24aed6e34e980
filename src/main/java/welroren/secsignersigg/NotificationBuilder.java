package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * Builder for constructing a fully configured {@link UserNotification} instance.
 *
 * <p>All builder methods return the builder itself to allow fluent chaining.
 *
 * <p>This builder does not validate domain logic or business constraints; it is purely
 * a construction helper for notification instances.
 *
 */
public class NotificationBuilder {
    /**
     * Fields are read by the handler's builder constructor; this class copies nothing into the
     * notification itself.
     */
    private final Long userId;
    private final Long orgId;
    private final Long id;
    private final UserNotificationType type;
    private final NotificationRefId notificationKey;
    private Map<String, Object> parameters = new HashMap<>();
    private boolean visible;
    private boolean collapsible;

    private Instant dueTime;
    private boolean closeable;
    private Instant expiry;

    private Instant createdAt;
    private boolean silent;

    private Long count;

    /**
     * Creates a new builder instance with mandatory identification fields.
     *
     * <p>The {@code createdAt} timestamp is initialized to the current time but may
     * be overridden using {@link #setCreatedAt(Instant)}.
     *
     */
    public NotificationBuilder(
            Long userId,
            Long orgId,
            Long id,
            UserNotificationType type,
            NotificationRefId notificationKey
    ) {
        this.userId = userId;
        this.orgId = orgId;
        this.id = id;
        this.notificationKey = notificationKey;
        this.type = type;

        // Set here so a built notification has a creation time even when setCreatedAt is never
        // called.
        this.createdAt = Instant.now();
    }

    /** Sets the notification-specific key-value parameters. */
    public NotificationBuilder setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
        return this;
    }

    /** Sets whether the notification is visible. */
    public NotificationBuilder setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** Sets whether the notification may be collapsed. */
    public NotificationBuilder setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        return this;
    }

    /** Sets the due time of the notification. */
    public NotificationBuilder setDueTime(Instant dueTime) {
        this.dueTime = dueTime;
        return this;
    }

    /** Sets the expiration timestamp of the notification. */
    public NotificationBuilder setExpiry(Instant expiry) {
        this.expiry = expiry;
        return this;
    }

    /** Sets whether the notification may be closed by the user. */
    public NotificationBuilder setCloseable(boolean closeable) {
        this.closeable = closeable;
        return this;
    }

    /** Sets whether the notification is silent. */
    public NotificationBuilder setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    /** Overrides the default creation timestamp. */
    public NotificationBuilder setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public NotificationBuilder setCount(Long count) {
        this.count = count;
        return this;
    }

    /**
     * Constructs the final notification instance.
     *
     * <p>The concrete handler class is resolved by the associated {@link UserNotificationType}.
     * The handler must expose a builder-based constructor for instance creation.
     *
     * @return the constructed {@link UserNotification} instance
     */
    public UserNotification build()
            throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        //noinspection unchecked
        return (UserNotification) type.getHandlerClass().getConstructor(NotificationBuilder.class).newInstance(this);
    }
}
