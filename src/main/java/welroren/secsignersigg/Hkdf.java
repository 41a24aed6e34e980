package welroren.secsignersigg;

/**
 * This class implements HKDF (pronounced /H-K-D-F/).
 *
 * <p>
 * HKDF uses an Extract-then-Expand system based on a keyed hash function, such
 * as HMAC.
 */
public final class Hkdf {

	/**
	 * Extracts a fixed-length pseudorandom key '_prk_' from the input keying
	 * material '_ikm_'.
	 * 
	 * <p>
	 * '_salt_' is optional.  If no salt block is given, it is filled with
	 * {@code 0x00} bytes to the length of the given digest's output.
	 *
	 * @param digest
	 *            a {@link HashAlgorithm} instance
	 * @param salt
	 *            an optional salt value (a non-secret random value)
	 * @param ikm
	 *            input keying material (a source of potentially low-entropy
	 *            bits)
	 * @return a fixed-length pseudorandom key
	 */
	public static byte[] extract(final HashAlgorithm digest, final byte[] salt, final byte[] ikm) {
		final Hmac hmac = new Hmac(digest);
		// ikm is the HMAC message and the salt is the HMAC key, as HKDF-Extract defines.
		return hmac.calculate(ikm, null != salt ? salt : new byte[digest.getDigestLength()]);
	}

	/**
	 * Expands the pseudorandom key {@code prk} with the final, variable-length
	 * output keying material (OKM).
	 *
	 * @param digest
	 *            a {@link HashAlgorithm} instance
	 * @param prk
	 *            a pseudorandom key of at least digest-length bytes (usually
	 *            the output from the extract step)
	 * @param info
	 *            optional context and application specific information (can be
	 *            empty)
	 * @param l
	 *            length of output keying material (in bytes)
	 * @return output keying material of length {@code l} bytes
	 */
	public static byte[] expand(final HashAlgorithm digest, final byte[] prk, final byte[] info, final int l) {
		// The counter is one byte, so at most 255 blocks, e.g. 8160 bytes for a 32-byte digest.
		if (l > 255 * digest.getDigestLength()) {
			throw new IllegalArgumentException("Wanted output length of " + l + " bytes is too long for HKDF.");
		}
		byte[] ret = new byte[l];
		byte[] t = new byte[0];

		int len = 0;
		int i = 0;
		int counter = 1;

		len = info==null ? 0 : info.length;
		Hmac hmac=new Hmac(digest);
		byte[] hmacInput;
		while (i <= l) {
			// Each round computes T(n) = HMAC(prk, T(n-1) || info || n), with T(0) empty and n
			// starting at 1.
			hmacInput=new byte[t.length+len+1];
			System.arraycopy(t,0,hmacInput,0,t.length);
			if(info!=null) {
				System.arraycopy(info,0,hmacInput,t.length,len);
			}
			hmacInput[hmacInput.length-1]=(byte)counter;
			t = hmac.calculate(hmacInput,prk);
			// The last block is cut to what remains, e.g. l = 40 with a 32-byte digest copies 32
			// bytes, then 8.
			System.arraycopy(t, 0, ret, i, Math.min(t.length, l - i));
			i += t.length;
			counter++;
		}
		return ret;
	}
}
