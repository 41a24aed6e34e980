package welroren.secsignersigg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Document that is stored in a disk file with metadata and signer certificate information.
 */
public class FileDocument extends DocumentContent implements DocumentSource {
	/** The document file path */
	private File file;
	/** The document content length */
	private long length;
	/** Binary data associated with the document */
	private byte[] bytes;
	/** Metadata associated with a file */
	private HashAlgorithm metadata;
	
	/**
	 * Constructor for file resident data.
	 * @param file The document file 
	 * @param length Length of the file
	 * @param isValid Validity of the signature
	 * @param title Document title 
	 * @param name Document file name
	 */
	public FileDocument(File file, long length, boolean isValid, String title, String name) {
		this(file, length, isValid, title, name, null, null);
	}
	
	/**
	 * Constructor for file resident data including binary data on the file.
	 * @param file The document file 
	 * @param length Length of the file
	 * @param isValid Validity of the signature
	 * @param title Document title 
	 * @param name Document file name
	 * @param content Binary data or <code>null</code>
	 * @param metadata Metadata accompanying the file or <code>null</code>
	 */
	public FileDocument(File file, long length, boolean isValid, String title, String name, byte[] content, HashAlgorithm metadata) {
		// The base class holds no content here; the bytes live in the file and in the separate
		// bytes field, which getContent and getBytes read independently.
		super(null, title, name);
		this.file = file;
		this.length = length;
		this.bytes = content;
		this.metadata = metadata;
		// Validity is set after the base constructor because that constructor has no validity
		// parameter.
		super.setValid(isValid);
	}
	
	/**
	 * Get the file
	 * @return File
	 */
	public File getFile() {
		return(this.file);
	}
	
	/**
	 * Get the file length
	 * @return Length of the file
	 */
	@Override
	public long getLength() {
		// Returns the length passed in, not the file's current size, so it can differ from what
		// getContent reads.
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

	/**
	 * Get the starting bytes of the document file (always 20 bytes, regardless of maxLength).
	 * @return Bytes
	 * @throws RestException if the stream could not be read 
	 */
	@Override
	public byte[] getPrefix(int maxLength) throws RestException {
		File file = getFile();
		FileInputStream fis = null; 
		byte[] bytes = null;
		int nBytes = 0;
		try {
			fis = new FileInputStream(file);
			// The buffer is always 20 bytes whatever maxLength asks for; a shorter file leaves the
			// tail as zeros, and at end of file read returns -1.
			bytes = new byte[20];
			nBytes = fis.read(bytes);
		} catch(Exception e) {
			throw new RestException("Could not read the uploaded document from " + file, 500, e);
		}
		finally {
			if(null != fis) {
				try {
					fis.close();
				} catch(IOException ioex) {
					Logger.logWarning("Could not close the uploaded document file " + file + " after reading its starting bytes.");
				}
			}
		}
		// Reached only after a successful open, because any read failure has already been turned
		// into a RestException with status 500.
		if(nBytes < bytes.length) {
			Logger.logWarning("Have only read " + nBytes + " bytes from " + file + " instead of 20. The file format recognition may fail.");
		}
		return(bytes);
	}

	/**
	 * Get the document's binary representation as byte[]
	 * @return Bytes or <code>null</code> if the file could not be read
	 */
	@Override
	public byte[] getContent() {
		try {
			// Reads the whole file on every call with no caching; a read error yields null rather
			// than an exception.
			return FileUtil.readFileBytes(this.file.getAbsolutePath(), Integer.MAX_VALUE);
		} catch (IOException e) {
			return null;
		}
	}
	
}
