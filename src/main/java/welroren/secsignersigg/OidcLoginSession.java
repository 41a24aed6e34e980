package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;

/**
 * Login session for a log-in at an OpenID Connect client. After a successful
 * SecSign ID login it redirects the browser to the redirect URI of the client
 * with an OAuth authorization code.
 */
public class OidcLoginSession extends SecSignLoginSession {
  
  private String state;
  private String externalGuid;
  private String externalName;
  private OidcClient oidcClient;
  
  public OidcLoginSession(String id, String name, InetAddress authIpAddr,
      String userAgent, Long orgId) {
    super(id, name, authIpAddr, userAgent, orgId);
  }

  /**
   * The session is ended before the redirect is built, so a later request cannot reuse it to mint
   * another authorization code.
   */
  @Override
  protected Map<String, Object> onLoginSuccess(
      String hashedSessionCookie, SecSignWebRequest request, RequestContext ctx, Connection con)
      throws SecResultException {
    super.onLoginSuccess(hashedSessionCookie, request, ctx, con);
    end();
    return forwardDefault(hashedSessionCookie, con);
  }
  
  @Override
  protected Map<String, Object> forwardDefault(String hashedSessionCookie, Connection con)
      throws SecResultException {
    try {
      Map<String, Object> results = new HashMap<>();
      // The caller reads "sendredirect" as the URL to send the browser to; a failed permission
      // check turns into a SecResultException instead.
      results.put("sendredirect", getRedirectUri(con));
      return results;
    } catch (OAuthException ex) {
      Logger.logException(ex);
      Logger.logError("OAuthException on getOAuthTokenRedirectUri for User to the connected service '"
          + hashedSessionCookie + "'");
      throw new SecResultException("OAuthException on getOAuthTokenRedirectUri for User to the connected service: " + ex.getMessage());
    }
  }
  
  /**
   * Generates an OAuth authorization code, appends it as a query
   * parameter to the redirect URI of the OIDC client and returns this URI.
   * If the user is not allowed to log in at this client, an
   * OAuthException is thrown and no code is generated.
   *
   * @param con                 An open database connection
   * @return                    The redirect URI that the browser must be sent to
   * @throws OAuthException     If the permission check fails or cannot be done.
   */
  public String getRedirectUri(Connection con)
      throws OAuthException {
    // The permission check runs before any OAuth session exists, so a denied user never gets an
    // authorization code created.
    String userIdentity = getUserIdentity();
    Logger.logTrace("Check permissions of SecSignID '" + userIdentity + "' to generate an OAuth authorization code.");
    OidcClientUsrGroupDao oidcClientUsrGroupDao = new OidcClientUsrGroupDao(RequestContext.getInstance(), null);
    boolean allowed = false;
    try {
      allowed = oidcClientUsrGroupDao.isAllowedBySecSignId(oidcClient.getId(), userIdentity,
          getOrgId(), con);
    } catch (SecSignerException ex) {
      throw new OAuthException("Could not check in the database if the SecSign ID '"
          + userIdentity + "' is allowed to have an OAuth authorization code generated for a log-in at the OIDC client with ID "
          + oidcClient.getId() + ".", 3);
    }
    if (!allowed) {
      throw new OAuthException("The SecSign ID '"
          + userIdentity + "' is not allowed to have an OAuth authorization code generated for a log-in at the OIDC client with ID "
          + oidcClient.getId() + ".", 3);
    }
    
    AuthSession authSession = getAuthSession();
    // Without an auth session, rememberMe stays null rather than false, and that null is passed on
    // to the OAuth session.
    Boolean rememberMe = authSession == null ? null : authSession.isRememberMe();
    OAuthSession tokenObj = OidcTokenManager.getInstance().createOAuthSession(
        userIdentity, externalGuid, externalName, oidcClient,
        rememberMe, Long.valueOf(getExpiryTime()));
    
    String redirectUri = oidcClient.getRedirectUri();
    // If the redirect URI already has a query, the code is added with '&', otherwise a query is
    // started with '?'. A '?' at index 0 does not count as a query.
    if (redirectUri.indexOf('?') > 0) {
      redirectUri += '&';
    } else {
      redirectUri += '?';
    }
    
    redirectUri += "code=" + tokenObj.getAuthCodeToken().getValue();
    // The state is sent back only when the Authorize request carried one; it is appended
    // URL-encoded.
    if (null != state) {
      try {
        redirectUri += "&state=" + URLEncoder.encode(state, "UTF-8");
      } catch (UnsupportedEncodingException ex) {
        throw new OAuthException("Could not encode the state parameter: " + ex.getMessage(), 3);
      }
    }
    
    Logger.logInfo("SecSign ID with the external GUID " + externalGuid + " has authenticated. Redirecting the browser to '" + redirectUri + "' as specified in the OpenID Connect Authorize request.");
    return redirectUri;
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

  public void initialize(String externalGuid, String externalName, OidcClient oidcClient, String state) {
    this.externalGuid = externalGuid;
    this.externalName = externalName;
    this.oidcClient = oidcClient;
    this.state = state;
  }

  /**
   * The password hash, recovery code and certificate slots carry the client ID, client secret and
   * login logo of the OIDC client; all are null until initialize has been called.
   */
  @Override
  public String getPasswordHash() {
    return oidcClient != null ? oidcClient.getClientId() : null;
  }

  @Override
  public String getRecoveryCode() {
    return oidcClient != null ? oidcClient.getSecret() : null;
  }

  @Override
  public byte[] getCertificateBytes() {
    return oidcClient != null ? oidcClient.getLoginLogo() : null;
  }
}
