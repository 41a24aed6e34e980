/*
 * Pairs a socket with the wall-clock millisecond time it was wrapped, so its age can be measured
 * later.
 */
package welroren.secsignersigg;

import java.net.Socket;

public class TimedSocket {
	private long createdAt;
	private Socket socket;

	public TimedSocket(Socket newSocket) {
		socket = newSocket;
		createdAt = System.currentTimeMillis();
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public Socket getSocket() {
		return socket;
	}
}
