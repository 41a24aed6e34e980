package welroren.secsignersigg;

import java.util.Arrays;

/**
 * Simple definition of a document that has been uploaded or downloaded.
 *
 */
public class DocumentContent implements Comparable<DocumentContent> {
	/** Binary content of the document */
	private byte[] content;
	/** Type representing the content type */
	private String type;
	/** The document title */
	private String title;
	/** The document file name */
	private String name;
	/** Information about the signatures on the document */
	private X509Cert[] signatures;
	/** Timestamp of the signature */
	private Long date;
	/** Validity of the signatures */
	private boolean valid;
	/** Size of the document */
	private Long size;
	/** Document encoding */
	private String encoding;
	/** Indicates that this document contents have changed locally */
	private boolean dirty;

	/**
	 * Constructor provides all bits and pieces of a document
	 * @param content Content of the document
	 * @param title Document title
	 * @param fileName The document file name
	 */
	public DocumentContent(byte[] content, String title, String fileName) {
		// Title-less and name-only forms leave date, type and signatures null; callers must handle
		// null from getDate, getType and the signature array.
		this(content, null, title, fileName, null, null);
	}

	/**
	 * Constructor provides all bits and pieces of a document
	 * @param content Content of the document
	 * @param fileName The document file name
	 */
	public DocumentContent(byte[] content, String fileName) {
		this(content, null, null, fileName, null, null);
	}

	/**
	 * Constructor provides all bits and pieces of a document
	 * @param content Content of the document
	 * @param dateTime Signature time stamp
	 * @param title Document title
	 * @param fileName The document file name
	 * @param type Document type/format
	 * @param certs Information about the signatures on the document
	 */
	public DocumentContent(byte[] content, Long dateTime, String title, String fileName, String type, X509Cert[] certs) {
		// The array is stored as given, so later changes by the caller show through getContent and
		// getLength.
		this.content = content;
		this.date = dateTime;
		this.title = title;
		this.name = fileName;
		this.type = type;
		this.signatures = certs;
	}

	/**
	 * Set the document content
	 * @param content Content to be set
	 */
	public void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * Get the document content
	 * @return Content of the document
	 */
	public byte[] getContent() {
		return(this.content);
	}

	/**
	 * Get the content length (in bytes)
	 * @return Content length
	 */
	public long getLength() {
		// A null content counts as length 0 rather than failing, so a document built without bytes
		// reports an empty length.
		return(null != this.content ? this.content.length : 0);
	}

	/**
	 * Get the document title
	 * @return Document title
	 */
	public String getTitle() {
		return(this.title);
	}
	
	/**
	 * Get the document file name
	 * @return Document file name
	 */
	public String getName() {
		return(this.name);
	}

	/**
	 * Set the document file name
	 * @param name The document file name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Get the document type
	 * @return Document type
	 */
	public String getType() {
		return(this.type);
	}
	
	/**
	 * Set the document type, its content type
	 * @param type Content type, as "application/json"
	 */
	public void setContentType(String type) {
		this.type = type;
	}

	/**
	 * Get the timestamp of the signature
	 * @return Timestamp of the signature
	 */
	public Long getDate() {
		return(this.date);
	}

	/**
	 * Set the validity
	 * @param validity Flag indicating the validity
	 */
	protected void setValid(boolean validity) {
		this.valid = validity;
	}
	
	/**
	 * Get the validity of the contained signatures
	 * @return <code>true</code> if the signatures are valid, <code>false</code> otherwise
	 */
	public boolean isValid() {
		return(this.valid);
	}
	
	/**
	 * Close the document and all its resources. Intended for subclasses with streams.
	 */
	public void close() {
		// Do nothing so far
	}

	/**
	 * Compare the name to the name of another file.
	 */
	@Override
	public int compareTo(DocumentContent other) {
		// Ordering puts null documents and documents without a name first: any non-null name sorts
		// after a null one, and two null names compare as 1 both ways, so sorting such lists is
		// not consistent.
		if(null == other) return(1);
		String othername = other.name;
		if(null == othername) return(1);
		if(null == this.name) return(-1);
		// Names compare case-sensitively by String.compareTo, so "B.pdf" sorts before "a.pdf".
		return(this.name.compareTo(othername));
	}

	/**
	 * Get the document's size
	 * @return Size
	 */
	public Long getSize() {
		return(this.size);
	}
	
	/**
	 * Set the document's size
	 * @param size The size
	 */
	public void setSize(Long size) {
		this.size = size;
	}
	
	/**
	 * Get the document's encoding 
	 * @return Encoding
	 */
	public String getEncoding() {
		return(this.encoding);
	}

	/**
	 * Set the document's encoding
	 * @param encoding Encoding
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Check if the document is locally modified.
	 * @return Dirty flag
	 */
	public boolean isDirty() {
		return(this.dirty);
	}
	
	/**
	 * Set the dirty flag.
	 * @param dirty Set dirty if <code>true</code>, clean otherwise
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	/**
	 * Get the name.
	 * @return Name or super object's to String
	 */
	@Override
	public String toString() {
		// Falls back to the identity string when no file name is set, so list displays still show
		// something.
		if(null != this.name) return(this.name);
		return(super.toString());
	}
	
	/**
	 * Get the byte[] content's. The content or a prefix of it.
	 * @return Bytes
	 * @throws RestException if the stream could not be read 
	 */
	public byte[] getPrefix(int maxLength) throws RestException {
		// copyOfRange pads with zero bytes when maxLength exceeds the content, e.g. 3 bytes of
		// content and maxLength 4 give 4 bytes ending in 0; null content throws a
		// NullPointerException.
		return(Arrays.copyOfRange(this.content, 0, maxLength));
	}

	/**
	 * Check if the content has a valid PDF header.
	 * @return <code>true</code> for valid headers, <code>false</code> if not
	 * @throws RestException 
	 */
	public boolean hasValidHeader() throws RestException {
		// Only the first four bytes are passed on, so the check can only look at the start of the
		// header.
		byte[] bytes = getPrefix(4);
		return(StringUtil.isPdf(bytes));
	}

	/**
	 * Get the SHA-256 hash of the document: for an uploaded document the digest taken while its
	 * content was stored, else the hash of the content.
	 * @return The hash or <code>null</code> if there is no content to hash
	 */
	public ByteKey getHash() {
		if (this instanceof DocumentSource && null != ((DocumentSource) this).getBytes())
			return new ByteKey(((DocumentSource) this).getBytes());
		byte[] data = getContent();
		if (null == data)
			return null;
		Sha256Digest digest = new Sha256Digest();
		digest.update(data);
		return new ByteKey(digest.doFinal());
	}
}
