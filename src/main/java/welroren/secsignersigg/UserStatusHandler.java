/*
 * Reports a registered user's onboarding status as a signed JWT via GET with the email as the
 * single path parameter. After a permission check (401) and a lookup by lowercased email (404 if
 * unknown), it loads the user's mobile devices and identity profile. createJwt puts the user's
 * email, id, names and computed status into claims and signs them with the OIDC token manager's
 * key. Any failure after the lookup becomes a 500.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

public class UserStatusHandler extends RestRequest {


	@Override
	protected Set<Integer> allowedMethods() {
		return getOnlyMethods;
	}

	@Override
	protected void doGet(RequestContext requestContext, Connection conn) throws SecResultException {

		if (!session.hasDataProcess("welroren.secsignid.rest.boss.v1.UserStatus", requestContext, conn)) {
			throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to call REST request /rest/boss/v1/" + getRequestName(), 401);
		}

		// Exactly one path parameter, the email, is accepted; any other count is a 400.
		if (getPathParamCount() == 1) {
			String email = getPathParam(0);
			SecSignID secSignId;
			
			secSignId = getSecSignId(email.toLowerCase(), false, requestContext, conn);
			if (secSignId == null) {
				throw new SecResultException("Email " + email + " is not registered", 404);
			}

			try {
				Logger.logTrace("Getting user status for " + email);
				// A null organization id is passed to the device lookup.
				final MobileDevice[] mobileDevices = getMobileAuthService().getMobileDevices(secSignId, (Long) null, conn);
				IdProfileDao idProfileDao = new IdProfileDao(requestContext, getIdentityProvider());

				IdProfile idProfile = idProfileDao.findBySecSignId(secSignId, conn);
				String jwt = createJwt(secSignId, mobileDevices, idProfile);
				result.put("JWT", jwt);
			} catch (Exception e) {
				Logger.logException(e);
				throw new SecResultException("Can't get userstatus", 500);
			}

		} else {
			throw new SecResultException("Parameters unknown", 400);
		}
	}

	@Override
	protected void doPost(RequestContext requestContext, Connection conn) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection conn) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder createHtml() {
		return null;
	}

	public static String createJwt(SecSignID secSignId, MobileDevice[] mobileDevice, IdProfile idProfile) throws SecResultException {
		JwtClaims claims = new JwtClaims();

		claims.setIssuer("issuer.example");
		claims.setSubject("BOSS user authentication");

		// The JWT time claims are in seconds; expiry is now plus the access token lifetime, while
		// not-before and issued-at both equal now.
		long currentSeconds = System.currentTimeMillis() / 1000;
		claims.setExpiration(currentSeconds + OidcTokenManager.getInstance().getAccessTokenLifetime());
		claims.setNotBefore(currentSeconds);
		claims.setIssuedAt(currentSeconds);

		Map<String, Object> user = new HashMap<>();
		user.put("email", secSignId.getUserName());
		user.put("userId", secSignId.getId());
		user.put("firstName", idProfile.getFirstName());
		user.put("LastName", idProfile.getLastName());
		// The status is computed from the same device array and profile passed in.
		user.put("status", computeStatus(mobileDevice, idProfile));
		claims.set("user", user);

		final AuthSignerKeyNoCert signer = OidcTokenManager.getInstance().getSigningKey();

		Map<String, Object> protectedHeader = new HashMap<>();
		protectedHeader.put("alg", "RS256");
		final String keyId = OidcTokenManager.getInstance().getKeyId();
		// The header declares RS256 with the token manager's key id, which a verifier needs to
		// select the matching key.
		protectedHeader.put("kid", keyId);

		try {
			return JwsSerializer.serializeSignedJws(protectedHeader, claims.toMap(), false, true, signer, false);
		} catch (ParseException e) {
			Logger.logException(e);
			throw new SecResultException("Could not sign the JWT: " + e.getMessage(), 500);
		}
	}

	/**
	 * Later checks override earlier ones: a verified identity yields "identified" even with no
	 * devices, and two devices without verification yield "2fa-onboarded". A null array or profile
	 * counts as absent, giving "registered".
	 */
	public static String computeStatus(MobileDevice[] mobileDevice, IdProfile idProfile) {
		String status = "registered";
		if (mobileDevice != null && 0 < mobileDevice.length) {
			status = "2fa-onboarded";

		}
		// Boolean.TRUE.equals treats a null identity flag as not verified.
		if (idProfile != null && Boolean.TRUE.equals(idProfile.getIdentityVerified())) {
			status = "identified";
		}
		return status;
	}

}
