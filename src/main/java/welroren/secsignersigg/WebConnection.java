/*
 * Serves one accepted socket as a thread. It reads HTTP requests one after another on the
 * connection's own thread and runs each one on a pool thread, so the answers to several requests
 * from one connection may overlap. Each pool task turns the request into a handler, answers 403
 * for addresses the context does not allow, dispatches, maps exceptions to error answers and sends
 * a 500 when nothing was written. When input or output closes, the loop stops, waits for all tasks
 * and closes the socket. The counting output stream, the queue of active requests and the closed
 * flag are shared by the reader, the pool tasks and the server's connection monitor.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import welroren.secpki.api.SecPKIResponse;

public class WebConnection extends SecAppServerThread implements Utf8Constants {

	/**
	 * Shared by all connections to build ids such as "Conn-0" and "Conn-1"; it is raised in the
	 * constructor.
	 */
	protected static long connectionCounter;

	private boolean closed;

	private final WebServer server;

	protected String connectionId;

	private long requestCount;

	/** ID of the user the connection authenticated, e.g. by a TLS client certificate; {@code null} if none. */
	private Long authenticatedUserId;

	private final Queue<WebServerRequest> activeRequests;

	/** The bytes that the requests of this connection have sent, and the stream that counts them. */
	private volatile long bytesSent;
	private OutputStream countingStream;

	private byte[] responseBytes;

	public WebConnection(WebServer server_, final Socket socket) {

		super(socket, null);

		this.server = server_;

		this.connectionId = "Conn-" + connectionCounter++;

		setName(server_.getName() + ">" + getConnectionId());

		this.activeRequests = new ConcurrentLinkedQueue<>();

		// Once the counter reaches Long.MAX_VALUE - 1 it starts again at 0, so ids repeat instead
		// of overflowing.
		if (connectionCounter + 1 == Long.MAX_VALUE) {
			
			Logger.logInfo("Reset counter of processed requests due to long domain range exceeding.");
			
			connectionCounter = 0;
			
		}

	}

	@Override
	public void run() {

		InputStream lInputStream = null;

		try {

			final Socket s = this.socket;

			final InetAddress address = getRemoteAddress();

			lInputStream = getInputStream();

			final RequestContext lRequestContext = RequestContext.getInstance();

			final ExecutorService lExecutorService = Executors.newCachedThreadPool();

			final CompletionService<WebServerRequest> lCompletionService = new ExecutorCompletionService<>(lExecutorService);

			this.requestCount = 0;

			while (true) {

				Logger.logTrace("Expecting " + this.requestCount + ". HTTP request from '" + address + "' from port " + s.getPort());

				processClientCertificate(this.socket);

				final WebServerRequest request = createRequest();

				// When input has closed, the fresh request is closed unused and the loop ends.
				if (isInputClosed()) {

					request.close();
					break;
					
				}

				// Reading happens on this thread, so the next request is read while earlier ones
				// may still be running in the pool.
				request.readRequest(lInputStream);

				if (isOutputClosed()) {

					request.close();
					Logger.logWarning("The webserver socket has been closed or the output has been shutdown before the request could be processed.");
					break;
					
				}

				final String lThreadName = getName() + ">Req-" + this.requestCount;

				lCompletionService.submit(() -> {

					Thread.currentThread().setName(lThreadName);

					Logger.logTrace("Create new instance of webserver request " + WebConnection.this.requestCount);

					WebServerRequest handler = RequestDispatcher.createHandler(request);

					// activeRequests is a concurrent queue shared by several pool threads.
					WebConnection.this.activeRequests.add(handler);

					if (!lRequestContext.isAddressAllowed(address)) {

						handler.sendError(403, "This server is in maintenance mode.", null, true);

					} else {

						lRequestContext.beginRequest();

						if (handler instanceof SecSignWebRequest) {
							
							lRequestContext.setAttribute(SecSignWebRequest.class, (SecSignWebRequest) handler);
							lRequestContext.setAttribute(SecAppServerThread.class, WebConnection.this);
							
						}

						// each request starts with empty thread caches
						CacheManager.getInstance().clearThreadCaches();

						handler.logRequestStart();
						// Snapshot of the counter; any byte written by dispatch or by its error
						// answer raises it.
						long sentBefore = WebConnection.this.bytesSent;
						try {
							handler.dispatch();
						} catch (Exception e) {
							// a handler that throws gets the error answer of its status
							Logger.logException(e);
							// Example: a SecResultException with code 404 answers 404, while code
							// 200 or any other exception answers 500.
							int status = e instanceof SecResultException ? ((SecResultException) e).getResultCode() : 500;
							handler.sendError(status >= 400 && status < 600 ? status : 500, e.getMessage(), null, true);
						}
						if (WebConnection.this.bytesSent == sentBefore) {
							// a handler that refused the request without an answer, e.g. for want of a licence
							handler.sendError(500, "The server did not answer this request, see its log.", null, true);
						}
						handler.logRequestEnd();

					}

					handler.close();

					// removes this handler, which may not be the head when requests overlap.
					WebConnection.this.activeRequests.remove(handler);

					return null;
					
				});

				WebConnection.this.requestCount++;

			}

			// Reached only when the loop breaks; waits for every submitted request to finish
			// before the finally block closes the socket.
			lExecutorService.shutdown();
			lExecutorService.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);

		} catch (Exception e) {
			
			// Status 423 and connection resets are treated as a client closing the socket
			if ((((e instanceof SecSignerException) ? ((SecSignerException) e).getStatus() : -1) != 423) 
					&& (!StringUtil.startsWithNullSafe(e.getMessage(), "Connection reset"))) {

				if (this.closed == false) {
					
					Logger.logWarning(e.getMessage());
					Logger.logException(e);
					
				}

			} else {
				
				Logger.logTrace("HTTP socket closed by client: " + e.getMessage());
				
			}

		} finally {

			if (lInputStream != null) {

				try {
					
					lInputStream.close();
					
				} catch (IOException e) {
					
					Logger.logExceptionWithMessage(e, "Error when closing socket stream.");
					
				}
				
			}

			// Runs however the loop ends, so the monitor sees isClosed() as true and drops this
			// connection.
			close();

		}

	}

	protected WebServerRequest createRequest() {

		return new WebServerRequest(this);

	}

	/**
	 * Synchronized and guarded by the flag, so repeated or concurrent calls close the socket at
	 * most once. If output is already shut down, the socket is left as it is but is still marked
	 * closed.
	 */
	public final synchronized void close() {

		if (this.closed) {
		
			return;
			
		}

		this.closed = true;

		if (isOutputClosed() == false) {
			
			try {
				
				this.socket.close();
				
				Logger.logTrace("Closed the HTTP server connection socket of connection " + getConnectionId() + ".");
				
			} catch (Exception e) {
				
				Logger.logWarning("Could not close the HTTP server connection socket: " + e.getMessage());
				Logger.logException(e);
				
			}

		}

	}

	final void writeBytes(final byte[] bytes) throws IOException {

		writeBytesAndFlush(bytes, true);

	}

	/**
	 * With null bytes nothing is written, but the stream is still flushed when flush is true.
	 */
	final void writeBytesAndFlush(final byte[] bytes, final boolean flush) throws IOException {

		final OutputStream lOutputStream = getOutputStream();

		if (bytes != null) {
			
			lOutputStream.write(bytes);
			
		}

		if (flush) {
			
			lOutputStream.flush();
			
		}

	}

	public boolean isClosed() {

		return this.closed;

	}

	protected WebServer getServer() {

		return this.server;

	}

	/**
	 * Returns the live queue, not a copy; WebServer.getRequests copies it before iterating.
	 */
	public Collection<? extends WebServerRequest> getActiveRequests() {

		return this.activeRequests;

	}

	public Long getAuthenticatedUserId() {
		return authenticatedUserId;
	}

	public void setAuthenticatedUserId(Long authenticatedUserId) {
		this.authenticatedUserId = authenticatedUserId;
	}

	public String getConnectionId() {

		return this.connectionId;

	}

	@Override
	protected OutputStream getOutputStream() throws IOException {

		// Created once and then reused, so every write on this connection passes through the same
		// counter.
		if (this.countingStream == null) {
			// counts what the requests send, so that a request left without an answer can be found
			this.countingStream = new java.io.FilterOutputStream(super.getOutputStream()) {
				@Override
				public void write(int b) throws IOException {
					out.write(b);
					WebConnection.this.bytesSent++;
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					WebConnection.this.bytesSent += len;
				}
			};
		}
		return this.countingStream;

	}

	@Override
	public void sendObjects(SecPKIResponse secPkiApiResponse) throws SecSignerException
	{
		// Buffers the response in memory for getResponseBytes instead of writing it to the socket;
		// a later call replaces the earlier bytes.
		OutputStream baos = new ByteArrayOutputStream();
		try
		{
			this.writeResponse(secPkiApiResponse, false, baos);
			this.responseBytes = ((ByteArrayOutputStream)baos).toByteArray();
		}
		catch(Exception ex)
		{
			Logger.logException(ex);
			throw new SecSignerException(
				"Could not write the SecPKI API response into a byte array for HTTP: " + ex.getMessage());
		}

	}

	public byte[] getResponseBytes()
	{
		// Throws NullPointerException with this message until sendObjects has stored a response.
		Objects.requireNonNull(responseBytes, "There is no SecPKI API response to sent via HTTP.");
		return responseBytes;
	}

}
