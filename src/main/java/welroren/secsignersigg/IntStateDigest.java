/*
 * Hashes input in 64-byte blocks with the SHA-2 compression over 32-bit words. update fills buffer
 * and calls processBlock whenever the last byte of a block arrives. doFinal pads the tail, appends
 * the bit length, compresses, and writes the state out big-endian. byteCount is the only position
 * record, and its low six bits are the buffer offset. The base reset clears only byteCount, so
 * subclasses must load state; doFinal resets so the object can be reused.
 */
package welroren.secsignersigg;

/**
 * Common part of the SHA-2 digests with 32 bit words (SHA-224, SHA-256): 64 byte blocks,
 * 64 rounds, a state of eight 32 bit words. Subclasses set the initial state in
 * {@link #reset()} and give the output length.
 */
public abstract class IntStateDigest extends HashAlgorithm {

	private static final int[] K = {
		0x428A2F98, 0x71374491, 0xB5C0FBCF, 0xE9B5DBA5, 0x3956C25B, 0x59F111F1, 0x923F82A4, 0xAB1C5ED5,
		0xD807AA98, 0x12835B01, 0x243185BE, 0x550C7DC3, 0x72BE5D74, 0x80DEB1FE, 0x9BDC06A7, 0xC19BF174,
		0xE49B69C1, 0xEFBE4786, 0x0FC19DC6, 0x240CA1CC, 0x2DE92C6F, 0x4A7484AA, 0x5CB0A9DC, 0x76F988DA,
		0x983E5152, 0xA831C66D, 0xB00327C8, 0xBF597FC7, 0xC6E00BF3, 0xD5A79147, 0x06CA6351, 0x14292967,
		0x27B70A85, 0x2E1B2138, 0x4D2C6DFC, 0x53380D13, 0x650A7354, 0x766A0ABB, 0x81C2C92E, 0x92722C85,
		0xA2BFE8A1, 0xA81A664B, 0xC24B8B70, 0xC76C51A3, 0xD192E819, 0xD6990624, 0xF40E3585, 0x106AA070,
		0x19A4C116, 0x1E376C08, 0x2748774C, 0x34B0BCB5, 0x391C0CB3, 0x4ED8AA4A, 0x5B9CCA4F, 0x682E6FF3,
		0x748F82EE, 0x78A5636F, 0x84C87814, 0x8CC70208, 0x90BEFFFA, 0xA4506CEB, 0xBEF9A3F7, 0xC67178F2 };

	/** The chaining state, set to the initial values of the algorithm by {@link #reset()}. */
	protected int[] state = new int[8];
	/**
	 * Holds the current partial block; schedule is overwritten by each processBlock call.
	 */
	private final byte[] buffer = new byte[64];
	private final int[] schedule = new int[64];
	/**
	 * Bytes hashed since reset; the low six bits give the next buffer offset.
	 */
	private long byteCount;
	private final int outputLength;

	/**
	 * @param outputLength length of the digest in octets
	 */
	protected IntStateDigest(int outputLength) {
		this.outputLength = outputLength;
		// This call runs the subclass override before the subclass's own field initializers have
		// run.
		reset();
	}

	/**
	 * Clear the buffered input; subclasses then set the initial state.
	 */
	@Override
	public void reset() {
		byteCount = 0;
	}

	@Override
	public int getBlockLength() {
		return 64;
	}

	@Override
	public ObjectIdentifier getOid() {
		return getDigestOid();
	}

	@Override
	public void update(byte[] data) {
		update(data, 0, data.length);
	}

	@Override
	public void update(byte[] data, int offset, int length) {
		for (int i = 0; i < length; i++) {
			// At byteCount 63, pos is 63, the block is full and gets compressed; the next byte
			// lands at pos 0.
			int pos = (int) (byteCount++ & 63);
			buffer[pos] = data[offset + i];
			if (63 == pos) {
				processBlock();
			}
		}
	}

	@Override
	public byte[] doFinal() {
		long bitLength = byteCount << 3;
		int pos = (int) (byteCount & 63);
		buffer[pos++] = (byte) 0x80;
		// The 8-byte length needs offsets 56 to 63. With 56 bytes buffered, the marker leaves pos
		// at 57, so an extra block is needed; with 55 bytes, pos is 56 and it fits.
		if (pos > 56) {
			while (pos < 64) {
				buffer[pos++] = 0;
			}
			processBlock();
			pos = 0;
		}
		while (pos < 56) {
			buffer[pos++] = 0;
		}
		for (int i = 0; i < 8; i++) {
			buffer[56 + i] = (byte) (bitLength >>> (56 - 8 * i));
		}
		processBlock();
		byte[] md = new byte[outputLength];
		for (int i = 0; i < outputLength; i++) {
			// Byte i comes from word i>>2, high byte first; an outputLength of 28 uses seven
			// words.
			md[i] = (byte) (state[i >> 2] >>> (24 - 8 * (i & 3)));
		}
		reset();
		return md;
	}

	private final void processBlock() {
		int[] w = schedule;
		for (int i = 0; i < 16; i++) {
			// The first byte needs no mask because shifting it by 24 discards the sign extension.
			w[i] = (buffer[i << 2] << 24) | ((buffer[(i << 2) + 1] & 0xFF) << 16)
					| ((buffer[(i << 2) + 2] & 0xFF) << 8) | (buffer[(i << 2) + 3] & 0xFF);
		}
		for (int i = 16; i < 64; i++) {
			int s0 = Integer.rotateRight(w[i - 15], 7) ^ Integer.rotateRight(w[i - 15], 18) ^ (w[i - 15] >>> 3);
			int s1 = Integer.rotateRight(w[i - 2], 17) ^ Integer.rotateRight(w[i - 2], 19) ^ (w[i - 2] >>> 10);
			w[i] = w[i - 16] + s0 + w[i - 7] + s1;
		}
		int a = state[0], b = state[1], c = state[2], d = state[3];
		int e = state[4], f = state[5], g = state[6], h = state[7];
		for (int i = 0; i < 64; i++) {
			int t1 = h + (Integer.rotateRight(e, 6) ^ Integer.rotateRight(e, 11) ^ Integer.rotateRight(e, 25))
					+ ((e & f) ^ (~e & g)) + K[i] + w[i];
			int t2 = (Integer.rotateRight(a, 2) ^ Integer.rotateRight(a, 13) ^ Integer.rotateRight(a, 22))
					+ ((a & b) ^ (a & c) ^ (b & c));
			h = g;
			g = f;
			f = e;
			e = d + t1;
			d = c;
			c = b;
			b = a;
			a = t1 + t2;
		}
		// Additions wrap modulo 2^32, as Java int arithmetic does.
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
		state[4] += e;
		state[5] += f;
		state[6] += g;
		state[7] += h;
	}
}
