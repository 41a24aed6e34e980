package welroren.secsignersigg;

/**
 * Document that is referenced by a path with metadata and signer certificate information.
 */
public class NamedDocument extends DocumentContent implements DocumentSource {
	/** The document file path */
	private String path;
	/** The document content length */
	private long length;
	/** Binary data associated with the document */
	private byte[] bytes;
	/** Metadata associated with a document */
	private HashAlgorithm metadata;
	
	/**
	 * Constructor for file resident data.
	 * @param path The document path 
	 * @param length Length of the file
	 * @param isValid Validity of the signature
	 * @param title Document title 
	 * @param name Document file name
	 */
	public NamedDocument(String path, long length, boolean isValid, String title, String name) {
		this(path, length, isValid, title, name, null, null);
	}
	
	/**
	 * Constructor for file resident data including binary data on the file.
	 * @param path The document path 
	 * @param length Length of the file
	 * @param isValid Validity of the signature
	 * @param title Document title 
	 * @param name Document file name
	 * @param content Binary data or <code>null</code>
	 * @param metadata Metadata accompanying the file or <code>null</code>
	 */
	public NamedDocument(String path, long length, boolean isValid, String title, String name, byte[] content, HashAlgorithm metadata) {
		// As with FileDocument, the base content is null and the data is reached through the path
		// or the bytes field.
		super(null, title, name);
		this.path = path;
		this.length = length;
		this.bytes = content;
		this.metadata = metadata;
		super.setValid(isValid);
	}
	
	/**
	 * Get the path
	 * @return Path
	 */
	public String getPath() {
		return(this.path);
	}
	
	/**
	 * Get the file length
	 * @return Length of the file
	 */
	@Override
	public long getLength() {
		// The declared length is returned because the base content is null and would report 0.
		return(this.length);
	}
	
	/**
	 * Get the binary data associated with the document.
	 * @return Data as byte array
	 */
	@Override
	public byte[] getBytes() {
		return(this.bytes);
	}
	
	/**
	 * Get the metadata associated with the document.
	 * @return Document metadata as digest
	 */
	@Override
	public HashAlgorithm getMetadata() {
		return(this.metadata);
	}

}
