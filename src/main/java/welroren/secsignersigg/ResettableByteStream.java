package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Gibt beim Schließen den Puffer frei und setzt Zähler, Position und Marke zurück.
 */
public class ResettableByteStream extends ByteArrayInputStream {
	
	public ResettableByteStream(final byte[] buf) {
		super(buf);
	}

	@Override
	public void close() throws IOException {
		super.close();
		// Dropping the buffer reference lets it be collected; any read after close then fails on
		// null buf.
		super.buf = null;
		super.count = 0;
		super.pos = 0;
		super.mark = 0;
	}
}
