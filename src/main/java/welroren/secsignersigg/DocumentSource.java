package welroren.secsignersigg;

/**
 * Abstract definition of a document that has been uploaded or downloaded.
 * 
 */
public interface DocumentSource {
	/**
	 * Get the document file name
	 * @return Document file name
	 */
	public String getName();

	/**
	 * Get the size of the document 
	 * @return Size
	 */
	public Long getSize();

	/**
	 * Get a byte array with the document's binary data.
	 * @return Data
	 */
	public byte[] getBytes();
	
	/**
	 * Get the metadata
	 * @return The metadata or <code>null</code>
	 */
	public HashAlgorithm getMetadata();


	/**
	 * Get the signature that came with the document
	 * @return The signature or <code>null</code>: the uploads of this version bring only the
	 * digest taken while the content was stored (see {@link #getBytes()}), no signature
	 */
	public default byte[] getSignature() {
		return null;
	}

}
