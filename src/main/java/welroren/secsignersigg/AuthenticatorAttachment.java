/*
 * Names the two authenticator attachments with their wire strings and resolves a string back to a
 * constant.
 */
package welroren.secsignersigg;

public enum AuthenticatorAttachment {
	PLATFORM("platform"), CROSS_PLATFORM("cross-platform");
	private final String value;

	AuthenticatorAttachment(final String value) {
		this.value = value;
	}


	public String getValue() {
		return this.value;
	}


	/**
	 * Matching ignores case, so "PLATFORM" also finds PLATFORM; an unknown or null value yields
	 * null rather than an exception.
	 */
	public static AuthenticatorAttachment fromValue(final String value) {
		for (final AuthenticatorAttachment candidate : values()) {
			if (candidate.value.equalsIgnoreCase(value)) {
				return candidate;
			}
		}

		return null;
	}
}
