package welroren.secsignersigg;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;

public class PortalDesktopUpload extends AbstractUpload{
    
    private RequestContext settings;
    private int totalParts;
	private int partsReceived;
	private String tempDir;
	private CipherKey cipherSpec;
	private EncryptingStream cipherStream;
	private byte[] keyBytes;
	private OutputStream outputStream;
	private String tempKey;
	private File tempFile;
    

	public PortalDesktopUpload(String fileName, long expectedLength, long rawSize, long paddedSize, String tempName, int totalParts, DocumentFolderService dfs) throws IOException {
		
		// save all the data passed as parameters
		this.settings = dfs.getRequestContext();
		this.fileName = fileName;
		this.expectedLength = expectedLength;
		this.rawSize = rawSize;
		this.paddedSize = paddedSize;
		this.tempName = tempName;
		this.totalParts = totalParts;
		this.tempDir = this.settings.getSettings().getTempDirectory();
		
		// initialize cryptographic stuff
		this.cipherSpec = dfs.getCipherKey();
		// A fresh random key is generated for each upload, sized to the cipher.
		this.keyBytes = new byte[this.cipherSpec.getKeySize()];
		RequestContext.getRandom().nextBytes(this.keyBytes);
		
		// set digest handler
		this.handler = new Sha256Digest();
		
		// create AES encrypted stream to put the file into
		// we don't set an output file yet, since the temp file must be created first by adding the first part to the upload
		try {
			// No output is set yet because the temporary file is only created when the first part
			// arrives.
			this.cipherStream = new EncryptingStream(null, cipherSpec, this.keyBytes, true, false);
		}
		catch (Exception createS3EncryptError)
		{
			// log and report underlying problem
			Logger.logException(createS3EncryptError);
			throw new IOException("Could not prepare a stream to encrypt the content of a portal desktop client part upload into a file: " + createS3EncryptError.getMessage());
		}
		
		synchronized ( this ) {
			this.lastUpdate = new Date();
		}
	}
	
	@Override
	public void start() {
		
		Logger.logTrace( "Initiating a multipart upload to a temporary file for object key " + this.getObjectKey() + "." );
		this.startTime = System.currentTimeMillis();
		// Clears any digest state so that hashing starts with the first part.
		this.handler.reset();
		
		synchronized ( this ) {
			this.lastUpdate = new Date();
		}
	}

	@Override
	public void addPart( int number, byte[] part ) throws IOException {
		
		synchronized ( this ) {
			this.lastUpdate = new Date();
		}
		
		// The counter advances even when the number is wrong, so one out-of-order part makes every
		// later part fail too.
		this.partsReceived++;
	
		// error handling
		if ( number != this.partsReceived ) {
			throw new IOException("Error adding new part to upload because part no " + this.partsReceived + " was expected and part no " + number + " was received instead.");
		}
		
		// totalParts must match the client's count exactly, or the cipher is never closed and the
		// file stays incomplete.
		boolean lastPart = (number == totalParts);
		
		// update the digest with the raw part data
		this.handler.update(part);
		
		try
		{
			// create the temp file at the first part to add to this upload
			if(this.tempFile == null) {
				this.tempFile = File.createTempFile("upload-", ".tmp", new File(this.tempDir));
			
				// set the output stream on the temp file, opened in append mode
				this.outputStream = new BufferedOutputStream(new FileOutputStream(this.tempFile, true));
				this.cipherStream.setOutputStream(this.outputStream);
			}
			
			Logger.logTrace("Streaming part " + number + " of an uploaded file to the temporary file: " + this.tempFile.getAbsolutePath());
			
			// copy the data to the upload destination
		   long totalBytesStreamed = StreamUtils.copyStreamExact(new ByteArrayInputStream(part), this.cipherStream, part.length, true);
		   
		   if(!lastPart ) {
		      Logger.logTrace("Wrote " + totalBytesStreamed + " bytes to temporary file. Waiting for next part uploaded by client.");
		      // Streams stay open between parts; only the last part closes them, and that writes
		      // the final cipher output.
		      return;
		   }
		   
		   // close the encryption stream and free resources
		   this.cipherStream.close();
		   this.outputStream.close();
		}
		catch (Exception encryptTempFileError)
		{
			// log and report underlying problem
			Logger.logException(encryptTempFileError);
			throw new IOException("Could not encrypt the temporary part upload file: " + encryptTempFileError.getMessage());
		}
	}

	@Override
	public void complete() throws IOException {
		
		synchronized ( this ) {
			this.lastUpdate = new Date();
		}
		
		// store hash result
		this.bytes = this.handler.doFinal();
	    
		this.endTime = System.currentTimeMillis();
		// An empty upload skips the part-count check, so complete() succeeds with zero parts.
		if (this.expectedLength == 0 )
			return;
		
		else if (this.partsReceived != this.totalParts) {
			// something serious is wrong
			throw new IOException("Upload is not complete: current part number " + this.partsReceived + " is not equal to total number of parts " + this.totalParts);
		}
	}
	
	@Override
	public void abort(){
		
		// try to close the streams
		try
		{
			// close in the opposite order as we opened them
			if(this.cipherStream != null) this.cipherStream.close();
			if(this.outputStream != null) this.outputStream.close();
		}
		catch (Exception streamCloseError)
		{
			// ignore errors on closing
		}
		
		// delete the temp file owned by this upload object, if it exists, so that it doesn't linger around the OS temp folder
		if(this.tempFile != null) this.tempFile.delete();
	}
	

	@Override
	public DocumentContent toDownload() {
		// With no parts ever added, tempFile is still null here.
		return new FileDocument(this.tempFile, getExpectedLength(), true, null, this.fileName, this.bytes, this.handler);
	}

	@Override
	public String createTempKey() {
		Random rand = RequestContext.getRandom();
	      int length = 30;
	      char[] result = new char[length];
	      for (int i=0; i<length; i++) {
	          int randInt = rand.nextInt(10 + 26);
	          if (randInt<10)
	              result[i]=(char)('0'+randInt);
	          else
	              result[i]=(char)('a'+(randInt-10));
	      }
	      // Written without holding the lock, while getObjectKey reads it under the lock; returns
	      // null until this method has run.
	      this.tempKey = "temp-upload-" + new String(result);
	      
	      return this.tempKey;
	}

	@Override
	public String getObjectKey() {
		synchronized(this){
			return this.tempKey;
		}
	}

}
