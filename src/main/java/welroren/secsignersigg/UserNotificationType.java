package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Enum representing the different types of notifications.
 */
public enum UserNotificationType {

    // Static Informational Notices (one-time or non-reappearing notices)
    INTRO_NOTIFICATIONS(
            "intro_notifications",
            NotificationConfigNotice.class, false,false
    ),
    /**
     * Each constant needs its own handler class. Reusing one makes fromHandlerClass return only
     * the later constant, so getType is wrong for the earlier one.
     */
    NEW_RELEASE(
            "new_release",
            ReleaseNotice.class, false, false
    ),

    // Certificate-related notifications
    CERTIFICATE_EXPIRING(
            "certificate_expiring",
            CertificateExpiryInfo.class, true, false
    ),
    CERTIFICATE_EXPIRED(
            "certificate_expired",
            CertificateExpiryWarning.class, true,true
    ),
    CERTIFICATE_VALIDATION_ERROR(
            "certificate_validation_error",
            CertificateNotification.class, true,true
    ),

    // Push notification certificate-related notifications
    CERTIFICATE_PUSH_NOTIFICATION_EXPIRING(
            "certificate_push_expiring",
            PushExpiryInfo.class, true,false
    ),
    CERTIFICATE_PUSH_NOTIFICATION_EXPIRED(
            "certificate_push_expired",
            PushExpiryWarning.class, true,true
    ),
    CERTIFICATE_PUSH_NOTIFICATION_VALIDATION_ERROR(
            "certificate_push_validation_error",
            PushRegistrationNotice.class, true,true
    ),

    // Mail Configuration
    MAIL_SERVER_SETTING_MISSING(
            "mail_server_smptp_setting_missing",
            MailConfigNotice.class, true,true
	),

    // Push notification configuration
    PROPERTY_DEPRECATED_PUSH_NOTIFICATION(
            "property_deprecated_push_notification",
            PushSettingsNotification.class, true,false
    ),

	//License limit notifications
    LICENSE_LIMIT_EXCEEDED(
            "license_limit_exceeded",
            LimitExceededNotification.class, true, true
    ),
    LICENSE_LIMIT_REACHED(
            "license_limit_reached",
            LimitReachedNotification.class, true, true
    ),
    LICENSE_LIMIT_WARNING(
            "license_limit_warning",
            RemainingQuotaNotification.class, true, false
    );
	
	
    // ====== Fields ======
    private final String key;
    /**
     * Third constructor argument of each constant. Only the two informational notices pass false.
     */
    private final boolean immediate;

    /**
     * Fourth constructor argument. The two notices and the certificate-expiring, push-expiring,
     * deprecated-property and limit-warning types pass false. All the others pass true.
     */
    private final boolean critical;
   
	private final Class<? extends UserNotification> handlerClass;
   
	// ====== Constants ======
	private static final Map<String, UserNotificationType> keyLookup = new HashMap<>();
	/**
	 * Keyed by getTypeName of each handler class. fromHandlerClass must produce exactly the same
	 * string to find a match.
	 */
	private static final Map<String, UserNotificationType> typeNameLookup = new HashMap<>();
	
	static {
		// Keys and handler class names must be unique across constants; a duplicate silently
		// replaces the earlier entry.
		for (UserNotificationType type : values()) {
			keyLookup.put(type.getKey(), type);
			typeNameLookup.put(type.getHandlerClass().getTypeName(), type);
		}
	}
	
	// ====== Constructor ======
	UserNotificationType(String key, Class<? extends UserNotification> handlerClass, boolean immediate, boolean critical) {
		this.key = key;
		this.handlerClass = handlerClass;
		this.immediate = immediate;
		this.critical = critical;
	}

	// ====== Getter ======
	public String getKey() {
		return key;
	}

	/**
	 * The return type is raw. The constructor's parameter type still ensures every stored class
	 * extends UserNotification.
	 */
	public Class getHandlerClass() {
		return handlerClass;
	}

	public boolean isImmediate() {
		return immediate;
	}

	public boolean isCritical() {
		return critical;
	}

	// ====== Utility Methods ======
	/**
	 * Returns the UserNotificationType corresponding to the key.
	 *
	 * @param key the string key of the notification type (case-insensitive)
	 * @return the matching UserNotificationType
	 * @throws IllegalArgumentException if no matching type exists
	 */
	public static UserNotificationType fromKey(String key) {
		// The input is lowercased before lookup, so stored keys must stay lowercase. A null key
		// throws NullPointerException.
		return Optional.ofNullable(keyLookup.get(key.toLowerCase()))
				.orElseThrow(() -> new IllegalArgumentException("Unknown key: " + key));
	}

	/**
	 * Returns the UserNotificationType corresponding to the given handler class.
	 *
	 * @param handlerClass the class of the notification handler
	 * @return the matching UserNotificationType
	 * @throws IllegalArgumentException if no matching type exists
	 */
	public static UserNotificationType fromHandlerClass(Class<? extends UserNotification> handlerClass) {
		// Looks up by class name, so only the exact registered class matches, not a subclass of
		// it.
		return Optional.ofNullable(typeNameLookup.get(handlerClass.getTypeName()))
				.orElseThrow(() -> new IllegalArgumentException("Unknown handler class: " + handlerClass));
	}

}
