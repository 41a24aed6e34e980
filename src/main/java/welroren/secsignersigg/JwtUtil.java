/*
 * Issues and checks server-signed JWTs for password login. createPasswordToken checks a user's
 * password, builds claims through createToken, signs them with createSignedToken and re-verifies
 * the result at once. verifyTokenRequest parses a submitted token and checks its signature through
 * verifyToken; for password tokens it also applies the per-user invalidation date and reports
 * pending session data. Signing and verification both take the current signing key and key id from
 * OidcTokenManager, so only tokens signed with that key verify. A static claims cache, used only
 * inside the synchronized createToken, holds issued claims by JWT id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

public class JwtUtil extends AbstractRestHandler implements RequestMarker
{
    /**
     * Shared by all requests. It is read and written only inside createToken, directly and through
     * removeExpiredTokens, so the class lock taken by that static synchronized method keeps the
     * plain HashMap consistent. Keys are the generated JWT ids and values are the claim objects
     * handed back to callers.
     */
    private static final Map<String, JwtClaims> tokenCache = new HashMap<String, JwtClaims>();
    /**
     * Index 0 goes into the header when signing, and the whole array is the list verification
     * accepts. While it holds one entry, both sides stay on the same algorithm.
     */
    private static final String[] signingAlgorithms = new String[]
    { "RS256" };

    /*
     * Provides the public part of the server signer key-pair needed by the JWS verifier i.e. for
     * tokens signed by the server to be validated.
     */
    public static Map<String, Object> getPublicJwk()
    {
        // The JWK comes from the same key pair whose private half createSignedToken uses. It is
        // labelled for signature use with the manager's key id, matching the kid header. It is
        // wrapped in a new HashMap, so a caller's changes do not reach the map that toRsaJwk
        // returned.
        OidcTokenManager keyManger = OidcTokenManager.getInstance();
        RsaPublicKey signerPubKey = keyManger.getSigningKey().getKeyInfo();
        return new HashMap<String, Object>(
                JwsSerializer.toRsaJwk(signerPubKey, "sig", keyManger.getKeyId(), false));
    }

    /*
     * Creates a signed token with the JWT claim set given as parameter.
     */
    public static String createSignedToken(JwtClaims jwtClaims) throws RestException
    {
        OidcTokenManager keyManger = OidcTokenManager.getInstance();
        AuthSignerKeyNoCert signerKey = keyManger.getSigningKey();
        Map<String, Object> joseHeader = new HashMap<String, Object>();
        // The kid written here is the same key id getPublicJwk publishes, which lets a verifier
        // pair the token with that key.
        joseHeader.put("alg", signingAlgorithms[0]);
        joseHeader.put("kid", keyManger.getKeyId());
        try
        {
            return JwsSerializer.serializeSignedJws(joseHeader, jwtClaims.toMap(),
                    true, true, signerKey, false);
        }
        catch (Exception e)
        {
            // Any signing failure, checked or unchecked, is logged and rethrown as a 500
            // RestException that keeps the cause.
            String msg = "Could not sign the OpenID Connect short term token: " + e.getMessage();
            Logger.logExceptionWithMessage(e, msg);
            throw new RestException(msg, 500, e);
        }
    }

    /* Generate random crypto safe nonces */
    static String generateNonce(RequestContext ctx)
    {
        // 20 random bytes from the shared request random source are hashed with SHA-256 and
        // hex-encoded. The nonce length therefore follows the digest size, not the 20 input bytes.
        byte[] bytes = new byte[20];
        RequestContext.getRandom().nextBytes(bytes);
        Sha256Digest hAF = new Sha256Digest();
        hAF.update(bytes);
        return HexUtil.toHex(hAF.doFinal());
    }

    /**
     * Builds the claim set. The issuer comes from the org and resource path, and a random
     * 32-length id serves as both subject and cache key. The audience is the org's base URL, iat
     * and exp are epoch seconds, and a fresh nonce is added. Example: now = 1,000,000 and
     * validitySeconds = 300 give iat 1,000,000 and exp 1,000,300. Expired entries are pruned on
     * each call, so stale claims stay until the next token is created. The returned object is the
     * same instance stored in the cache.
     */
    public static synchronized JwtClaims createToken(String path, RequestContext ctx, long validitySeconds,
            Long orgId)
    {
        JwtClaims result = new JwtClaims();

        // Set the issuer
        result.setIssuer(UrlBuilder.buildUrl(orgId, path));

        // generate a random JWT id
        String jwtId = SecSignIdManager.generateUniqueId(new HashSet<String>(tokenCache.keySet()),
                32);
        // The id was generated against a snapshot copy of the cache keys rather than the live key
        // set.
        result.setSubject(jwtId);

        // Set the audience (token consumer)
        result.setAudience(OrgConfigDao.getBaseUrl(orgId));
        // Integer division drops the milliseconds, e.g. 1,000,000,999 ms becomes 1,000,000 s.
        long now = System.currentTimeMillis() / 1000L;
        result.setIssuedAt(Long.valueOf(now));
        result.setExpiration(Long.valueOf(now + validitySeconds));

        String nonce = generateNonce(ctx);
        result.set("nonce", nonce);

        // Add token to cache
        removeExpiredTokens(now);
        // put replaces any entry already stored under the same id.
        tokenCache.put(jwtId, result);

        return result;
    }

    /**
     * Drops cached claims whose "exp" claim is a Number strictly below now. An exp equal to now is
     * kept, and an entry without a numeric exp is never removed here. Example: with now = 1000,
     * exp 999 is dropped and exp 1000 stays. Removal goes through the iterator, which avoids a
     * ConcurrentModificationException during the walk. Callers must hold the class lock, which
     * createToken provides.
     */
    private static void removeExpiredTokens(long now)
    {
        Iterator<Map.Entry<String, JwtClaims>> it = tokenCache.entrySet().iterator();
        while (it.hasNext())
        {
            Object exp = it.next().getValue().toMap().get("exp");
            if (exp instanceof Number && ((Number) exp).longValue() < now)
            {
                it.remove();
            }
        }
    }

    /*
     * Checks the token but the params of the token is not checked.
     * @return true if the token is valid, false otherwise
     */
    public static boolean isTokenValid(String token) throws ParseException
    {
        JwtParser jwtParser = new JwtParser(token);
        return verifyToken(jwtParser);
    }

    /*
     * Checks the signature of the token
     * @return true if the token is valid, false otherwise
     */
    public static boolean verifyToken(JwtParser jwtParser) throws ParseException
    {
        // The key set is rebuilt from the current signing key on every call, so only tokens signed
        // with that key can pass.
        Map<String, Object> servPublJwk = getPublicJwk();
        try
        {
            JsonArray keys = JsonParser.toJsonArray(servPublJwk, true);
            // The parser is given only the algorithms in signingAlgorithms and a one-key array.
            return jwtParser.verify(Arrays.asList(signingAlgorithms), keys);
        }
        catch (JsonParseException je)
        {
            // A server key that cannot be turned into JSON surfaces as ParseException with offset
            // -1, the same type a malformed token produces, so callers handle both the same way.
            throw new ParseException("Cannot parse knwon public key: " + je.getMessage(), -1);
        }
    }

    /*
     * Helper method to convert dates to remaining secs
     */
    public static long remainingSeconds(Date date)
    {
        // A null date counts as no time left.
        if (date == null)
            return 0;
        // The millisecond difference divided by 1000 truncates toward zero and goes negative for
        // past dates. For example, 90,500 ms ahead gives 90 and 1,500 ms behind gives -1.
        return (date.getTime() - new Date().getTime()) / 1000;
    }

    @Override
    protected Set<Integer> allowedMethods()
    {
        return methodsPost;
    }

    @Override
    public StringBuilder createHtml()
    {
        return null;
    }

    @Override
    protected void doGet(RequestContext ctx, Connection con) throws RestException
    {
        throw methodNotAllowed();
    }

    @Override
    protected void doPost(RequestContext ctx, Connection con)
            throws SQLException, SecSignerException, SecResultException
    {
        // Exactly one path segment selects the action. "PWD" or "Password" in any case issues a
        // token and "Verify" checks one. Any other segment, or any other segment count, is
        // rejected.
        if (getPathParamCount() == 1)
        {
            if ("PWD".equalsIgnoreCase(getPathParam(0))
                    || "Password".equalsIgnoreCase(getPathParam(0)))
            {
                result = createPasswordToken(ctx, con);
            }
            else if ("Verify".equalsIgnoreCase(getPathParam(0)))
            {
                try
                {
                    // On success the returned map replaces the inherited result.
                    result = verifyTokenRequest(ctx, con);
                }
                catch (Exception e)
                {
                    // Any failure, including the 400 RestExceptions verifyTokenRequest throws for
                    // unparsable or invalid tokens, is logged. Instead of propagating, it becomes
                    // valid=false in the existing result map.
                    Logger.logExceptionWithMessage(e, "Cannot verify the token: " + e.getMessage());
                    result.put("valid", Boolean.FALSE);
                }
            }
            else
            {
                throw unknownParameter();
            }
        }
        else
        {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection con) throws RestException
    {
        throw methodNotAllowed();
    }

    /*
     * createPasswordToken()
     *
     * Checks the password of the given SecSign ID and returns a signed password token if the
     * password is correct, together with its validity date and whether the password has to be
     * reset.
     */
    private final Map<String, Object> createPasswordToken(RequestContext ctx, Connection con)
            throws SecResultException
    {
        // The permission is checked before any parameter is read or any password is tried.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.Token.createPasswordToken", ctx, con))
        {
            throw new RestException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to create password token.",
                    403);
        }

        String usernameParam = getFirstParamValue("secsignid");
        String password = getFirstParamValue("password");

        // get the secsignID
        SecSignID ssid = loadSecSignId(usernameParam, false, ctx, con);
        // An unknown ID ends in a 404 before any password attempt.
        if (ssid == null)
        {
            throw new RestException("No SecSignID with username '" + usernameParam
                    + "' to verify password for request " + getResourcePath(), 404);
        }

        // authenticate
        boolean valid = false;
        try
        {
            valid = getMobileAuthService().authenticatePassword(ssid, password,
                    getClientAddress(), getRequest().getUserAgent(), false, true, true, false,
                    Integer.valueOf(400), con);
        }
        catch (SecResultException r)
        {
            // SecResultException passes through unchanged so its own result code reaches the
            // caller. Every other failure is logged and becomes a generic 500.
            throw r;
        }
        catch (Exception e)
        {
            Logger.logException(e);
            throw new RestException(
                    "Password could not be validated for SecSign ID '" + ssid.getUserName() + "'.",
                    500);
        }

        // A wrong password is reported as 400, with the user name in the message.
        if (!valid)
        {
            throw new RestException(
                    "Password is not correct for SecSign ID '" + ssid.getUserName() + "'.", 400);
        }

        String validUntilDate = getFirstParamValue("validUntil");
        Date validUntil;
        Date now = new Date();
        // An explicit validUntil parameter wins. Otherwise the configured validity in seconds is
        // added to now; a setting of 600, for example, gives now plus 600,000 ms.
        if (validUntilDate != null)
        {
            try
            {
                validUntil = parseDate(validUntilDate);
            }
            catch (ParseException e)
            {
                throw new RestException(
                        "Could not parse the validity date to create password token/consent: "
                                + e.getMessage(),
                        400);
            }
        }
        else
        {
            ServerConfig serverConfig = ctx.getSettings();
            validUntil = new Date(
                    now.getTime() + (1000L * serverConfig.getMobilePasswordTokenValiditySeconds()));
        }

        // create the token
        long lifetime = (validUntil.getTime() - now.getTime()) / 1000L;
        // The lifetime is whole seconds, truncated: a validUntil 3,600,500 ms ahead gives 3600.
        // The claims are already cached before the two claims below are set on the same object.
        JwtClaims claims = createToken(getResourcePath(), ctx, lifetime, getOrgIdOrDefault());
        claims.set("secsignid", usernameParam);
        // The flag is stored as the string "true", which verifyTokenRequest reads back with
        // Boolean.parseBoolean.
        claims.set("password-token", "true");

        String token = createSignedToken(claims);

        // Verification Step
        try
        {
            // The new token is checked against the published key before it is returned. The
            // not-valid RestException thrown inside this try is also caught by the handler below,
            // so both a false result and a verification error end as a 500.
            valid = isTokenValid(token);
            Logger.logTrace("Generated password token is valid: " + valid);
            if (!valid)
            {
                throw new RestException("The generated password token is not valid.", 500);
            }
        }
        catch (Exception e)
        {
            String msg = "Cannot verify the generated password token: " + e.getMessage();
            Logger.logExceptionWithMessage(e, msg);
            throw new RestException("The generated password token is not valid: " + e.getMessage(),
                    500);
        }

        // return the result
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("pwdToken", token);
        result.put("validUntil", validUntil);

        // Only Boolean.TRUE sets resetpwd; null and false both give FALSE.
        if (Boolean.TRUE.equals(ssid.getResetPassword()))
        {
            result.put("resetpwd", Boolean.TRUE);
        }
        else
        {
            result.put("resetpwd", Boolean.FALSE);
        }

        return result;
    }

    /*
     * verifyTokenRequest() This method can be used to check the validity of a token signed by this
     * server. 400, "Bad Request" is returned if the token is not parsable or not valid.
     *
     * For password tokens the user status, the reset password flag and a pending auth session of
     * the user are returned as well.
     */
    protected Map<String, Object> verifyTokenRequest(RequestContext ctx, Connection con)
            throws SecResultException
    {
        Logger.logInfo("Verify token.");

        // get the token
        String pwdToken = getFirstParamValue("token");
        boolean valid = false;
        JwtParser jwtParser;
        try
        {
            // Parsing comes first, so a token that cannot be parsed gets a 400 before any
            // signature work.
            jwtParser = new JwtParser(pwdToken);
        }
        catch (ParseException e)
        {
            String msg = "Cannot parse the token: " + e.getMessage();
            Logger.logExceptionWithMessage(e, msg);
            throw new RestException("The token is not parsable: " + e.getMessage(), 400);
        }

        try
        {
            // A bad signature is only logged here. The exception comes later, in whichever branch
            // handles the token type, so this method's result never carries valid=false.
            valid = verifyToken(jwtParser);
            if (!valid)
            {
                String msg = "The token is not valid.";
                Logger.logError(msg);
            }
        }
        catch (ParseException e)
        {
            String msg = "Cannot verify the token: " + e.getMessage();
            Logger.logExceptionWithMessage(e, msg);
            throw new RestException("The token is not valid: " + e.getMessage(), 400);
        }

        // create the result
        Map<String, Object> result = new HashMap<String, Object>();
        // The claim is read before the signature outcome is enforced. parseBoolean treats a
        // missing claim as false and accepts "true" in any case.
        boolean isPasswordToken = Boolean.parseBoolean(jwtParser.getClaim("password-token"));
        if (isPasswordToken)
        {
            String secSignIdUsername = jwtParser.getClaim("secsignid");
            SessionLookupResult auQResult = null;
            int userStatus;
            try
            {
                // The ID and its pending session are loaded before the signature result is
                // enforced. The session decides below whether the invalidation date is applied.
                SecSignID id = getMobileAuthService().loadSecSignId(secSignIdUsername, getOrgIdOrDefault(), true, con);
                auQResult = getMobileAuthService().getPendingSession(id.getUserName(), getOrgIdOrDefault(), con);
                boolean pwdTokenValidationNeeded = true;
                // If a pending session exists and does not require the password, a token issued
                // before the invalidation date is still accepted.
                if (auQResult != null && auQResult.getSession() != null
                        && auQResult.getSession().isPasswordRequired() == false)
                {
                    pwdTokenValidationNeeded = false;
                    Logger.logTrace("Password Verfification for AuthSession is not required and we accept the pwd token even if it was issued before the pwd token invalidation date.");
                }
                if (!valid)
                {
                    throw new RestException("The token is not valid", 400);
                }
                if (pwdTokenValidationNeeded && id.getPwdTknInvalidDate() != null)
                {
                    Date pwdTknInvalidDate = id.getPwdTknInvalidDate();
                    // iat is read as epoch seconds, the unit createToken writes. With the
                    // invalidation date at epoch second 600, an iat of 500 is rejected, while 600
                    // passes because before() is strict.
                    Date iat = Date.from(Instant.ofEpochSecond(Long.parseLong(jwtParser.getClaim("iat"))));
                    if (iat.before(pwdTknInvalidDate))
                    {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
                        throw new RestException(
                                "The token is not valid because pwd tokens older than " + sdf.format(pwdTknInvalidDate) + " are invalid and this token was issued at " + sdf.format(iat),
                                400);
                    }
                }

                result.put("valid", Boolean.TRUE);
                // userStatus is assigned only inside this try. The catch below always throws,
                // which keeps it definitely assigned for the log messages after the block.
                userStatus = getMobileAuthService().getUserStatusType(id, con);
                result.put("userstatus",
                        userStatus);

                if (Boolean.TRUE.equals(id.getResetPassword()))
                {
                    result.put("resetpwd", Boolean.TRUE);
                }
                else
                {
                    result.put("resetpwd", Boolean.FALSE);
                }

            }
            catch (AuthSessionException e)
            {

                // An AuthSessionException while loading the ID or its session becomes a 400 naming
                // the user.
                Logger.logException(e);
                throw new RestException("Cannot get authentication session for SecSign ID '"
                        + secSignIdUsername + "': " + e.getMessage(), 400);
            }
            // With no lookup result the response still reports the token as valid, just without
            // session fields.
            if (auQResult == null)
            {
                Logger.logWarning("AuthSessionQueryResult is null. Maybe the session is frozen or locked. UserStatus = "
                        + userStatus);
            }
            else
            {
                AuthSession session = auQResult.getSession();
                final boolean isPending = AuthSession.isPending(session);
                // A pending session is marked fetched before its id is returned. Its type is added
                // only when non-zero, and its info tags only when present and non-empty.
                if (isPending)
                {
                    // return the pending session id for this password
                    session.setFetched(true);
                    result.put("authsessionid", session.getId());
                    if (session.getAuthSessionType() != 0)
                    {
                        result.put("authsessiontype", Long.valueOf(session.getAuthSessionType()));
                    }
                    if (session.getInfoTags() != null && session.getInfoTags().isEmpty() == false)
                    {
                        result.put("authsessioninfotags", session.getInfoTags());
                    }
                }
                else
                {
                    Logger.logWarning("We tried to verify a password token but there was no pending/fetched auth session for the user. UserStatus="
                            + userStatus + " SecSignID="
                            + secSignIdUsername + " AuthSession="
                            + session);
                }
            }
        }
        else
        {
            // Tokens not flagged as password tokens need only a good signature; no other claim is
            // checked.
            if (!valid)
            {
                throw new RestException("The token is not valid", 400);
            }
            result.put("valid", Boolean.TRUE);
        }
        return result;
    }
}
