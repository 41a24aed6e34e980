package welroren.secsignersigg;

/**
 * An authorization grant used in an authorization code flow.
 */
public class AuthCode extends OAuthToken {

  private int useCount;

  public AuthCode(OAuthSession oAuthSession, String value) {
    super(oAuthSession, value);
  }

  /**
   * Increments the use count by 1. Once it was called more than once, the code counts as reused.
   */
  public void use() {
    useCount++;
  }

  /**
   * The first use() gives a count of 1, which is still valid; only a second use marks the code as
   * reused.
   */
  public boolean isReused() {
    return useCount > 1;
  }

}
