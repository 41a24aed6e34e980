package welroren.secsignersigg;

public class UserinfoException extends Exception {

  private int errorCode;

  /**
   * Contructs a new UserinfoException.
   *
   * @param message     The message explaining the reason for the exception
   * @param errorCode   The OpenID Userinfo error code (see {@link #getErrorName()})
   */
  public UserinfoException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  /**
   * Codes 1 to 3 are the only valid values. For example, code 2 gives invalid_token with HTTP
   * status 401.
   */
  public String getErrorName() {
    switch (errorCode) {
      case 1:
        return "invalid_request";
      case 2:
        return "invalid_token";
      case 3:
        return "insufficient_scope";
    }
    throw new IllegalArgumentException("OpenID Userinfo exception has error code " + errorCode);
  }

  /**
   * Must match getErrorName: 1 maps to 400, 2 to 401, 3 to 403.
   */
  public int getHttpStatus() {
    switch (errorCode) {
      case 1:
        return 400;
      case 2:
        return 401;
      case 3:
        return 403;
    }
    throw new IllegalArgumentException("OpenID Userinfo exception for HTTP code has error code "
        + errorCode);
  }

}
