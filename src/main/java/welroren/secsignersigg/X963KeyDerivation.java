/*
 * Derives keyDataLen bytes by hashing the shared secret, a four-byte counter and the optional
 * sharedInfo, then concatenating the hashes in counter order and truncating the last one.
 */
package welroren.secsignersigg;

import java.util.Objects;

public class X963KeyDerivation {

	public static byte[] derive(byte[] sharedSecret, int keyDataLen, byte[] sharedInfo, HashAlgorithm digest) {
		Objects.requireNonNull(sharedSecret, "The shared secret for X9.63 key derivation is null.");
		int secretLen = sharedSecret.length;
		int sharedLen = null == sharedInfo ? 0 :  sharedInfo.length;
		byte[] data = new byte [secretLen + sharedLen + 4];
		System.arraycopy(sharedSecret, 0, data, 0, secretLen);
		if (null != sharedInfo) {
			System.arraycopy(sharedInfo, 0, data, secretLen + 4, sharedLen);
		}
		int hashLen = digest.getDigestLength();
		// Ceiling division: keyDataLen 32 with a 20-byte hash gives k = 2, and the second hash
		// contributes only 12 bytes.
		int k = (keyDataLen + hashLen - 1) / hashLen;
		if (k > 255) {
			throw new IllegalArgumentException("X.93 key derivation keyDataLen " + keyDataLen + " too large.");
		}
		byte[] res = new byte [keyDataLen];
		for (int i = 0; i < k; ++i) {
			// The counter is big-endian; only its low byte is set and the upper three stay zero,
			// hence the limit of 255 blocks.
			data[secretLen + 3] = (byte)(i + 1);
			digest.reset();
			digest.update(data);
			byte[] hash = digest.doFinal();
			int offset = i * hashLen;
			System.arraycopy(hash, 0, res, offset,  Math.min(hashLen, keyDataLen - offset));
		}
		return res;
	}
}
