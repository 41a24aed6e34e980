package welroren.secsignersigg;

/**
 * The Class ImageDecoder2 implements constants decoding a tiff image.
 * 
 */
public interface ImageDecoder2 {
	/**
	 * TIFF signatures: a byte-order mark followed by 42 in that byte order.
	 */
	static final byte[] bigEndianHeader = { 'M', 'M', 0x00, 0x2a };

	static final byte[] littleEndianHeader = { 'I', 'I', 0x2a, 0x00 };
}
