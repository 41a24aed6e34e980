/*
 * Writes the fixed four-byte server hello done message: type 14 followed by a zero three-byte
 * length.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

class ServerHelloDone extends HandshakeMessage {
	public static void writeTo(OutputStream stream) throws IOException {
		stream.write(14); // type (server hello done)
		stream.write(0); // message length
		stream.write(0);
		stream.write(0);
	}
}
