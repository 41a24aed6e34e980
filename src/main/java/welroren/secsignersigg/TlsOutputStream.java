/*
 * Adapts a TlsSocket to an OutputStream. Each write passes its bytes to connection.write at once,
 * with no buffering, and a TlsException is rethrown as an IOException. close marks the stream
 * closed and calls closeSocket(false).
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

class TlsOutputStream extends OutputStream {
    private TlsSocket connection;
    private boolean closed;

    public TlsOutputStream(TlsSocket connection) {
        this.connection = connection;
    }

    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public void write(int b) throws IOException {
        byte[] data=new byte[1];
        data[0] = (byte)(b & 0xFF);
        try {
            this.connection.write(data);
        } catch (TlsException e) {
            throw new IOException(e.toString());
        }
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        // Copies only when a slice is asked for, so a whole-array write hands the caller's array
        // straight to the socket.
        if (offset != 0 || length != data.length) {
            byte[] data2 = new byte[length];
            System.arraycopy(data, offset, data2, 0, length);
            data = data2;
        }
        try {
            this.connection.write(data);
        } catch (TlsException e) {
            throw new IOException(e.toString());
        }
    }

    @Override
    public void close() throws IOException {
        this.closed=true;
        this.connection.closeSocket(false);
    }
}
