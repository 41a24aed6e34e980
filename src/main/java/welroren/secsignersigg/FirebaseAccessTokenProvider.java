/*
 * Exchanges a Google service account JSON document for an OAuth access token for Firebase Cloud
 * Messaging. parseServiceAccount parses the bytes and checks that the type is service_account and
 * that the keys later read are present. createAccessToken builds an RS256-signed JWT from the
 * account's key id, client email, token URI and PEM private key, then sends it to the account's
 * token URI through requestAccessToken. createAccessToken reads its keys without checking them, so
 * it should only be given an object that parseServiceAccount returned. The methods are static and
 * hold no state; randomness and HTTP settings come from RequestContext.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAccessTokenProvider {


    /**
     * Checks only that each required key is present, not that its value is non-empty or well
     * formed. A bad private key therefore only fails later, in createSignedJwt. The type
     * comparison ignores case, so "Service_Account" passes.
     */
    public static JsonObject parseServiceAccount(final byte[] serviceAccountJsonData) throws SecSignerException {
        try {
            final JsonObject googleServiceAccount = JsonParser.parse(serviceAccountJsonData);
            if (!googleServiceAccount.hasKey("type")) {
                throw new SecSignerException("Firebase Service Account JSON does not contain 'type' key.");
            }
            if (!googleServiceAccount.getString("type").equalsIgnoreCase("service_account")) {
                throw new SecSignerException("Firebase Service Account JSON key 'type' doesn not have the expected value 'service_account' but '" +
                                googleServiceAccount.getString("type") + "'");
            }
            if (!googleServiceAccount.hasKey("project_id")) {
                throw new SecSignerException("Firebase Service Account JSON does not contain 'project_id' key.");
            }
            if (!googleServiceAccount.hasKey("private_key_id")) {
                throw new SecSignerException("Firebase Service Account JSON does not contain 'private_key_id' key.");
            }
            if (!googleServiceAccount.hasKey("private_key")) {
                throw new SecSignerException("Firebase Service Account JSON does not contain 'private_key' key.");
            }
            if (!googleServiceAccount.hasKey("client_email")) {
                throw new SecSignerException("Firebase Service Account JSON does not contain 'client_email' key.");
            }
            if (!googleServiceAccount.hasKey("token_uri")) {
                throw new SecSignerException("Firebase Service Account JSON does not contain 'token_uri' key.");
            }
            return googleServiceAccount;
        }
        catch (JsonParseException e) {
            // The detailed parse message is only logged. The thrown exception carries a generic
            // text, so callers never see fragments of the JSON content.
            Logger.logException(e);
            Logger.logError("Can't parse Firebase Service Account JSON: " + e.getMessage());
            throw new SecSignerException("Can't parse Firebase Service Account JSON");
        }
    }


    /**
     * Each call signs a fresh JWT and makes a new token request; nothing is cached here. The
     * token_uri value is used twice: as the JWT audience and as the endpoint the JWT is posted to.
     */
    public static String createAccessToken(final JsonObject googleServiceAccount) throws SecSignerException {
        Logger.logTrace("Generating signed JWT to request an access token for the Firebase Cloud Messaging API with Project ID " +
                googleServiceAccount.getString("project_id"));

        final String signedJwt = createSignedJwt(
                googleServiceAccount.getString("private_key_id"),
                googleServiceAccount.getString("client_email"),
                googleServiceAccount.getString("token_uri"),
                googleServiceAccount.getString("private_key")
        );

        Logger.logInfo("Requesting an Access Token from the Google OAuth Token Endpoint to send Push Notifications with Firebase Cloud Messaging.");
        final String accessToken = requestAccessToken(signedJwt, googleServiceAccount.getString("token_uri"));
        Logger.logInfo("Successfully requested a new access token for the Firebase Cloud Messaging");
        return accessToken;
    }


    /**
     * The header's kid names which of the account's keys signed the token. iss and sub are both
     * the service account email, and aud is the token endpoint.
     */
    private static String createSignedJwt(final String privateKeyId, final String clientEmail, final String tokenUri, final String privateKeyPem) throws SecSignerException {

        final Map<String, Object> jwtHeader = new HashMap<>();
        jwtHeader.put("kid", privateKeyId);
        jwtHeader.put("alg", "RS256");
        jwtHeader.put("typ", "JWT");

        final Map<String, Object> jwtClaimSet = new HashMap<>();
        jwtClaimSet.put("iss", clientEmail);
        jwtClaimSet.put("sub", clientEmail);
        jwtClaimSet.put("aud", tokenUri);
        // JWT iat and exp are seconds since the epoch, hence the division of milliseconds by 1000.
        // With now = 1000, exp is 4600, a one-hour lifetime.
        final long now = System.currentTimeMillis() / 1000;
        jwtClaimSet.put("iat", now);
        jwtClaimSet.put("exp", now + 3600);
        // The scope limits the requested token to the Firebase messaging API.
        jwtClaimSet.put("scope", "https://www.googleapis.com/auth/firebase.messaging");

        // Parse the private key from PEM to an RSA private key for the JWT Signer
        final AuthSignerKeyNoCert jwtSigner;
        try {
            // Only the first PEM block of the private_key string is used; any further blocks are
            // ignored.
            final DocumentContent privateKeyPemObject = PemUtils.parsePemString(privateKeyPem)[0];
            // The casts assume the DER content is a sequence that decodes to an RSA private key,
            // matching the RS256 algorithm declared in the header.
            final Sequence privateKeySeq = (Sequence)DerParser.parseDer(privateKeyPemObject.getContent());
            final RsaPrivateKey2 googleServiceAccountPrivateKey = (RsaPrivateKey2)PrivateKeyInfoCrypto.parseKeyData(privateKeySeq);
            jwtSigner = new AuthSignerKeyNoCert(googleServiceAccountPrivateKey, new SecureRandomSource(RequestContext.getRandom()));
        }
        catch (final ParseException | SecSignerCheckException | IOException e) {
            Logger.logExceptionWithMessage(e, "Firebase Service Account JSON does not contain a valid RSA private key: " + e.getMessage());
            throw new SecSignerException("Firebase Service Account JSON does not contain a valid private key");
        }
        try {
            // Any exception raised while serializing or signing is caught below and rewrapped, so
            // callers only ever see SecSignerException from this method.
            return JwsSerializer.serializeSignedJws(jwtHeader, jwtClaimSet, true, true, jwtSigner, false);
        }
        catch (final Exception e) {
            Logger.logExceptionWithMessage(e, "Could not sign the JWT to get the access token for the firebase push notifications: " +
              e.getMessage());
            throw new SecSignerException("Could not sign the JWT to get the access token for the firebase push notifications");
        }
    }


    private static String requestAccessToken(final String signedJwt, final String tokenEndpoint) throws SecSignerException {
        // A new TLS client is built for every token request. It shares the request's random
        // source, the same one the JWT signer uses.
        final TlsClientSessionCache httpClient = new TlsClientSessionCache(new SecureRandomSource(RequestContext.getRandom()));
        // No client key store or other client credentials are passed. The signed JWT is the only
        // proof of identity, and the settings choose whether the JDK URL connection is used.
        final OAuthTokenClient oAuthClient = new OAuthTokenClient(tokenEndpoint, httpClient,
          (KeyStoreWithPassword)null, null, null,
          null, null, RequestContext.getInstance().getSettings().isUseJdkUrlConnection());
        return oAuthClient.requestTokenWithJwt(signedJwt);
    }
}
