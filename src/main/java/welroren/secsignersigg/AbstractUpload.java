package welroren.secsignersigg;

import java.io.IOException;
import java.util.Date;

/** base class for potential uploads */
public abstract class AbstractUpload {
	
	protected String fileName;
	protected long expectedLength;
	protected byte[] bytes;
	/**
	 * Digest over the raw uploaded bytes; subclasses finish it into bytes.
	 */
	protected Sha256Digest handler;
	protected long startTime;
	protected long endTime;
	protected long rawSize;
	protected long paddedSize;
	protected String tempName;
	protected Date lastUpdate;

	public long getStartTime(){
		return startTime;
	}
	
	/** returns the date when a part of this upload object was added
	 * the most recent time.
	 * 
	 * @return last upload date
	 */
	public Date getLastUpdate(){
		synchronized ( this ) {
			return lastUpdate;
		}
	}
	
	/** return the temp name of this upload 
	 * @return the tempName
	 */
	public String getTempName() {
		return tempName;
	}
	
	/** returns if this upload object has a temporary file name attached.
	 * 
	 * @return true if we have a temp name, false if temp name is null or empty
	 */
	public boolean hasTempName() {
		// An empty string counts as having no temporary name.
		return ((this.tempName != null) && (!this.tempName.isEmpty()));
	}
	
	public abstract void addPart( int number, byte[] part ) throws IOException;
	public abstract void complete() throws IOException;
	public abstract void abort();
	public abstract void start();
	
	public long getExpectedLength(){
		return expectedLength;
	}
	
	/**
	 * Returns the content of the upload
	 * 
	 * @return	Document Content of the upload
	 */
	public abstract DocumentContent toDownload();
	public abstract String getObjectKey();
	public abstract String createTempKey();
	/**
	 * @return the raw size of the upload
	 */
	public long getRawSize(){
		return rawSize;
	}
	
	/**
	 * @return the padded size of the upload
	 */
	public long getPaddedSize(){
		return paddedSize;
	}
	
	/**
	 * @return the digest computed over the uploaded data
	 */
	public byte[] getBytes(){
		return bytes;
	}
}
