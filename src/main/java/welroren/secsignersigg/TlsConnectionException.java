/*
 * Carries raw bytes and a detail text for a failed TLS connection, and input and output streams
 * can be attached after construction. It passes a null message to TlsException, so getMessage
 * returns null and the text is read through getDetail.
 */
package welroren.secsignersigg;

import java.io.InputStream;
import java.io.OutputStream;

public class TlsConnectionException extends TlsException {
    private byte[] data;
    private InputStream inputStream;
    private OutputStream outputStream;
    private String detail;

    public TlsConnectionException(byte[] data, String detail) {
        super(null);
        this.data = data;
        this.detail=detail;
    }

    public byte[] getData() {
        return data;
    }

    public String getDetail() {
        return detail;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream=inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream=outputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
}
