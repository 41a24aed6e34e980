package welroren.secsignersigg;

import com.amazonaws.services.s3.AmazonS3;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Random;

/**
 * A wrapper for large form data elements that uses portal middleware specific data stores to hold and process
 * uploaded documents and other large elements.
 */
public class DefaultStoreContainerFactory extends TempUploadHandler
{
   private DocumentFolderService service;

   /**
    * Constructs an instance with the given context and portal service instance to be used.
    * 
    * @param context The request context with the portal middleware configuration.
    * @param svc An instance of the portal middleware service providing the cipher key and the Amazon S3 client.
    * @throws NullPointerException If the given service instance is null.
    */
   public DefaultStoreContainerFactory( RequestContext context, DocumentFolderService svc )
   {
      super( context );

      // Failing here keeps a null service from surfacing later inside process.
      this.service = Objects.requireNonNull( svc, 
         "Cannot create large file system store for portal. Portal service is null." );
   }

   /**
    * Creates and returns a S3 or a file system store to hold the given element. If no Amazon S3 client is available,
    * a temporary file is used.
    * 
    * @param part An incoming form data element that has exceeded the limit for the in-memory data size.
    * @param request The request that sent the data chunk.
    * @returns An object with the same content as the given element, but with its contents swapped out into a
    *          temporary store to save heap memory.
    * @throws IOException If the data cannot be held in the store.
    */
   @Override
   public AbstractMimePart process( MailPart part, HttpRequest request ) throws IOException
   {
      CipherKey cipherKey = service.getCipherKey();
      // Each stored element gets its own fresh random key bytes, sized to the service cipher key.
      byte[] keyBytes = new byte[ cipherKey.getKeySize() ];
      RequestContext.getRandom().nextBytes( keyBytes );

      AmazonS3 s3Client = service.getS3Client( false );
      // Elements go to S3 when a client exists and fall back to an encrypted local temporary file
      // otherwise.
      if ( null != s3Client )
      {
         // Uses the same temp-upload prefix and 30-character name scheme as the chunked upload
         // session.
         String objectKey = "temp-upload-" + createTempName();
         return new S3MimePartUpload( part, contentDir, cipherKey, keyBytes, s3Client, 
            service.getBucketName(), objectKey );
      }
      else
      {
         File tempFile = createTempFile();
         return new UploadedFilePart( part, tempFile, cipherKey, keyBytes );
      }
   }

   /**
    * Creates a random temporary object name of 30 characters consisting only of lowercase letters and digits. This
    * method is used for the S3 case.
    * 
    * @return A new name to be used in the S3 object key for the content of the attachment.
    */
   private static String createTempName()
   {
      // Shares the request context random source, so name generation is only as unpredictable as
      // that generator.
      Random rand = RequestContext.getRandom();
      char [] chars = new char [ 30 ];
      for ( int i = 0; i < 30; i++ )
      {
         // Values 0 to 9 become digits and 10 to 35 the letters a to z, so names contain only
         // lowercase letters and digits.
         int index = rand.nextInt( 36 );
         if ( index < 10 )
            chars[ i ] = (char) ( '0' + index );
         else
            chars[ i ] = (char) ( 'a' + ( index - 10 ) );
      }

      return new String( chars );
   }
}
