package welroren.secsignersigg;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This <code>LimitedInputStream</code> is able to limit the
 * number of read bytes to a defined size. If the limit is
 * reached it will behave like an end of input by returning
 * the value -1.
 */
public class LimitedInputStream extends FilterInputStream {

    /**
     * Bytes still allowed to be read; once it reaches 0 every read reports end of input.
     */
    private int remaining;
    /**
     * Value of remaining saved by mark, so reset can restore the byte budget.
     */
    private int markedRemaining;


    /**
     * Construct a limited input stream.
     * @param in underlying stream
     * @param limit limit number of bytes
     */
    public LimitedInputStream(InputStream in, int limit) {
        super(in);
        remaining = limit;
    }


    /**
     * @see java.io.InputStream#read()
     */
    @Override
    public final int read() throws IOException {
        // A limit of 0 or less makes the stream look empty from the start.
        if (remaining > 0) {
            int ret = in.read();
            // End of input from the wrapped stream consumes no budget.
            if (ret != -1) {
                remaining--;
            }
            return ret;
        } else {
            return -1;
        }
    }


    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public final int read(byte[] v, int off, int len) throws IOException {
        if (remaining > 0) {
            // Capping len keeps one call from going past the limit, e.g. len 100 with remaining 30
            // reads at most 30 bytes.
            len = Math.min(len, remaining);
            int ret = in.read(v, off, len);
            // A result of 0 or -1 leaves the budget unchanged.
            if (ret > 0) {
                remaining = remaining - ret;
            }
            return ret;
        } else {
            return -1;
        }
    }


    /**
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public final long skip(long n) throws IOException {
        long x = 0;
        // Skipping is capped at the budget, e.g. n = 25 with remaining 10 skips at most 10 bytes.
        x = (n>remaining)?remaining:n;
        long ret = in.skip(x);
        if (ret > 0) {
            // The cast is within range because ret never exceeds remaining.
            remaining = (int) (remaining - ret);
        }
        return ret;
    }


    /**
     * @see java.io.InputStream#available()
     */
    @Override
    public final int available() throws IOException {
        // Never reports more bytes than the limit still allows.
        return Math.min(super.available(), remaining);
    }


    /**
     * Does not close the underlying stream.
     * @see java.io.InputStream#close()
     */
    @Override
    public final void close() {}


    /**
     * The budget is saved with the mark so that bytes read again after reset are counted again.
     */
    @Override
    public final synchronized void mark(int readlimit) {
        super.mark(readlimit);
        markedRemaining = remaining;
    }


    @Override
    public final synchronized void reset() throws IOException {
        // If the wrapped stream cannot reset, the exception is thrown before the budget is
        // restored.
        super.reset();
        remaining = markedRemaining;
    }

}
