/*
 * Serves SOAP requests one connection at a time. The thread accepts a socket and hands its streams
 * to a fresh SecPkiSoapHandler, together with the SecSigner and optional debug file paths. It then
 * closes the socket and logs the elapsed time. Exceptions and other Throwables are logged and the
 * loop moves on to the next connection. ThreadDeath is the one error rethrown, which ends the
 * loop.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SoapListener extends Thread
{

  private ServerSocket serverSocket;

  private SecSigner secSigner;

  private String debugFolder;

  private boolean debugEnabled;

  private SecPkiSoapHandler requestHandler;


  @Override
  public void run()
  {
    while (true)
    {
      Socket socket = null;
      long start = 0;
      try
      {
        socket = this.serverSocket.accept();
        // start is taken after accept returns, so the logged time excludes waiting for a client.
        start = System.currentTimeMillis();

        this.handleSocket(socket);
      }
      catch (Exception e)
      {
        Logger.logError(
          "Communication error with SecSigner SOAP client: " + e);
        Logger.logException(e);
      }
      catch( ThreadDeath threadDeath ) 
      { 
        // Rethrown so that stopping the thread still works; the Throwable catch below would
        // otherwise swallow it.
        throw threadDeath; 
      }
      catch (Throwable e)
      {
        Logger.logError("SecSigner SOAP system error: " + e);
        Logger.logException(e);
      }
      finally
      {
        // The socket is closed here whatever happened during handling, including when the handler
        // threw.
        if (null != socket)
        {
          try {
            socket.close();
          }
          catch (Exception e)
          {
            Logger.logWarning(
              "Socket to SecSigner SOAP client could not be closed: " + e);
            Logger.logException(e);
          }
        }
      }
      long loopTime = System.currentTimeMillis() - start;
      Logger.logInfo("SOAP request in " + loopTime + " milliseconds processed.");
    }
  }

  private final void handleSocket(Socket socket)
  throws SecSignerException, IOException, OperationException
  {
    File soapRequestDebugFile  = null;
    File soapResponseDebugFile = null;

    // File paths are only created when a folder is set and debugging is on; otherwise the handler
    // receives null for both.
    if (null != debugFolder && debugEnabled)
    {
      // Request and response are written to time-stamped files in the
      // debug folder.
      try
      {
        SimpleDateFormat format =
          new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        soapRequestDebugFile = new File (new File(debugFolder),
                                    "SOAP-" + format.format(new Date())
                                            + "-Request" + ".xml");
        // Each name takes its own new Date, so the request and response timestamps can differ by a
        // millisecond or more.
        soapResponseDebugFile = new File (new File(debugFolder),
                                    "SOAP-" + format.format(new Date())
                                            + "-Response" + ".xml");
      }
      catch (Exception e)
      {
        Logger.logError(
          "Could not write SOAP response to the debug folder '"
        + this.debugFolder + "': " + e.getMessage());
      }
    }

    // A new handler is created for every connection and stored in the field, replacing the
    // previous one.
    requestHandler =
      new SecPkiSoapHandler(this.debugEnabled);

    // The endpoint URL passed on is built from the local port the client connected to.
    requestHandler.handleRequest(
      socket.getInputStream(), socket.getOutputStream(),
      "http://localhost:" + socket.getLocalPort() +"/",
      soapRequestDebugFile,
      soapResponseDebugFile,
      secSigner);
  }

}
