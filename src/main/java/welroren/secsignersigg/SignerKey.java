package welroren.secsignersigg;

import java.util.Random;

/**
 * Random number generator that delivers the bytes of a fixed seed,
 * starting over when the seed is used up.
 */
public class SignerKey extends Random {

	/** The random seed. */
	private byte[] seed;

	/** Current position in the random seed. */
	private int seedPos;

	/** The debug state. */
	private boolean debug;

	/**
	 * Create the RNG from a seed.
	 *
	 * @param seed The bytes to be delivered as random data.
	 */
	public SignerKey(byte[] seed) {
		// The array is stored, not copied; later changes by the caller alter the output.
		this.seed = seed;
	}

	/**
	 * Random number generation internal method
	 *
	 * @param bits Number of bits to be returned in an integer.
	 * @return A 32 bit pseudo-random integer.
	 */
	@Override
	protected synchronized int next(int bits) {

		// Only whole bytes are supported.
		if (bits % 8 != 0) {
			// Random methods asking for other bit counts, such as nextInt(bound) via next(31) or
			// nextBoolean, throw here.
			throw new IllegalArgumentException("bits = " + bits);
		}
		int len = bits / 8;
		int result = 0;
		for (int index = 0; len > 0; index++, len--) {
			// Output repeats with the seed length as its period. An empty seed fails with
			// ArrayIndexOutOfBoundsException.
			if (this.seedPos == this.seed.length) {
				if (this.debug ) {
					System.out.println("Random seed should be longer.");
				}
				this.seedPos = 0;
			}
			// Append the next seed byte to the result.
			result |= (this.seed[this.seedPos] & 255) << (8 * index);
			this.seedPos++;
		}
		return result;
	}

}
