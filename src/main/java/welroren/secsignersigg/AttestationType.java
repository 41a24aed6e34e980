/*
 * Maps each attestation kind to its lowercase wire string, where SELF becomes "basic_surrogate"; a
 * null argument fails in the switch with a NullPointerException.
 */
package welroren.secsignersigg;

public enum AttestationType {
	NONE,
	BASIC,
	ATTCA,
	SELF,
	AnonymizationCA;

	public static String toWireValue(final AttestationType attestationType) {
		switch (attestationType) {
			case NONE:
				return "none";
			case BASIC:
				return "basic_full";
			case SELF:
				return "basic_surrogate";
			case ATTCA:
				return "attca";
			case AnonymizationCA:
				return "anonca";
			default:
				return "";
		}
	}
}
