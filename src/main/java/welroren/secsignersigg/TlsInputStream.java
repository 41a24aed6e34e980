/*
 * Presents data from a TlsSocket as an InputStream. It holds one chunk returned by reader.read()
 * and serves bytes from it until the chunk is used up, then fetches the next. A null chunk marks
 * the end of the stream, and that state sticks, so later reads return -1 without calling the
 * socket.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;

class TlsInputStream extends InputStream {
    private TlsSocket reader;
    private byte[] buffer;
    private int position;
    private boolean eof;

    public TlsInputStream(TlsSocket reader) {
        this.reader = reader;
        this.position=0;
        // The empty buffer makes the first read fetch a chunk.
        this.buffer=new byte[0];
    }

    public boolean isEof() {
        return this.eof;
    }

    @Override
    public synchronized int read() throws IOException {
        if (eof) {
            return -1;
        }
        try {
            if (position >= buffer.length) {
                buffer = reader.read();
                position=0;
                if (buffer == null) {
                    eof = true;
                    return -1;
                }
            }
        } catch (TlsException e) {
            Logger.logException(e);
            throw new IOException("TLS: " + e.getMessage());
        }
        return buffer[position++] & 0xFF;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (eof) {
            return -1;
        }
        try {
            if (position >= buffer.length) {
                buffer = reader.read();
                position=0;
                if (buffer == null) {
                    eof = true;
                    return -1;
                }
            }
        } catch (TlsException e) {
            throw new IOException("TLS input stream read failed: " + e.getMessage());
        }
        // Returns at most what is left of the current chunk and never fetches another in the same
        // call, so callers can get fewer bytes than len; for example, 5 bytes left and len 100
        // returns 5.
        int lengthToCopy=Math.min(len, buffer.length-position);
        System.arraycopy(buffer, position, b, off, lengthToCopy);
        position+=lengthToCopy;
        return lengthToCopy;
    }
}
