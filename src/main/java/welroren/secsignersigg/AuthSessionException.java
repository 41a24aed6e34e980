package welroren.secsignersigg;

/**
 * provide an exception thrown by a mobile authentication service
 */
public class AuthSessionException extends Exception {

   /**
    * Fixed serial number so serialized instances stay compatible across builds.
    */
   private static final long serialVersionUID = 20210429001L;
   
   private int errorCode;

   
   /**
    * create a new exception instance with a status code
    * 
    * @param msg message of the exception
    * @param errCode status code of the exception
    */
   public AuthSessionException(String msg, int errCode)
   {
      super(msg);
      errorCode = errCode;
   }

   
   /**
    * create a new exception instance with a status code and a wrapped underlying cause
    * 
    * @param msg message of the exception
    * @param errCode status code of the exception
    * @param cause exception that is wrapped by this exception
    */
   public AuthSessionException(String msg, int errCode, Throwable cause)
   {
      // Delegates to the (msg, cause) constructor and then sets the code, which otherwise stays 0.
      this(msg, cause);
      
      errorCode =errCode;
   }

   
   /**
    * create a new exception instance with a wrapped underlying cause
    * 
    * @param msg message of the exception
    * @param cause exception that is wrapped by this exception
    */
   public AuthSessionException(String msg, Throwable cause)
   {
      // Leaves errorCode at 0, so callers cannot tell this apart from an explicit code of 0.
      super(msg, cause);
   }
   
   
   /**
    * get status code of this exception
    * 
    * @return status code of this exception
    */
   public int getErrorCode()
   {
      return errorCode;
   }

}
