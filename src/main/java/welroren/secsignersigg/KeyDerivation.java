package welroren.secsignersigg;

/**
 * Password based key derivation: PBKDF1 and PBKDF2 (PKCS#5, RFC 8018).
 */
public final class KeyDerivation {

	private KeyDerivation() {
	}

	/**
	 * PBKDF2: derive a key from a password with an HMAC as pseudo random function.
	 * @param hmac the pseudo random function
	 * @param password the password bytes, used as HMAC key
	 * @param salt the salt
	 * @param iterations the iteration count
	 * @param keyLength the length of the derived key in bytes
	 * @return the derived key
	 */
	public static byte[] pbkdf2(Hmac hmac, byte[] password, byte[] salt, int iterations, int keyLength) {
		final int hLen = hmac.getMacSize();
		final byte[] key = new byte[keyLength];
		final byte[] block = new byte[salt.length + 4];
		System.arraycopy(salt, 0, block, 0, salt.length);
		// Blocks are numbered from 1. With keyLength 40 and a 32 byte MAC, two blocks run and only
		// 8 bytes of the second are kept.
		for (int i = 1, offset = 0; offset < keyLength; i++, offset += hLen) {
			// the block index as 32 bit big endian integer after the salt
			block[salt.length] = (byte) (i >>> 24);
			block[salt.length + 1] = (byte) (i >>> 16);
			block[salt.length + 2] = (byte) (i >>> 8);
			block[salt.length + 3] = (byte) i;
			byte[] u = hmac.calculate(block, password);
			final byte[] t = u.clone();
			// An iteration count of 1 or less leaves t equal to the first HMAC output.
			for (int c = 1; c < iterations; c++) {
				u = hmac.calculate(u, password);
				for (int k = 0; k < t.length; k++)
					t[k] ^= u[k];
			}
			System.arraycopy(t, 0, key, offset, Math.min(hLen, keyLength - offset));
		}
		return key;
	}

	/**
	 * PBKDF1: hash the password and the salt, then hash the result iteration count minus one times.
	 * @param digest the hash function
	 * @param password the password bytes
	 * @param salt the salt
	 * @param iterations the iteration count
	 * @return the derived key material with the length of the hash output
	 */
	public static byte[] deriveIterated(HashAlgorithm digest, byte[] password, byte[] salt, int iterations) {
		// Any data already fed to the digest is discarded.
		digest.reset();
		digest.update(password);
		digest.update(salt);
		byte[] t = digest.doFinal();
		// With an iteration count of 1 or less, the result is a single hash of password and salt.
		for (int c = 1; c < iterations; c++) {
			digest.reset();
			digest.update(t);
			t = digest.doFinal();
		}
		return t;
	}
}
