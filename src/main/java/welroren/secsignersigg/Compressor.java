/*
 * Deflates a byte array in memory with zlib defaults, turning any stream failure into a
 * ParseException.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.zip.DeflaterOutputStream;

// Deflate compression for stream content
public class Compressor {
	public static byte[] compress(byte[] in) throws ParseException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(baos);

		try {
			dos.write(in);
			dos.flush();
			// Closing finishes the deflate stream, so the trailing data reaches the buffer before
			// it is read.
			dos.close();
		}
		catch(IOException e) {
			throw new ParseException("Compress error: " + e, 0);
		}
		return baos.toByteArray();
	}
}
