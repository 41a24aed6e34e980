package welroren.secappserver.pki;

import java.net.Socket;

import welroren.secsignersigg.AbstractRequestHandler;
import welroren.secsignersigg.DatabaseInitHandler;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.SecAppServerThread;

/**
 * Executes the control requests of the SecPKI API for a logged-in requester; before a login the
 * session answers the data base requests itself with the same handler.
 */
public class ControlSecAppServer extends AbstractRequestHandler
{
  public ControlSecAppServer ( RequestContext configuration , SecAppServerThread session , final Socket client )
  {  super ( configuration , session , client );  }

  /**
   * Creates the data base user of the SecPKI connection.
   */
  public void reqCreateDbUser ()
  {
    new DatabaseInitHandler(context, session, socket).createDatabaseUser();
  }

  /**
   * Creates the empty data base tables.
   */
  public void reqCreateDbTables ()
  {
    new DatabaseInitHandler(context, session, socket).createDatabaseTables();
  }
}
