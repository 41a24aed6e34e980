package welroren.secsignersigg;

import com.amazonaws.services.s3.model.S3Object;

import java.io.IOException;
import java.io.InputStream;

/**
 * Document that is retrieved from a stream with metadata and signer certificate information.
 */
public class StreamDocument extends DocumentContent {
	/** The document stream */
	private final InputStream stream;
	/** The document content length */
	private final long length;
	/** S3Object, if it's the source. Must be closed if the document stream is closed. */
	private final S3Object s3Object;

	/**
	 * Constructor for stream resident data.
	 * @param stream The document stream 
	 * @param length Length of the file
	 * @param date Signature time stamp
	 * @param title Document title 
	 * @param name Document file name
	 * @param type Document type/format
	 * @param certs Information about the signatures on the document
	 */
	public StreamDocument(InputStream stream, long length, Long date, String title, String name, String type, X509Cert[] certs) {
		// Content is left null in the base class, so the data is only available through getStream.
		super(null, date, title, name, type, certs);
		this.stream = stream;
		this.length = length;
		this.s3Object = null;
	}
	
	/**
	 * This form is for S3 sources; date, type and signatures stay null, and close releases the S3
	 * object.
	 */
	public StreamDocument(InputStream stream, long length, String title, String name, S3Object s3Object) {
		super(null, title, name);
		this.stream = stream;
		this.length = length;
		this.s3Object = s3Object;
	}

	/**
	 * Get the document's stream.
	 */
	public InputStream getStream() {
		return(this.stream);
	}
	
	/**
	 * Get the file length
	 * @return Length of the file
	 */
	@Override
	public long getLength() {
		// Returns the declared length, since the base class would report 0 for its null content.
		return(this.length);
	}

	public S3Object getS3Object() {
		return s3Object;
	}

	/**
	 * Close the document and all its resources.
	 */
	@Override
	public void close() {
		// Only the S3 object is closed; a stream given through the other constructor is never
		// closed here and remains the caller's to close.
		if(s3Object != null) {
			try {
				s3Object.close();
			} catch (IOException e) {
				Logger.logWarning("Can't close S3Object: " + e.getMessage());
			}
		}
	}
}
