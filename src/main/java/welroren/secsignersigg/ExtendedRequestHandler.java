package welroren.secsignersigg;

import java.net.Socket;

/**
 * Adds no behaviour to the base handler; it only passes the configuration, session and socket
 * through.
 */
public class ExtendedRequestHandler extends AbstractRequestHandler
{
  /**
   * @param configuration                    The object with the global server configuration.
   * @param session                          The session's data and connections.
   * @param client                           The socket to the client.
   */
  public ExtendedRequestHandler ( RequestContext configuration , SecAppServerThread session , final Socket client )
  {  super ( configuration , session , client );  }
}
