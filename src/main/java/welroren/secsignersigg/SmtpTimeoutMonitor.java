package welroren.secsignersigg;

import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Daemon thread closing SMTP sockets whose whole transfer takes longer than the timeout, so stuck
 * sends cannot hang.
 */
public class SmtpTimeoutMonitor extends Thread {
	private int timeoutMillis;
	/**
	 * Concurrent set shared with addConnection callers; additions may happen while the
	 * monitor iterates and removes entries.
	 */
	private Collection<TimedSocket> connections = ConcurrentHashMap.newKeySet();
	
	public SmtpTimeoutMonitor(final int timeoutSeconds) {
		// Example: 30 seconds gives 30000 ms; large values overflow the int.
		timeoutMillis = timeoutSeconds * 1000;
		
		setDaemon(true);
	}
	
	public void addConnection(TimedSocket conn) {
		connections.add(conn);
	}

	@Override
	public void run() {
		boolean running = true;
		while (running) {
			// sleep for a second: the accuracy of the timeout checks depends on how often we check
			try {
				// Checks run once a second, so a socket may stay open up to about a second past
				// its timeout.
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				Logger.logTrace("Outgoing SMTP connection monitor thread has been interrupted.");
				running = false;
			}
			
			if (running) {
				try {
					final long now = System.currentTimeMillis();
					final long someMsLater = now - timeoutMillis; // make sure now is later than createdAt plus timeout
					for (Iterator<TimedSocket> iterator = connections.iterator(); iterator.hasNext(); ) {
						TimedSocket conn = iterator.next();

						// remove closed sockets
						Socket sock = conn.getSocket();
						if (sock.isClosed()) {
							iterator.remove();
							continue;
						}
						
						// Timed out when created more than timeoutMillis ago.
						if (someMsLater > conn.getCreatedAt()) {
							// close the socket of the timed out connection
							Logger.logWarning("Closing the socket to the SMTP server " + sock.getInetAddress().getHostAddress() +
									" since the configured timeout of " + (timeoutMillis / 1000) + " seconds for the complete e-mail transfer has been exceeded.");
							
							try {
								sock.close();
							} catch (IOException ioe) {
								Logger.logError("The timed out SMTP connection to " + sock.getInetAddress().getHostAddress() + " could not be closed: " + ioe.getMessage());
								Logger.logException(ioe);
							}
							
							// Remove the socket from our list of monitored sockets.
							iterator.remove();
						}
					}
				} catch (ConcurrentModificationException cme) {
					Logger.logTrace("Outgoing SMTP connections monitor run interrupted by a concurrent modification of the connection set: " + cme.getMessage());
				}
			}
		}
	}
}
