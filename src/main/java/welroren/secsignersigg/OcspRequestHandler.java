package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.util.HashSet;

/**
 * A thread that processes a single accepted OCSP request connection.
 */
class OcspRequestHandler extends Thread {

    private Socket socket;
    private RequestContext context;
    private HashSet<InetAddress> clientAddresses;

    /**
     * Constructs a OCSPRequestHandler object.<br>
     * This class is meant to run in its own thread and process an OCSP request
     * / response.
     *
     * @param socket          the accepted connection socket (must not be null).
     * @param clientAddresses the client IP addresses handed to the request processor.
     * @param context         the secsigner's business resources.
     */
    public OcspRequestHandler(Socket socket, HashSet<InetAddress> clientAddresses,
                              RequestContext context) {
        this.socket = socket;
        this.context = context;
        this.clientAddresses = clientAddresses;
    }

    /**
     * Processes the OCSP request received over the given socket.
     */
    public void run() {
        // Stays null if getting the connection fails, so rollback and close in the handlers below
        // must accept null.
        Connection conn = null;
        try {
            Logger.logDebug("Incoming OCSP request from " + socket.getInetAddress().getHostAddress()
                    + ":" + socket.getPort());
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            conn = this.context.openConnection();
            // The constructor does all the work; the instance is not kept.
            new OcspResponder(in, out, socket.getInetAddress(), clientAddresses,
                    context, conn);
            // Commit comes before the socket is closed, so a commit failure still reaches the
            // rollback path.
            this.context.commit(conn);
            socket.close();
        } catch (ThreadDeath death) {
            // ThreadDeath is rethrown so the Throwable catch below does not swallow a thread stop.
            throw death;
        } catch (Throwable e) {
            Logger.logError("Error when processing OCSP request connection: " + e);
            Logger.logException(e);
            this.context.rollback(conn, e);
            try {
                socket.close();
            } catch (Exception closeEx) {
                Logger.logError("Error when closing OCSP request connection: " + closeEx);
                Logger.logException(closeEx);
            }
        } finally {
            // Runs on success and on failure, so the connection is always handed back, even after
            // a rollback.
            this.context.releaseConnection(conn);
        }
    }

}
