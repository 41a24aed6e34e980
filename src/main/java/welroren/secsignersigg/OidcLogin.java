package welroren.secsignersigg;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.OidcIdentityProv;

/**
 * Handles oidc.
 */
public class OidcLogin {

    /**
     * DAO on openidclient related database data.
     */
    private OidcIdentityProviderDao identityProvider;

    private RequestContext app;

    private Long sessionId;

    /**
     * Name of the related identity provider.
     */
    private String idpName;

    /**
     * Current id provider.
     */
    private OidcIdentityProv oidcIdentityProvider;

    /**
     * List of SecSignId attributes of the authenticated user.
     */
    private final Map<String, String> userAttributes;

    /**
     * Constructor.
     *
     * @param secAppServerThread SecAppServer request, used for database access.
     * @param idpName            Name of the identity provider.
     * @param sessionId          The session id. Used to compose the base server
     *                           url.
     */
    public OidcLogin(final SecAppServerThread secAppServerThread, final String idpName, Long sessionId)
    {
        this.app = RequestContext.getInstance();
        this.identityProvider = new OidcIdentityProviderDao(this.app, secAppServerThread);
        this.idpName = idpName;
        this.userAttributes = new HashMap<>();
        this.sessionId = sessionId;
    }

    /**
     * Request access token for the specified authorization code and stores the user
     * claims.
     *
     * @param authCode      authorization code, which is sent by the user-agent (e.g.
     *                      browser) previously obtained from SecAppServer.
     * @param secmobdb_conn Database connection to the secmobdb
     * @return Response to the access token request.
     * @throws IOException If requesting token failed.
     */
    public HttpClientConfig requestAccessToken(final String authCode, final Connection secmobdb_conn)
            throws ParseException, IOException
    {
        // findIdentityProvider throws from get(0) on an empty search result. It is caught here, so
        // a missing provider also returns null.
        try {
            this.oidcIdentityProvider = findIdentityProvider(secmobdb_conn);
        } catch (Exception e) {
            Logger.logException(e);
        }

        if (this.oidcIdentityProvider == null) {
            return null;
        }

        final boolean useUrlConnection = this.app.getSettings().isUseJdkUrlConnection();
        final OAuthTokenClient oauthClient = new OAuthTokenClient(
                oidcIdentityProvider.getTokenUrl(),
                this.app.getTlsSessionCache(),
                null,
                oidcIdentityProvider.getClientId(),
                oidcIdentityProvider.getClientSecret(),
                oidcIdentityProvider.getAuthScope(),
                null,
                useUrlConnection);

        HttpClientConfig tokenResponse = oauthClient
                .requestTokenByAuthorizationCode(authCode, oidcIdentityProvider.getRedirectUri());


        // The claims stored below are read from the access token.
        final JwtParser idToken = new JwtParser(tokenResponse.getAccessToken());
        Logger.logTrace("Access token and refresh token have been received.");

        storeUserClaims(idToken);

        return tokenResponse;
    }

    /**
     * Extract given name and family name from the claims of the specified id token
     * and stores it.
     *
     * @param idToken id token, containing the claims of the authenticated user.
     */
    private final void storeUserClaims(final JwtParser idToken) {
        // The claim used as "username" is configured per provider.
        String identifier = idToken.getClaim(oidcIdentityProvider.getClaimIdentity());
        userAttributes.put("username", identifier);

        userAttributes.put("given_name", idToken.getClaim("given_name"));
        userAttributes.put("upn", idToken.getClaim("upn"));
        userAttributes.put("name", idToken.getClaim("name"));
        userAttributes.put("family_name", idToken.getClaim("family_name"));
        userAttributes.put("groups", idToken.getClaim("groups"));
    }

    /**
     * Checks if the specified jwt (id token or access token) is expired.
     *
     * @param token jwt
     * @return true, if the jwt is expired, otherwise false.
     * @throws ParseException If the jwt cannot be parsed.
     */
    public static boolean isTokenExpired(final String token) throws ParseException {
        // A missing "exp" claim counts as expired. A non-numeric one throws NumberFormatException,
        // not ParseException.
        JwtParser idToken = null;
        try {
            idToken = new JwtParser(token);
        } catch (ParseException e) {
            final String err = "Cannot parse token: " + e.getMessage();
            Logger.logException(e);
            // The rethrown exception carries only the message, with error offset 1.
            throw new ParseException(err, 1);
        }

        final String expString = idToken.getClaim("exp");
        if (expString == null)
            return true;

        // "exp" is in seconds, so 1000 becomes 1,000,000 ms.
        final long exp = Long.parseLong(expString);
        final Date expDate = new Date(exp * 1000);
        final Date date = new Date();

        // An expiry exactly equal to now counts as not expired.
        if (expDate.before(date)) {
            Logger.logError("token expired: The expiration time (" + expDate + ") is before the current time ("
                    + date + ").");
            return true;
        }

        Logger.logTrace("token not expired: The expiration time (" + expDate + ") is after the current time ("
                + date + ").");
        return false;
    }

    /**
     * Composes the authorization url to which the user-agent (e.g. browser) is
     * redirect to get an authorization code from the identity provider, identified
     * by the name.
     *
     * @return The authorization url, otherwise null.
     * @throws CodedException2 If the server url string is invalid.
     */
    public String buildAuthorizationUrl(final Connection secmobdb_conn)
            throws CodedException2 {
        // Lookup failures return null. A malformed host URL or a missing redirect_uri throws with
        // code 6.
        OidcIdentityProv idp = null;
        try {
            idp = findIdentityProvider(secmobdb_conn);
        } catch (Exception e) {
            Logger.logException(e);

            final String err = "Cannot compose the ServerURL since the identity provider with name '" + idpName +
                    "' cannot be found in the database: " + e.getMessage();
            Logger.logError(err);
        }

        if (idp == null) {
            return null;
        }

        final Map<String, String> params = new HashMap<>();

        String azureUrl;
        try {
            // The org's mobile host URL is sent as resource_id.
            azureUrl = this.app.getSettings().getMobileHostPort(idp.getOrgId()).toString();
        } catch (MalformedURLException e) {
            final String err = "Cannot compose the ServerURL since the SecSign ID Server base URL specified in the properties file is malformed: "
                    + e.getMessage();
            throw new CodedException2(err, 6);
        }

        params.put("resource_id", azureUrl);
        params.put("client_id", idp.getClientId());
        params.put("response_type", "code");
        params.put("response_mode", "query");

        // prompt and scope are sent only when configured.
        if (idp.getAuthPrompt() != null) {
            params.put("prompt", idp.getAuthPrompt());
        }
        if (idp.getAuthScope() != null) {
            params.put("scope", idp.getAuthScope());
        }

        if (idp.getRedirectUri() != null) {
            params.put("redirect_uri", idp.getRedirectUri());
        } else {
            final String err = "Cannot resolve the authorization url. The mandatory parameter 'redirect_uri' is null.";
            Logger.logError(err);
            throw new CodedException2(err, 6);
        }

        final String query = StringUtil.buildQueryString(params);
        // "?" is always appended, so the stored authorization URL must not already carry a query.
        return idp.getAuthorizationUrl().concat("?" + query);
    }

    /**
     * Composes the logout url to which the user-agent (e.g. browser) is redirect to
     * release the authentication of the identitiy provider. The idp is identified
     * by the name.
     *
     * @return The logout url, otherwise null.
     * @throws CodedException2 If the provider is invalid.
     */
    public String buildLogoutUrl(final Connection secmobdb_conn) throws CodedException2
    {
        try {
            final OidcIdentityProv idp = findIdentityProvider(secmobdb_conn);
            if (idp == null) {
                final String err = "Cannot compose the LogoutURL since the identity provider with name '" + idpName +
                        "' cannot be found in the database.";
                Logger.logError(err);
                return null;
            }

            // replaceAll takes a regex and changes every "token", for example
            // ".../oauth2/v2.0/token" becomes ".../oauth2/v2.0/logout". A null token URL leaves
            // only the query.
            final String logoutUrl = StringUtil.nonNullOrEmpty(idp.getTokenUrl()).replaceAll("token", "logout");
            final String normalizedUrl = logoutUrl + "?post_logout_redirect_uri="
                    + StringUtil.urlEncodeUtf8(OrgConfigDao.getBaseUrl(sessionId));
            Logger.logTrace("resolved Logout Uri: '" + normalizedUrl + "'.");

            return normalizedUrl;

        } catch (Exception e) {
            // Every failure in this method is reported with code 6.
            Logger.logException(e);

            final String err = "Cannot compose the ServerURL since the identity provider with name '" + idpName +
                    "' cannot be found in the database: " + e.getMessage();
            throw new CodedException2(err, 6);
        }
    }

    /**
     * @param secmobdb_conn Database connection to the secmobdb
     * @return Identity provider entity.
     */
    private final OidcIdentityProv findIdentityProvider(final Connection secmobdb_conn) {
        List<OidcIdentityProv> idpList;
        try {
            idpList = identityProvider.searchProviders(idpName, null, null, sessionId, secmobdb_conn);
        } catch (Exception e) {
            Logger.logError("Could not get OIDC identity provider from datase: " + e.getMessage());
            Logger.logException(e);

            return null;
        }
        // Only the first match is used. An empty result throws IndexOutOfBoundsException to the
        // caller.
        return idpList.get(0);
    }

    /**
     * @return The identity provider.
     */
    public OidcIdentityProv getIdentityProvider() {
        return oidcIdentityProvider;
    }

    /**
     * @return List of user attributes of an authenticated user.
     */
    public Map<String, String> getUserAttributes() {
        // Returns the live map, so changes by the caller affect this object.
        return userAttributes;
    }

    /**
     * @param key Attribute name
     * @return Attribute value.
     */
    public String getUserAttribute(String key) {
        return userAttributes.get(key);
    }
    
    /**
     * Valid only after requestAccessToken found a provider; before that getIdentityProvider() is
     * null.
     */
    public boolean isMicrosoftLogin() {
	    return getIdentityProvider().getAuthorizationUrl().contains("login.microsoftonline.com/");
    }
}
