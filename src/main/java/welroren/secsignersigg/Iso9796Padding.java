/*
 * Builds and parses a hash padded in ISO 9796-2 style, laid out as header byte, zero filler, 8
 * random bytes, hash and a 0xbc trailer. Only the partial-recovery form is parsed.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.security.SecureRandom;
import java.util.Random;

public final class Iso9796Padding {
	public static byte[] pad(final byte[] hash, final int keyBitLength) {
		byte[] paddedHash = new byte[keyBitLength];
		// keyBitLength is used as a byte length and needs at least the hash length plus 10 to keep
		// the header intact. Example: 64 with a 32-byte hash places random bytes at 23–30, the
		// hash at 31–62 and the trailer at 63.
		System.arraycopy(hash, 0, paddedHash, keyBitLength - hash.length - 1, hash.length);
		paddedHash[0] = (byte) 0x60;
		paddedHash[paddedHash.length - 1] = (byte) 0xbc;
		final Random nextRandom = new SecureRandom();
		byte[] randomBytes = new byte[8];
		nextRandom.nextBytes(randomBytes);
		System.arraycopy(randomBytes, 0, paddedHash, keyBitLength - hash.length - 1 - randomBytes.length,
				randomBytes.length);
		return paddedHash;
	}

	public static byte[] recover(final byte[] paddedHash, final int hashBitLength) throws ParseException {
		if (null == paddedHash) {
			throw new ParseException("ISO 9796-2 paddedhash is null", 0);
		}
		final int hashLenBytes = paddedHash.length;
		if (hashLenBytes < 3) {
			throw new ParseException("ISO 9796-2 paddedHash too short " + hashLenBytes, 0);
		}
		// [0] bit 6 has to be 1
		if ((paddedHash[0] & 0x40) == 0x40) {
			// last byte has to be 0xbc
			if (paddedHash[hashLenBytes - 1] == (byte) 0xbc) {
				// [0] bit 5 indicates partial or total recovery
				final boolean partial = (paddedHash[0] & 0x20) > 0;

				// The 0x60 header written by pad sets both checked bits, so its output is taken as
				// partial.
				if (partial) {
					final byte[] hash = new byte[hashBitLength];
					// hashBitLength is used as a byte count; the hash ends just before the trailer
					// byte.
					System.arraycopy(paddedHash, hashLenBytes - hashBitLength - 1, hash, 0, hashBitLength);
					return hash;
				}
				throw new ParseException("Total recovery of ISO 9796-2 padding not supported", 0);
			}
		}
		throw new ParseException("The padded hash is not padded using ISO 9796-2", 0);
	}
}
