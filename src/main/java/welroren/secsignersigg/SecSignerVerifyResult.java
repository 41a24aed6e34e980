package welroren.secsignersigg;

/**
 * Results for an verify operation executed by the SecSigner API.
 */
public class SecSignerVerifyResult {

  /**
   * 0 is none of the status constants; the no-argument constructor leaves it at 0 and sets an
   * error instead.
   */
  private int status = 0;
  /**
   * Set only by the no-argument constructor; a status-based result never holds an error.
   */
  private SecSignerException error;

  /**
   * Constructs a new object.
   * @param status the status describing the verification result.
   */
  public SecSignerVerifyResult(int status) {
    this.status = status;
  }

  /**
   * Constructs a new object holding an error.
   */
  public SecSignerVerifyResult() {
    // The fixed code 602 and message key stand for a general verification error; getStatus() still
    // returns 0.
    error = new SecSignerException(602, CertificateMessages.getMessage(94000101));
  }

  /**
   * Throws the SecSigner error occured during verification.
   * @throws SecSignerException thrown towards the caller after verification.
   */
  protected void throwIfError() throws SecSignerException {
    // Callers check for an error through this method rather than through getStatus().
    if (null != error) {
      throw error;
    }
  }

  /**
   * Returns the status constant describing the verification result.
   * @return the status describing the verification result.
   */
  public int getStatus() {
    return status;
  }
}
