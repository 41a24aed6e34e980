package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Container class for starter key public key and share decryption public key.
 */
public final class StarterKeyShare {
	private static int threshold = 3;
	/**
	 * These static maps are shared process-wide. Starter keys are indexed by the SHA-256 of the
	 * exponent bytes.
	 */
	private static Map<ByteKey, StarterKeyShare> starterKeys = new HashMap<ByteKey, StarterKeyShare>();
	private static Map<String, ShamirShare> decryptedShares = new HashMap<String, ShamirShare>();

	private String name;
	private byte[] modulus;
	private byte[] exponent;

	/**
	 * Creates a new instance with the given values.
	 * 
	 * @param name
	 *            The signature name.
	 * @param modulus
	 *            The signature key modulus.
	 * @param exponent
	 *            The signature key exponent.
	 */
	public StarterKeyShare(String name, byte[] modulus, byte[] exponent) {
		this.name = name;
		this.modulus = modulus;
		this.exponent = exponent;
	}

	/**
	 * Get the modulus in big integer.
	 * 
	 * @return The modulus in big integer.
	 */
	public BigInteger getModulus() {
		// Signum 1 reads the bytes as unsigned, so a leading high bit does not make the value
		// negative.
		return new BigInteger(1, modulus);
	}

	/**
	 * Get the exponent in big integer.
	 * 
	 * @return The exponent in big integer.
	 */
	public BigInteger getExponent() {
		return new BigInteger(1, exponent);
	}

	/**
	 * Get the SHA-256 hash on the exponent.
	 * 
	 * @return The SHA-256 hash on the exponent.
	 */
	private final byte[] exponentHash() {
		Sha256Digest sha256 = new Sha256Digest();

		sha256.update(exponent);

		return sha256.doFinal();
	}

	public String getName() {
		return name;
	}

	public String getShareFileName() {
		return "encrShare_" + this.getName().replace('@', '_').replace('.', '_');
	}

	public static StarterKeyShare findByHash(byte[] hash) {
		return starterKeys.get(new ByteKey(hash));
	}

	public static StarterKeyShare[] getAllStarterKeys() {
		return starterKeys.values().toArray(new StarterKeyShare[0]);
	}

	/**
	 * Register a collection of accepted starter keys.
	 * 
	 * @param keys
	 *            The accepted starter keys.
	 */
	public static void registerStarterKeys(StarterKeyShare[] keys) {
		if (null != keys) {
			for (StarterKeyShare key : keys) {
				byte[] exponentHash = key.exponentHash();
				Logger.logInfo("Approved Example ID Portal starter key of " + key.getName()
						+ " with modulus hash = " + HexUtil.toHex(exponentHash));
				// A key with the same exponent hash replaces the earlier entry. The log line calls
				// it the modulus hash, but it is computed from the exponent.
				starterKeys.put(new ByteKey(exponentHash), key);
			}
		}
	}

	/**
	 * Sets the threshold to combine shares of the file encryption key.
	 * 
	 * @param requiredKeys
	 *            The minimum number of decrypted shares to combine.
	 */
	public static void setThreshold(int requiredKeys) {
		// Not synchronized, and it does not validate the value. If it is set to zero or below, the
		// next added share triggers recovery.
		threshold = requiredKeys;
	}

	/**
	 * Get the threshold.
	 * 
	 * @return The minimum number of decrypted shares to combine.
	 */
	public static int getThreshold() {
		return threshold;
	}

	/**
	 * Add a share to the set of decrypted shares used to recover the file
	 * encryption key.
	 * 
	 * @param exponentHash
	 *            The key under which the share is stored.
	 * @param paddedEncrSecretAndIdx
	 *            The padded share that contains an index and a portion of
	 *            the file encryption key.
	 * @param lockingKeyModulus
	 *            The modulus for recovering the secret.
	 * @return The recovered file encryption key if the threshold was reached.
	 *         Null otherwise
	 * @throws SecSignerCheckException
	 *             If the share is malformed.
	 */
	public static synchronized byte[] addShareAndRecover(String exponentHash, byte[] paddedEncrSecretAndIdx,
			BigInteger lockingKeyModulus) throws SecSignerCheckException {
		/* Remove the padding of the encrypted secret and index of the share. */
		byte[] secretAndIndex;
		try {
			secretAndIndex = RsaPadding.stripPkcs1Type2Padding(paddedEncrSecretAndIdx);
		} catch (ParseException e) {
			throw new SecSignerCheckException("Could not unpad the index and share to recover the "
					+ "file encryption key: " + e.getMessage());
		}

		/* Sanity check on the length: index and share value have 33 bytes each. */
		if (secretAndIndex.length != 66) {
			throw new SecSignerCheckException("The length of index and share is " + secretAndIndex.length
					+ " bytes. It must be 66.");
		}

		byte[] index = new byte[33];
		byte[] shareValue = new byte[33];
		System.arraycopy(secretAndIndex, 0, index, 0, index.length);
		System.arraycopy(secretAndIndex, index.length, shareValue, 0, shareValue.length);

		// Shares are keyed by exponent hash, so a repeated submission for the same key replaces
		// the earlier share instead of counting twice.
		decryptedShares.put(exponentHash, new ShamirShare(new BigInteger(1, index),
				new BigInteger(1, shareValue)));
		int availableShareCount = decryptedShares.size();

		Logger.logInfo(
				availableShareCount + " decrypted shares available. " + (threshold - availableShareCount) + " more "
						+ "are required to assemble the file decryption key.");

		// For example, with threshold 3 and 2 shares the result is 1 more required, so null is
		// returned.
		if (threshold - availableShareCount > 0) {
			return null;
		} else {
			Logger.logInfo("Assembling the file decryption key");
			// Exactly threshold shares are passed to the recovery, in map iteration order. Any
			// extra stored shares are ignored.
			ShamirShare[] availShares = new ShamirShare[threshold];
			Iterator<ShamirShare> shares = decryptedShares.values().iterator();
			for (int i = 0; shares.hasNext() && i < availShares.length; i++) {
				availShares[i] = shares.next();
			}
			
			/* Recover the secret. */
			BigInteger secret = SecretSharer.recover(availShares, threshold, lockingKeyModulus);

			/* Reset shares. */
			decryptedShares.clear();
			
			/* Adapt the result to the necessary length of 32 bytes. */
			try {
				// toByteArray can add a sign byte or drop leading zeros, so the result is resized
				// to a fixed 32 bytes.
				return ArrayUtils.getFixedLength(secret.toByteArray(), 32, true);
			} catch (IOException e) {
				throw new SecSignerCheckException("Could not put the recovered file encryption key "
						+ "into 32 bytes: " + e.getMessage());
			}
		}
	}

	/**
	 * Number of shares to require until the file encryption key can be
	 * recovered.
	 * <p>
	 * This value is reduced upon each new share registered.
	 * 
	 * @return The number of shares until combining.
	 */
	public static int getRemainingShareCount() {
		// Becomes zero or negative once the threshold is reached, until recovery clears the
		// shares.
		return threshold - decryptedShares.size();
	}
}
