/*
 * Encrypts written data in GCM mode, passing ciphertext to the wrapped stream and producing the
 * authentication tag. The constructor derives the hash key and initial counter and absorbs the
 * AAD. Writes fill a 16-byte buffer, and each full block is counter-mode encrypted, with its
 * ciphertext folded into the GHASH state. close must run before getTag. The static counter and
 * field-multiply helpers are shared with GcmDecryptStream.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

public class GcmEncryptStream extends OutputStream {
	private OutputStream out;
	private byte[] buffer;
	private int bufferLength;
	private int blockSize;
	private BlockCipher cipher;
	private byte[] counter;
	private byte[] hashKey;
	private byte[] hashState;
	private byte[] encryptedPreCounter;
	private long dataLength;
	private int aadLength;
	private boolean finished;

	// GFMUL
	private final static byte[] reductionConstant = { (byte) 0xE1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public GcmEncryptStream(final OutputStream out, final BlockCipher cipher, final byte[] iv, final byte[] aad) {
		this.out = out;
		this.cipher = cipher;
		blockSize = 16;
		buffer = new byte[blockSize];
		// The hash key is the cipher's encryption of an all-zero block.
		hashKey = cipher.encryptBlock(new byte[16]);
		// A 12-byte IV becomes the counter directly, followed by a 32-bit 1. Any other length is
		// GHASHed with zero padding, then combined with a block holding its bit length.
		if (iv.length == 12) {
			counter = new byte[16];
			System.arraycopy(iv, 0, counter, 0, 12);
			counter[15] = 1;
		} else {
			final byte[] lenBlock = new byte[16];
			System.arraycopy(ArrayUtils.longToBytes(iv.length * 8L), 0, lenBlock, 8, 8);
			counter = gfMultiply(ArrayUtils.xor(ghashUpdate(new byte[16], iv), lenBlock), hashKey);
		}
		// This encrypted initial counter masks the final tag; processBlock increments before use,
		// so data starts at counter plus one.
		encryptedPreCounter = cipher.encryptBlock(counter);
		hashState = new byte[16];
		// With a null aad, aadLength stays 0 and hashing starts from the zero state.
		if (aad != null) {
			aadLength = aad.length;
			hashState = ghashUpdate(hashState, aad);
		}
	}

	public byte[] getTag() {
		// The tag is complete only after close has mixed in the length block.
		if (!finished) {
			throw new IllegalStateException("Stream not closed");
		}
		// A copy is returned, so callers cannot alter the stored state.
		return hashState.clone();
	}

	private byte[] ghashUpdate(final byte[] state, final byte[] data) {
		byte[] s = state;
		// A trailing partial block is zero-padded, because block starts zeroed and only the
		// remaining bytes are copied; for example, 20 bytes give one full block and one with 4
		// data bytes.
		for (int i = 0; i < data.length; i += 16) {
			final byte[] block = new byte[16];
			System.arraycopy(data, i, block, 0, Math.min(16, data.length - i));
			s = gfMultiply(ArrayUtils.xor(s, block), hashKey);
		}
		return s;
	}

	@Override
	public void write(final int b) throws IOException {
		buffer[bufferLength] = (byte) (b & 0xff);
		bufferLength++;
		if (bufferLength >= blockSize) {
			final byte[] outBuffer = processBlock(buffer, 16);
			out.write(outBuffer);
			bufferLength = 0;
		}
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		int l = len;
		int offset = off;
		while (l > 0) {
			// Each step copies at most what fits, so a long write emits each block as soon as it
			// fills.
			final int bytes = Math.min(l, blockSize - bufferLength);
			System.arraycopy(b, offset, buffer, bufferLength, bytes);
			offset += bytes;
			l -= bytes;
			bufferLength += bytes;
			if (bufferLength >= blockSize) {
				final byte[] outBuffer = processBlock(buffer, 16);
				out.write(outBuffer);
				bufferLength = 0;
			}
		}
	}

	@Override
	public void close() throws IOException {
		// Only a partial block can remain here, because write flushes full ones; it is encrypted
		// with its real length.
		if (bufferLength > 0) {
			out.write(processBlock(buffer, bufferLength));
		}
		// compute final hash
		final byte[] hashData = new byte[16];
		// Example: 20 AAD bytes and 33 data bytes put 160 and 264 into the two halves.
		System.arraycopy(ArrayUtils.longToBytes((long) (aadLength << 3)), 0, hashData, 0, 8);
		System.arraycopy(ArrayUtils.longToBytes(dataLength * 8), 0, hashData, 8, 8);
		hashState = ArrayUtils.xor(hashState, hashData);
		hashState = gfMultiply(hashState, hashKey);
		hashState = ArrayUtils.xor(hashState, encryptedPreCounter);
		// getTag is allowed from now on; the wrapped stream is left open.
		finished = true;
	}

	/**
	 * Increments, in place, a counter value per the standard incrementing
	 * method in GCM. That is, only the right-most 32 bits of the counter value
	 * are incremented, and if the addition overflows the bits will wrap around.
	 *
	 * @param inputCounter
	 *            Input counter value.
	 */
	protected static void incrementCounter(final byte[] inputCounter) {
		// Example: a counter ending in FF FF FF FF wraps to 00 00 00 00 and its first 12 bytes
		// stay unchanged.
		final int off = inputCounter.length - 4;
		ArrayUtils.writeInt((int) (ArrayUtils.readUInt32(inputCounter, off) + 1), inputCounter, off);
	}

	/**
	 * Multiplies two elements of GF(2^128) as used by the GCM hash.
	 *
	 * @param x
	 *            First factor.
	 * @param y
	 *            Second factor.
	 * @return Product of the two operands.
	 */
	protected static byte[] gfMultiply(final byte[] x, final byte[] y) {
		// Shift-and-add: for each set bit of y the current z is XORed into the result, and z is
		// halved with reduction at every step.
		byte[] rVal = new byte[16];
		byte[] z = x.clone();
		for (int k = 0; k < 128; k++) {
			// Run over all bits of y.
			if (ArrayUtils.isBitSet(y, k)) {
				rVal = ArrayUtils.xor(rVal, z);
			}
			final boolean lsb_set = ArrayUtils.isBitSet(z, 127);
			// z/2
			z = ArrayUtils.shiftRight(z, 1);
			// reduce with the field polynomial if a bit was shifted out
			if (lsb_set) {
				z = ArrayUtils.xor(z, reductionConstant);
			}
		}
		return rVal;
	}

	private final byte[] processBlock(final byte[] buffer, final int bytes) {
		GcmEncryptStream.incrementCounter(counter);
		final byte[] ctrdata = cipher.encryptBlock(counter);
		final byte[] outBuffer = ArrayUtils.xorRange(buffer, 0, ctrdata, 0, bytes);
		dataLength += bytes;

		// The ciphertext, not the input, goes into the hash, zero-padded when short.
		byte[] hashBuffer;
		if (bytes < 16) {
			hashBuffer = new byte[16];
			System.arraycopy(outBuffer, 0, hashBuffer, 0, bytes);
		} else {
			hashBuffer = outBuffer;
		}
		hashState = ArrayUtils.xor(hashState, hashBuffer);
		hashState = gfMultiply(hashState, hashKey);
		return outBuffer;
	}
}
