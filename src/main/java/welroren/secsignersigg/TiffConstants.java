package welroren.secsignersigg;

/**
 * The Class TiffConstants implements constants decoding a tiff image.
 * 
 */
public interface TiffConstants {
	/**
	 * "MM" marks big-endian byte order, followed by 42 as a big-endian 16-bit value.
	 */
	static final byte[] bigEndianHeader = { 'M', 'M', 0x00, 0x2a };

	/**
	 * "II" marks little-endian byte order, followed by 42 in little-endian order.
	 */
	static final byte[] littleEndianHeader = { 'I', 'I', 0x2a, 0x00 };
}
