package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A class for buffering bytes which dynamically grows according to its content.
 */
public class GrowableByteBuffer extends OutputStream implements CountingDataOutput {

	/**
	 * The buffer where data is stored.
	 */
	private byte buffer[];

	/**
	 * The number of valid bytes in the buffer.
	 */
	private int count;

	/**
	 * The current write position in the buffer.
	 */
	private int position;

	/**
	 * The minimum number of bytes the buffer grows by; doubled after each growth.
	 */
	private int growth;

	/**
	 * Create a new growable byte buffer.
	 */
	public GrowableByteBuffer() {
		// Defaults are a 4096-byte start and a first growth step of 65536, which doubles each time
		// the buffer grows.
		this(4096, 65536);
	}

	/**
	 * Create a new growable byte buffer with the given initial size.
	 */
	public GrowableByteBuffer(int initialSize) {
		this(initialSize, 65536);
	}

	/**
	 * Create a new growable byte buffer with the given initial size and increment.
	 */
	public GrowableByteBuffer(int initialSize, int increment) {
		if (initialSize < 0) {
			throw new IllegalArgumentException("negative initial size for underlying buffer: " + initialSize);
		}
		if (increment < 0) {
			throw new IllegalArgumentException("negative initial increment for underlying buffer: " + increment);
		}
		// An int can never exceed Integer.MAX_VALUE, so this check never triggers.
		if (increment > (Integer.MAX_VALUE)) {
			throw new IllegalArgumentException("increment initial too big for underlying buffer: " + increment);
		}
		this.buffer = new byte[initialSize];
		this.count = 0;
		this.growth = increment;
	}

	/**
	 * Ensures that we have a large enough buffer for the given size.
	 */
	private final void ensureCapacity(int n) {
		// Capacity is measured from the write position, not from count, because writes start at
		// position.
		if (position + n > buffer.length) {
			// The buffer grows by at least n+1 bytes. For example, with length 4096, growth 65536
			// and n 10, the new length is 69632.
			byte[] newbuffer = new byte[buffer.length + Math.max(n + 1, growth)];
			System.arraycopy(buffer, 0, newbuffer, 0, buffer.length);
			buffer = newbuffer;
			// Doubling the step keeps the number of copies logarithmic as the buffer grows.
			growth <<= 1;
		}
	}

	/**
	 * Returns a copy of the valid bytes of this buffer.
	 */
	public byte[] toByteArray() {
		byte retValue[] = new byte[this.count];
		System.arraycopy(this.buffer, 0, retValue, 0, this.count);
		return retValue;
	}

	public byte[] toByteArrayOrBuffer(boolean returnBuffer) {
		if (!returnBuffer) {
			// When count equals the buffer length, the backing array holds exactly the valid bytes
			// and is returned as is, without a copy.
			if (count != buffer.length) {
				return toByteArray();
			}
		}
		return getBuffer();
	}

	/**
	 * This returns the live array, which may be longer than count; it is null after close.
	 */
	public byte[] getBuffer() {
		return buffer;
	}

	public int size() {
		return count;
	}

	public int length() {
		return count;
	}

	/**
	 * Delegate.
	 */
	public void write(byte[] b) {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) {
		ensureCapacity(len);
		System.arraycopy(b, off, buffer, position, len);
		position += len;
		// Count only grows, so rewriting earlier bytes after moving the position never shrinks the
		// valid length.
		count = Math.max(position, count);
	}

	/**
	 * Delegate.
	 */
	public void write(int b) {
		writeByte(b);
	}

	public void writeByte(int b) {
		ensureCapacity(1);
		buffer[position] = (byte) b;
		position += 1;
		count = Math.max(position, count);
	}
	
	public void writeBoolean(boolean v) {
		// write(int) keeps only the low byte, so booleans are written as a single byte, 0 or 1.
		write(v ? 1 : 0);
	}

	public void writeShort(int v) {
		// Big-endian order: 0x1234 is written as 0x12 then 0x34.
		write((v >>> 8) & 0xFF);
		write(v & 0xFF);
	}
	
	public void writeChar(int v) {
		write((v >>> 8) & 0xFF);
		write(v & 0xFF);
	}

	public void writeInt(int v) {
		write((v >>> 24) & 0xFF);
		write((v >>> 16) & 0xFF);
		write((v >>> 8) & 0xFF);
		write(v & 0xFF);
	}

	/**
	 * Writes a long to the underlying output stream as eight bytes,
	 * high byte first.
	 *
	 * @param v a <code>long</code> to be written.
	 */
	public void writeLong(long v) {
		byte[] writeBuffer = new byte[8];

		writeBuffer[0] = (byte)(v >>> 56);
		writeBuffer[1] = (byte)(v >>> 48);
		writeBuffer[2] = (byte)(v >>> 40);
		writeBuffer[3] = (byte)(v >>> 32);
		writeBuffer[4] = (byte)(v >>> 24);
		writeBuffer[5] = (byte)(v >>> 16);
		writeBuffer[6] = (byte)(v >>>  8);
		writeBuffer[7] = (byte)(v >>>  0);
		write(writeBuffer);
	}
	
	public void writeDouble(double v) {
		writeLong(Double.doubleToLongBits(v));
	}

	public void writeFloat(float v) {
		writeInt(Float.floatToIntBits(v));
	}
	
	/**
	 * Writes the string to the underlying output stream as its UTF-8 bytes.
	 *
	 * @param s a string to be written.
	 */
	public void writeBytes(String s) {
		// This uses standard UTF-8, not the modified UTF-8 of writeUTF, and writes no length
		// prefix.
		write(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes a string to the underlying output stream as a sequence of
	 * characters. Each character is written as two bytes, high byte first,
	 * as if by the <code>writeChar</code> routine.
	 *
	 * @param s a <code>String</code> value to be written.
	 * @see #writeChar(int)
	 */
	public void writeChars(String s) {
		int len = s.length();
		byte[] tbaW = new byte[2 * len];
		char[] tca = new char[len];
		s.getChars(0, len, tca, 0);
		for (int i = 0, j = 0; i < len; i++) {
			tbaW[j++] = (byte) (tca[i] >>> 8);
			tbaW[j++] = (byte) tca[i];
		}
		write(tbaW);
	}

	/**
	 * Writes two bytes of length information to the output stream, followed
	 * by the modified UTF-8 representation of every character in the
	 * string <code>s</code>. Characters in the range <code>&#92;u0001</code>
	 * through <code>&#92;u007f</code> take one byte, <code>&#92;u0000</code> and
	 * characters up to <code>&#92;u07ff</code> take two bytes, all others take
	 * three bytes.
	 *
	 * @param s a string to be written.
	 * @exception IOException if the modified UTF-8 encoding of
	 * <code>s</code> is more than 65535 bytes long.
	 */
	public void writeUTF(String s) throws IOException {
		int c;
		int len = s.length();
		int utflen = 0;
		for (int i = 0; i < len; i++) {
			c = s.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F)) {
				utflen++;
			} else if (c > 0x07FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}
		// The two-byte length prefix can hold at most 65535; the check runs before any byte is
		// written, so a failure leaves the buffer unchanged.
		if (utflen > 65535) {
			throw new IOException("encoded string too long: " + utflen + " bytes");
		}
		byte[] bytearr = new byte[utflen + 2];
		int idx = 0;
		bytearr[idx++] = (byte) ((utflen >>> 8) & 0xFF);
		bytearr[idx++] = (byte) (utflen & 0xFF);
		int i;
		// This fast path copies the leading ASCII chars one byte each until it meets the first
		// char that is not ASCII.
		for (i = 0; i < len; i++) {
			c = s.charAt(i);
			if (!((c >= 0x0001) && (c <= 0x007F))) {
				break;
			}
			bytearr[idx++] = (byte) c;
		}
		for (; i < len; i++) {
			c = s.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F)) {
				bytearr[idx++] = (byte) c;
			} else if (c > 0x07FF) {
				bytearr[idx++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				bytearr[idx++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				bytearr[idx++] = (byte) (0x80 | (c & 0x3F));
			} else {
				bytearr[idx++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
				bytearr[idx++] = (byte) (0x80 | (c & 0x3F));
			}
		}
		write(bytearr);
	}

	/**
	 * Moves the write position to the given offset.
	 */
	@Override
	public void writeTimestamp(long timestamp) {
		// Despite its name, this method only moves the write position; it truncates the long to an
		// int, and it neither changes count nor checks bounds.
		this.position = (int) timestamp;
	}
	
	@Override
	public long position() {
		return (long) position;
	}
	
	/**
	 * Releases the underlying buffer; the buffer must not be used afterwards.
	 */
	public void close() {
		// Any call that touches the buffer after this throws NullPointerException.
		buffer = null;
	}

}
