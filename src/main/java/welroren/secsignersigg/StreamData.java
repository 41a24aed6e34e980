/*
 * Wraps an input stream with an optional byte array that can be set later.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;

public class StreamData {
	private InputStream stream;
	private byte[] data;

	public StreamData(final InputStream stream) {
		this.stream = stream;
	}
	public InputStream getStream() {
		return this.stream;
	}
	
	public void setData(final byte[] data) {
		this.data=data;
	}
	
	public byte[] getData() {
		return this.data;
	}
	
	public void close() throws IOException {
		// The held bytes are dropped before the stream is closed.
		data = null;
		stream.close();
	}
}
