/*
 * Routes TLS connections by server name through the shared forwardTargets map. If the name has a
 * configured target, onMessage throws a TlsConnectionException carrying the handshake data.
 * forward then connects to that target and relays bytes both ways on a new thread. A name missing
 * from the map is ignored by onMessage and rejected by forward with an exception.
 */
package welroren.secsignersigg;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

import welroren.http.TCPHostPort;

public class TlsForwarder implements HandshakeListener
{

  /**
   * Maps a TLS server name to the host and port its traffic is relayed to; lookups use exact
   * string keys.
   */
  private HashMap<String, TCPHostPort> forwardTargets = new HashMap<String, TCPHostPort>();

  
  @Override
  public void onMessage(String hostname,
                        byte[] connectionData)
    throws TlsConnectionException
  {
    if (hostname == null)
    {
      Logger.logError("TLS server name indication is null");
    }
    else
    {
      TCPHostPort targetServer =
        forwardTargets.get(hostname);
      if (null != targetServer)
      {
        // Throwing instead of returning ends onMessage with the handshake bytes and the name
        // attached for whoever catches the exception.
        throw new TlsConnectionException(connectionData, hostname);
      }
    }
    // If there is no remote server for the hostname, nothing is done here.
  }

  
  public void forward(byte[] clientHello,
                      String hostname,
                      InputStream in,
                      OutputStream out)
    throws SecSignerException
  {
    TCPHostPort targetServer =
      forwardTargets.get(hostname);
    if (null == targetServer)
    {
      throw new SecSignerException(
          "Cannot forward to \"" + hostname
        + "\", because no host and port are configured for this name.");
    }
    // forward returns right after the thread starts; from then on that thread closes the client
    // streams.
    ForwardThread thread =
      new ForwardThread(
        clientHello,
        targetServer.getHostName(),
        targetServer.getPort(),
        in, out);
    thread.start();
  }

  
  class ForwardThread extends Thread
  {

    private byte[] clientHello;

    private InputStream clientIn;

    private OutputStream clientOut;

    private String host;

    private int port;


    /**
     * Constructor.
     */
    public ForwardThread(byte[] inBuffer,
                         String host,
                         int port,
                         InputStream clientIn,
                         OutputStream clientOut)
    {
      this.clientHello = inBuffer;
      this.clientIn = clientIn;
      this.clientOut = clientOut;
      this.host = host;
      this.port = port;
    }


    @Override
    public void run()
    {
      Socket socket = null; 
      try
      {
        socket = new Socket(host, port);
        OutputStream remoteOut = socket.getOutputStream();
        InputStream remoteIn = socket.getInputStream();

        // Write record header.
        byte[] header = new byte[5];
        header[0] = 0x16; // handshake
        header[1] = 0x3; // major
        header[2] = 0x1; // minor
        // clientHello holds only the record body, so a five-byte header is rebuilt in front of it.
        // Its length is stored big-endian in two bytes; e.g. 300 gives 0x01 and 0x2C. Any bits
        // above 65535 are dropped.
        int length = this.clientHello.length;
        header[3] = (byte)((length >> 8) & 0xff);
        header[4] = (byte)(length & 0xff);
        remoteOut.write(header);

        // Write buffered data to the server socket.
        remoteOut.write(this.clientHello);

        // This name prefixes both copier thread names, e.g. "Thread-7 in " and "Thread-7 out ".
        String threadId = Thread.currentThread().getName(); // thread is running "this"!

        // Redirect client to remote server.
        Thread f = new StreamCopier(
          this.clientIn, remoteOut,
          threadId + " in ");
        f.start();

        // Redirect remote server to client.
        Thread r = new StreamCopier(
          remoteIn, this.clientOut,
          threadId + " out ");
        r.start();

        // Wait for all threads.
        f.join();
        // Joining both copiers keeps the socket and client streams open until both directions have
        // finished; the finally block closes them afterwards.
        r.join();
      }
      catch (Exception e)
      {
        Logger.logError("Error when forwarding request to " + host
          + ": " + e);
        Logger.logException(e);
      }
      finally
      {
        try
        {
          if (null != socket)
          {
            socket.close();
          }
        }
        catch (Exception e)
        {
          Logger.logWarning("Error when closing forwarded socket to server: " + e);
          Logger.logException(e);
        }
        try
        {
          // The client streams are closed even when connecting to the target failed.
          this.clientOut.close();
          this.clientIn.close();
        }
        catch (Exception e)
        {
          Logger.logWarning("Error when closing forwarded streams from client: " + e);
          Logger.logException(e);
        }
      }
    }
  }

  
}
