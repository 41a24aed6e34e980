/*
 * Decrypts GCM ciphertext as it is written, passing plaintext to the wrapped stream and checking
 * the tag on close. Bytes gather in a 16-byte buffer; each full block is counter-mode decrypted
 * and its ciphertext folded into a running GHASH through GcmEncryptStream's static helpers.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class GcmDecryptStream extends OutputStream {
	private OutputStream out;
	private byte[] buffer;
	private int bufferLength;
	private int blockSize;
	private BlockCipher cipher;
	private byte[] counter;
	private byte[] hashKey;
	private byte[] tag;
	private byte[] preCounter;
	private byte[] expectedTag;
	private long dataLength;
	private int aadLength;

	@Override
	public void write(final int b) throws IOException {
		// A full buffer is processed only when the next byte arrives, so storing the byte never
		// overruns it.
		flush();
		buffer[bufferLength] = (byte) (b & 0xff);
		bufferLength++;
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		int l = len;
		int offset = off;
		while (l > 0) {
			flush();
			final int bytes = Math.min(l, blockSize - bufferLength);
			System.arraycopy(b, offset, buffer, bufferLength, bytes);
			offset += bytes;
			l -= bytes;
			bufferLength += bytes;
		}
	}

	@Override
	public void close() throws IOException {
		if (bufferLength > 0) {
			// Whatever is left, a full or partial block, is decrypted with its actual length.
			out.write(processBlock(buffer, bufferLength));
		}
		// compute final hash
		final byte[] hashData = new byte[16];
		// The length block carries the AAD length and the data length, both in bits; one more
		// GHASH step and a mask with preCounter give the tag.
		System.arraycopy(ArrayUtils.longToBytes((long) (aadLength << 3)), 0, hashData, 0, 8);
		System.arraycopy(ArrayUtils.longToBytes(dataLength * 8), 0, hashData, 8, 8);
		tag = GcmEncryptStream.gfMultiply(ArrayUtils.xor(tag, hashData), hashKey);
		tag = ArrayUtils.xor(tag, preCounter);
		// All plaintext has already reached out, so callers must discard it when this throws.
		if (!Arrays.equals(expectedTag, tag)) {
			throw new IOException("The expected GCM authentication token " + HexUtil.toHex(expectedTag)
					+ " differs from the newly computed value " + HexUtil.toHex(tag));
		}
	}

	private final byte[] processBlock(final byte[] buffer, final int bytes) {
		GcmEncryptStream.incrementCounter(counter);
		final byte[] ctrdata = cipher.encryptBlock(counter);
		final byte[] outBuffer = ArrayUtils.xorRange(buffer, 0, ctrdata, 0, bytes);
		dataLength += bytes;

		byte[] hashBuffer;
		// A short final ciphertext block is zero-padded to 16 bytes before hashing.
		if (bytes < 16) {
			hashBuffer = new byte[16];
			System.arraycopy(buffer, 0, hashBuffer, 0, bytes);
		} else {
			hashBuffer = buffer;
		}
		tag = ArrayUtils.xor(tag, hashBuffer);
		tag = GcmEncryptStream.gfMultiply(tag, hashKey);
		return outBuffer;
	}

	@Override
	public void flush() throws IOException {
		if (bufferLength >= blockSize) {
			final byte[] outBuffer = processBlock(buffer, 16);
			out.write(outBuffer);
			bufferLength = 0;
		}
	}
}
