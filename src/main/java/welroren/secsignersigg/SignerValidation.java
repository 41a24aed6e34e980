package welroren.secsignersigg;

/**
 * Result of the validation of a signer certificate: key usage, chain validation result, the chain
 * and the CA type found for it.
 */
public class SignerValidation {

	private final boolean keyUsageValid;
	private final boolean authoritative;
	private final int validationResult;
	private final boolean compromised;
	private final boolean legacy;
	private final CertificateBase[] chain;
	/**
	 * Null when no issuer in the chain is known to the CA store.
	 */
	private final Integer caType;

	/**
	 * @param keyUsageValid whether the key usage allows signing
	 * @param authoritative whether qualified signing is required independent of the key usage
	 * @param validationResult the chain validation result: 1 valid, -1 undetermined, else invalid
	 * @param compromised whether the CA type marks the certificate as compromised
	 * @param legacy whether the CA type excludes the qualified signature check
	 * @param chain the validated certificate chain
	 * @param caType the CA type of the first issuer known to the CA store, or null
	 */
	public SignerValidation(boolean keyUsageValid, boolean authoritative, int validationResult, boolean compromised,
			boolean legacy, CertificateBase[] chain, Integer caType) {
		this.keyUsageValid = keyUsageValid;
		this.authoritative = authoritative;
		this.validationResult = validationResult;
		this.compromised = compromised;
		this.legacy = legacy;
		// The chain array is stored as given, and getChain returns that same array, so later
		// changes by the caller show here.
		this.chain = chain;
		this.caType = caType;
	}

	public boolean isKeyUsageValid() {
		return keyUsageValid;
	}

	public boolean isAuthoritative() {
		return authoritative;
	}

	public int getValidationResult() {
		return validationResult;
	}

	public boolean isCompromised() {
		return compromised;
	}

	public boolean isLegacy() {
		return legacy;
	}

	public CertificateBase[] getChain() {
		return chain;
	}

	/**
	 * Returns the CA type given to the constructor, which may be null.
	 */
	public Integer getIntegerOrNull() {
		return caType;
	}
}
