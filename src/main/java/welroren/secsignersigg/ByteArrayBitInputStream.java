package welroren.secsignersigg;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 *
 * This class enables byte array based InputStreams with bit granularity.
 * Its purpose is the reading of bits and bytes from a byte array.
 *
 */
public class ByteArrayBitInputStream extends InputStream implements DataInputSource {

	/**
	 * The buffer byte array
	 */
	private byte [] buffer;

	/**
	 * Index of the next bit to read inside the current byte, counting from 7 (most significant)
	 * down to 0.
	 */
	private int bitIndex;

	/**
	 * The position is relative to startPos, so read() indexes the buffer at position + startPos.
	 */
	private long position, startPos, endPos;

	private long markPosition;

	/**
	 * Creates the <code> ByteArrayBitInputStream </code> with the content of the buffer byte array.
	 * @param buffer the buffer byte array
	 */
	public ByteArrayBitInputStream(byte [] buffer) {
		this(buffer, 0, buffer.length);
	}

	/**
	 * Creates the <code> ByteArrayBitInputStream </code> with the content of the buffer byte array.
	 * @param buffer the buffer byte array
	 * @param startPos the start position in the buffer byte array
	 * @param endPos the end position in the buffer byte array
	 */
	public ByteArrayBitInputStream(byte [] buffer, int startPos, int endPos) {
		// The array is kept, not copied, so later changes to it are visible to this stream.
		this.buffer = buffer;
		this.startPos = startPos;
		this.position = 0;
		this.markPosition = 0;
		// Bit reads start at the most significant bit of each byte.
		this.bitIndex = 7;

		this.endPos = endPos;
	}

	/**
	 * Returns the content of the buffer byte array.
	 * @return the buffer byte aray
	 */
	public byte [] toByteArray() {
		// The copy length is endPos, taken from startPos.
		byte [] output = new byte[(int)endPos];
		System.arraycopy(buffer, (int)startPos, output, 0, output.length);
		return output;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int available() {
		return (int)getPosition();
	}

	/**
	 * Marks the current position in the input stream.
	 * @param readAheadLimit the maximum limit of bytes that can be read before the mark position becomes invalid.
	 */
	public synchronized void mark(int readAheadLimit) {
		markPosition = position;
	}

	/**
	 * Resets the buffer to the marked position.
	 */
	public synchronized void reset() {
		// Only the byte position is restored, not bitIndex.
		position = markPosition;
	}

	public void close() throws IOException {
		super.close();
		// With endPos at 0, read() returns -1 from now on.
		endPos = 0;
		buffer = null;
	}

	/**
	 * Reads bits
	 * @param noBits number of bits to read (max 32 bit)
	 * @return read bits
	 */
	public int readBits(int noBits) throws EOFException {
		int ret = 0;
		for (int i= 0; i< noBits; i++) {
			ret <<= 1;
			ret |= readBit();
		}
		return ret;
	}

	/**
	 * Read Bit
	 * @return bit value
	 * @throws EOFException
	 */
	public int readBit() throws EOFException {
		short val = readByte();
		val &= (((short)1) << bitIndex);
		short ret = (short)(val >> bitIndex);
		bitIndex--;
		if (bitIndex == -1) {
			bitIndex = 7;
		} else {
			// Undoes the advance made by readByte so that the remaining bits of this byte stay
			// available.
			position--;
		}
		return ret;
	}

	/**
	 * Aligns to the next byte
	 * @throws EOFException
	 */
	public void alignToByte() throws EOFException {
		// At bitIndex 7 the stream already sits on a byte boundary. Otherwise the remaining
		// bitIndex+1 bits are consumed so that position moves past the partly read byte.
		if (bitIndex != 7)
			readBits(bitIndex + 1);
	}

	public int read() {
		// Returns 0..255, or -1 once position reaches endPos.
		if (position < endPos)
			return (buffer[(int)position++ + (int)startPos] & 0xFF);
		return -1;

	}

	@Override
	public void seek(long newPosition) {
		position = (int)newPosition;
	}

	@Override
	public long getLength() {
		return position;
	}

	public long getAbsolutePosition() {
		return position + startPos;
	}

	@Override
	public long getPosition() {
		return endPos;
	}

	public void readFully(byte[] data) {
		this.readFully(data, 0, data.length);
	}

	public void readFully(byte[] b, int off, int len) {
		Objects.requireNonNull(b);
		if (off < 0 || len < 0 || off + len > b.length) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}

		long oldPosition = position;
		position = Math.min(position + len, endPos + startPos);
		if (position != oldPosition) {
			System.arraycopy(buffer, (int)oldPosition, b, off, (int)(position - oldPosition));
		}
	}

	public boolean hasRemaining() {
		return startPos + position < endPos;
	}

	public int skipBytes(int n) {
		long oldPosition = position;
		position = Math.min(position + n, endPos + startPos);
		return (int)(position - oldPosition);
	}

	/**
	 * Reads relative to the current position without advancing it.
	 */
	public int peekByte(int offset) throws EOFException {
		int ch = peekUnsignedByte(offset);
		if (ch < 0) { throw new EOFException(); }
		return (ch);
	}

	/**
	 * No bounds check here, so an offset past the buffer throws ArrayIndexOutOfBoundsException.
	 */
	private final int peekUnsignedByte(int n) {
		return buffer[(int)(position + startPos + n)] & 0xFF;
	}

	public boolean readBoolean() throws EOFException {
		int ch = this.read();
		if (ch < 0) { throw new EOFException(); }
		return (ch != 0);
	}

	public byte readByte() throws EOFException {
		int ch = this.read();
		if (ch < 0) { throw new EOFException("startPos=" + startPos + " curPos=" + position + " length=" + endPos); }
		return (byte)(ch);
	}

	public int readUnsignedByte() throws EOFException {
		int ch = this.read();
		if (ch < 0) { throw new EOFException(); }
		return ch;
	}

	/**
	 * Big-endian. For example, the bytes 0x01 0x02 give 258.
	 */
	/** one unsigned byte, as the JBIG2 segments read their flags */
	public short readFlags() throws EOFException {
		return (short) readUnsignedByte();
	}

	/** unsigned bytes into the array */
	public void readBytes(short[] data) throws EOFException {
		for (int i = 0; i < data.length; i++) {
			data[i] = (short) readUnsignedByte();
		}
	}

	public short readShort() throws EOFException {
		int ch1 = this.read();
		int ch2 = this.read();
		// A negative OR means at least one read hit the end.
		if ((ch1 | ch2) < 0) { throw new EOFException(); }
		return (short)((ch1 << 8) + (ch2));
	}

	public int readUnsignedShort() throws EOFException {
		int ch1 = this.read();
		int ch2 = this.read();
		if ((ch1 | ch2) < 0) { throw new EOFException(); }
		return (ch1 << 8) + (ch2);
	}

	public char readChar() throws EOFException {
		int ch1 = this.read();
		int ch2 = this.read();
		if ((ch1 | ch2) < 0) { throw new EOFException(); }
		return (char)((ch1 << 8) + (ch2));
	}

	public int readInt() throws EOFException {
		int ch1 = this.read();
		int ch2 = this.read();
		int ch3 = this.read();
		int ch4 = this.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0) { throw new EOFException(); }
		// Big-endian. For example, 00 00 01 00 gives 256.
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4);
	}

	public long readLong() throws EOFException {
		// The low word is masked so that its sign bit does not spread into the high word.
		return (((long)readInt()) << 32) + (((long)readInt()) & 0xFFFFFFFFL);
	}

	public float readFloat() throws EOFException {
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws EOFException {
		return Double.longBitsToDouble(readLong());
	}

	public String readLine() {
		return "";
	}

	public String readUTF() {
		return "";
	}

}
