package welroren.secsignersigg;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/** A JSON Web Token (JWT) parser that validates OIDC ID tokens.
 */
public class JwtParser {
	/** The complete JWT as a String. */
	private final String token;
	/** The signed part of the JWT (i.e. the Base64 encoded header and payload). */
	private final byte[] signedData;
	/** The header JSON object. */
	private final JsonObject header;
	/** The JWT Claims (payload) JSON object. */
	private final JsonObject claims;
	/** The signature of the JWT. */
	private final byte[] signature;
	/** The Key ID used to sign the JWT. */
	private final String keyId;
	/** The signature algorithm used. */
	private final String algorithm;

	/** Constructor.
	 * @param token The JWT token as a String.
	 * @throws ParseException  The JWT token cannot be parsed.
	 */
	public JwtParser(String token) throws ParseException {
		// The null check runs after the assignment, so a null token throws NullPointerException
		// before any parsing, not ParseException.
		this.token = token;
		Objects.requireNonNull(this.token, "jwt token is null");

		// String.split drops trailing empty strings, so "a.b." yields two parts and is rejected by
		// the length check below.
		String[] tokenParts = this.token.split("\\.");
		if (tokenParts == null) {
			throw new ParseException("jwt token could not be split into header, payload and signature.", 0);
		} else if (tokenParts.length != 3) {
			throw new ParseException("jwt token contains " + tokenParts.length + " parts, but should contain three.", 0);
		}
		try {
			// Decode as bytes, after that decode JSON from UTF-8
			header    = JsonParser.parse(Base64Codec.decode(decodeBase64Url(tokenParts[0])));
			// The header and claims go through Base64.decode on the padded string directly, while
			// the signature first goes through getBytes as UTF-8.
			claims    = JsonParser.parse(Base64Codec.decode(decodeBase64Url(tokenParts[1])));
			signature = Base64Codec.decode(decodeBase64Url(tokenParts[2]).getBytes(StandardCharsets.UTF_8));
			// The signed bytes are the original Base64url text of the header and payload joined by
			// a dot, not the decoded JSON.
			signedData = (tokenParts[0] + "." + tokenParts[1]).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			Logger.logExceptionWithMessage(e, "Can't parse JSON or decode Base64 in jwt token");
			throw new ParseException("Can't parse JSON or decode Base64 in jwt token: " + e.getMessage(), 0);
		}
		// A token without "alg" is rejected here, so algorithm is never null in verify.
		algorithm = this.header.getString("alg");
		if (algorithm == null) {
			throw new ParseException("alg in header of idToken is missing", 0);
		}
		// kid may be null, in which case verify throws NullPointerException at keyId.equals when
		// the key set is not empty.
		keyId = this.header.getString("kid");
	}

	/** Verify the JWT token.
	 * @param supportedAlgs The supported algorithms.
	 * @param jwks The jwks informations from the discovery endpoint.
	 * @return true if the Id token was verified successfully, false otherwise.
	 */
	public boolean verify(List<String> supportedAlgs, JsonArray jwks)
	{
		/* Verify the OIDC Id_Token step by step. */

		/* Select the public key for the signature check
		 * from the used Key ID of the token header
		 */
		if (supportedAlgs.contains(algorithm) == false) {
			Logger.logError("idToken uses alg:'" + algorithm + "' but id_token_signing_alg_values_supported"
					+ " from the discovery endpoint doesn't include this " + supportedAlgs + ".");
			return false;
		}
		JsonObject jwk = null;
		// The first key whose kid equals the token's kid is used, and later duplicates are
		// ignored.
		for (int i = 0; i < jwks.size(); i++) {
			try {
				JsonObject keyItem = jwks.getObject(i);
				String kid = keyItem.getString("kid");
				if (keyId.equals(kid)) {
					jwk = keyItem;
					break;
				}
			} catch (Exception e) {
				Logger.logException(e);
				Logger.logError("error getting element " + i + " in the jwks");
				return false;
			}
		}
		if (jwk == null) {
			Logger.logError("idToken uses kid:'" + keyId + "' but the jwks from the discovery endpoint doesn't include this: " + jwks);
			return false;
		}
		// A missing "use" is accepted, and only an explicit value other than "sig" is rejected.
		String use = jwk.getString("use");
		if ((use != null) && (!use.equals("sig"))) {
			Logger.logError("Public Key Use of the key '" + keyId + "' is not 'sig' as expected but '" + use + "'");
			return false;
		}
		RsaPublicKey publicKey;
		String kty = jwk.getString("kty");
		if (kty == null) {
			Logger.logError("kty of the key '" + keyId + "' is missing.");
			return false;
		}
		if (kty.equals("RSA")) {
			String n = jwk.getString("n");
			String e = jwk.getString("e");
			if ((n == null) || (e == null)) {
				Logger.logError("RSA modulus or exponent of the key '" + keyId + "' is missing: " + jwk);
				return false;
			}
			try {
				byte[] modulus  = Base64Codec.decode(decodeBase64Url(n).getBytes(StandardCharsets.UTF_8));
				byte[] publicExponent = Base64Codec.decode(decodeBase64Url(e).getBytes(StandardCharsets.UTF_8));
				// Prevent BigInteger to interpret extracted modulus as negative value
				modulus = ArrayUtils.fitToLength(modulus, modulus.length + 1);
				// This check runs after modulus.length has already been read above.
				if ((modulus == null) || (publicExponent == null)) {
					Logger.logError("modulus or exponent of the key '" + keyId + "' is null.");
					return false;
				}
				publicKey = new RsaPublicKey(new BigInteger(modulus), new BigInteger(publicExponent));
			} catch (Exception ex) {
				Logger.logException(ex);
				Logger.logError("Can't decode Base64 RSA modulus and exponent from key '" + keyId + "'");
				return false;
			}
		} else {
			Logger.logError("kty of the key '" + keyId + "' is not 'RSA' as expected but '" + kty + "', which is currently not supported.");
			return false;
		}

		// check the signature algorithm
		if ((algorithm.equals("RS256") || (algorithm.equals("RS384")) || (algorithm.equals("RS512"))) == false) {
			Logger.logError("Signature Algorithm '" + algorithm + "' found, which is currently not supported.");
			return false;
		}
		HashAlgorithm dig = null;
		switch (algorithm) {
		case "RS256" : dig = new Sha256Digest(); break;
		case "RS384" : dig = new Sha384Digest(); break;
		case "RS512" : dig = new Sha512Digest(); break;
		}
		// The digest is computed over the signed text and passed to the RSA check together with
		// its algorithm OID.
		dig.update(signedData);
		byte[] computedha = dig.doFinal();

		// check signature
		if (!RsaSignatureAlgorithm.verify(signature, computedha, 0, dig.getOid(), publicKey)) {
			Logger.logError("the signature of the token is not valid");
			return false;
		}
		// required claims
		if (claims.getString("iss") == null) {
			Logger.logError("iss claim is missing.");
			return false;
		}
		if (claims.getString("sub") == null) {
			Logger.logError("sub claim is missing.");
			return false;
		}
		if (claims.getString("aud") == null) {
			Logger.logError("aud claim is missing.");
			return false;
		}
		// check expiration
		String expString = claims.getString("exp");
		if (expString != null) {
			try {
				long expSeconds = Long.parseLong(expString);
				Date expDate = new Date(expSeconds * 1000L);
				Date d = new Date();
				// Expiry is compared with no clock-skew allowance.
				if (expDate.before(d) ) {
					Logger.logError("The expiration time (" + expDate + ") is before the current time (" + d + ").");
					return false;  // token expired
				}
			} catch (Exception e) {
				Logger.logException(e);
				Logger.logError("Can't parse the exp claim: " + expString);
				return false;
			}
		}
		// iat must be present, but its value is not checked.
		if (claims.getString("iat") == null) {
			Logger.logError("iat claim is missing.");
			return false;
		}
		return true;
	}

	/**
	 * Turns Base64url text into standard padded Base64. For example "YWI" becomes "YWI=".
	 */
	private static String decodeBase64Url(String b) {
	    /* In Base64url alphabet there are no + and / but - and _ instead,
	     * but there are no padding characters for b. Therefore the values are
	     * replaced and padding is calculated.
	     */
		String c = StringUtil.urlDecode(b, StandardCharsets.UTF_8).replace('-', '+').replace('_', '/');
	    while ((c.length() % 4) != 0) {
	      c += "=";
	    }
	    return c;
	}

	/** Get a Claim from this JWT as a string value.
	 * @param key  The name of the required value.
	 * @return     The value if present or null otherwise.
	 */
	public String getClaim(String key) {
		// claims is final and is set by the constructor, so this branch never runs for a
		// constructed object.
		if (claims == null) {
			Logger.logError("idToken needs to be verified before getting claims");
			return null;
		}
		// Claims are available even if verify was never called or returned false.
		return claims.getString(key);
	}

	/** Get all claims as a JSON String.
	 * @return All claims as a JSON String.
	 */
	public String getClaimsString() {
		return claims.toString();
	}

	/** Get all claims as a JSON object.
	 * @return All claims as a JSON Object.
	 */
	public JsonObject getClaims() {
		return claims;
	}

	/** Get the header.
	 * @return The header as a JSON Object.
	 */
	public JsonObject getHeader() {
		return header;
	}

	/** Get the JWT signature.
	 * @return The RAW byte array of the signature.
	 */
	public byte[] getSignature() {
		// This returns the internal array, so a caller that changes it also changes the parser's
		// state.
		return signature;
	}

	/** Get the signed Data.
	 * @return The RAW byte array of the signed data of the JWT.
	 */
	public byte[] getSignedContent() {
		return signedData;
	}
}
