/*
 * Parses a text segment: a four-byte encoding code, then getDataLength() bytes decoded as UTF-8
 * for one code value and as UTF-16 for any other. readData gathers the bytes in chunks of at most
 * 8192, so memory grows with the bytes actually read rather than with the declared length.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

public class EncodedString extends Segment {
    private int encoding;
    private String text;
    
    @Override
    public void parse (ByteArrayBitInputStream input, Jbig2Decoder listener) throws EOFException {
	encoding = input.readInt();
        
	byte buff[] = readData(input, getDataLength());
        if (encoding == 536870912)
            text = new String(buff, StandardCharsets.UTF_8);
        else
            text = new String(buff, StandardCharsets.UTF_16);
    }

    private static byte[] readData(ByteArrayBitInputStream input, int length) throws EOFException {
        if (length < 0)
            throw new EOFException("Invalid segment data length: " + length);
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            // The final short chunk gets an exact-size array because readFully fills the whole
            // array it is given: length 10000 reads 8192, then 1808.
            if (n < chunk.length)
                chunk = new byte[n];
            input.readFully(chunk);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
