/*
 * Portal session of type 15 for a password reset. startReset creates a fresh random reset token
 * and zeroes the attempt count, which callers then read and raise through the setter.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;

/**
 * Session for resetting a password. Holds a random reset token and the number of attempts.
 */
public class PasswordResetSession extends PortalServerSession {

  private String resetToken;
  private int attempts;

  public PasswordResetSession(String sessionCookie, String clientUa, InetAddress authIpAddr,
                            String library, Long orgId) {
    super(sessionCookie, clientUa, authIpAddr, library, orgId);
    // The timeout comes from the SecSign ID session timeout setting at construction.
    timeoutSeconds = RequestContext.getInstance().getSettings().getSecSignIdSessionTimeoutSeconds();
  }

  @Override
  public int getSessionType() {
    return 15;
  }

  public String getResetToken() {
    return resetToken;
  }

  public int getAttempts() {
    return attempts;
  }

  public void setAttempts(int attempts) {
    this.attempts = attempts;
  }

  @Override
  protected String getSessionCookieName() {
    return "secsign-server-pw-reset";
  }

  /**
   * No work is done after a login for this session type.
   */
  @Override
  protected void afterLogin(Connection con) {}

  public void startReset(SecSignIdManager secSignIdManager, Connection con) {
    // Each call replaces any earlier token with nine new random bytes in Base64 form.
    resetToken = Base64Codec.encode(OidcTokenManager.generateRandomBytes(9));
    attempts = 0;
  }
}
