package welroren.secsignersigg;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;

/**
 * Pseudo random number generator based on repeated cubing modulo the
 * product of two random primes.
 */
public final class SecureRandomSource extends Random {

	static final BigInteger ONE = BigInteger.valueOf(1);
	static final BigInteger TWO = BigInteger.valueOf(2);
	static final BigInteger THREE = BigInteger.valueOf(3);

	/** Next buffer section. */
	private byte[] buffer = new byte[42];

	/** Position of the buffer for delivering data. */
	private int bufferPos = this.buffer.length;

	/** The RNG modulus. */
	private BigInteger modulus;

	/** The current state. */
	private BigInteger state;

	/** The debug state. */
	private boolean debug = false;

	/** Mask for the 341 low order bits of a big integer. */
	private static BigInteger LOW_341_BITS_MASK;
	static {
		// The first byte 0x1F gives 5 bits, plus 42 full bytes: 5 + 336 = 341 bits, confirmed
		// below.
		byte[] lowBitstring = new byte[43];
		for (int i = 1; i < 43; i++) {
			lowBitstring[i] = (byte) 0xFF;
		}
		lowBitstring[0] = (byte) 0x1F;
		LOW_341_BITS_MASK = new BigInteger(1, lowBitstring);
		if (LOW_341_BITS_MASK.bitLength() != 341) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Create the RNG and initialize it.
	 *
	 * @param random A normal RNG to extract randomness from.
	 * @throws SecSignerException RNG initialization failed.
	 */
	public SecureRandomSource(Random random) throws SecSignerException  {

		// Getting the modulus.
		byte[] bbsBuffer = new byte[86];
		try {

			// Get the two primes.
			BigInteger prime1 = new BigInteger(512, 100, random);
			BigInteger prime2 = new BigInteger(512, 100, random);
			if (this.debug) {
				BigInteger diff = prime1.subtract(prime2);
				System.out.println("diff bit length = " + diff.bitLength());
			}

			// Compute the modulus.
			this.modulus = prime1.multiply(prime2);

			// Extract the seed for the first RNG.
			boolean ok = false;
			// Bit 2 of the first byte must be set so that, after masking to the low three bits,
			// the seed has exactly 3 + 85·8 = 683 bits.
			while (!ok) {

				// Get next seed.
				random.nextBytes(bbsBuffer);

				// The seed must keep its highest bit after masking.
				ok = (bbsBuffer[0] & 0x04) != 0;
			}
		} catch (ThreadDeath td) {
			// ThreadDeath passes through unchanged; other errors are logged and wrapped.
			throw td;
		} catch (Error er) {
			Logger.logException(er);
			throw new SecSignerException(er.getMessage());
		}

		// Keep only the three low bits of the first byte.
		bbsBuffer[0] &= 0x07;
		this.state = new BigInteger(1, bbsBuffer);
		if (this.state.bitLength() != 683) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Random number generation internal method.
	 *
	 * @param bits Number of bits to be returned in an integer.
	 * @return A 32 bit pseudo-random integer.
	 */
	@Override
	protected synchronized int next(int bits) {

		// Check whether internal table must be filled up.
		int len = (bits + 7) / 8;
		int result = 0;
		// Bytes are assembled little-endian, so the first buffer byte lands in the lowest eight
		// bits.
		for (int index = 0; len > 0; index++, len--) {
			if (this.bufferPos == this.buffer.length) {

				// Next 42 byte block of the number generator.
				/* x_state = x_state ^ 3 mod modulus */
				BigInteger state = this.state.modPow(THREE, this.modulus);

				/* The high order bits become the new state. */
				this.state = state.shiftRight(341);
				if (this.debug) {
					System.out.println("x len = " + this.state.bitLength());
				}

				/* The low order 341 bits are the output. */
				BigInteger value = state.and(SecureRandomSource.LOW_341_BITS_MASK);
				if (this.debug) {
					System.out.println("z len = " + value.bitLength());
				}
				// For a full 341-bit value the array has 43 bytes. Its first byte holds the top 5
				// bits and is left out, and the rest fill the 42-byte buffer right-aligned.
				byte bbsResult[] = value.toByteArray();
				int count = Math.min(bbsResult.length, this.buffer.length);
				Arrays.fill(this.buffer, (byte) 0);
				System.arraycopy(bbsResult, bbsResult.length - count, this.buffer,
						this.buffer.length - count,
						count);
				this.bufferPos = 0;
			}

			/* Append the next buffer byte to the result. */
			result |= (this.buffer[this.bufferPos] & 255) << (8 * index);
			this.bufferPos++;
		}
		// Drops surplus low bits, e.g. bits = 31 reads 4 bytes and shifts right by 1.
		if (bits % 8 != 0) {
			result = result >>> (8 - bits % 8);
		}
		return result;
	}

	/**
	 * Method to return as byte array of pseudo random data.
	 *
	 * @param numberOfBytes Number of bytes to be random filled.
	 * @return The random bytes.
	 */
	public byte[] randomBytes(int numberOfBytes) {

		byte[] result = new byte[numberOfBytes];
		nextBytes(result);
		return result;
	}

}
