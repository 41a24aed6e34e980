/*
 * Builds signed OpenID Connect ID tokens and resolves the claims that go into them. createIdToken
 * takes the per-client claims from getClaims, adds subject, audience, times, nonce, amr and
 * status, then signs with the key and key id from OidcTokenManager. getClaims reads the token
 * attributes assigned to a client and fills each one from its fixed value or from the user's
 * attributes. findAuthenticatedClient maps a client-credentials user to its configured OidcClient
 * through its single PIN account.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.OidcTokenAttrib;
import welroren.pintan.bo.Pin;

public class OidcIdTokenDao extends BaseDao<OidcAttrClient> {

	public OidcIdTokenDao (RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected OidcAttrClient createBo() {
		return new OidcAttrClient();
	}

	@Override
	public void save(BusinessObject bo, Connection con) throws SecSignerException, LengthLimitException, SQLException {
		saveBoFlagged(bo, con, false);
	}

	public static String createIdToken(String sSecSignId, Long orgId, Boolean hardwareKey, String extId,
			long authTime, OidcClient client, String sNonce, String status, Connection con) throws OAuthException {
		final JwtClaims jwtClaims = new JwtClaims();
		jwtClaims.setIssuer(OidcTokenManager.getTokenEndpointUrl(orgId));
		// Tracks whether any source supplied a subject, because the token is refused without one.
		boolean bNoSub = true;
		if (null != sSecSignId) {
			final OidcIdTokenAttribute[] claims;
			try {
				claims = getClaims(client, sSecSignId, orgId, con);
			} catch (SecSignerException | SecResultException e) {
				throw new OAuthException("Could not assemble the claims for the OpenID Connect ID Token " +
						"for the client " + client.getClientId(), 6);
			}
			for (OidcIdTokenAttribute claim : claims) {
				// The match ignores case, so a claim named "SUB" also counts.
				if ("sub".equalsIgnoreCase(claim.getName())) {
					bNoSub = false;
				}
				jwtClaims.set(claim.getName(), claim.getValue());
			}
		}
		// An external id sets the subject and a login_hint claim after the configured claims have
		// been added.
		if (null != extId) {
			jwtClaims.setSubject(extId);
			bNoSub = false;
			jwtClaims.set("login_hint", extId);
		}
		if (bNoSub) {
			throw new OAuthException("No value for the 'sub' claim for the OpenID Connect ID Token " +
					"has been configured for the client " + client.getClientId(), 6);
		}
		jwtClaims.setAudience(client.getClientId());
		// Times are in seconds: authTime arrives in milliseconds and is divided by 1000 below, and
		// expiry is now plus the access-token lifetime from OidcTokenManager.
		final long now = System.currentTimeMillis() / 1000;
		jwtClaims.setExpiration(now + OidcTokenManager.getInstance().getAccessTokenLifetime());
		jwtClaims.setIssuedAt(now);
		jwtClaims.set("auth_time", authTime / 1000);
		if (null != sNonce) {
			jwtClaims.set("nonce", sNonce);
		}
		// amr is ["pwd"] when no SecSignID is given; otherwise it is "mfa" plus "hwk" or "swk"
		// when the hardware-key flag is known, so true gives ["mfa","hwk"].
		final List<String> amrs = new ArrayList<>();
		if (null == sSecSignId) {
			amrs.add("pwd");
		} else {
			amrs.add("mfa");
			if (null != hardwareKey) {
				amrs.add(hardwareKey ? "hwk" : "swk");
			}
		}
		jwtClaims.set("amr", amrs);
		if (null != status) {
			jwtClaims.set("status", status);
		}
		final AuthSignerKeyNoCert authKey = OidcTokenManager.getInstance().getSigningKey();
		final Map<String, Object> headers = new HashMap<>();
		// The header names RS256 and the key id so a verifier can pick the matching public key.
		headers.put("alg", "RS256");
		headers.put("kid", OidcTokenManager.getInstance().getKeyId());
		try {
			return JwsSerializer.serializeSignedJws(headers, jwtClaims.toMap(), false, true,
					authKey, false);
		} catch (ParseException e) {
			Logger.logException(e);
			throw new OAuthException("Could not sign the OpenID Connect ID Token: " + e.getMessage(), 6);
		}
	}

	/**
	 * Loads the organization's token attributes, restricted to those linked to the client, and
	 * returns them in query order; attributes that resolve to null are left out.
	 */
	public static OidcIdTokenAttribute[] getClaims(OidcClient client, String sSecSignId, Long orgId, Connection con) throws SecSignerException, SecResultException {
		final OidcAttrClient root = new OidcAttrClient();
		root.setParentId(Long.valueOf(1L));
		final OidcAttrClient filterObject = new OidcAttrClient();
		filterObject.setOidcClientId(client.getId());
		filterObject.remove(root);
		filterObject.setName("OidcAttrClient");
		final OidcTokenAttrib otab = new OidcTokenAttrib();
		otab.setOrgId(orgId);
		final OidcTokenAttribDao otabDao = new OidcTokenAttribDao(RequestContext.getInstance(), null);
		final List<OidcTokenAttrib> otas;
		try {
			// restrict the attributes to those assigned to this client
			otab.addCondition("oidcTokenAttribID", 12, filterObject);
			otas = otabDao.findByExample(otab, con);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecSignerException("Could not query the OIDC attributes to add to ID tokens " +
					"for the OIDC client with ID " + client.getId() +
					" from the database for the authorization code flow: " + e.getMessage());
		}
		// Read once and passed to every resolve call in the loop.
		final boolean bNameIds = RequestContext.getInstance().getSettings().isNameIdLookupEnabled();

		final List<OidcIdTokenAttribute> attributes = new LinkedList<>();
		if (!otas.isEmpty()) {
			final SamlResponseBuilder nameIdResolver = new SamlResponseBuilder();
			for (OidcTokenAttrib ota : otas) {
				final String sName = ota.getName();
				final AttributeValue av;
				final String sValue = ota.getFixedAttrValue();
				if (null != sValue) {
					// A fixed value containing a comma is treated as a bracketed list: the first
					// and last characters are dropped and the rest is split on commas, so "[a,b]"
					// becomes the values "a" and "b". A value without a comma is used whole.
					if (sValue.contains(",")) {
						av = new AttributeValue(sValue.substring(1, sValue.length() - 1).split(","));
					} else {
						av = new AttributeValue(sValue);
					}
				} else {
					// With no fixed value, the value comes from the user's source attribute
					// through SamlResponseBuilder.
					av = nameIdResolver.resolveAttributeValue(ota.getSourceAttrName(), null, orgId, null, sSecSignId, false, false, false, bNameIds, con);
				}
				if (null != av) {
					attributes.add(new OidcIdTokenAttribute(sName, av));
				}
			}
		}

		return attributes.toArray(new OidcIdTokenAttribute[0]);
	}

	/**
	 * Looks the user id up as a PIN account; exactly one must exist, and its external account name
	 * serves as the OIDC client_id.
	 */
	public OidcClient findAuthenticatedClient(Long userId, Connection con) throws OAuthException {
		final PinAccountService pasBL = new PinAccountService(context, null);
		final Pin pin = new Pin();
		pin.setUserIdId(userId);
		final List<Pin> pins;
		try {
			pins = pasBL.findByExample(pin, con);
		} catch (Exception e) {
			Logger.logException(e);
			String errorMsg = "Could not get the authenticated PIN account for the OAuth Access Token Request " +
					"using the client credentials grant";
			Logger.logError(errorMsg + ": " + e.getMessage());
			throw new OAuthException(errorMsg, 6);
		}
		int nbrPins = pins.size();
		if (1 != nbrPins) {
			throw new OAuthException("The search for the authenticated PIN account for the OAuth Access Token Request " +
					"using the client credentials grant returned " + nbrPins + " accounts instead of 1.", 6);
		}
		final Pin authenticatedPin = pins.get(0);
		final String sClientId = authenticatedPin.getExtAccountName();
		Logger.logInfo("OAuth authenticated client ID = '" + sClientId + "'.");
		final OidcClientDao ocDao = new OidcClientDao(RequestContext.getInstance(), null);
		try {
			return ocDao.findByClientId(sClientId, con);
		} catch (Exception e) {
			Logger.logException(e);
			throw new OAuthException("Could not find a configured OpenID Connect client " +
					"having the 'clientId' '" + sClientId +
					"' for the client credentials grant ", 2);
		}
	}
}
