/*
 * A daemon thread that serves SecCardAdmin's REST API on a given server socket, one connection at
 * a time, and hands each connection's streams to SmartcardRestHandler. When debugging is enabled
 * and a folder is set, it passes timestamped request and response files in that folder along with
 * the streams. Failures on a connection are logged and the loop moves on to the next one.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RestServerThread extends Thread {

	private SmartcardRestHandler restHandler;
	private ServerSocket serverSocket;
	private String debugFolder;
	private boolean debugEnabled;
	
	
	/**
	 * Opens the port of SecCardAdmin's REST API.
	 *
	 * @param serverSocket The bound server socket.
	 * @param debugFolder The folder that gets a copy of each request and response, or null.
	 * @param debugEnabled Whether the copies are written.
	 */
	public RestServerThread(ServerSocket serverSocket, String debugFolder, boolean debugEnabled) {
		super("SecCardAdmin REST");
		// As a daemon, this thread alone does not keep the JVM running.
		setDaemon(true);
		this.serverSocket = serverSocket;
		this.debugFolder = debugFolder;
		this.debugEnabled = debugEnabled;
	}

	// Methods of Thread
	
	@Override
	public void run() {
		// The next accept waits until the current request is handled and its socket is closed.
		while (true) {
			Socket socket = null;
			long millis = 0;
			try {
				socket = serverSocket.accept();
				millis = System.currentTimeMillis();
				handleSocket(socket);
			}
			catch(SocketException e) {
				String message = e.getMessage();
				if (message.startsWith("Connection reset")) {
					Logger.logWarning("Client canceled the request for SecCardAdmin: " + message);
				}
				else {
			        Logger.logError("Socket error with SecCardAdmin's client: " + e);
				}
            	Logger.logException(e);
			}
			catch(Exception e) {
	        	Logger.logError("Communication error with SecCardAdmin's client: " + e);
	        	Logger.logException(e);
			}
			catch(ThreadDeath e) {
				throw e;
			}
			catch(Throwable t) {
	        	Logger.logError("SecCardAdmin REST system error: " + t);
	        	Logger.logException(t);
			}
			finally {
				if (null != socket) {
					try {
						socket.close();
					}
					catch(Exception ce) {
			        	Logger.logWarning("Socket to SecCardAdmin's REST client could not be closed: " + ce);
			        	Logger.logException(ce);
					}
				}
			}
			
			// The elapsed time runs from just after accept returned, through handling and closing
			// the socket.
			millis = System.currentTimeMillis() - millis;
        	Logger.logInfo("REST request in " + millis + " milliseconds processed by SecCardAdmin.");
		}
	}
	
	
	// End of methods of Thread
	
	private final void handleSocket(Socket socket) throws SecSignerException, IOException, ParseException {
		
		File reqDebugFile = null;
		File resDebugFile = null;
		
		// Without a folder or with the flag off, both files stay null and are passed on as null.
		// File names take the form "REST-" plus a yyyy-MM-dd-HH-mm-ss-SSS timestamp plus
		// "-Request.xml" or "-Response.xml".
		if ((null != debugFolder) && debugEnabled) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
				reqDebugFile = new File(new File (debugFolder), "REST-" + sdf.format(new Date()) + "-Request.xml");
				resDebugFile = new File(new File (debugFolder), "REST-" + sdf.format(new Date()) + "-Response.xml");
			}
			catch(Exception e) {
				Logger.logError("Could not write REST response to the debug folder '" + debugFolder  + "': " + e.getMessage()); 
			}
		}
		
		restHandler = new SmartcardRestHandler(debugEnabled);
		SmartcardRestHandler.handleRequest(socket.getInputStream(), socket.getOutputStream(), reqDebugFile, resDebugFile);
	}
	
}
