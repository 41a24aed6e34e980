/*
 * Produces HMAC-based one-time codes: the counter becomes 8 bytes, is MACed with the key, and the
 * MAC is cut to a fixed count of decimal digits. The overload without a digest uses
 * DigestCalculator.
 */
package welroren.secsignersigg;

public class Hotp {
	private static final int[] powersOfTen = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, };

	private static byte[] hmacDigest(final HashAlgorithm digest, final byte[] key, final byte[] message) {
		final Hmac hmac = new Hmac(digest);
		return hmac.calculate(message, key);
	}

	public static String generateHotp(final byte[] key, final long movingFactor, final int codeDigits) {
		return generateHotp(key, movingFactor, codeDigits, new DigestCalculator());
	}

	public static String generateHotp(final byte[] key, final long movingFactor, final int codeDigits,
			final HashAlgorithm digest) {
		final byte[] data = ArrayUtils.longToBytes(movingFactor);
		final byte[] hash = hmacDigest(digest, key, data);
		// compute Snum = dt and return snum mod 10^Digit
		final String result;
		result = truncate(hash, codeDigits);
		return result;
	}

	/**
	 * This method converts HS to a String of exactly returnDigits digits.
	 */
	public static String truncate(final byte[] target, final int returnDigits) {
		// The low 4 bits of the last byte pick an offset from 0 to 15; the four bytes there, with
		// the top bit cleared, form a non-negative 31-bit number.
		int offset = target[target.length - 1] & 0xf;

		int binary = ((target[offset] & 0x7f) << 24) | ((target[offset + 1] & 0xff) << 16)
				| ((target[offset + 2] & 0xff) << 8) | (target[offset + 3] & 0xff);

		// returnDigits must be 0 to 8 to index the table. Example: 305419896 with 6 digits gives
		// 419896, and 4321 is padded to "004321".
		int otp = binary % powersOfTen[returnDigits];

		String result = Integer.toString(otp);
		while (result.length() < returnDigits) {
			result = "0" + result;
		}
		return result;
	}
}
