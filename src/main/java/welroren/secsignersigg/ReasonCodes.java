package welroren.secsignersigg;

/**
 * The certificate type codes of a verification result (SignerSettings.getVersion(), text key
 * 10100000 + code).
 */
public final class ReasonCodes {

	private ReasonCodes() {
	}

	/**
	 * Tells whether the certificate type allows signing, as the verifier accepts it for a signer
	 * certificate without the signing key usage (types 0, 1, 3 and 6).
	 *
	 * @param code
	 *          The certificate type code.
	 * @return {@code true} for a type that counts as a valid signer certificate.
	 */
	public static boolean isSuccess(final int code) {
		// Any other code, negative codes included, counts as not valid.
		return code == 0 || code == 1 || code == 3 || code == 6;
	}
}
