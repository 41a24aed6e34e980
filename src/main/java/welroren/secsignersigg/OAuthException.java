package welroren.secsignersigg;

import java.util.Objects;

/**
 * OAuth error that may carry the client's redirect URI and state, so the error can be sent back to
 * the client.
 */
public class OAuthException extends Exception {

    private int errorCode;
    private String redirectUri;
    private String state;

    /**
     * Contructs a new OAuthException.
     *
     * @param message     The message explaining the reason for the exception
     * @param errorCode   The OAuth error code (see {@link #getErrorName()})
     * @param redirectUri The redirect-URI from the OAuth request, or null.
     *                    If not null, an error code can be appended to the redirect-URI.
     * @param state       The state from the OAuth request, or null.
     */
    public OAuthException(String message, int errorCode, String redirectUri, String state) {
        super(message);
        this.errorCode = errorCode;
        this.redirectUri = redirectUri;
        this.state = state;
    }

    public OAuthException(String message, int errorCode) {
        this(message, errorCode, null, null);
    }

    public boolean hasRedirectUri() {
        return null != redirectUri;
    }

    public String buildRedirectUri() {
        // Callers should check hasRedirectUri first; a null URI throws a NullPointerException
        // here.
        Objects.requireNonNull(redirectUri, "Cannot append OAuth error code to the redirect-URI since the redirect-URI is null.");
        String redirectUri = this.redirectUri;
        // Same join rule as for success redirects: '&' when a query is present, '?' otherwise.
        if (redirectUri.indexOf('?') > 0) {
            redirectUri += '&';
        } else {
            redirectUri += '?';
        }
        redirectUri += "error=" + getErrorName();
        if (null != state) {
            redirectUri += "&state=" + java.net.URLEncoder.encode(state, java.nio.charset.StandardCharsets.UTF_8);
        }
        return redirectUri;
    }

    /**
     * Codes 1 to 10 map to OAuth 2.0 error names; any other code throws, and so does
     * buildRedirectUri.
     */
    public String getErrorName() {
        switch (errorCode) {
            case 1:
                return "invalid_request";
            case 2:
                return "unauthorized_client";
            case 3:
                return "access_denied";
            case 4:
                return "unsupported_response_type";
            case 5:
                return "invalid_scope";
            case 6:
                return "server_error";
            case 7:
                return "temporarily_unavailable";
            case 8:
                return "invalid_client";
            case 9:
                return "invalid_grant";
            case 10:
                return "unsupported_grant_type";
            default:
                throw new IllegalArgumentException("OAuthException has error code " + errorCode);
        }
    }
}
