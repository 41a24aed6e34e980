package welroren.secsignersigg;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Represents an ongoing chunked upload from the portal desktop application.
 */
public class ChunkedUploadSession extends AbstractUpload
{
   /**
    * Taken from the service once and used for the temporary directory setting, so the directory is
    * fixed for the life of this session.
    */
   private RequestContext context;

   /**
    * The number of parts expected and the number of parts received so far.
    */
   private int partCount, receivedParts;

   /**
    * The directory in which the temporary part files are created.
    */
   private String tempDir;
   /**
    * One random key is drawn per session, so every S3 part of the same upload is encrypted under
    * the same key bytes and one stream.
    */
   private CipherKey cipherKey;
   private byte[] keyBytes;
   private AmazonS3 s3Client;
   private String bucketName;
   private String objectKey, uploadId;
   /**
    * Stays null when no S3 client was available, so addPart depends on an S3 client being present.
    */
   private EncryptingStream encryptStream;

   /**
    * Non-null only while a part file is being filled; set back to null once its upload thread has
    * taken it over.
    */
   private File tempFile;
   private OutputStream tempOut;
   /**
    * Counts the bytes pushed into the encrypting stream for the current part file, not the file
    * size on disk, and is reset for each new file.
    */
   private long streamedBytes;
   /**
    * The S3 part number, which advances once per temporary file rather than once per received
    * chunk, so several chunks can share one S3 part.
    */
   private int currentPartNumber;

   /**
    * Kept in start order, so joining them in list order yields the ETags in ascending part number.
    */
   private List<PartUploadThread> threads;

   /**
    * Creates a new session that receives a new chunked upload request from the portal desktop application.
    * 
    * @param fileName The original file name.
    * @param expectedLength The expected total user content bytes including salts.
    * @param rawSize The plain raw file size for billing.
    * @param paddedSize The plain padded file size for billing.
    * @param tempName The temporary name to use for this upload including the file extension.
    * @param partCount The number of data chunks expected.
    * @param service The portal service providing the context, the cipher key, the Amazon S3 client and the bucket name.
    * @throws IOException If the stream encrypting the parts for the S3 upload cannot be prepared.
    */
   public ChunkedUploadSession( String fileName, long expectedLength, long rawSize, long paddedSize, String tempName,
      int partCount, DocumentFolderService service ) throws IOException
   {
      this.context   = service.getContext();
      this.fileName  = fileName;
      this.expectedLength  = expectedLength;
      this.rawSize   = rawSize;
      this.paddedSize = paddedSize;
      this.tempName  = tempName;
      this.partCount = partCount;

      tempDir = context.getSettings().getTempDirectory();
      cipherKey = service.getCipherKey();

      keyBytes = new byte[ cipherKey.getKeySize() ];
      RequestContext.getRandom().nextBytes( keyBytes );

      handler = new Sha256Digest();
      s3Client = service.getS3Client( false );
      bucketName = service.getBucketName();

      threads = new LinkedList<>();
      // Without an S3 client no encrypting stream is built, and start leaves the upload id unset.
      if ( s3Client != null )
      {
         try
         {
            // The output is left null here and is attached later to each temporary part file
            // through setOutput.
            encryptStream = new EncryptingStream( null, cipherKey, keyBytes, true, false );
         }
         catch ( Exception ex )
         {
            Logger.logException( ex );
            throw new IOException( 
               "Could not prepare a stream to encrypt the content of a portal desktop client part upload for S3 upload: " +
               ex.getMessage() );
         }
      }

      /*
       * Set the update timestamp for this upload since it was just received.
       */
      synchronized ( this )
      {
         lastUpdate = new Date();
      }
   }

   /**
    * Marks the time at which the uploaded stream was received and prepares for the upload of the first chunk.
    */
   @Override
   public void start()
   {
      if ( s3Client != null )
      {
         // getObjectKey is null unless createTempKey has been called first, so that call must come
         // before start.
         Logger.logTrace( "Initiating a multipart upload to the temporary Amazon S3 object key " + getObjectKey() + "." );
         startTime = System.currentTimeMillis();
         InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest( bucketName, getObjectKey() );
         uploadId = s3Client.initiateMultipartUpload( request ).getUploadId();

         // The digest is reset only on the S3 path, so the hash covers just the chunks fed in
         // after this point.
         handler.reset();
      }

      /*
       * Set the update timestamp for this upload since it was just received.
       */
      synchronized ( this )
      {
         lastUpdate = new Date();
      }
   }

   /**
    * Adds a part with the given sequential number, streams it encrypted into a temporary file and uploads that file as a
    * part to an object in S3.
    * 
    * @param partNo The 1-based part number, the first part must have the number 1, the second 2 and so on.
    * @param data The data received as a part of this particular upload.
    * @throws IOException If the part number does not match the previous part number plus 1, or if the part data cannot
    *            be encrypted into its temporary file.
    */
   @Override
   public void addPart( int partNo, byte [] data ) throws IOException
   {
      /*
       * Set the update timestamp for this upload since it was just received.
       */
      synchronized ( this )
      {
         lastUpdate = new Date();
      }

      /*
       * Increase the number of parts received so far.
       */
      receivedParts++;

      // Parts must arrive strictly in order starting at 1. A wrong number still advances the
      // counter, so any later part is also rejected.
      if ( partNo != receivedParts )
         throw new IOException( "Error adding new part to upload because part no " + 
            receivedParts + " was expected and part no " + partNo + " was received instead." );

      /*
       * Encrypt the contents of the part and, once enough data has been collected or this is the last part, upload it
       * to S3.
       */
      boolean isLast = ( partNo == partCount );
      // The digest runs over the plain chunk data before encryption.
      handler.update( data );

      try
      {
         if ( tempFile == null )
         {
            /*
             * Create a temporary file in the temporary directory where to output the encrypted contents of this part.
             */
            tempFile = File.createTempFile( "upload-", ".tmp", new File( tempDir ) );
            streamedBytes = 0;
            currentPartNumber++;

            // The same encrypting stream is moved on to each new file, so cipher state carries
            // across part boundaries; only the last part closes it and flushes the final block.
            tempOut = new BufferedOutputStream( new FileOutputStream( tempFile, true ) );
            encryptStream.setOutputStream( tempOut );
         }

         streamedBytes += StreamUtils.copyStreamExact( new ByteArrayInputStream( data ), encryptStream, data.length, 
            true );

         /*
          * Finalize the temporary file for upload if it is large enough or if this is the last part.
          */
         if ( streamedBytes >= 5 * 1024 * 1024 || isLast )
         {
            if ( isLast )
               encryptStream.close();

            // The file has to be closed before its length is read for the part size and before it
            // is handed to the uploading thread.
            tempOut.close();

            Logger.logTrace( "Streamed " + streamedBytes + " bytes into the encryption stream leading to the temporary file for S3 upload." );

            UploadPartRequest uploadRequest = new UploadPartRequest();
            uploadRequest.setBucketName( bucketName );
            uploadRequest.setKey( objectKey );
            uploadRequest.setPartNumber( currentPartNumber );
            uploadRequest.setUploadId( uploadId );
            uploadRequest.setFile( tempFile );
            uploadRequest.setPartSize( tempFile.length() );
            uploadRequest.setLastPart( isLast );

            // Each part uploads on its own thread while the next chunks are still being received;
            // complete later joins all of them.
            PartUploadThread uploadThread = new PartUploadThread( uploadRequest );
            threads.add( uploadThread );
            uploadThread.start();
            // Dropping the reference means the next chunk starts a new file and a new part number;
            // the thread deletes the file once it has uploaded it.
            tempFile = null;
         }
      }
      catch ( Exception ex )
      {
         Logger.logException( ex );
         throw new IOException( "Could not encrypt the temporary part upload file for S3: " + ex.getMessage() );
      }
   }

   /**
    * Completes the multipart upload after checking that all expected parts have been received.
    * 
    * @throws IOException If not all expected parts have been received, if waiting for a part upload is interrupted,
    *            or if the multipart upload cannot be completed.
    */
   @Override
   public void complete() throws IOException
   {
      /*
       * Set the update timestamp for this upload since it was just received.
       */
      synchronized ( this )
      {
         lastUpdate = new Date();
      }

      /*
       * We cannot continue unless all expected parts have been received.
       */
      if ( receivedParts == partCount )
      {
         List<PartETag> allTags = new LinkedList<>();
         for ( PartUploadThread uploadThread : threads )
         {
            Logger.logTrace( "Waiting for " + uploadThread.getPartNumber() + ". part to finish uploading into S3." );
            try
            {
               uploadThread.join();
            }
            catch ( InterruptedException ex )
            {
               throw new IOException( "Interrupted while waiting for the S3 upload of part " + 
                  uploadThread.getPartNumber() + " to finish: " + ex.getMessage() );
            }
            // If uploadPart threw inside the thread, the ETag is still null at this point and is
            // added to the list as null.
            allTags.add( uploadThread.getPartETag() );
         }

         Logger.logTrace( "Completing the multipart upload to Amazon S3." );
         CompleteMultipartUploadRequest completeRequest = new CompleteMultipartUploadRequest( bucketName, objectKey, 
            uploadId, allTags );

         try
         {
            s3Client.completeMultipartUpload( completeRequest );
         }
         catch ( Exception ex )
         {
            Logger.logException( ex );
            throw new IOException( "Could not complete the Amazon S3 multipart upload: " + ex.getMessage() );
         }

         // The digest is taken only after S3 has accepted the completed object.
         bytes = handler.doFinal();
         endTime = System.currentTimeMillis();
         Logger.logTrace( "Multipart upload to Amazon S3 completed." );
      }
      else
      {
         throw new IOException( "Upload is not complete: current part number " + receivedParts + 
            " is not equal to total number of parts " + partCount );
      }
   }

   /**
    * Aborts this upload and deletes all partial content.
    */
   @Override
   public void abort()
   {
      /*
       * Close all streams used internally to write the chunks to the file system. Ignore exceptions
       * since we're only interested in cleaning up the resources.
       */
      try
      {
         // Closing the encrypting stream may also write into the temporary output; both closes
         // share one try block, so a failure in the first skips the second.
         if ( encryptStream != null )
            encryptStream.close();
         if ( tempOut != null )
            tempOut.close();
      }
      catch ( Exception ignore )
      {
      }

      // Only the file still being filled is deleted here; files already passed to part threads are
      // removed by those threads.
      if ( tempFile != null )
         tempFile.delete();
   }

   /**
    * Returns an instance for download when this upload was successful.
    */
   @Override
   public DocumentContent toDownload()
   {
      return new NamedDocument( objectKey, getExpectedLength(), true, null, fileName, bytes, handler );
   }

   /**
    * Creates the name of the temporary Amazon S3 object that is used to store the upload part info until it is complete
    * enough to be stored under the final key name. The function also stores the new key name in {@link #objectKey}.
    * 
    * @return The new object key to use for the temporary S3 object.
    */
   @Override
   public String createTempKey()
   {
      // Thirty characters drawn from 36 letters and digits give about 155 bits of randomness in
      // the key name.
      Random rng = RequestContext.getRandom();
      char [] chars = new char [ 30 ];
      for ( int i = 0; i < 30; i++ )
      {
         // Values 0 to 9 map to digits and 10 to 35 to the letters a to z.
         int index = rng.nextInt( 36 );
         if ( index < 10 )
            chars[ i ] = (char) ('0' + index);
         else
            chars[ i ] = (char) ('a' + ( index - 10 ) );
      }
      // Written without holding the monitor, while getObjectKey reads it under synchronization.
      objectKey = "temp-upload-" + new String( chars );

      return objectKey;
   }

   /**
    * Returns the Amazon S3 object key in which this upload stores its content.
    */
   @Override
   public String getObjectKey()
   {
      synchronized ( this )
      {
         return objectKey;
      }
   }

   private class PartUploadThread extends Thread
   {
      private UploadPartRequest request;
      private PartETag partETag;

      private PartUploadThread( UploadPartRequest uploadRequest )
      {
         setName( "S3PortDesktopUploader-" + ThreadNameUtil.getThreadName( this ) + 
            ">" + ThreadNameUtil.getCurrentThreadName() );
         request = uploadRequest;
      }

      public PartETag getPartETag()
      {
         return partETag;
      }

      public int getPartNumber()
      {
         return request.getPartNumber();
      }

      @Override
      public void run()
      {
         Logger.logTrace( "Uploading part " + request.getPartNumber() + " to Amazon S3." );
         // No exception handling here: a failed upload leaves the ETag null and the temporary file
         // on disk.
         partETag = s3Client.uploadPart( request ).getPartETag();

         File file = request.getFile();
         Logger.logTrace( 
            "Deleting the temporary file " + file.getAbsolutePath() + " since its upload to S3 is complete." );
         file.delete();
      }
   }
}
