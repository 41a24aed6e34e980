/*
 * Provides the shared buffering for block-based binary-to-text codecs whose subclasses fill in
 * encodeBlock, decodeBlock and the alphabet test. encode, encodeRange and decode each make a fresh
 * CodecState, run the block routine once over the input and once more with a negative length to
 * flush, then copy the buffered output with readResults. Output goes into a buffer that is created
 * lazily and grown through ensureBufferSize.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

public abstract class BinaryTextCodec {

    protected final byte pad;

    private final int blockSize;
    private final int unitSize;
    protected final int bufferSize;
    private final int chunkSeparatorLength;

    /**
     * Holds the state of a single encode or decode call. The block routines write at writePos, and
     * readResults reads from readPos up to writePos.
     */
    static class CodecState {

        long bitWork;
        byte[] buffer;
        int writePos;
        int readPos;
        boolean eof;
        int currentLinePos;
        int modulus;

    }

    protected BinaryTextCodec(int unitBytes, int encodedBlockSize, int lineLength, int chunkSeparatorLength, byte pad) {
        this.blockSize = unitBytes;
        this.unitSize = encodedBlockSize;
        // Rounds the line length down to a whole number of encoded blocks: 76 with blocks of 4
        // stays 76, and 75 becomes 72. It is 0 when the line length or the separator length is not
        // positive.
        this.bufferSize = (lineLength > 0 && chunkSeparatorLength > 0) ? lineLength / encodedBlockSize * encodedBlockSize : 0;
        this.chunkSeparatorLength = chunkSeparatorLength;
        this.pad = pad;
    }

    static int available(CodecState state) {
        return state.buffer != null ? state.writePos - state.readPos : 0;
    }

    protected static int getDefaultBufferSize() {
        return 8192;
    }

    /**
     * Grows the buffer by one allocation: a new 8192-byte buffer with both positions reset, or a
     * copy at twice the length that keeps the positions.
     */
    private static byte[] resizeBuffer(CodecState state) {
        if (state.buffer == null) {
            state.buffer = new byte[getDefaultBufferSize()];
            state.writePos = 0;
            state.readPos = 0;
        } else {
            byte[] b = new byte[state.buffer.length * 2];
            System.arraycopy(state.buffer, 0, b, 0, state.buffer.length);
            state.buffer = b;
        }
        return state.buffer;
    }

    protected static byte[] ensureBufferSize(int size, CodecState state) {
        if ((state.buffer == null) || (state.buffer.length < state.writePos + size)) {
            return resizeBuffer(state);
        }
        return state.buffer;
    }

    /**
     * Copies at most outAvail bytes. With 10 buffered and outAvail 4, it returns 4 and readPos
     * advances by 4. Once the buffer is drained it is dropped, so later calls return -1 after eof
     * and 0 before.
     */
    static int readResults(byte[] output, int outPos, int outAvail, CodecState context) {
        if (context.buffer != null) {
            int available = Math.min(available(context), outAvail);
            System.arraycopy(context.buffer, context.readPos, output, outPos, available);
            context.readPos += available;
            if (context.readPos >= context.writePos) {
                context.buffer = null;
            }
            return available;
        } else {
            return context.eof ? -1 : 0;
        }
    }

    protected static boolean isWhiteSpace(byte byteToCheck) {
        switch (byteToCheck) {
            case ' ':
            case '\n':
            case '\r':
            case '\t':
                return true;
            default:
                return false;
        }
    }

    public String encodeToString(byte[] pArray) {
        return new String(encode(pArray), StandardCharsets.UTF_8);
    }

    public byte[] decodeString(String pArray) {
        return decode(pArray.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null or empty input is returned as the same reference rather than a new array.
     */
    public byte[] decode(byte[] pArray) {
        if ((pArray == null) || (pArray.length == 0)) {
            return pArray;
        }

        CodecState context = new CodecState();
        decodeBlock(pArray, 0, pArray.length, context);
        // a negative length signals the end of the input
        decodeBlock(pArray, 0, -1, context);
        // The result is sized by writePos, which relies on nothing having been read before this
        // point.
        byte[] result = new byte[context.writePos];
        readResults(result, 0, result.length, context);

        return result;
    }

    public byte[] encode(byte[] pArray) {
        if ((pArray == null) || (pArray.length == 0)) {
            return pArray;
        }
        return encodeRange(pArray, 0, pArray.length);
    }

    public byte[] encodeRange(byte[] pArray, int start, int length) {
        // Checks only the whole array, so a zero-length range in a non-empty array still runs the
        // block routine.
        if ((pArray == null) || (pArray.length == 0)) {
            return pArray;
        }
        CodecState context = new CodecState();
        encodeBlock(pArray, start, length, context);
        encodeBlock(pArray, start, -1, context);

        byte[] buf = new byte[context.writePos - context.readPos];
        readResults(buf, 0, buf.length, context);
        return buf;
    }

    abstract void encodeBlock(byte[] in, int inPos, int inAvail, CodecState context);

    abstract void decodeBlock(byte[] in, int inPos, int inAvail, CodecState context);

    protected abstract boolean isInAlphabet(byte octet);

    /**
     * Returns true as soon as any byte is the pad byte or in the alphabet. Null or empty input
     * gives false.
     */
    protected boolean containsAlphabetByte(byte[] arrayOctet) {
        if (arrayOctet == null) {
            return false;
        }
        for (byte element : arrayOctet) {
            if (pad == element || isInAlphabet(element)) {
                return true;
            }
        }
        return false;
    }
}
