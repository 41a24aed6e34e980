package welroren.secsignersigg;

import com.amazonaws.services.s3.model.S3Object;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Date;
import java.util.Random;

/**
 *  This class is used to get the contents of a certain doc file. The content can be requested by parts that are
 *  streamed by this class. If the content is completely streamed this class automatically closes the stream.
 */
public class MultipartDownload {
	
	private InputStream stream;
	private int partCount;
	private int partSize;
	private long contentLength;
	private int partsRead;
	private String tempName;
	private RequestContext settings;
	private Date startTime;
	private S3Object s3Object;

	/** Uses a DocumentFolderService in order to retrieve a document's content. The requested content is streamed to
	 *  this class' stream member variable. This large stream is then consumed part by part using its readPart() method.
    *
    * @param userId id of the user requesting the document
    * @param docId id of the document
	 * @param partCount number of parts to expect
	 * @param partSize (max) size of the part to expect
	 * @param dfs DocumentFolderService to retrieve document's content
     * @param db database connection
     *
	 * @throws IOException
	 */
	public MultipartDownload(String userId, long docId, int partCount, int partSize, DocumentFolderService dfs, Connection db) throws IOException{
		
		//saving settings
		this.settings = dfs.getRequestContext();
		
		// remember the number of parts expected and size of each part. in case of undetermined length, number of parts is 0
		this.partCount = partCount;
		// partCount 0 means the length is unknown; the part size is then forced to 0 and the check
		// below is skipped, so any length is accepted with zero parts.
		this.partSize = partSize;
		if (partCount == 0) this.partSize = 0;
		
		// now, get the input stream from the doc root key (encrypted) from S3
		try {
			StreamDocument sd = (StreamDocument)dfs.getDownload(docId, userId, null, null, 13, null, db);
			this.contentLength = sd.getLength();
			this.stream = sd.getStream();
			this.s3Object = sd.getS3Object();
		}
		catch(SecResultException e){
			throw new IOException("Can't get stream to read doc " + docId + " :" + e.getMessage());
		}
		
		// Compare number of parts parameter with calculated number based on file length and part size.
		if((partCount > 0) && ((this.contentLength > (long)partCount*partSize) || (this.contentLength < ((long)partCount-1)*partSize))){
			close();
			throw new IOException("ContentLength ("+contentLength+") doesn't match number ("+partCount+") and size ("+partSize+") of parts for doc "+docId);
		}
    Logger.logTrace( "Initiating a multipart download for doc id " + docId + "." );
    synchronized(this) { startTime = new Date(); } // set startTime
	}
	
	/** Streams requested part of large content data stream to the calling method.
	 *
	 * @param number number of the part to read, starting at 1
	 * @return content of the requested part
	 * @throws IOException
	 */
	public byte[] readPart( int number ) throws IOException {
    synchronized(this) { startTime = new Date(); } // update start time

    // Parts must be requested strictly in order, starting at 1; a wrong number still consumes the
    // counter, so every later call fails.
    partsRead++;

    // error handling
    if ( number != partsRead )
      throw new IOException("Error getting download part because part no " + partsRead + " was expected and part no " + number + " was received instead.");

    // determine if expected buffer size to read will have to be different from standard part size
    boolean isLastPart = (number == partCount) || (partCount == 0);
    int expectedBufferSize = partSize;
    if ( isLastPart ) {
      // The last part holds the remainder; for example length 2500 with 3 parts of 1000 gives 500.
      // With partCount 0 this is the whole length and must fit in an int.
      expectedBufferSize = (int)(contentLength - ((long)partCount-1) * partSize);
    }

    // read requested part of stream, a single read may return fewer bytes than requested
    int readCount = 0;
    byte buffer[] = new byte[expectedBufferSize];

    while ( readCount < buffer.length ) {
      // Loops until the buffer is full or the stream ends, because one read may return fewer
      // bytes.
      int count = this.stream.read(buffer, readCount, buffer.length - readCount);
      if ( count < 0 )
        break;
      readCount += count;
    }
    // A short read is only an error for a known part count and a non-empty content; otherwise the
    // buffer keeps its trailing zeros.
    if((partCount > 0) && (contentLength > 0) && (readCount != expectedBufferSize))
      throw new IOException("Error reading download part. Expected buffer size is " + expectedBufferSize + " bytes but " + readCount + " bytes were read instead.");

    // close the stream and the S3 object once the last part is reached
    if ( isLastPart ) {
      // Closes the stream after the last part, so close() being called again later is tolerated.
      stream.close();

      Logger.logInfo( "Getting last part of Portal Desktop Download for objectkey " + getTempName() );
      if ( this.s3Object != null ) {
    	  try{this.s3Object.close();}catch(Exception ex) { Logger.logWarning( "Can't close S3Object: " + ex.getMessage() ); }
      }
    }
    return buffer;
  }

	public void close(){
		try{
			// Errors are ignored so that the S3 object is still closed.
			this.stream.close();
		}
		catch(Exception e){
			// ignore
		}
		if (this.s3Object != null){
			try{this.s3Object.close();}catch(Exception ex) { Logger.logWarning( "Can't close S3Object: " + ex.getMessage() ); }
		}
	}
	
  public String createTempName()
  {
  		Random rand = RequestContext.getRandom();
      int length = 30;
      char[] result = new char[length];
      for (int i=0; i<length; i++) {
          // 36 possible values per character, mapped to the digits 0-9 and the letters a-z, giving
          // 30 characters.
          int randInt = rand.nextInt(10 + 26);
          if (randInt<10)
              result[i]=(char)('0'+randInt);
          else
              result[i]=(char)('a'+(randInt-10));
      }
      // Written without holding the lock, while getTempName reads it under the lock.
      this.tempName = "temp-download-" + new String(result);
      
      return this.tempName;
  }
  
  public String getTempName()
  {
     synchronized( this ) {
        return this.tempName;
     }
  }
  
  public Date getStartTime(){
     synchronized( this ) {
        return startTime;
     }
  }

  public int getPartCount() {
    return partCount;
  }

}
