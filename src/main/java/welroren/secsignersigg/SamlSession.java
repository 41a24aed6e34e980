/*
 * Login session of type 23 for a SAML log-in. setSamlResponse must be called first: it stores the
 * parsed SAML request and copies its subject, issuer, session index and relay state. After a
 * successful SecSign ID login the session ends, the assertion is resolved for the user identity
 * and validated, and the result map carries a "sendredirect" entry pointing to the relative
 * SAML/login page with the post URL and SAML response as query parameters. Password hash, recovery
 * code and certificate bytes are read from the resolved assertion, and cancelLogin cancels a still
 * pending authentication session.
 */
package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.SecSignID;

public class SamlSession extends SecSignLoginSession {

  private String subject;
  private String relayState;
  private String issuer;
  private String sessionIndex;

  private SamlAuthRequest samlResponse;

  public SamlSession(String id, String name, InetAddress authIpAddr,
      String userAgent, Long orgId) {
    super(id, name, authIpAddr, userAgent, orgId);
  }

  @Override
  protected Map<String, Object> onLoginSuccess(
      String hashedSessionCookie, SecSignWebRequest request, RequestContext ctx, Connection con)
      throws SecResultException {
    // The parent's success handling runs first, then the session is ended before the redirect is
    // built.
    super.onLoginSuccess(hashedSessionCookie, request, ctx, con);
    end();
    return forwardDefault(hashedSessionCookie, con);
  }

  @Override
  protected Map<String, Object> forwardDefault(String hashedSessionCookie, Connection con)
      throws SecResultException {
    try {
      Map<String, Object> results = new HashMap<>();
      results.put("sendredirect", buildStepUrl(fetchSamlResponse(con)));
      return results;
    } catch (OAuthException ex) {
      Logger.logException(ex);
      Logger.logError("OAuthException on getOAuthTokenRedirectUri for User to the connected service '"
          + hashedSessionCookie + "'");
      throw new SecResultException("OAuthException on getOAuthTokenRedirectUri for User to the connected service: " + ex.getMessage());
    }
  }

  private final SamlAuthRequest.SamlRedirect fetchSamlResponse(Connection con)
      throws OAuthException {
    String samlId = getUserIdentity();

    try {
      // The assertion must be resolved for the user identity before the session is validated.
      samlResponse.resolveAssertion(samlId, null);
      samlResponse.validateSession(RequestContext.getInstance(), con);
    } catch (SecSignerException ex) {
      Logger.logException(ex);
      Logger.logError("SecExceptionCommunication on get SAML response: " + ex.getMessage());
      // A communication failure maps to error code 6, which OAuthException names server_error.
      throw new OAuthException("Could not get the SAML response: " + ex.getMessage(), 6);
    } catch (SecResultException ex) {
      Logger.logException(ex);
      Logger.logError("SecSignIDException on get SAML response: " + ex.getMessage());
      // A result failure maps to error code 3, which OAuthException names access_denied.
      throw new OAuthException("Could not get the SAML response: " + ex.getMessage(), 3);
    }
    return samlResponse.getRedirect();
  }

  private final String buildStepUrl(SamlAuthRequest.SamlRedirect redirect) throws OAuthException {
    String url = "SAML/login?postURL=";

    try {
      // The post URL and the SAML response are URL-encoded, and the relay state parameter is left
      // empty.
      String query = URLEncoder.encode(redirect.getPostUrl(), StandardCharsets.UTF_8.toString())
          + "&SamlResponse=" + URLEncoder.encode(redirect.getSamlResponse(), StandardCharsets.UTF_8.toString())
          + "&relayState=";
      return url + query;
    } catch (UnsupportedEncodingException ex) {
      Logger.logException(ex);
      return "";
    }
  }

  @Override
  public boolean startLogin(SecSignID secSignId, SecSignWebRequest request, RequestContext ctx, Connection con)
      throws SecResultException {
    super.startLogin(secSignId, request, ctx, con);
    return true;
  }

  @Override
  public void setName(String name) {
    super.setName(name);
  }

  /**
   * Must be called before any success handling or getter, since those dereference samlResponse.
   */
  public void setSamlResponse(SamlAuthRequest samlResponse) {
    this.samlResponse = samlResponse;

    storeAssertion(samlResponse.getSubject(), samlResponse.getIssuer(),
        samlResponse.getSessionIndex(), samlResponse.getRelayState());
  }

  private final void storeAssertion(String subject, String issuer, String sessionIndex, String relayState) {
    this.subject = subject;
    this.issuer = issuer;
    this.sessionIndex = sessionIndex;
    this.relayState = relayState;
  }

  @Override
  public int getSessionType() {
    return 23;
  }

  @Override
  public String getPasswordHash() {
    // Returns null until an assertion is present on the stored SAML request.
    return samlResponse.getAssertion() != null ? samlResponse.getAssertion().getPasswordHash() : null;
  }

  @Override
  public String getRecoveryCode() {
    return samlResponse.getAssertion() != null ? samlResponse.getAssertion().getRecoveryCode() : null;
  }

  @Override
  public byte[] getCertificateBytes() {
    return samlResponse.getAssertion() != null ? samlResponse.getAssertion().getCertificateBytes() : null;
  }

  /**
   * Cancels the pending authentication session of this SAML log-in, as the browser asked. Only the
   * states 1 and 7 are still pending at the SecSign ID service; the state stays as it was, so the
   * caller can still record the use.
   *
   * @throws SamlException if the SecSign ID service could not cancel it
   */
  public void cancelLogin(RequestContext ctx, Connection con) throws SamlException {
    final AuthSession authSession = getAuthSession();
    final AuthSessionService service = ctx.getAuthSessionService();
    // With no authentication session or no service there is nothing to cancel, and the method
    // returns without error.
    if (authSession == null || service == null) {
      return;
    }
    final int state = authSession.getState();
    if (state == 1 || state == 7) {
      try {
        service.cancelAuthSession(authSession.getId(), getClientAddress(), null, getOrgId(), con);
      } catch (AuthSessionException e) {
        Logger.logException(e);
        throw new SamlException("Could not cancel the SAML log-in of '" + getUserIdentity() + "': " + e.getMessage());
      }
    }
  }
}
