package welroren.secsignersigg;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Set;

/**
 * Tells whether a certificate belongs to a key that may sign licences, algorithm catalogs and
 * certificate batches: the SHA-256 hash of its encoded public key must be one of the trusted
 * hashes. The maker's trusted keys are not part of these sources, so the set is empty and every
 * signer is refused.
 */
public final class TrustedKeyChecker
{
	/** Hex SHA-256 hashes of the trusted signers' public keys. */
	private static final Set<String> TRUSTED_HASHES = Collections.emptySet();

	private TrustedKeyChecker()
	{
	}

	/** Returns whether the signer certificate is one of the trusted ones. */
	public static boolean isTrustedSignature(X509Cert signer)
	{
		// A null signer is refused before any hashing.
		if (signer == null) {
			return false;
		}
		try {
			// Matching is exact string comparison, so the stored hashes must use the same hex form
			// that HexUtil produces.
			String hash = HexUtil.toHex(MessageDigest.getInstance("SHA-256").digest(signer.getEncodedPublicKey()));
			return TRUSTED_HASHES.contains(hash);
		}
		catch (NoSuchAlgorithmException e) {
			// A missing SHA-256 provider refuses the signer instead of throwing.
			Logger.logException(e);
			return false;
		}
	}
}
