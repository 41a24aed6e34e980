package welroren.secsignersigg;

/**
 * The connection of a request that the server hands to itself rather than one read from a client
 * socket. REST requests on it skip the database, the address filter, the login and the CSRF check.
 */
public class LocalWebConnection extends WebConnection {

	public LocalWebConnection(WebServer server) {
		// Passes null where a client socket would go, since no client exists.
		super(server, null);
	}
}
