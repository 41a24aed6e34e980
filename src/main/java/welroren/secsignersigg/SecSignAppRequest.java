package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;

//------------------------------------------------------------------------
// INTERFACE
//------------------------------------------------------------------------
/**
 * Processes an HTTP to SecSign ID SecSign ID request from a SecSign ID App.
 */
public class SecSignAppRequest extends SecSignWebRequest {

	// ---------------------------------------------------------------------
	// CONSTRUCTORS
	// ---------------------------------------------------------------------
    /** Initializes the response for the given request. */
	protected SecSignAppRequest(WebConnection connection,
								HttpRequest request,
								RequestTarget target,
								Long orgId,
								ServerSession session) {

		super(connection, request, target, orgId, session);
	}

	// ---------------------------------------------------------------------
	// EXTENDED SecSignWebRequest
	// ---------------------------------------------------------------------
	@Override
	protected void dispatch() {
		this.processInTransaction();
	}

	// ---------------------------------------------------------------------
	// PRIVATE
	// ---------------------------------------------------------------------
	/** processes the request in a transaction */
	private final void processInTransaction() {
		// Without the mobile license the request is dropped after logging, and no response is sent
		// from here.
		boolean mobileIsLicensed =
				RequestContext.getInstance().getLicence().isMobileAuthEnabled();
		if (!mobileIsLicensed) {
			Logger.logError("The mobile authentication is not enabled in the license file.");
			return;
		}
		RequestContext reqContext = RequestContext.getInstance();
		Connection conn = null;
		try {
			// get SecPKI's data base connection
			AbstractSqlDatabase ds = reqContext.getDatabase("secpkidb");
			conn = ds.openConnection();
			// Auto-commit is off so the work of the mobile request is committed or rolled back as
			// one unit.
			conn.setAutoCommit(false);

			// process the mobile request
			this.proxyMobileRequest(null);

			// commit changes in data base
			conn.commit();
		} catch(final Exception exc) {
			// Any failure, including a parse error for an empty body, ends here and is handed to
			// the error handler for rollback.
			Logger.logException(exc);
			String msg = "Rollback SecPKI's data base during a SecSignApp request due to: " + exc.getMessage();
			Logger.logError(msg);
			// rollback changes in data base; a failed rollback is only logged
			// The error handler receives the connection, which is still null if getting it
			// failed.
			reqContext.rollback(conn, exc);
		} finally {
			// release connection
			AbstractSqlDatabase ds = reqContext.getDatabase("secpkidb");
			// Release runs on success and failure alike, with conn possibly null when
			// getConnection threw.
			ds.closeConnection(conn);
		}
	}

	/** processes a mobile request */
	private final void proxyMobileRequest(Connection conn)
		throws ParseException, IOException {

		// create a mobile request handler that delegates stdin/stdout to HTTP
		// request delivered by our request handler
		byte[] body = this.getRequest().getRawBody();
		// Only a null body is rejected here; an empty array still reaches the mobile handler as an
		// empty input stream.
		if (null == body) {
			throw new ParseException(
					"The SecSignApp request has an empty body.", 0);
		}
		ByteArrayInputStream stdin = new ByteArrayInputStream(body);
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		// The body becomes the socket input and the handler's output is buffered, so the handler
		// talks over HTTP as if it held a socket.
		ByteStreamSocket socket = new DelegatingRequestSocket(stdin, stdout);
		SecSignIdManager ssidm =
			RequestContext.getInstance().getSecSignIdManager();
		MobileDeviceRequestHandler reqHandler = new MobileDeviceRequestHandler(
			ssidm, socket, this.getOrgId(), this);
		// The thread name joins the handler's name and the calling thread's name, which links both
		// threads in the logs.
		reqHandler.setName("MobHttpReq-"
				+ ThreadNameUtil.getThreadName(reqHandler)
				+ ">"
				+ ThreadNameUtil.getCurrentThreadName());

		// invoke handler thread and wait for it to finish
		reqHandler.start();
		try {
			// Join blocks until the handler thread ends, so stdout holds the whole reply before it
			// is sent.
			reqHandler.join();

			// return response via HTTP
			this.sendBytes(200, stdout.toByteArray());
		} catch (final Exception exc) {
			Logger.logException(exc);
			// Failures while waiting or sending are logged and rethrown as IOException, so the
			// caller's rollback path runs.
			throw new IOException(
					"Could not return the response via HTTP to the SecSignApp.");
		}
	}

	//=========================================================================
	// INNER CLASS
	//=========================================================================
	/**
	 * Delegates socket communication to the HTTP response associated with this
	 * request.
	 */
	private class DelegatingRequestSocket extends ByteStreamSocket {

		// --------------------------------------------------------------------
		// CONSTRUCTORS
		// --------------------------------------------------------------------
		private DelegatingRequestSocket(ByteArrayInputStream stdin,
				ByteArrayOutputStream stdout) {
			super(stdin, stdout);
		}

		// --------------------------------------------------------------------
		// OVERRIDING Socket
		// --------------------------------------------------------------------
		@Override
		public InetAddress getLocalAddress() {
			// Reports the HTTP connection's addresses, so the mobile handler sees the real
			// endpoints instead of in-memory streams.
			return SecSignAppRequest.this.getLocalAddress();
		}

		@Override
		public InetAddress getInetAddress() {
			return SecSignAppRequest.this.getRemoteAddress();
		}
	}
}
