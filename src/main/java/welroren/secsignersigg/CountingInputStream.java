package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream and counts the bytes actually consumed, so callers can learn how far reading has
 * advanced.
 */
public class CountingInputStream extends InputStream {

    private InputStream source;
    private long count;
    private long markCount;


    public CountingInputStream(InputStream s) {
        this.source = s;
    }

    @Override
    public int read() throws IOException {
        int j;
        j = this.source.read();
        // End of stream returns -1, which must not add to the count.
        if (j >= 0) {
            this.count += 1L;
        }
        return j;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int l;
        l = this.source.read(b);
        // A return of -1 at end of stream is skipped; a return of 0 adds nothing.
        if (l >= 0) {
            this.count += l;
        }
        return l;
    }

    @Override
    public int read(byte[] b, int o, int l) throws IOException {
        int c;
        c = this.source.read(b, o, l);
        if (c >= 0) {
            this.count += c;
        }
        return c;
    }

    @Override
    public long skip(long n) throws IOException {
        long c;
        c = this.source.skip(n);
        // skip returns the number of bytes really skipped, which may be less than n, so only that
        // amount is counted.
        this.count += c;
        return c;
    }

    @Override
    public synchronized void mark(int n) {
        // Saves the count so that reset can rewind it together with the wrapped stream.
        this.markCount = this.count;
        this.source.mark(n);
    }

    @Override
    public synchronized void reset() throws IOException {
        // The wrapped stream is reset first; if that throws, the count stays as it was.
        this.source.reset();
        this.count = this.markCount;
    }

    public long getCount() {
        return this.count;
    }

    @Override
    public int available() throws IOException {
        return this.source.available();
    }

}
