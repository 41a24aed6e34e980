package welroren.secsignersigg;

/**
 * This class is used to indicate that a folder is not available.
 */
public class FolderNotFoundException extends SecResultException
{
   /**
    * Fixed serial version so serialized instances stay compatible across builds.
    */
   private static final long serialVersionUID = 8979323332606269481L;

   /**
    * Creates and initializes a new instance of this exception with the given message.
    * 
    * @param errorMessage The message to send to the client.
    */
   public FolderNotFoundException( String errorMessage )
   {
      // Carries only a message, so no result code is set through this constructor.
      super( errorMessage );
   }
}
