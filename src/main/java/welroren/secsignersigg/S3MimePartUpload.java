package welroren.secsignersigg;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Encrypt uploaded data into an Amazon S3 temporary object.
 */
public class S3MimePartUpload extends AbstractMimePart {

   private static final long serialVersionUID = -9178002698939913634L;
   
   private CipherKey cipherKey;
   private byte[] keyBytes;
   private String tempDir;
   private AmazonS3 s3Client;
   private String bucket;
   private String objectKey;
      
   private long totalLength;
      
   /** create MIME part to upload into Amazon S3
    * 
    * @param parent parent part
    * @param tempDirectory temporary directory in which to temporarily store the content to be encrypted
    * @param cipherKey underlying cipher control
    * @param keyBytes symmetric key bytes for the encryption
    * @param s3Client Amazon S3 client to use for uploading
    * @param bucket Amazon S3 bucket into which the content is uploaded
    * @param objectKey Amazon S3 temporary object key into which we wish to place the encrypted content
    */
   public S3MimePartUpload(MailPart parent, String tempDirectory, CipherKey cipherKey, byte[] keyBytes, AmazonS3 s3Client, String bucket, String objectKey) {
      super(parent);
      
      this.tempDir = tempDirectory;
      this.cipherKey = cipherKey;
      this.keyBytes = keyBytes;
      this.s3Client = s3Client;
      this.bucket = bucket;
      this.objectKey = objectKey;
   }
   
   /** parse MIME data and upload and encrypt part content 
    * 
    * @param httpData stream into which HTTP data is provided
    * @param httpRequest HTTP header data as received including MIME boundaries and such
    * 
    * @throws IOException I/O error reading HTTP stream or accessing temporary files
    */
   @Override
   public void parseContent(BufferedInputStream httpData, HttpRequest httpRequest) throws IOException
   {
      // The same encrypting stream carries cipher state across all parts; only its output target
      // is swapped per part, so the parts concatenate into one continuous ciphertext.
      EncryptingStream aesStream;
      InitiateMultipartUploadResult response;
      String uploadId;
      Sha256Digest digester;
      int partNumber;
      PartUploadThread pendingUpload;
      LinkedList<PartUploadThread> uploadThreads;
      LinkedList<PartETag> uploadETags;
      boolean isLastPart;
      File temporaryPartFile;
      OutputStream temporaryPartStream;
      long totalDataBufferLength;
      UploadPartRequest s3UploadRequest;
      CompleteMultipartUploadRequest s3UploadCompleteRequest;
      
      // instantiate the AES cipher and parsing stream into that we will read the content data
      try
      {
         // compression is not used here
         aesStream = new EncryptingStream(null, cipherKey, keyBytes, true, false);
      }
      
      // problem descending into AES cryptographic data encryption
      catch (Exception descendError)
      {
         // log and report underlying problem
         Logger.logException(descendError);
         throw new IOException("Could not prepare a stream to encrypt the content of a MIME part upload for S3 upload: " + descendError.getMessage());
      }
      
      // Initiating the upload before any data is read means a later failure leaves an incomplete
      // multipart upload on S3; nothing in this method aborts it.
      Logger.logTrace("Initiating a multipart upload to the temporary Amazon S3 object key " + objectKey + ".");
      
      // start the multipart upload
      response = s3Client.initiateMultipartUpload(new InitiateMultipartUploadRequest(bucket, objectKey));
      uploadId = response.getUploadId();
      
      // calculate the SHA-256 hash of the unencrypted content while streaming it to the temporary files for S3 upload
      digester = new Sha256Digest();

      // instantiate a list of threads to upload parts into S3 while they are being created
      partNumber = 1;
      // Threads are kept in part order so the ETag list built after joining is ascending by part
      // number, as completing a multipart upload requires.
      uploadThreads = new LinkedList<PartUploadThread>();
      isLastPart = false;
      
      // stream each part worth of content into an encrypted temporary file as it becomes available
      do
      {
         // Each pass writes at most 5 MiB of plaintext into its own temporary file; a pass reading
         // fewer bytes ends the loop.
         try
         {
            // create a temporary file to hold the current upload part
            temporaryPartFile = File.createTempFile("upload-", ".tmp", new File(tempDir));
            
            Logger.logTrace("Streaming part " + partNumber + " of an uploaded file to the temporary file: " + temporaryPartFile.getAbsolutePath());
 
            // stream the data of the upload part into the temporary file
            temporaryPartStream = new BufferedOutputStream(new FileOutputStream(temporaryPartFile));
            // Redirects the encrypted output to the new part file while keeping the cipher state
            // from the previous part.
            aesStream.setOutputStream(temporaryPartStream);
            
            // stream this section of the upload into the AES stream up to a maximum length of exactly the allowed S3 part size
            // please note: for S3 multi-part uploads, all parts but the very last one must be at least 5MB!
            totalDataBufferLength = StreamUtils.copyStreamLimitedNotifying(httpData, aesStream, (long)5 * (long)1024 * (long)1024, false, new HashAlgorithm[] { digester });
            // Counts plaintext bytes, not encrypted bytes.
            totalLength += totalDataBufferLength;
            
            // did we reach the end of this individual upload part?
            isLastPart = (totalDataBufferLength < ((long)5 * (long)1024 * (long)1024));
            // Only the last part closes the cipher, so padding or final cipher output lands in the
            // last temporary file and never in an earlier one.
            if (isLastPart)
            {
               // since this data buffer is smaller than the requested maximum, this must be the last part of the upload
               Logger.logTrace("Received the final " + totalDataBufferLength + " bytes of the uploaded file.");
               
               // flush all pending cryptographic objects
               aesStream.close();
            }
            
            // close the part content stream
            temporaryPartStream.close();
            // The file must be closed before the upload thread reads it, or the thread could send
            // an incomplete part.
            Logger.logTrace("Streamed " + totalDataBufferLength + " bytes into the encryption stream leading to the temporary file for S3 upload.");
            
            // now that the temporary file containing the encrypted upload part exists, start a thread that creates an S3 request to upload this part
            s3UploadRequest = new UploadPartRequest();
            s3UploadRequest.setBucketName(bucket);
            s3UploadRequest.setKey(objectKey);
            s3UploadRequest.setPartNumber(partNumber);
            s3UploadRequest.setUploadId(uploadId);
            s3UploadRequest.setFile(temporaryPartFile);
            // Uses the on-disk encrypted length, since it can differ from the number of plaintext
            // bytes read.
            s3UploadRequest.setPartSize(temporaryPartFile.length());
            s3UploadRequest.setLastPart(isLastPart);
            pendingUpload = new PartUploadThread(s3UploadRequest);
            uploadThreads.add(pendingUpload);
            // Uploads run concurrently with reading the next part; the number of parts in flight
            // is not bounded.
            pendingUpload.start();
            
            // increment the part number
            partNumber++;
         }
         catch (Exception partUploadError)
         {
            // log and report underlying problem
            Logger.logException(partUploadError);
            // Threads already started keep running after this exception, and their temporary files
            // are deleted only if their own upload succeeds.
            throw new IOException("Could not encrypt the temporary MIME part upload file for S3: " + partUploadError.getMessage());
         }
      }
      while (!isLastPart);     
     
      
      // store the hash result
      rawContent = digester.doFinal();
      // The digest is over the unencrypted content and is stored instead of the content, which
      // lives only in S3.
      contentHandler = digester;    
      
      // before proceeding to complete the S3 upload, we must wait for all parts to be uploaded
      uploadETags = new LinkedList<PartETag>();
      // Joins in list order; a thread whose upload threw leaves a null ETag here because run()
      // stops before setting it.
      for (PartUploadThread upload : uploadThreads)
      {
         // wait for this part upload to finish
         Logger.logTrace("Waiting for " + upload.getPartNumber() + ". part to finish uploading into S3.");
         
         // block while the file is being uploaded
         try
         {
            // join() also makes the eTag written by the upload thread visible to this thread.
            upload.join();
         }
         
         // the join operation was interrupted
         catch (InterruptedException joinInterrupt)
         {
            // report as I/O error
            throw new IOException("Interrupted while waiting for the S3 upload of part " + upload.getPartNumber() + " to finish: " + joinInterrupt.getMessage());
         }
         
         // add the ETag of this part to the list of ETags to be passed to completing the upload
         uploadETags.add(upload.getETag());
      }
      
      // complete the S3 multi-part upload to make the entire temporary object available in S3
      Logger.logTrace("Completing the multipart upload to Amazon S3.");
      // The ETag list is in part order because the threads were queued in that order.
      s3UploadCompleteRequest = new CompleteMultipartUploadRequest(bucket, objectKey, uploadId, uploadETags);
      try
      {
         // access S3 to complete the pending multipart upload
         s3Client.completeMultipartUpload(s3UploadCompleteRequest);
      }
      
      // problem accessing S3
      catch (Exception uploadCompleteError)
      {
         // log and report underlying problem
         Logger.logException(uploadCompleteError);
         throw new IOException("Could not complete the Amazon S3 multipart upload: " + uploadCompleteError.getMessage());
      }
      
      Logger.logTrace("Multipart upload to Amazon S3 completed.");
   }
   
   /**
    * get total length received and uploaded to S3
    * 
    * @return number of bytes received for this MIME part and uploaded to S3
    */
   public long getTotalLength()
   {
      return totalLength;
   }
   
   /** get data source providing access to the content data held by this MIME part
    * 
    * @return returns the content data held by this part
    */
   @Override
   public DocumentContent getDataSource()
   {
      // Exposes the S3 object key together with the plaintext length and the SHA-256 digest of the
      // content.
      return new NamedDocument(objectKey, getTotalLength(), true, getCharset(), getFilename(), rawContent, contentHandler);
   }

   /**
    * Returns the hash of the content instead of the content itself, since the content may be larger than 2^31 bytes.
    */
	@Override
	public byte[] getContentBytes() {
		return rawContent;
	}

   
   // thread to upload a single part of a multi-part upload into Amazon S3
   private class PartUploadThread extends Thread {
      
      /**
       * Written by the upload thread and read only after join(), which gives the needed
       * visibility.
       */
      private PartETag eTag;
      private UploadPartRequest request;

      private PartUploadThread(UploadPartRequest request){
			setName("S3Uploader-" + ThreadNameUtil.getThreadName(this)
					+ ">" + ThreadNameUtil.getCurrentThreadName());
         this.request = request;
      }
      
      public PartETag getETag() {
         return eTag;
      }
      
      public int getPartNumber() {
         return request.getPartNumber();
      }

      @Override
      public void run()
      {
         File temporaryPartFile;
         
         // upload the current part to S3
         Logger.logTrace("Uploading part " + request.getPartNumber() + " to Amazon S3.");
         // If uploadPart throws, the thread ends here: eTag stays null and the temporary file is
         // not deleted.
         eTag = s3Client.uploadPart(request).getPartETag();
         
         // delete the temporary file holding the data streamed into Amazon S3
         temporaryPartFile = request.getFile();
         Logger.logTrace("Deleting the temporary file " + temporaryPartFile.getAbsolutePath() + " since its upload to S3 is complete.");
         // The return value of delete() is ignored, so a file that cannot be deleted stays in the
         // temp directory.
         temporaryPartFile.delete();
      }
   }

}
