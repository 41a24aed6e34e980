package welroren.secsignersigg;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * Decodes each byte on its own through PdfDocEncodingCharset.charTable; every one of the 256 byte
 * values maps to a char.
 */
public class PdfDocDecoder extends CharsetDecoder {

	/**
	 * Like all CharsetDecoder implementations, this constructor is only
	 * supposed to be called from the charset it is associated with; i.e.,
	 * {@link PdfDocEncodingCharset#newDecoder()} is the properly 
	 * protected method to get an instance of this class.
	 */
	protected PdfDocDecoder(Charset charset) {
		// byte sequences can be reencoded as 1 character
		super(charset, 1f, 1f);
	}

	/**
	 * Decodes the byte sequences in the provided <code>ByteBuffer</code>
	 * to characters that are to be appended to the specified 
	 * <code>CharBuffer</code>. 
	 */
	@Override
	protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
		// iterate through all given bytes
		while(in.hasRemaining()) {
			if (!out.hasRemaining()) {
				return CoderResult.OVERFLOW;
			}
			// get the byte 
			byte b = in.get();
			// get unsigned value in range 0-255
			int unsigned = b & 0xff;
			// map into the char table
			char c = PdfDocEncodingCharset.charTable[unsigned];
			// put on the buffer
			out.append(c);
		}
		// done
		return CoderResult.UNDERFLOW;
	}
}
