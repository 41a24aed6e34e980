/*
 * Lists the states an identity verification can report; the service's text values are mapped to
 * them by exact constant name.
 */
package welroren.secsignersigg;

public enum IdentityVerificationState {

	UNVERIFIED,
	COMMUNICATION_VERIFIED,
	LAWFUL_VERIFICATION_REQUESTED,
	LAWFUL_VERIFICATION_STARTED,
	LAWFULLY_VERIFIED,
	LAWFULLY_VERIFIED_HIGH,
	CANCELLED,
	ERROR,
	TIMEOUT;

	public static IdentityVerificationState parseState(String name) {
		return IdentityVerificationState.valueOf(name);
	}

}
