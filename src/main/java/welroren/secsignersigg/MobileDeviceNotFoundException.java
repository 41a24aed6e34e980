package welroren.secsignersigg;

/**
 * Thrown by the mobile device and portal request handlers when a request cannot be served; the
 * error code is sent back to the device or Portal Desktop as the message status.
 */
public class MobileDeviceNotFoundException extends Exception {

   private static final long serialVersionUID = 1L;

   private final int errorCode;

   /**
    * @param msg message of the exception
    * @param errorCode status code returned to the client
    */
   public MobileDeviceNotFoundException(String msg, int errorCode) {
      super(msg);
      this.errorCode = errorCode;
   }

   /**
    * @return the status code returned to the client
    */
   public int getErrorCode() {
      return errorCode;
   }
}
