/*
 * Extends the plain web server so that, when the flag passed as securityManagerEnabled is true, it
 * listens on the TLS port and bind address from the configuration and hands out TLS sockets. With
 * the flag false, every override falls back to WebServer. The superclass constructor calls
 * readPort and openServerSocket before this constructor's body runs. For that reason
 * openServerSocket sets tlsEnabled itself and rereads the port, and the TLS version limits are
 * filled in only afterwards, still before any accept.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class TlsWebServer extends WebServer {

	private TlsServerSocket tlsServerSocket;

	private int minTlsVersionMinor;
	private int maxTlsVersionMinor;
	private int port4;

	private boolean tlsEnabled;
	
	public TlsWebServer(boolean securityManagerEnabled) throws SecSignerException {

		super(securityManagerEnabled);

		// Repeats the value that openServerSocket already stored during the superclass
		// constructor.
		this.tlsEnabled = securityManagerEnabled;
		
		this.minTlsVersionMinor = getConfig().getTlsMinVersionMinor();
		
		this.maxTlsVersionMinor = getConfig().getTlsMaxVersionMinor();

	}

	@Override
	protected void openServerSocket(int port_, boolean securityManagerEnabled) throws SecSignerException {

		// tlsEnabled has no initializer, so set here it stays: the port and bind address are
		// read again as a TLS server's
		this.tlsEnabled = securityManagerEnabled;
		// Worked through: WebServer's constructor first called readPort while tlsEnabled was still
		// false and stored the plain port. This line rereads it with tlsEnabled set, so port and
		// port4 both hold the TLS port.
		this.port = this.port4 = port_ = readPort(getConfig());

		if (securityManagerEnabled) {

			final String bindAddress = readBindAddress(getConfig());

			try {

				if (bindAddress == null) {

					this.tlsServerSocket = new TlsServerSocket(RequestContext.getInstance().getTlsServer(), port_);
					
				} else {

					this.tlsServerSocket = new TlsServerSocket(RequestContext.getInstance().getTlsServer(), port_, 0, InetAddress.getByName(bindAddress));
					
				}

				ServerSocketRegistry.register(this.tlsServerSocket.getServerSocket(), getServerName());

			} catch (Exception e) {

				Logger.logException(e);
				throw new SecSignerException("Could not start the TLS web server : " + e.getMessage());
				
			}

			// Returning here skips the plain ServerSocket, so in TLS mode only tlsServerSocket is
			// open.
			return;

		}

		super.openServerSocket(port_, securityManagerEnabled);
		
	}

	@Override
	protected Socket acceptSocket(boolean securityManagerEnabled) throws IOException {

		if (securityManagerEnabled) {
			
			// Read on each accept, so a change to this setting applies from the next connection
			// on.
			boolean requestClientAuth = RequestContext.getInstance().getSettings().isSecSignIdTlsRequestClientAuth();
			
			Logger.logDump("Waiting for the next incoming TLS web server connection.");

			TlsSocket tlsSocket;

			try {
				
				tlsSocket = this.tlsServerSocket.accept(minTlsVersionMinor, maxTlsVersionMinor, requestClientAuth);

			} catch (Exception e) {
				
				Logger.logException(e);
				// Accept failures surface as IOException, which WebServer.run logs before it
				// pauses and accepts again.
				throw new IOException("Could not establish a web server TLS connection, due to: " + e.getMessage());
				
			}

			Logger.logTrace("Incoming TLS socket for port " + this.port4 + " accepted. Will " + (requestClientAuth ? "" : "not ") + "request the client's certificate during the handshake.");

			return tlsSocket;

		}

		return super.acceptSocket(securityManagerEnabled);
		
	}

	@Override
	protected int readPort(ServerConfig pFilter) {
		
		if (this.tlsEnabled) {
			return pFilter.getWebServerTlsPort();
		}
		return super.readPort(pFilter);
	}

	@Override
	protected String readBindAddress(ServerConfig pFilter) {
		
		if (this.tlsEnabled) {
			return pFilter.getWebServerTlsAddress();
		}
		return super.readBindAddress(pFilter);
	}

	@Override
	public String getServerName() {
		if (this.tlsEnabled) {
			return "TLSWebServer";
		}
		return super.getServerName();
	}

	@Override
	protected boolean isSecure() {
		return this.tlsEnabled;
	}

	/**
	 * Usable only after the socket was opened with the flag true; otherwise tlsServerSocket is
	 * still null.
	 */
	public void setKeyStore(TlsSessionCache tlsSessionCache) {
		this.tlsServerSocket.setContext(tlsSessionCache);
	}

	public TlsSessionCache getKeyStore() {
		return this.tlsServerSocket.getContext();
	}

}
