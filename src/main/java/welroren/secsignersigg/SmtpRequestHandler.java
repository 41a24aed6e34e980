package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;

import org.jetbrains.annotations.Nullable;

/**
 * A thread that processes a single accepted SMTP connection.
 */
class SmtpRequestHandler extends Thread {

    private Socket socket;
    private RequestContext context;
    private HashSet<InetAddress> clientAddresses;
    private int requestLimit;
    private String domain;

    /**
     * Constructs a SmtpRequestHandler object.<br>
     * This class is meant to run in its own thread and process an SMTP input.
     * @param socket          the accepted connection socket (must not be null).
     * @param clientAddresses the client IP addresses handed to the SMTP session.
     * @param requestLimit the value handed to the mail handler
     * @param domain the mail domain handed to the SMTP session
     * @param context the context for server resources
     */
    public SmtpRequestHandler (Socket socket, @Nullable HashSet<InetAddress> clientAddresses,
                               int requestLimit, String domain, RequestContext context) {
        this.socket = socket;
        this.context = context;
        this.clientAddresses = clientAddresses;
        this.requestLimit = requestLimit;
        this.domain = domain;
    }

    /**
     * Processes the SMTP session received over the given socket.
     */
    public void run() {
        // Stays null if the pool fails, so the finally block guards the release with a null check.
        Connection conn = null;
        try {
            Logger.logDebug("incoming SMTP request from " + socket.getInetAddress().getHostAddress()
                    + ":" + socket.getPort());
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            conn = this.context.getDatabase().openConnection();
            SmtpSignMailHandler handler = new SmtpSignMailHandler(context, null);
            // setMode receives requestLimit unchanged.
            handler.setMode(requestLimit);

            // The constructor runs the whole session; there is no explicit commit here, unlike the
            // OCSP handler.
            new SmtpSession(in, out, domain, socket.getInetAddress(), clientAddresses,
                    handler, context, conn);
            socket.close();
        } catch (ThreadDeath death) {
            // ThreadDeath is rethrown so that stopping a thread is not logged as a failure.
            throw death;
        } catch (Throwable e) {
            Logger.logError("Error when processing SMTP connection: " + e);
            Logger.logException(e);
            try {
                Logger.logError("Rollback SMTP processing thread due to: " + e.getMessage());
                // The SQLException is caught here so that the socket close below still runs when
                // rollback fails.
                this.context.getDatabase().rollback(conn, e);
            } catch (SQLException e2) {
                Logger.logException(e2);
                Logger.logError("Rollback SMTP processing thread failed due to: " + e2.getMessage());
            }
            try {
                socket.close();
            } catch (Exception closeEx) {
                Logger.logError("Error when closing SMTP connection: " + closeEx);
                Logger.logException(closeEx);
            }
        } finally {
            if (null != conn) {
                // The connection is released on every path, but only if one was obtained.
                this.context.getDatabase().closeConnection(conn);
            }
        }
    }

}
