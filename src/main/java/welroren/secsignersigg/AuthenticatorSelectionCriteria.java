/*
 * Holds the authenticator selection options for a credential creation request and turns them into
 * a map for serialization. toMap adds only the fields that are set, writing the two enums as their
 * wire strings via getValue and residentKey as given, so with all four null it returns an empty
 * map.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

public class AuthenticatorSelectionCriteria {
	private AuthenticatorAttachment authenticatorAttachment;
	private Boolean requireResidentKey;
	private UserVerificationRequirement userVerification;
	private String residentKey;

	public AuthenticatorSelectionCriteria(
		final AuthenticatorAttachment authenticatorAttachment, final Boolean requireResidentKey,
		final String residentKey, final UserVerificationRequirement userVerification) {
		this.authenticatorAttachment = authenticatorAttachment;
		this.requireResidentKey = requireResidentKey;
		this.userVerification = userVerification;
		this.residentKey = residentKey;
	}


	public Map<String, Object> toMap() {
		final Map<String, Object> mapRepresenation = new HashMap<String, Object>();

		if (this.authenticatorAttachment != null) {
			mapRepresenation.put("authenticatorAttachment", this.authenticatorAttachment.getValue());
		}

		if (this.requireResidentKey != null) {
			mapRepresenation.put("requireResidentKey", this.requireResidentKey);
		}

		if (this.residentKey != null) {
			mapRepresenation.put("residentKey", this.residentKey);
		}

		if (this.userVerification != null) {
			mapRepresenation.put("userVerification", this.userVerification.getValue());
		}

		return mapRepresenation;
	}


	@Override
	public String toString() {
		// Null enums print as "null" here instead of failing on getValue.
		return "[authenticatorAttachment=" + (this.authenticatorAttachment != null ? this.authenticatorAttachment.getValue() : "null") +
			", requireResidentKey=" + this.requireResidentKey + ", userVerification=" +
			(this.userVerification != null ? this.userVerification.getValue() : "null") + "," + "residentKey=" +
			this.residentKey + "]";
	}


	/**
	 * Only the attachment and user verification have getters; requireResidentKey and residentKey
	 * are reachable only through toMap and toString.
	 */
	public AuthenticatorAttachment getAuthenticatorAttachment() {
		return this.authenticatorAttachment;
	}


	public UserVerificationRequirement getUserVerification() {
		return this.userVerification;
	}
}
