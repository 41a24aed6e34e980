package welroren.secsignersigg;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * Encodes by scanning PdfDocEncodingCharset.charTable for each char, costing up to 256 comparisons
 * per char.
 */
public class PdfDocEncoder extends CharsetEncoder {

	/**
	 * Like all CharsetEncoder implementations, this constructor is only
	 * supposed to be called from the charset it is associated with; i.e.,
	 * {@link PdfDocEncodingCharset#newEncoder()} is the properly 
	 * protected method to get an instance of this class.
	 */
	protected PdfDocEncoder(Charset charset) {
		// reserve 2 bytes per character
		super(charset, 2f, 2f);
	}

	/**
	 * Encodes the characters in the provided <code>CharBuffer</code>
	 * to byte sequences that are to be appended to the specified 
	 * <code>ByteBuffer</code>.
	 */ 
	@Override
	protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
		// iterate over all provided (and incoming) chars
		while(in.hasRemaining()) {
			// read one char
			char c = in.get();
			// The first table index holding the char is written, so U+FFFD (at 127, 159 and 173)
			// produces one byte, and a char not in the table is reported as unmappable.
			int b = -1;
			for(int i=0; i < PdfDocEncodingCharset.charTable.length; i++) {
				char cRef = PdfDocEncodingCharset.charTable[i];
				if (cRef == c) {
					b = i;
					break;
				}
			}
			if (b < 0) {
				in.position(in.position() - 1);
				return CoderResult.unmappableForLength(1);
			}
			if (!out.hasRemaining()) {
				in.position(in.position() - 1);
				return CoderResult.OVERFLOW;
			}
			out.put((byte)b);
		}
		// done
		return CoderResult.UNDERFLOW;
	}
}
