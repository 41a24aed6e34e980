package welroren.secsignersigg;

/**
 * Error of a signature token (smart card, soft key or remote key).
 */
public class TokenException extends SignerException {

  public TokenException(boolean fatal, String errMsg) {
    super(fatal, errMsg);
  }

  /**
   * This adds a numeric status that the other constructor leaves out.
   */
  public TokenException(int status, boolean fatal, String errMsg) {
    super(status, fatal, errMsg);
  }
}
