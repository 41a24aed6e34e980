/*
 * Answers a server status request by checking the configured databases, counting stored user
 * certificates when they are all usable, and sending the findings back in one response; any
 * failure becomes an error reply, and the session is released either way.
 */
package welroren.secsignersigg;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserCertificate;

/**
 * Processes and answers a server status request.
 */
public class SecPKIServerStatusTask extends AbstractRequestHandler
{
   public SecPKIServerStatusTask(RequestContext context, SecAppServerThread session, Socket socket) 
   {
      super( context, session, socket );
   }

   public void processServerStatus()
   {
      Connection connection = null;
      try
      {
         boolean enabled = false;
         // A non-null result lists databases whose login failed; only when there is none is the
         // emptiness check run, so emptyDatabases stays null otherwise.
         DatabaseInfo[] invalidCredentials = context.checkDatabases( true );
         DatabaseInfo[] emptyDatabases = null;
         if ( null != invalidCredentials )
            Logger.logTrace( "A least one data base has an invalid username or password." );
         else
         {
            emptyDatabases = context.checkDatabases( false );
            if ( null != emptyDatabases )
               Logger.logTrace( "A least one data base is empty." );
         }

         // The certificate count needs working, non-empty databases, so enabled stays false
         // whenever either check reported a problem.
         if ( null == invalidCredentials && null == emptyDatabases )
         {
            connection = getConnection();

            UserCertificate certificate = new UserCertificate();
            enabled = new UserCertificateManager( context, session ).countBo( certificate, connection ) > 0;
         }

         SignProfileResponse reply = new SignProfileResponse();
         reply.setPrimary( invalidCredentials );
         reply.setSecondary( emptyDatabases );
         reply.setEnabled( enabled );
         reply.setLabel( SecSignerVersion.getMajorRelease() );
         reply.setActive( context.isMaintenanceMode() );
         reply.setStatusMsg( "OK" );
         reply.setStatusCode( 0 );

         sendResponse( reply, connection );
      }
      catch ( Exception ex )
      {
         Logger.logException( ex );
         Logger.logError( "Rollback getSecPKIServerStatus due to: " + ex.getMessage() );
         try
         {
            // The connection is still null if the failure came before the count.
            getConfig().handleError( connection, ex );
         }
         catch ( SQLException sex )
         {
            Logger.logException( sex );
            Logger.logError( "Rollback getSecPKIServerStatus failed due to: " + sex.getMessage() );
         }
         sendError( "Interner Verarbeitungsfehler: Bitte wiederholen Sie den Vorgang. " + ex.getMessage() );
      }
      finally
      {
         // Runs on success and on failure alike.
         releaseSession();
      }
   }

}
