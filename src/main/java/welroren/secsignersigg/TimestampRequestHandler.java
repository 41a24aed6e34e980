package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;

/**
 * A thread that processes a single accepted time stamp request connection.
 */
class TimestampRequestHandler extends Thread {

    private Socket socket;
    private RequestContext context;
    private HashSet<InetAddress> clientAddresses;

    /**
     * Constructs a TimestampRequestHandler object.<br>
     * This class is meant to run in its own thread and process an
     * time stamp request / response.
     *
     * @param socket          the accepted connection socket (must not be null).
     * @param clientAddresses the client IP addresses handed to the request processor.
     * @param context         the secsigner's business resources.
     */
    public TimestampRequestHandler(Socket socket, HashSet<InetAddress> clientAddresses,
                                   RequestContext context) {
        this.socket = socket;
        this.context = context;
        this.clientAddresses = clientAddresses;
    }

    /**
     * Processes the time stamp request received over the given socket.
     */
    public void run() {
        Connection conn = null;
        try {
            long utcBegin = (new Date()).getTime();
            Logger.logDebug("Incoming time stamp request from "
                    + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            conn = this.context.getDatabase().openConnection();
            // Auto-commit is turned off so the request becomes one transaction, committed or
            // rolled back below.
            conn.setAutoCommit(false);

            String protocolName = null;
            // A plain socket leaves the protocol name null, and it is passed on to the lookup as
            // null.
            if (socket instanceof TlsSocket) {
                protocolName = ((TlsSocket) socket).getProtocolName();
            }
            Long vlnId = OrgConfigDao.getOrgIdByHostname(protocolName);

            new TimestampHttpHandler(in, out, socket.getInetAddress(), clientAddresses, vlnId,
                    context, conn);
            // Commit comes before the socket is closed, so a commit failure takes the rollback
            // path.
            conn.commit();
            socket.close();

            long utcEnd = (new Date()).getTime();
            // The elapsed time is measured in milliseconds, for example 1500 to 1620 gives 120.
            long delta = utcEnd - utcBegin;
            Logger.logInfo("Forward timestamp request in " + delta + " milliseconds processed.");
        } catch (ThreadDeath death) {
            throw death;
        } catch (Throwable e) {
            Logger.logError("Error when processing time stamp request connection: " + e);
            Logger.logException(e);
            try {
                Logger.logError("Rollback time stamp request processing thread due to: "
                        + e.getMessage());
                // Rollback errors are caught separately so the socket close below still runs.
                this.context.getDatabase().rollback(conn, e);
            } catch (SQLException e2) {
                Logger.logException(e2);
                Logger.logError("Rollback time stamp request processing thread failed due to: "
                        + e2.getMessage());
            }
            try {
                socket.close();
            } catch (Exception closeEx) {
                Logger.logError("Error when closing time stamp request connection: " + closeEx);
                Logger.logException(closeEx);
            }
        } finally {
            if (null != conn) {
                // The connection is released whether or not the request failed.
                this.context.getDatabase().closeConnection(conn);
            }
        }
    }

}
