package welroren.secsignersigg;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.OidcClient;

/**
 * Process-wide manager of the OpenID Connect / OAuth2 tokens of this server: the key that signs the
 * ID tokens, the authorization codes, access tokens and refresh tokens of the OAuth sessions, and
 * the endpoint URLs that the server publishes.
 */
public class OidcTokenManager {

    /** Lifetime of an access token (which is the ID token) in seconds. */
    private static final int ACCESS_TOKEN_LIFETIME = 60 * 60;
    /** Lifetime of a refresh token in seconds. */
    private static final int REFRESH_TOKEN_LIFETIME = 60 * 60 * 24;
    /** Lifetime of an authorization code in milliseconds. */
    private static final long AUTH_CODE_LIFETIME_MILLIS = 10 * 60 * 1000L;

    /**
     * One secure source for auth codes, generated keys and the signing key's own randomness.
     */
    private static final SecureRandom random = new SecureRandom();
    private static OidcTokenManager instance;

    private final AuthSignerKeyNoCert signingKey;
    private final String keyId;
    private final Map<String, AuthCode> authCodes = new ConcurrentHashMap<>();
    private final Map<String, OAuthToken> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, OAuthToken> refreshTokens = new ConcurrentHashMap<>();

    /**
     * Returns the single instance. It is created on first use with the ID token signing key of the
     * folder in the settings, or with a new RSA key when no folder is set.
     */
    public static synchronized OidcTokenManager getInstance() {
        // If construction fails, instance stays null, so the next call tries to load the key again
        // instead of caching the failure.
        if (null == instance) {
            try {
                instance = new OidcTokenManager(RequestContext.getInstance().getSettings());
            } catch (Exception e) {
                Logger.logException(e);
                throw new IllegalStateException("Could not load the OAuth ID token signing key: " + e.getMessage(), e);
            }
        }
        return instance;
    }

    private OidcTokenManager(ServerConfig settings) throws Exception {
        final SecureRandomSource randomSource = new SecureRandomSource(random);
        final String keysFolder = settings == null ? null : settings.getOauthIdTokenKeysFolder();
        // Without a folder, every process start gets a new key and so a new key ID.
        if (StringUtil.isNullOrEmpty(keysFolder)) {
            Logger.logWarning("No OAuth ID token keys folder is set, so a new RSA signing key is created.");
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, random);
            // The CRT form exposes the primes P and Q that the key wrapper needs.
            final RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
            this.signingKey = new AuthSignerKeyNoCert(new RsaPrivateKey2(key.getPublicExponent(),
                    key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ()), randomSource);
        } else {
            // The first file of the folder, by name, holds the PKCS#8 key.
            final File[] files = new File(keysFolder).listFiles(File::isFile);
            // listFiles returns null when the path is not a readable directory.
            if (null == files || files.length == 0) {
                throw new SecSignerException("The OAuth ID token keys folder '" + keysFolder + "' holds no key file.");
            }
            // Sorting by path name makes the choice stable between starts; any other files in the
            // folder are ignored.
            Arrays.sort(files);
            this.signingKey = new AuthSignerKeyNoCert(Files.readAllBytes(files[0].toPath()),
                    settings.getOauthIdTokenPrivKeyPassword(), randomSource);
        }
        final BigInteger modulus = this.signingKey.getKeyInfo().getModulus();
        // The key ID depends only on the modulus, so the same key file always yields the same ID.
        final byte[] hash = MessageDigest.getInstance("SHA-256").digest(modulus.toByteArray());
        // The first 8 bytes of the hash give a 16-character hex ID.
        this.keyId = HexUtil.toHex(Arrays.copyOf(hash, 8));
    }

    /** Returns the given number of random bytes from a secure random source. */
    public static byte[] generateRandomBytes(int count) {
        final byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    /** The issuer of the ID tokens of an org; the discovery document lies below it. */
    public static String getTokenEndpointUrl(Long orgId) {
        return UrlBuilder.buildUrl(orgId, "OpenID_Token");
    }

    public static String getAuthorizationEndpointUrl(Long orgId) {
        return UrlBuilder.buildUrl(orgId, "OpenID_Authorize");
    }

    public static String getUserInfoEndpointUrl(Long orgId) {
        return UrlBuilder.buildUrl(orgId, "OpenID_UserInfo");
    }

    public static String getEndSessionEndpointUrl(Long orgId) {
        return UrlBuilder.buildUrl(orgId, "OpenID_EndSession");
    }

    public static String getJwksUrl(Long orgId) {
        return UrlBuilder.buildUrl(orgId, "OpenID_JWKS_JSON");
    }

    public AuthSignerKeyNoCert getSigningKey() {
        return signingKey;
    }

    public String getKeyId() {
        return keyId;
    }

    /** Lifetime of access and ID tokens in seconds. */
    public int getAccessTokenLifetime() {
        return ACCESS_TOKEN_LIFETIME;
    }

    /** Lifetime of refresh tokens in seconds. */
    public int getRefreshTokenLifetime() {
        return REFRESH_TOKEN_LIFETIME;
    }

    /**
     * Starts an OAuth session for a user and gives it a new authorization code.
     *
     * @param userIdentity  the SecSign ID or external user of the session
     * @param nonce         the nonce of the authorization request
     * @param code          the code challenge of the authorization request
     * @param client        the OIDC client
     * @param rememberMe    remember-me flag of the login, or null
     * @param expiresAt     the ID of the LDAP directory of the user, or null
     */
    public OAuthSession createOAuthSession(String userIdentity, String nonce, String code, OidcClient client,
            Boolean rememberMe, Long expiresAt) {
        // 18 bytes encode to exactly 24 Base64 characters with no padding; swapping + and / for -
        // and _ keeps the code usable in a URL.
        final String authCode = new String(Base64Codec.encode(generateRandomBytes(18), false), StandardCharsets.UTF_8)
                .replace('+', '-').replace('/', '_');
        final OAuthSession session = new OAuthSession(userIdentity, nonce, authCode, code, client, rememberMe, expiresAt);
        // Pruning here keeps the maps from growing with codes and tokens that are never redeemed.
        removeExpired();
        authCodes.put(authCode, session.getAuthCodeToken());
        return session;
    }

    /**
     * Exchanges an authorization code for its session. A code may be used once, within its
     * lifetime, and only with the redirect URI of its client; a code used twice also revokes the
     * tokens of its session.
     */
    public OAuthToken redeemAuthCode(String authCode, String redirectUri) throws OAuthException {
        removeExpired();
        final AuthCode token = authCodes.get(authCode);
        if (null == token) {
            throw new OAuthException("The OAuth authorization code is unknown or has expired.", 2);
        }
        // The first redemption only marks the code as used; it stays in the map so a second
        // redemption can be detected.
        token.use();
        if (token.isReused()) {
            // A replayed code removes itself and every token its session already received.
            authCodes.remove(authCode);
            revokeTokens(token.getSession(), null, null);
            throw new OAuthException("The OAuth authorization code was used more than once.", 2);
        }
        // This check runs after use(), so a request with a wrong redirect URI still consumes the
        // code.
        if (!redirectUri.equals(token.getSession().getOidcClient().getRedirectUri())) {
            throw new OAuthException("The redirect URI '" + redirectUri + "' does not match the one of the OAuth client.", 2);
        }
        return token;
    }

    /** Returns the session of a valid refresh token. */
    public OAuthSession refreshSession(String refreshToken) throws OAuthException {
        removeExpired();
        // ConcurrentHashMap rejects null keys, so a null token must be caught before the lookup.
        final OAuthToken token = null == refreshToken ? null : refreshTokens.get(refreshToken);
        if (null == token) {
            throw new OAuthException("The OAuth refresh token is unknown or has expired.", 2);
        }
        return token.getSession();
    }

    /** Stores the access token and the optional refresh token issued for a session. */
    public void registerTokens(OAuthSession session, String accessToken, String refreshToken) {
        removeExpired();
        // A token string that is already stored is replaced and its lifetime restarts.
        accessTokens.put(accessToken, new OAuthToken(session, accessToken));
        if (null != refreshToken) {
            refreshTokens.put(refreshToken, new OAuthToken(session, refreshToken));
        }
    }

    /**
     * Returns the session of a valid access token.
     *
     * @throws OAuthException if the access token is unknown or has expired
     */
    public OAuthSession findSessionByAccessToken(String accessToken) throws OAuthException {
        removeExpired();
        final OAuthToken token = null == accessToken ? null : accessTokens.get(accessToken);
        if (null == token) {
            throw new OAuthException("The OAuth access token is unknown or has expired.", 2);
        }
        return token.getSession();
    }

    /**
     * Revokes the given tokens and all other tokens and codes of the session.
     */
    public void revokeTokens(OAuthSession session, String accessToken, String refreshToken) {
        if (null != accessToken) {
            accessTokens.remove(accessToken);
        }
        if (null != refreshToken) {
            refreshTokens.remove(refreshToken);
        }
        if (null != session) {
            // Sessions are matched by identity, not equals, so only tokens of this exact session
            // object are removed.
            authCodes.values().removeIf(t -> t.getSession() == session);
            accessTokens.values().removeIf(t -> t.getSession() == session);
            refreshTokens.values().removeIf(t -> t.getSession() == session);
        }
    }

    private final void removeExpired() {
        final long now = System.currentTimeMillis();
        // An entry exactly at its age limit is still valid; token lifetimes are in seconds, so
        // 3600 s becomes 3,600,000 ms.
        authCodes.values().removeIf(t -> t.getCreatedAt() + AUTH_CODE_LIFETIME_MILLIS < now);
        accessTokens.values().removeIf(t -> t.getCreatedAt() + ACCESS_TOKEN_LIFETIME * 1000L < now);
        refreshTokens.values().removeIf(t -> t.getCreatedAt() + REFRESH_TOKEN_LIFETIME * 1000L < now);
    }
}
