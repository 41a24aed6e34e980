package welroren.secsignersigg;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * 
 * Provides access to the server configuration, session parameters, sockets, etc.
 * Doesn't contain any processing code.
 *
 */
public class AbstractRequestHandler
{
  /**
   * The server's configuration and data base access.
   */
  protected RequestContext              context                     = null;
  
  /**
   * The session's data and connections.
   */
  protected SecAppServerThread              session                     = null;

  /**
   * The socket to the client.
   */
  protected Socket                            socket                      = null;

  /**
   * @param configuration                    The server's configuration and data base access.
   * @param session                          The session's data and connections.
   * @param client                           The socket to the client.
   */
  public AbstractRequestHandler ( RequestContext configuration , SecAppServerThread session , final Socket client )
  {
    // The fields are stored as given; null is not checked here, so a null session fails on first
    // use.
    context = configuration;
    this.session = session;
    this.socket = client;
  }

  /**
   * 
   * @return                                 The server's data base operations.
   */
  public DbOperations getConfig ( )
  { return context.getDbOperations ();  }
  
  /**
   * 
   * @return                                 The session's data base connection.
   * @throws SQLException                    The connection could not be obtained.
   */
  public Connection getConnection () throws SQLException
  {  return session.getSecPKIConnection();  }
  
  /**
   * 
   * @return                                 The current request.
   */
  public SecPKIRequest getRequest ()
  {
    // The caller casts this to the expected request type; a mismatch throws ClassCastException.
    return session.getRequest ();
  }                                      // end method getRequest

  /**
   * Sends the response via the session.
   * 
   * @param secPKIResponse                   The response with contents and status.
   * @param connection                       An open data base connection or null.
   * @throws SecSignerException              The response could not be sent.
   */
  public void sendResponse ( SecPKIResponse secPKIResponse , Connection connection ) throws SecSignerException
  {  session.sendResponseWithLog(secPKIResponse , connection);  }
  
  /**
   * Reports an error.
   * @param message                        The error message.
   */
  protected void sendError ( final String message )
  {  session.sendError(message);  }
  /**
   * Closes the session's connections.
   */
  public void releaseSession ()
  {  session.closeConnections ();  }

  /**
   * An empty handler, for the subclasses that declare no constructor of their own.
   */
  protected AbstractRequestHandler ( )
  {
  }
}
