/*
 * Wraps a java.net.ServerSocket and turns each accepted TCP connection into a TlsSocket that
 * shares this object's session cache. No TLS work happens in accept; the handshake runs later
 * inside TlsSocket.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class TlsServerSocket {
	private TlsSessionCache context;
	private java.net.ServerSocket serverSocket;

	public TlsServerSocket(TlsSessionCache context, int port) throws IOException {
		// A backlog of -1 and a null bind address make ServerSocket use its default queue length
		// and listen on all local addresses.
		this(context, port, -1, null);
	}

	public TlsServerSocket(TlsSessionCache context, int port, int backlogSize) throws IOException {
		this(context, port, backlogSize, null);
	}

	public TlsServerSocket(TlsSessionCache context, int port, int backlogSize, InetAddress bindAddr) throws IOException {
		if (null == context)
			throw new IOException("Cannot open a TLS server context, because the TLS server context is null.");
		this.context = context;
		this.serverSocket = new java.net.ServerSocket(port, backlogSize, bindAddr);
	}
	
	/**
	 * Blocks until a TCP connection arrives. supportStartTls is passed as TlsSocket's server
	 * argument, which is later handed to serverHandshake.
	 */
	public TlsSocket accept(int minVersion, int maxVersion, boolean supportStartTls) throws IOException {
		java.net.Socket socket = this.serverSocket.accept();
		Logger.logDump("Incoming TCP connection accepted. Will accept the TLS connection in it.");
		return new TlsSocket(this.context, socket, minVersion, maxVersion, supportStartTls);
	}	
	
	public void close() throws IOException {
		this.serverSocket.close();
	}
	
	public ServerSocket getServerSocket() {
		return serverSocket;
	}

	public void setContext(TlsSessionCache context) {
		this.context = context;
	}

	public TlsSessionCache getContext() {
		return context;
	}
}
