/*
 * Wraps a pair of in-memory byte streams as a Socket, so code that reads and writes through a
 * socket can run against buffers; keep-alive always reports false.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ByteStreamSocket extends Socket
{
    /**
     * Handed out unchanged by getInputStream and getOutputStream in place of network streams.
     */
    private final ByteArrayInputStream is;
    private final ByteArrayOutputStream os;
    
    public ByteStreamSocket(ByteArrayInputStream is, ByteArrayOutputStream os)
    {
        this.is = is;
        this.os = os;
    }
    
    @Override
    public InputStream getInputStream() throws IOException
    {
        return is;
    }
    
    @Override
    public OutputStream getOutputStream() throws IOException
    {
        return os;
    }
    
    @Override
    public boolean getKeepAlive()
    {
        return false;
    }
}
