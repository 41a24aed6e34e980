package welroren.secsignersigg;

/**
 * This class represents an exception within SecSigner.
 *
 */
public class SignerException extends SecSignerException {
  /**
   * Whether the error is fatal; set once by the constructor and read by isFatal().
   */
  private boolean fatal;

  /**
   * Construct an exception with an error status code.
   * @param status
   *  the error status code
   * @param errMsg
   *  the error message
   * @param fatal
   *  whether the error is fatal
   */
  public SignerException(int status, boolean fatal, String errMsg) {
    super(status, errMsg);
    this.fatal = fatal;
  }

  /**
   * Construct an exception with a message.
   * @param errMsg
   *  the error message
   * @param fatal
   *  whether the error is fatal
   */
  public SignerException(boolean fatal, String errMsg) {
    // The status is left to SecSignerException's message-only constructor.
    super(errMsg);
    this.fatal = fatal;
  }

  /**
   * Construct a non-fatal exception with a message and its cause.
   */
  public SignerException(String errMsg, Throwable cause) {
    super(errMsg, cause);
  }

  /**
   * Determine whether this exception is fatal.
   * @return
   *  whether the error is fatal
   */
  public boolean isFatal() {
    return fatal;
  }

}
