package welroren.secsignersigg;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * 
 * Creates the data base user and initial, empty data base tables.
 *
 */
public class DatabaseInitHandler extends AbstractRequestHandler
{
  /**
   * @param configuration                    The global server configuration.
   * @param session                          The server's session object to enable the use of data base connections.
   * @param client                           The socket connection to the client.
   */
  public DatabaseInitHandler ( RequestContext configuration , SecAppServerThread session , Socket client )
  {
    super ( configuration , session , client );
  }

  /**
   * Creates the data base user for a SecPKI service connection.
   * Only usable when the user name and password in the defined database connection are empty or invalid.
   */
  public void createDatabaseUser ( )
  {
    String            strSearchedDatabaseConnection;
    Connection        GivenAdminConnection           = null,
                      SchemaConnection               = null;
    AbstractSqlDatabase   SelectedDatabase                = null;

    try
    {
      // The request fields are reused: user name holds the connection ID, password the admin login
      // name, first name the admin password, last name and email the script arguments.
      CreateDbUserRequest createDbUser = (CreateDbUserRequest)getRequest ();
      if ( createDbUser == null )
      {  throw new SecSignerException ( "ReqCreateDatabaseUser object missing in request." );  }
      strSearchedDatabaseConnection = createDbUser.getUserName ( );
      if ( strSearchedDatabaseConnection == null )
      {  throw new SecSignerException ( "Database connection ID missing in ReqCreateDatabaseUser." );  }
      String strDatabaseAdminLoginName = createDbUser.getPassword ( );
      if ( null == strDatabaseAdminLoginName )
      {  throw new SecSignerException ( "Database administrator user name missing in ReqCreateDatabaseUser." );  }
      String strDatabaseAdminPassword = createDbUser.getFirstName ( );
      if ( null == strDatabaseAdminPassword )
      {  throw new SecSignerException ( "Database administrator password missing in ReqCreateDatabaseUser." );  }
      Logger.logInfo ( "Will create the data base user for connection ID " + strSearchedDatabaseConnection + "." );

      SelectedDatabase = context.getDatabase ( strSearchedDatabaseConnection );

      // Refuses to run when the configured credentials already work, so an existing user is never
      // recreated.
      if ( ! SelectedDatabase.isInvalidCredentials ( ) )
      {
        throw new SecSignerException (
          "The database with connection ID '" + strSearchedDatabaseConnection + "' has a valid user name and password already." );
      }

      // Connect with the given admin credentials and create the schema.
      GivenAdminConnection = SelectedDatabase.connectUser ( strDatabaseAdminLoginName , strDatabaseAdminPassword );
      // The schema is created over a first admin connection before a second connection is opened
      // to import scripts into it.
      SelectedDatabase.createSchema ( GivenAdminConnection );

      SchemaConnection = SelectedDatabase.connectAdmin ( strDatabaseAdminLoginName , strDatabaseAdminPassword );
      // Auto-commit is off so all imported scripts commit together; a failure before the commit
      // leaves nothing committed by this call.
      SchemaConnection.setAutoCommit ( false );
      // The request's last name and email are passed as the two script arguments.
      SelectedDatabase.importScripts ( createDbUser.getLastName () , createDbUser.getEmail () , SchemaConnection );
      SchemaConnection.commit ();

      NoticeResponse createDatabaseUserResponse = new NoticeResponse ( );
      createDatabaseUserResponse.setStatusMsg ( "OK" );
      createDatabaseUserResponse.setStatusCode ( 0 );
      Logger.logTrace ( "Create data base tables status: " + createDatabaseUserResponse.getStatusCode () + " " + createDatabaseUserResponse.getStatusMsg () );
      sendResponse ( createDatabaseUserResponse , null );
  }
  catch ( Exception e )
  {
      Logger.logException ( e );
      sendError ( "reqCreateDatabaseUser failed: " + e.getMessage () );
  }
  finally
  {
      // Both admin connections are closed here on success and failure; a close error is logged but
      // does not replace the response already sent.
      if ( null != GivenAdminConnection )
      {
        try
        {
          GivenAdminConnection.close ( );
          Logger.logInfo ( "First admin database connection (without selected database) closed." );
        }
        catch ( SQLException e )
        {
          Logger.logError ( "Could not close the first admin database connection (without selected database): " + e.getMessage () );
          Logger.logException ( e );
        }
      }
      // This closes the second connection, although its log lines repeat the text used for the
      // first one.
      if ( null != SchemaConnection )
      {
        try
        {
          SchemaConnection.close ( );
          Logger.logInfo ( "First admin database connection (without selected database) closed." );
        }
        catch ( SQLException e )
        {
          Logger.logError ( "Could not close the first admin database connection (without selected database): " + e.getMessage () );
          Logger.logException ( e );
        }
      }
    }
  }

  /**
   * Creates the initial tables for each listed connection ID, in order; the response is sent only
   * after all of them succeed.
   */
  public  void  createDatabaseTables ()
  {
    try
    {
      CreateDbTablesRequest createDbTables = (CreateDbTablesRequest)getRequest ();
      if ( createDbTables == null )
      {  throw new SecSignerException ( "ReqCreateDatabaseTables object missing in request." );  }
      String []  ares = createDbTables.getNames ();
      // An empty ID list is rejected the same way as a missing one.
      if ( ( ares == null ) || ( ares.length < 1 ) )
      {  throw new SecSignerException ( "Database connection IDs missing in ReqCreateDatabaseTables." );  }

      // Databases handled before a failing ID keep their new tables; the error stops the remaining
      // IDs.
      for ( String strSearchedDatabaseConnection : ares )
      {
        Logger.logInfo ( "Will create data base tables for connection ID " + strSearchedDatabaseConnection + "." );

        AbstractSqlDatabase   SelectedDatabase = context.getDatabase ( strSearchedDatabaseConnection );

        // can only create a new set of tables if the data base is empty
        if ( ! SelectedDatabase.isDatabaseEmpty () )
        {
          throw new SecSignerException ( "The database with connection ID '" + strSearchedDatabaseConnection + "' contains tables already." );
        }

        // Create the tables while the data base is marked busy.
        SelectedDatabase.setBusy(true);
        // If the import throws, the busy flag is still reset and the connection is still returned
        // before the loop exits.
        PooledConnection  pConnection = null;
        try
        {
          pConnection = SelectedDatabase.openConnection();
          SelectedDatabase.importInitScripts ( pConnection );
          pConnection.commit();
        }
        finally
        {
          if ( pConnection != null )
          {  pConnection.returnToPool();  }
          SelectedDatabase.setBusy(false);
        }
      }

      AckResponse createDatabaseTablesResponse = new AckResponse ( );
      createDatabaseTablesResponse.setStatusMsg("OK");
      createDatabaseTablesResponse.setStatusCode(0);
      Logger.logTrace ( "Create data base tables status: " + createDatabaseTablesResponse.getStatusCode () + " " + createDatabaseTablesResponse.getStatusMsg () );
      sendResponse(createDatabaseTablesResponse, null);
    }
    catch (Exception e)
    {
      Logger.logException ( e );
      sendError ( "reqCreateDatabaseTables failed: " + e.getMessage () );
    }
    finally
    {
      // The session's connections are closed whether or not the tables were created.
      releaseSession ( );
    }
  }

  /**
   * Answers the shutdown request and then shuts SecPKI down.
   */
  public void shutdownSecPKI ()
  {
    session.sendResponse ( new TokenResponse ( 0 , "OK" ) );
    ShutdownTask shutdown = new ShutdownTask ();
    // a second for the answer to reach the client
    shutdown.delayMillis = 1000;
    new Thread ( shutdown ).start ();
  }

  /**
   * Sleeps for the delay, then exits the JVM with status 0 even if the sleep was interrupted.
   */
  class ShutdownTask implements Runnable
  {
    private int delayMillis;

    @Override
    public void run ()
    {
      // Integer division truncates the shown delay, so 1500 ms is logged as 1 second.
      Logger.logInfo ( "SecPKI will be shut down in " + ( delayMillis / 1000 ) + " seconds." );
      try
      {
        Thread.sleep ( delayMillis );
      }
      catch ( Exception e )
      {
        Logger.logException ( e );
      }
      System.exit ( 0 );
    }
  }
}
