package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

/** JWT Claims.
 */
public class JwtClaims {
	/** The claims map. */
	private final HashMap<String, Object> claims = new HashMap<>();

	/** Copy this JWT Claims into a new JwtClaims object.
	 * @return The copied JwtClaims.
	 */
	public final JwtClaims copy() {
		JwtClaims newClaims = new JwtClaims();
		// This is a shallow copy, and the claim values are shared with the original.
		newClaims.claims.putAll(claims);
		return newClaims;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof JwtClaims)) {
			return false;
		}
		// Two JwtClaims are equal when they have the same keys and every value is equal. hashCode
		// is derived from the claims map.
		return matches((JwtClaims) other, null);
	}

	@Override
	public int hashCode() {
		return claims.hashCode();
	}

	/** Compare the claims of this object with the claims of another JwtClaims object.
	 * Both objects must contain the same claim names.
	 * @param other The other JwtClaims to compare to.
	 * @param allowed The claims whose values are compared, or null to compare all claims.
	 * @return True if both contain the same claim names and all claims in allowed
	 *         are present and have the same value in both. False otherwise.
	 */
	public boolean matches(JwtClaims other, String[] allowed) {
		// Names must match exactly even when allowed is limited, so allowed only narrows which
		// values are compared.
		if (other.claims.size() != claims.size()) {
			return false;
		}
		if (other.claims.keySet().equals(claims.keySet()) == false) {
			return false;
		}
		if (allowed == null) {
			allowed = claims.keySet().toArray(new String[0]);
		}
		for (String key : allowed) {
			// A name in allowed that is not a claim makes the result false.
			if (claims.containsKey(key) == false) {
				return false;
			}
			Object value = claims.get(key);
			// A null value matches only a null value or an absent key, and the key set check above
			// rules out absence.
			if (value == null) {
				if (other.claims.get(key) != null) {
					return false;
				}
			} else if (value.equals(other.claims.get(key)) == false) {
				return false;
			}
		}
		return true;
	}

	/** Set the "iss" (Issuer) claim.
	 * @param iss The issuer as a String.
	 */
	public void setIssuer(String iss) {
		claims.put("iss", iss);
	}

	/** Set the "sub" (Subject) claim.
	 * @param sub The subject as a String.
	 */
	public void setSubject(String sub) {
		claims.put("sub", sub);
	}

	/** Set the "aud" (Audience) claim
	 * @param aud The Audience as a String.
	 */
	public void setAudience(String aud) {
		claims.put("aud", aud);
	}

	/** Set the "exp" (Expiration) claim.
	 * @param exp The Expiration as a Long.
	 */
	public void setExpiration(Long exp) {
		claims.put("exp", exp);
	}

	/** Set the "nbf" (Not Before) claim
	 * @param nbf The Not Before as a Long.
	 */
	public void setNotBefore(Long nbf) {
		claims.put("nbf", nbf);
	}

	/** Set the "iat" (Issued At) claim
	 * @param iat The Issued At as a Long.
	 */
	public void setIssuedAt(Long iat) {
		claims.put("iat", iat);
	}

	/** Set an arbitrary claim.
	 * @param key The name of the claim.
	 * @param value The value of the claim.
	 */
	public void set(String key, Object value) {
		claims.put(key, value);
	}

	/** Create a HashMap of this JSON Web Token Claims.
	 * @return The new HashMap with all claims, or in other words: all set entries in the JWT Claims.
	 */
	public Map<String, Object> toMap() {
		// This returns a shallow copy, so changing the map does not change these claims.
		return new HashMap<String,Object>(claims);
	}

	/** Get a claim from the map (low level method).
	 * @param key The key of the item.
	 * @return The found value if present or null otherwise.
	 */
	public Object get(String key) {
		return claims.get(key);
	}

	@Override
	public String toString() {
		return Json.toJson(claims);
	}
}
