package welroren.secsignersigg;

import java.util.UUID;

/**
 * The reference ID of one user notification: a random UUID, stored in its text form. The
 * notification DAO finds, archives and resolves a notification by it.
 */
public final class NotificationRefId {

	private final UUID id;

	private NotificationRefId(UUID id) {
		this.id = id;
	}

	/**
	 * Creates the ID of a new notification.
	 */
	public static NotificationRefId create() {
		// A random version 4 UUID with 122 random bits.
		return new NotificationRefId(UUID.randomUUID());
	}

	/**
	 * Reads an ID back from its text form; an invalid text throws IllegalArgumentException.
	 */
	public static NotificationRefId fromString(String text) {
		// A null text throws NullPointerException, not IllegalArgumentException.
		return new NotificationRefId(UUID.fromString(text));
	}

	@Override
	public String toString() {
		// The lowercase 36-character form, e.g. 8-4-4-4-12 hex digits, which fromString reads
		// back.
		return id.toString();
	}
}
