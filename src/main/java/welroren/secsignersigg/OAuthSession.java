/*
 * Holds the state of one OAuth log-in: session id, nonce, code, the OIDC client, a remember-me
 * flag and an expiry time, plus an optional authorization code wrapped in an AuthCode that points
 * back to this session.
 */
package welroren.secsignersigg;

import java.util.Objects;

import welroren.mobile.bo.OidcClient;

/**
 * Holds state information for an OAuth session.
 */
public class OAuthSession {

    private String sessionId;
    private String nonce;
    private String code;
    private OidcClient oidcClient;
    private AuthCode authCodeToken;
    private Boolean rememberMe;
    private Long expiresAt;

    public OAuthSession(String sessionId, String nonce, String authCode, String code,
        OidcClient oidcClient, Boolean rememberMe, Long expiresAt) {
        this.sessionId = sessionId;
        this.nonce = nonce;
        // The AuthCode receives this object while the constructor is still running.
        if (null != authCode) {
            this.authCodeToken = new AuthCode(this, authCode);
        }
        this.code = code;
        this.oidcClient = oidcClient;
        // A null client throws only after the earlier fields are set, but the object is never
        // returned.
        Objects.requireNonNull(oidcClient, "oidcClient to construct a OAuthToken is null.");
        this.rememberMe = rememberMe;
        this.expiresAt = expiresAt;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getNonce() {
        return nonce;
    }

    public AuthCode getAuthCodeToken() {
        // Throws a NullPointerException if the session was built without an authorization code.
        Objects.requireNonNull(authCodeToken, "authCode in OAuthToken is null.");
        return authCodeToken;
    }

    public Boolean getRememberMe() {
        return rememberMe;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public String getCode() {
        return code;
    }

    public OidcClient getOidcClient() {
        return oidcClient;
    }
}
