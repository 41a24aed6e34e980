package welroren.secsignersigg;

/**
 * A decoder that reads an image from its encoded bytes.
 */
public interface ImageStreamDecoder {

	/**
	 * Declares Exception, so callers must handle any checked exception an implementation throws.
	 */
	public void decode(byte[] data) throws Exception;

	public void decode(ByteArrayBitInputStream in) throws Exception;
}
