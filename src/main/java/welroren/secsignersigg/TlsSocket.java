/*
 * A Socket subclass that runs TLS over another socket through a TlsRecordStream. Client
 * constructors finish the handshake before returning and may offer a session from the client
 * cache. The server constructor only sets up the record stream; the first read, write, getSession
 * or getPeerCertificates call runs the server handshake. After any handshake not negotiated as TLS
 * 1.3, the session is stored in the cache. Application data then moves as records through write
 * and read.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

import welroren.http.TCPHostPort;

public class TlsSocket extends Socket {
	/**
	 * Server-side session cache. Client constructors leave it null, and getPeerCertificates uses
	 * that to tell the two sides apart.
	 */
	private TlsSessionCache context;
	private Socket rawSocket;
	private TlsRecordStream connection;
	private TlsInputStream inputStream;
	private TlsOutputStream outputStream;
	/**
	 * Set once the handshake finishes. read, write, getSession, getPeerCertificates and
	 * closeSocket all check it.
	 */
	private boolean handshakeComplete;
	private byte[] sessionId;
	private boolean server;

	public TlsSocket(TlsClientSessionCache context, int minVersion, int maxVersion, String host, int port, Socket rawSocket, boolean allowResume, String peerHost) throws UnknownHostException, TlsException, IOException {
		performClientHandshake(context, minVersion, maxVersion, host, port, rawSocket, allowResume, peerHost);
	}
	
	public TlsSocket(TlsClientSessionCache context, int minVersion, int maxVersion, String host, int port, boolean allowResume, String peerHost) throws UnknownHostException, TlsException, IOException {
		this(context, minVersion, maxVersion, host, port, allowResume, peerHost, 0);
	}
	
	/**
	 * The same timeout bounds both the connection setup and the handshake reads; 0 means no limit
	 * for setSoTimeout.
	 */
	public TlsSocket(TlsClientSessionCache context, int minVersion, int maxVersion, String host, int port, boolean allowResume, String peerHost, int timeout) throws UnknownHostException, TlsException, IOException, SocketException {
		// Open raw socket to specified address.
		this.rawSocket = ProxySocket.openConnection(host, port, true, timeout);
		this.rawSocket.setSoTimeout(timeout);
		performClientHandshake(context, minVersion, maxVersion, host, port, this.rawSocket, allowResume, peerHost);
		this.rawSocket.setSoTimeout(0); // for normal reads, we want no timeout
	}
	
	@Override
	public boolean isClosed() {
		// A missing record stream means construction stopped before it was created, so the socket
		// counts as closed.
		if (null == this.connection)
			return true;
		if (this.rawSocket.isClosed())
			return true;
		return this.connection.isClosed();
	}
	
	@Override
	public boolean isInputShutdown() {
		return this.rawSocket.isInputShutdown() || ((null != this.inputStream) && this.inputStream.isEof());
	}
	
	@Override
	public boolean isOutputShutdown() {
		return this.rawSocket.isOutputShutdown() || ((null != this.outputStream) && this.outputStream.isClosed());
	}

	private final void performClientHandshake(TlsClientSessionCache context, int minVersion, int maxVersion, String host, int port, Socket rawSocket, boolean allowResume, String peerHost) throws UnknownHostException, TlsException, IOException {
		if (null == context)
			throw new TlsException("Could not open TLS socket, no TLS client context given.");
		this.rawSocket = rawSocket;
		this.connection = new TlsRecordStream(rawSocket.getInputStream(), rawSocket.getOutputStream(), context, minVersion, maxVersion, allowResume);
		AeadCipherBase cachedSessionInfo = null;
		X509Cert[] cachedCertificates = null;
		SessionEntry cacheEntry = context.getSession(host, port);
		if (null != cacheEntry) {
			// A cached session is offered only when its entry used extended master secret, the
			// context has no handler, or allowResume is false. Otherwise null ID, state and
			// certificates go to clientHandshake.
			if (cacheEntry.isExtendedMasterSecret() || (null == context.getHandler()) || !allowResume) {
				this.sessionId = cacheEntry.getSessionId();
				cachedSessionInfo = cacheEntry.getSessionInfo();
				cachedCertificates = cacheEntry.getCertificates();
			}
		}
		this.sessionId = this.connection.clientHandshake(this.sessionId, cachedSessionInfo, cachedCertificates, peerHost);
		this.handshakeComplete = true;
		Logger.logTrace("TLS connection ready " + host + ":" + port);
		// The handshake counts as resumed when the returned session ID equals the cached one.
		boolean resume = (null != cacheEntry) && Arrays.equals(this.sessionId, cacheEntry.getSessionId());
		boolean extendedMasterSecret;
		if (resume)
			extendedMasterSecret = cacheEntry.isExtendedMasterSecret();
		else
			extendedMasterSecret = this.connection.isHandshakeComplete();
		// TLS 1.3 sessions are not cached. For other versions, the cache returns an address that
		// is handed back to the record stream.
		if (!this.connection.isTls13Negotiated()) {
			TCPHostPort addr = context.createSession(this.sessionId, host, port, this.connection.getConnectionState(), this.connection.getCertificateChain(), extendedMasterSecret);
			this.connection.setRemoteAddress(addr);
		}
	}
	
	public TlsSocket(TlsSessionCache context, Socket rawSocket, int minVersion, int maxVersion, boolean server) throws IOException {
		this.server = server;
		this.context = context;
		this.rawSocket = rawSocket;
		this.connection = new TlsRecordStream(rawSocket.getInputStream(), rawSocket.getOutputStream(), context.getContext(), context, minVersion, maxVersion);
	}
	
	/**
	 * Null or empty data is ignored without starting the handshake. Other data is split into
	 * records of at most 16384 bytes: 40000 bytes go out as 16384, 16384 and 7232. Data that fits
	 * in one record is sent as the same array, with no copy.
	 */
	public void write(byte[] data) throws IOException, TlsException {
		if ((data == null) || (data.length < 1))
			return;
		if (!this.handshakeComplete) {
			performServerHandshake();
		}
		int pos = 0;
		int len = data.length;
		do {
			// at most 16384 bytes per application data record (type 23)
			int blocksize = Math.min(16384, len);
			byte[] block;
			if (blocksize == data.length) {
				block = data;
			} else {
				block = new byte[blocksize];
				System.arraycopy(data, pos, block, 0, blocksize);
			}
			this.connection.writeRecord(block, 23);
			pos += blocksize;
			len -= blocksize;
		} while (len > 0);
	}

	public byte[] read() throws IOException, TlsException {
		if (!this.handshakeComplete) {
			performServerHandshake();
		}
		byte[] b = null;
		do {
			// Records of length 0 are skipped and the loop reads again; a null from readRecord is
			// returned straight to the caller.
			b = this.connection.readRecord(true);
			if (null == b)
				return null;
			if (b.length > 0)
				return b;
		} while(true);
	}
	
	@Override
	public synchronized void close() throws IOException {
		closeSocket(true);
	}
	
	/**
	 * closeOutput is called only after a finished handshake. Its errors are swallowed so the raw
	 * socket is still closed. With closeRawSocket false, the underlying socket stays open.
	 */
	public void closeSocket(boolean closeRawSocket) throws IOException {
		try {
			if (this.handshakeComplete)
				this.connection.closeOutput();
		} catch (TlsException ignored) {
		} catch (IOException ignored) {
		}
		if (closeRawSocket)
			this.rawSocket.close();
	}

	@Override
	public InputStream getInputStream() {
		// Created on the first call; later calls return the same wrapper.
		if (this.inputStream == null)
			this.inputStream = new TlsInputStream(this);
		return this.inputStream;
	}
	
	@Override
	public OutputStream getOutputStream() {
		if (this.outputStream == null)
			this.outputStream = new TlsOutputStream(this);
		return this.outputStream;
	}
	
	/**
	 * Returns the chain if the record stream already has one. Otherwise, on the server side only,
	 * a pending handshake runs first, and a finished one without a chain is logged as an anonymous
	 * client. The result may still be null.
	 */
	public X509Cert[] getPeerCertificates() throws TlsException, IOException {
		X509Cert[] cc = this.connection.getCertificateChain();
		if (null != cc)
			return cc;
		if (null != this.context) {
			if (!this.handshakeComplete) {
				performServerHandshake();
			} else 
				Logger.logVerbose("The TLS client did not supply its certificate and remains anonymous.");
		}
		return this.connection.getCertificateChain();
	}
	
	protected void performServerHandshake() throws TlsException, IOException {
		this.sessionId = this.connection.serverHandshake(this.server);
		this.handshakeComplete = true;
		Logger.logTrace("TLS connection ready from " + this.rawSocket.getInetAddress().getHostAddress() + ":" + this.rawSocket.getPort());
		// Outside TLS 1.3, the session goes into the server cache under its session ID.
		if (!this.connection.isTls13Negotiated())
			this.context.addSession(this.sessionId, this.connection.getConnectionState(), this.connection.getCertificateChain());
	}
	
	/**
	 * Forces the server handshake if it has not run yet, so the returned ID is the negotiated one.
	 */
	public ByteArray getSession() throws TlsException, IOException {
		if (!this.handshakeComplete) {
			performServerHandshake();
		}
		return new ByteArray(this.sessionId);
	}

	public AeadCipherBase getCipherInfo() throws TlsException {
		return this.connection.getConnectionState();
	}
	
	/**
	 * Forwards to the record stream. Client sockets finish their handshake in the constructor, so
	 * a listener set here is registered only after it. On server sockets it is in place for the
	 * handshake if set before the first read, write, getSession or getPeerCertificates.
	 */
	public void setHandshakeListener(HandshakeListener handshakeListener) {
		this.connection.setHandshakeListener(handshakeListener);
	}
	
	@Override
	public InetAddress getInetAddress() {
		return this.rawSocket.getInetAddress();
	}
	
	@Override
	public int getPort() {
		return this.rawSocket.getPort();
	}
	
	@Override
    public synchronized void setSoTimeout(int timeout) throws SocketException {
		this.rawSocket.setSoTimeout(timeout);
	}
	
	public String getProtocolName() {
		return this.connection.getPeerHost();
	}
}
