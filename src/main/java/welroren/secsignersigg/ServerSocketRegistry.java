package welroren.secsignersigg;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * Registry of server sockets together with the name of the registering
 * thread, the calling class and a server name.
 * 
 * If no server name is given, the simple name of the first calling class
 * outside this registry and the TLS server socket is used.
 * 
 */
public final class ServerSocketRegistry {

	/**
	 * Weak keys let a socket that is no longer referenced drop out of the registry without
	 * unregistering.
	 */
	private static WeakHashMap<ServerSocket, HashMap<String, String>> socketInfo = new WeakHashMap<>();

	/**
	 * Register the socket.
	 * 
	 * @param socket
	 *            The socket.
	 */
	public static void register(ServerSocket socket) {
		register(socket, null);
	}

	/**
	 * Register the socket.
	 * 
	 * @param socket
	 *            The socket.
	 * @param servername
	 *            A specific unique servername (or <code>null</code>, if not
	 *            applicable.).
	 */
	public static void register(ServerSocket socket, String servername) {
		Thread currentThread = Thread.currentThread();
		HashMap<String, String> info = new HashMap<>();
		info.put("threadname", currentThread.getName());
		// Defaults to the thread name if the stack trace has no caller outside the excluded
		// classes.
		String callerClassName = currentThread.getName();
		StackTraceElement[] stackTraceElements = currentThread.getStackTrace();
		if (stackTraceElements != null) {
			String serverSocketRegistryClassName = ServerSocketRegistry.class.getName();
			String tlsServerSocketClassName = TlsServerSocket.class.getName();
			for (StackTraceElement stackTraceElement : stackTraceElements) {
				String className = stackTraceElement.getClassName();
				// Skips this registry, TlsServerSocket and the Thread frames from getStackTrace,
				// so the first remaining frame is the real caller.
				if (!className.equals(serverSocketRegistryClassName) && !className.equals(tlsServerSocketClassName) && !className.startsWith("java.lang.Thread")) { 
					callerClassName = className;
					break;
				}
			}
		}
		info.put("callername", callerClassName);
		if (servername == null) {
			// The simple name is the part after the last dot, e.g. com.example.MyServer gives
			// MyServer.
			int sepIdx = callerClassName.lastIndexOf('.');
			if (sepIdx > 0) {
				info.put("servername", callerClassName.substring(sepIdx + 1));
			} else {
				info.put("servername", callerClassName);
			}
		} else {
			info.put("servername", servername);
		}
		// Registering the same socket again replaces its earlier info.
		socketInfo.put(socket, info);
	}

	/**
	 * Get the registered sockets.
	 * 
	 * @return An iterator over the registered sockets.
	 */
	public static Iterator<ServerSocket> getSockets() {
		// The iterator is over a live WeakHashMap key set, so entries can vanish while iterating
		// and concurrent changes are not guarded.
		return socketInfo.keySet().iterator();
	}

	/**
	 * Get the number of registered sockets.
	 * 
	 * @return The number of registered sockets.
	 */
	public static int getCount() {
		return socketInfo.size();
	}

	private static String lookup(ServerSocket socket, String key) {
		HashMap<String, String> info = socketInfo.get(socket);
		if (info != null) {
			return info.get(key);
		}
		return null;
	}

	/**
	 * Get the name of the thread that registered the socket.
	 * 
	 * @param socket
	 *            The socket.
	 * @return The name of the thread that registered the socket.
	 */
	public static String getThreadName(ServerSocket socket) {
		return lookup(socket, "threadname");
	}

	/**
	 * Get a descriptive name for the server socket.
	 * 
	 * @param socket
	 *            The socket.
	 * @return A descriptive name for the server socket.
	 */
	public static String getServerName(ServerSocket socket) {
		return lookup(socket, "servername");
	}
}
